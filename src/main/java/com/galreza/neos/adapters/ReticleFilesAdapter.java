/*
 * Lists the .png reticle images found in the reticle directory, each with a white-tinted thumbnail
 * and its file name. The row whose name matches the stored reticle preference is painted navy. The
 * file list and the current name are both read once in the constructor, so files added later or a
 * changed preference show only in a new adapter. A row tap passes the File to the
 * ISelectedReticleFile listener; the adapter does not move its own highlight.
 */
package com.galreza.neos.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galreza.neos.R;
import com.galreza.neos.utils.NEOSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Adapter to house the listview for the reticle files
 */
public class ReticleFilesAdapter extends BaseAdapter {

    private static final String TAG = "ReticleFilesAdapter";

    //List of Files
    private ArrayList<File> reticleFiles = new ArrayList<File>();

    private SharedPreferences sharedPreferences;

    /**
     * Name of the reticle in use, taken from the "neos_reticle_file" preference, or "No
     * Reticle.png" when unset. It is compared with file names, not paths.
     */
    private String currentReticleFile;

    private Resources resources;
    private Context context;
    private LayoutInflater inflater;
    private ISelectedReticleFile listener;

    public ReticleFilesAdapter(LayoutInflater inflater, SharedPreferences sharedPreferences, Resources resources, Context context, ISelectedReticleFile listener) {
        this.inflater = inflater;
        this.resources = resources;
        this.context = context;
        this.sharedPreferences = sharedPreferences;
        this.listener = listener;

        currentReticleFile = sharedPreferences.getString("neos_reticle_file", "No Reticle.png");

        //Grab actual list of files from reticle directory
        if (NEOSUtils.getInstance().getReticleDir().listFiles() != null) {
            // listFiles returns null when the directory is missing or unreadable, which leaves the
            // list empty. Only regular files pass, and the ".png" suffix check is case-sensitive,
            // so a file named A.PNG is skipped.
            for (File file : NEOSUtils.getInstance().getReticleDir().listFiles()) {
                if (file.isFile() && file.getName().endsWith(".png"))
                    reticleFiles.add(file);
            }
        }
    }

    @Override
    public int getCount() {
        return reticleFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return reticleFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(resources.getLayout(R.layout.reticle_file_list_item), parent, false);
        }
        else {
            view = convertView;
        }

        final File reticleFile = reticleFiles.get(position);

        TextView fileNameTV = view.findViewById(R.id.reticleFileNameTV);
        ImageView thumbnail = view.findViewById(R.id.thumbnail);
        RelativeLayout container = view.findViewById(R.id.reticleFileContainer);

        // setColorFilter with a plain colour uses SRC_ATOP, so every opaque pixel of the thumbnail
        // turns white while transparency is kept.
        thumbnail.setColorFilter(Color.WHITE);

        // try-with-resources closes the stream after decoding. A missing file is logged and no
        // bitmap is set; an error on closing is logged after the bitmap is already set.
        try (FileInputStream fis = new FileInputStream(reticleFile)) {
            // An unreadable image makes decodeStream return null, and the row then shows no
            // thumbnail.
            final Bitmap decoded = BitmapFactory.decodeStream(fis);
            // Scaled to exactly 256x256 with filtering off, so the aspect ratio is not kept: a
            // 512x128 image is stretched into a square.
            final Bitmap imageBitmap = decoded == null ? null : Bitmap.createScaledBitmap(decoded, 256, 256, false);

            thumbnail.setImageBitmap(imageBitmap);
        }catch (FileNotFoundException e){
            Log.e(TAG,"File Not Found: " + e);
        }catch (IOException e){
            Log.e(TAG,"Error closing the reticle file: " + e);
        }

        fileNameTV.setText(reticleFile.getName());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReticleFileSelected(reticleFile);
            }
        });

        //if selected file...set blue background
        if(reticleFile.getName().equals(currentReticleFile))
            container.setBackgroundColor(Color.parseColor("#000080"));
        else
            container.setBackgroundColor(Color.TRANSPARENT);

        return view;
    }
}
