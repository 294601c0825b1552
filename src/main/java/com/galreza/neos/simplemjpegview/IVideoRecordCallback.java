package com.galreza.neos.simplemjpegview;

/**
 *
 * Interface to callback when a video recording has finished.
 *
 */
public interface IVideoRecordCallback {

    /**
     * To be implemented by a listener that wants to know when video recording
     * has finished.
     */
    void onVideoRecordingDone();

}
