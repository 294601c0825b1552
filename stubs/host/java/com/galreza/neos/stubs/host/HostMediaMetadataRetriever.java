// Stand-in for what Robolectric's host lacks: a MediaMetadataRetriever that reads a real MP4's duration and first frame with jcodec.
package com.galreza.neos.stubs.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;

import java.io.File;

import org.jcodec.api.android.AndroidFrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * setDataSource(path) of an existing file registers its duration (METADATA_KEY_DURATION, ms) and
 * its first frame (getFrameAtTime(0)) before Robolectric's retriever takes the path; a file jcodec
 * cannot read, such as a recording still being written, fails as on a device.
 */
@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        File file = new File(path);
        // A path that is not an existing file goes straight to Robolectric without throwing.
        // Android instead rejects such a path with IllegalArgumentException.
        if (file.isFile()) {
            try (SeekableByteChannel in = NIOUtils.readableChannel(file)) {
                AndroidFrameGrab grab = AndroidFrameGrab.createAndroidFrameGrab(in);
                long duration = Math.round(grab.getVideoTrack().getMeta().getTotalDuration() * 1000);
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
                // jcodec-android 0.2.3's toBitmap swaps red and blue; the filter swaps them back.
                Bitmap swapped = grab.getFrame();
                Bitmap frame = Bitmap.createBitmap(swapped.getWidth(), swapped.getHeight(), Bitmap.Config.ARGB_8888);
                Paint swap = new Paint();
                swap.setColorFilter(new ColorMatrixColorFilter(new float[] {
                        0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0}));
                new Canvas(frame).drawBitmap(swapped, 0, 0, swap);
                addFrame(path, 0, frame);
            } catch (Exception e) {
                throw new RuntimeException("setDataSource failed: " + path, e);
            }
        }
        super.setDataSource(path);
    }
}
