// Stand-in for what Robolectric's host lacks: a MediaPlayer that knows a real MP4's duration (read with jcodec) and plays at the speed set.
package com.galreza.neos.stubs.host;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.File;
import java.io.IOException;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * setDataSource(path) of an existing file registers its duration before Robolectric's player takes
 * the path (an unreadable file throws IOException). Playback params keep the speed: as on a device,
 * a non-zero speed starts a prepared or paused player and zero pauses it, and the position and the
 * completion advance at that speed.
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {
    private float speed = 1f;
    // Position when playback last started; elapsed time counts from here at the set speed.
    private int base;

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        File file = new File(path);
        if (file.isFile()) {
            try (SeekableByteChannel in = NIOUtils.readableChannel(file)) {
                double seconds = MP4Demuxer.createMP4Demuxer(in).getVideoTrack().getMeta().getTotalDuration();
                addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) Math.round(seconds * 1000), 0));
            } catch (Exception e) {
                throw new IOException("setDataSource failed: " + path, e);
            }
        }
        super.setDataSource(path);
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return new PlaybackParams().allowDefaults().setSpeed(speed);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        // Only the speed is kept. Pitch and the audio fallback mode are ignored here, unlike
        // Android, which applies them.
        float newSpeed = params.getSpeed();
        State state = getState();
        if (newSpeed == 0) {
            if (state == State.STARTED) {
                _pause();
            }
            return;
        }
        boolean running = isReallyPlaying();
        if (running) {
            doStop();
        }
        speed = newSpeed;
        if (running) {
            doStart();
        } else if (state == State.PREPARED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED) {
            start();
        }
    }

    @Override
    public void doStart() {
        base = super.getCurrentPositionRaw();
        super.doStart();
    }

    @Override
    public int getCurrentPositionRaw() {
        int raw = super.getCurrentPositionRaw();
        return isReallyPlaying() ? base + (int) ((raw - base) * speed) : raw;
    }

    @Override
    public void postEventDelayed(MediaEvent e, long delay) {
        super.postEventDelayed(e, isReallyPlaying() ? (long) (delay / speed) : delay);
    }
}
