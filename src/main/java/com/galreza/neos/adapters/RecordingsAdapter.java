/*
 * Lists recorded video files with name, size, duration and a first-frame thumbnail, and tracks one
 * selected row by position. A row tap reports the recording and its position to the
 * ISelectedRecording listener, stores the position and redraws, so the selected row turns navy. A
 * file the retriever cannot read yet is shown as a red "Recording in Progress" row with no tap
 * handler. deleteSelectedFile and removeSelectedListItem act on the stored position and reset it
 * to -1. The redraws they request are posted with runOnUiThread, so they may be called off the UI
 * thread.
 */
package com.galreza.neos.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.neos.R;
import com.galreza.neos.objects.SelectableFile;
import com.galreza.neos.utils.NEOSUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Adapter to house the listview for the recordings history dialog
 */
public class RecordingsAdapter extends BaseAdapter {

    private static final String TAG = "RecordingsAdapter";
    /**
     * -1 means no row is selected; any other value is an index into videoRecordings.
     */
    private int selectedPosition = -1;
    private static final int THUMBNAIL_SIZE = 64;

    //List of Videos
    private ArrayList<SelectableFile> videoRecordings = new ArrayList<SelectableFile>();

    private Resources resources;
    private LayoutInflater inflater;
    private Activity activity;
    private ISelectedRecording listener;

    public RecordingsAdapter(LayoutInflater inflater, Activity activity, Resources resources, ISelectedRecording listener) {
        this.inflater = inflater;
        this.activity = activity;
        this.resources = resources;
        this.listener = listener;
    }

    /**
     * clear and addVideoRecording do not call notifyDataSetChanged, so a redraw must be requested
     * separately after filling the list.
     */
    public void clear() {
        videoRecordings.clear();
    }

    public ArrayList<SelectableFile> getVideos() {
        return videoRecordings;
    }

    public void addVideoRecording(SelectableFile video) {
        videoRecordings.add(video);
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
     * Requires a selection: with selectedPosition at -1, getItem throws. The list entry is removed
     * only when the file is actually deleted from storage, but the selection is cleared either
     * way.
     */
    public void deleteSelectedFile() {
        SelectableFile file = getItem(selectedPosition);

        if (file.getFile().delete()) {
            videoRecordings.remove(selectedPosition);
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
     * Drops the selected entry from the list and leaves the file on disk; selectedPosition must be
     * a valid index.
     */
    public void removeSelectedListItem() {
        videoRecordings.remove(selectedPosition);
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
        return videoRecordings.size();
    }

    @Override
    public SelectableFile getItem(int position) {
        return videoRecordings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(resources.getLayout(R.layout.recording_list_item), parent, false);
        } else {
            view = convertView;
        }

        final SelectableFile videoRecording = videoRecordings.get(position);
        TextView videoName = view.findViewById(R.id.videoName);
        ImageView thumbnailView = view.findViewById(R.id.thumbnail);
        TextView recordingSize = view.findViewById(R.id.filesize);
        TextView videoLength = view.findViewById(R.id.videoLength);
        // A new retriever is opened on each bind to read the duration and the frame at time 0. It
        // is released below after either outcome.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        // Any failure here goes to the catch branch. That includes a file still being written and
        // a missing duration, since Long.parseLong(null) throws.
        try {
            mediaMetadataRetriever.setDataSource(videoRecording.getFile().getAbsolutePath());
            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Bitmap thumbNail = mediaMetadataRetriever.getFrameAtTime(0);

            thumbnailView.setImageBitmap(thumbNail);
            videoLength.setText(NEOSUtils.convertMillisecondsToHoursMinutesSeconds(Long.parseLong(time)));
            videoLength.setTextColor(Color.GREEN);
            recordingSize.setVisibility(View.VISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called first; then the position is stored and a redraw is
                    // posted so the highlight moves to this row.
                    listener.onVideoRecordingSelected(videoRecording, position);
                    selectedPosition = position;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Video not Ready Yet" + e);
            // A recycled view drops the listener of the row it showed before; the size is shown
            // again when the view is bound to a finished recording.
            view.setOnClickListener(null);
            recordingSize.setVisibility(View.GONE);
            videoLength.setText("Recording in Progress");
            videoLength.setTextColor(Color.RED);
        }

        // On API 29 and later release() declares IOException.
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            Log.d(TAG, "Error releasing the retriever: " + e);
        }

        videoName.setText(videoRecording.getFile().getName());

        // The highlight depends only on position, which is why the delete and remove methods reset
        // selectedPosition to -1 after changing the list.
        if (position == selectedPosition) {
            view.setBackgroundColor(Color.parseColor("#000080"));
        } else {

            view.setBackgroundColor(Color.TRANSPARENT);
        }

        // The size text is set in both branches, though the in-progress branch hides that view.
        recordingSize.setText(NEOSUtils.getSizeString(videoRecording.getFile().length(), false));

        return view;
    }
}
