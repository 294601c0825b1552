/*
 * Checks the live video panel against a board serving video on a local port. open() writes the
 * camera URL and port into preferences, starts the app, and empties the snapshot and recording
 * folders. Tests then treat the snap and record buttons becoming enabled as the sign of a
 * connection. One test checks drawn frames, snapshots and an MP4 recording, one stops the camera
 * mid-recording, and one points at a port with no listener. After each test, stopApp pauses the
 * activity and waits for the fragment's disconnect log.
 */
package com.galreza.neos.ui;

import static com.galreza.neos.AppTestSupport.board;
import static com.galreza.neos.AppTestSupport.startApp;
import static com.galreza.neos.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.galreza.neos.MainActivity;
import com.galreza.neos.R;
import com.galreza.neos.stubs.board.NeosBoard;
import com.galreza.neos.stubs.host.HostSurfaceView;
import com.galreza.neos.utils.NEOSUtils;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewStreamFragmentTest {
    /**
     * Set by open and paused by stopApp, so every test must call open before it ends.
     */
    private ActivityController<MainActivity> app;

    @After
    public void stopApp() {
        app.pause();
        // The stream is taken as stopped only once the fragment logs its disconnect message under
        // the ViewStreamFragment tag.
        waitFor("stream stopped", 20000, () -> ShadowLog.getLogsForTag("ViewStreamFragment").stream()
                .anyMatch(l -> l.msg.equals("Video Stream Disconnected")));
    }

    private View open(int port) {
        // The camera address and port are written before startApp, so the fragment finds them when
        // it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("NEOSSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("neos_camera_url", "127.0.0.1").putString("neos_camera_port", String.valueOf(port)).commit();
        app = startApp();
        // NEOSUtils' static folders may still be an earlier test's: start them empty
        for (File dir : new File[] {NEOSUtils.getSnapsShotDir(), NEOSUtils.getVideoRecordingsDir()}) {
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
        // The stream view is reached through the fragment hosted in videoStreamFragmentContainer.
        View stream = app.get().getFragmentManager().findFragmentById(R.id.videoStreamFragmentContainer).getView();
        assertTrue(stream.isShown());
        return stream;
    }

    private static File only(File dir, String suffix) {
        // Exactly one file must match for a non-null result. The name needs the M-neos1- prefix, a
        // date, a time down to milliseconds and the suffix, whose leading dot is escaped. Zero or
        // several matches give null, which the waits treat as not ready yet.
        File[] files = dir.listFiles((d, n) -> n.matches("M-neos1-\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d_\\d{3}\\" + suffix));
        return files.length == 1 ? files[0] : null;
    }

    @Test
    public void streamPlaysSnapsAndRecords() throws Exception {
        View stream = open(board().videoPort());
        View snap = stream.findViewById(R.id.snapShot);
        View record = stream.findViewById(R.id.recordStopRecord);
        SurfaceView surface = stream.findViewById(R.id.surfaceView);
        waitFor("CONNECTED", 20000, () -> snap.isEnabled() && record.isEnabled());
        assertEquals(View.GONE, stream.findViewById(R.id.videoStatus).getVisibility());
        // More than three drawn frames shows that decoding keeps running, not that one frame
        // arrived by chance.
        waitFor("frames drawn", 20000, () -> HostSurfaceView.getFrameCount(surface) > 3);
        Bitmap frame = HostSurfaceView.getFrame(surface);
        int[] px = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(px, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        // the board's frames are mostly its dark blue background (20, 60, 110)
        assertTrue(Arrays.stream(px).filter(c -> Math.abs(Color.red(c) - 20) + Math.abs(Color.green(c) - 60)
                + Math.abs(Color.blue(c) - 110) < 30).count() > px.length / 4);
        NeosBoard board = board();
        // The app must send the date as eight digits and the time as hh:mm:ss to updateConfigs.sh.
        waitFor("time sent", 20000, () -> board.commands().stream().anyMatch(c -> c.matches(
                "/etc/checkpoint/checkpoint/updateConfigs.sh setDateTime '\\d{8}' '\\d\\d:\\d\\d:\\d\\d'")));

        // jpg at quality 100 - compression (25 by default): libjpeg's luminance DC quantizer 16 scaled by 50% = 8
        snap.performClick();
        // The button is disabled while a snapshot is being saved, and it is enabled again when the
        // save is done.
        assertFalse(snap.isEnabled());
        waitFor("jpg snapshot", 20000, () -> snap.isEnabled() && only(NEOSUtils.getSnapsShotDir(), ".jpg") != null);
        File jpg = only(NEOSUtils.getSnapsShotDir(), ".jpg");
        assertEquals(320, BitmapFactory.decodeFile(jpg.getPath()).getWidth());
        byte[] bytes = Files.readAllBytes(jpg.toPath());
        // The scan starts at byte 2, just past the JPEG start marker, and looks for the first FF
        // DB (DQT) marker. bytes[dqt + 5] is then the first table value, after the 2-byte marker,
        // the 2-byte length and the precision/id byte.
        int dqt = 2;
        while ((bytes[dqt] & 0xFF) != 0xFF || (bytes[dqt + 1] & 0xFF) != 0xDB) {
            dqt++;
        }
        assertEquals(8, bytes[dqt + 5]);
        // The next snapshot is made as PNG; its height of 240 and the JPEG's width of 320 are both
        // checked.
        app.get().getSharedPreferences("NEOSSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("snap_shot_format", "png").commit();
        snap.performClick();
        waitFor("png snapshot", 20000, () -> snap.isEnabled() && only(NEOSUtils.getSnapsShotDir(), ".png") != null);
        assertEquals(240, BitmapFactory.decodeFile(only(NEOSUtils.getSnapsShotDir(), ".png").getPath()).getHeight());

        record.performClick();
        waitFor("recording", 20000, () -> only(NEOSUtils.getVideoRecordingsDir(), ".mp4") != null);
        // After the file appears, two seconds of wall time pass so frames get written before
        // recording is stopped.
        long until = System.currentTimeMillis() + 2000;
        waitFor("frames recorded", 20000, () -> System.currentTimeMillis() > until);
        record.performClick();
        waitFor("recording saved", 20000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Recording saved"));
        try (SeekableByteChannel in = NIOUtils.readableChannel(only(NEOSUtils.getVideoRecordingsDir(), ".mp4"))) {
            assertTrue(MP4Demuxer.createMP4Demuxer(in).getVideoTrack().getMeta().getTotalFrames() > 0);
        }
    }

    @Test
    public void recordingIsFinishedWhenTheCameraDrops() throws Exception {
        NeosBoard camera = new NeosBoard();
        // A separate NeosBoard gets its own board-drop folder under build.dir, which defaults to
        // target. It can therefore be stopped without touching the board from board().
        camera.start(new File(System.getProperty("build.dir", "target"), "board-drop"), 0, 0, closedPort(), 600000);
        View stream = open(camera.videoPort());
        View record = stream.findViewById(R.id.recordStopRecord);
        waitFor("CONNECTED", 20000, record::isEnabled);
        record.performClick();
        // A size over 2000 bytes is taken as evidence that frames were written before the camera
        // drops.
        waitFor("frames recorded", 20000, () -> only(NEOSUtils.getVideoRecordingsDir(), ".mp4") != null
                && only(NEOSUtils.getVideoRecordingsDir(), ".mp4").length() > 2000);
        // The camera disappears mid-recording, and the recording must still be finished, announced
        // by a toast and saved with frames.
        camera.stop();
        waitFor("recording saved", 20000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Recording saved"));
        try (SeekableByteChannel in = NIOUtils.readableChannel(only(NEOSUtils.getVideoRecordingsDir(), ".mp4"))) {
            assertTrue(MP4Demuxer.createMP4Demuxer(in).getVideoTrack().getMeta().getTotalFrames() > 0);
        }
    }

    /**
     * Binds an ephemeral port and closes it at once, so the returned port had no listener when it
     * was picked.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void unreachableCameraEndsInConnectionError() throws Exception {
        View stream = open(closedPort());
        waitFor("CONNECTION_ERROR", 20000, () -> ShadowLog.getLogsForTag("ViewStreamFragment").stream()
                .anyMatch(l -> l.msg.equals("Video Stream Connection Error")));
        // The connection error is logged while the status text still reads Video Stream Prepared,
        // and both buttons stay disabled.
        assertEquals("Video Stream Prepared", ((TextView) stream.findViewById(R.id.videoStatus)).getText().toString());
        assertFalse(stream.findViewById(R.id.snapShot).isEnabled());
        assertFalse(stream.findViewById(R.id.recordStopRecord).isEnabled());
    }
}
