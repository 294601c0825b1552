/*
 * Lists snapshot image files with name, size and a 64x64 thumbnail, and tracks one selected row by
 * position. A row tap reports the snapshot and its position to the ISelectedSnapshot listener,
 * stores the position and posts a redraw, so the selected row turns navy. deleteSelectedFile and
 * removeSelectedListItem act on that position and reset it to -1. clear and addSnapshot change the
 * list without a redraw, so callers must request one separately.
 */
package com.galreza.neos.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.neos.R;
import com.galreza.neos.objects.SelectableFile;
import com.galreza.neos.utils.NEOSUtils;

import java.util.ArrayList;

/**
 * Adapter to house the listview for the snapshots
 */
public class SnapshotsAdapter extends BaseAdapter {

    private static final String TAG = "SnapShotsAdapter";
    /**
     * -1 means no row is selected; any other value is an index into snapshots.
     */
    private int selectedPosition = -1;
    private static final int THUMBNAIL_SIZE = 64;

    //List of Snapshots
    private ArrayList<SelectableFile> snapshots = new ArrayList<SelectableFile>();

    LayoutInflater inflater;
    private Resources resources;
    private Activity activity;
    private ISelectedSnapshot listener;

    public SnapshotsAdapter(LayoutInflater inflater, Activity activity, Resources resources, ISelectedSnapshot listener) {
        this.inflater = inflater;
        this.activity = activity;
        this.resources = resources;
        this.listener = listener;
    }

    public void clear() {
        snapshots.clear();
    }

    public ArrayList<SelectableFile> getSnapshots() {
        return snapshots;
    }

    public void addSnapshot(SelectableFile snapShot) {
        snapshots.add(snapShot);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Requires a selection: with selectedPosition at -1, getItem throws. The entry leaves the list
     * only if the file was deleted from storage, but the selection is cleared in both cases.
     */
    public void deleteSelectedFile() {
        SelectableFile file = getItem(selectedPosition);

        if (file.getFile().delete()) {
            snapshots.remove(selectedPosition);
        }
        selectedPosition = -1;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes the selected entry from the list only; the file stays on disk.
     */
    public void removeSelectedListItem() {
        snapshots.remove(selectedPosition);

        selectedPosition = -1;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return snapshots.size();
    }

    @Override
    public SelectableFile getItem(int position) {
        return snapshots.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(resources.getLayout(R.layout.snapshot_list_item), parent, false);
        }
        else {
            view = convertView;
        }

        final SelectableFile snapShot = snapshots.get(position);

        TextView snapshotName = view.findViewById(R.id.snapshotName);
        ImageView thumbnailView = view.findViewById(R.id.thumbnail);
        TextView snapShotSize = view.findViewById(R.id.filesize);

        // Each bind decodes the whole file at full size. extractThumbnail then scales and
        // centre-crops it to THUMBNAIL_SIZE square, so a 1920x1080 image becomes a 64x64 crop of
        // its middle.
        Bitmap thumbNail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(snapShot.getFile().getAbsolutePath()), THUMBNAIL_SIZE, THUMBNAIL_SIZE);

        thumbnailView.setImageBitmap(thumbNail);
        snapshotName.setText(snapShot.getFile().getName());

        // The listener is called first; then the position is stored and notifyDataSetChanged is
        // posted to the UI thread.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSnapshotSelected(snapShot, position);
                selectedPosition = position;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });

        snapShotSize.setText(NEOSUtils.getSizeString(snapShot.getFile().length(), false));

        // Position alone decides the highlight, so selectedPosition must be reset whenever the
        // list shifts.
        if (position == selectedPosition) {
            view.setBackgroundColor(Color.parseColor("#000080"));
        }
        else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;
    }
}
