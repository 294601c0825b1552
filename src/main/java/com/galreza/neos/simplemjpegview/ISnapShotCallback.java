package com.galreza.neos.simplemjpegview;

/**
 *
 * Interface to callback Storage class when Stream Activity has completed taking a stream
 * snapshot.
 *
 */
public interface ISnapShotCallback {

    /**
     * The argument is the timestamp text used in the file name, not the full path.
     */
    void onSnapShotDone(String imageName);
    void onSnapShotError(String imageName);

}
