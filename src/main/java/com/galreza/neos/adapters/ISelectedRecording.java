package com.galreza.neos.adapters;

import com.galreza.neos.objects.SelectableFile;

/**
 * Interface to indicate when a video recording is selected from the List View
 */
public interface ISelectedRecording {

    /**
     * Select a video recording
     * @param recording The Video Recording
     * @param position The position of the selected item
     */
    public void onVideoRecordingSelected(SelectableFile recording, int position);
}
