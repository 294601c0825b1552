/*
 * Covers the Files screen. open() starts the app, closes the feeds prompt, writes two MP4
 * recordings with jcodec and two solid-colour JPEG snapshots into the app's folders, and opens
 * Files. filesJob takes one path through it: recording row details, then playback with pause,
 * seek, speed, next, surface re-creation and back, then the snapshot viewer, rename and delete.
 * refusals checks the inputs and taps that must be turned down. Both tests share the field a,
 * which open() sets, and each runs with the MediaPlayer shadow made strict.
 */
package com.galreza.neos.ui;

import static com.galreza.neos.AppTestSupport.idle;
import static com.galreza.neos.AppTestSupport.startApp;
import static com.galreza.neos.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galreza.neos.MainActivity;
import com.galreza.neos.R;
import com.galreza.neos.adapters.RecordingsAdapter;
import com.galreza.neos.objects.SelectableFile;
import com.galreza.neos.utils.NEOSUtils;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 8: recordings and snapshots made as the app makes them, listed, played, viewed, renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobTest {
    /**
     * The activity under test, set by open() and used by click, prefs and the view lookups.
     */
    private MainActivity a;

    /** The player fails a call made in a state that the MediaPlayer contract forbids, as a device may. */
    @Before
    public void strictPlayer() {
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
    }

    @After
    public void lenientPlayer() {
        // The property is cleared after each test so the strict behaviour does not carry into
        // other test classes.
        System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
    }

    @Test
    public void filesJob() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created during the test is kept, including ones replaced by next or by
        // surface re-creation, so all can be checked after Back.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // open(20, 10) gives rec1 20 frames at 10 fps, 2 s; rec2 gets half the frames, 1 s.
        File rec1 = open(20, 10);
        File rec2 = new File(NEOSUtils.getVideoRecordingsDir(), "M-neos1-2.mp4");
        File snap1 = new File(NEOSUtils.getSnapsShotDir(), "M-neos1-1.jpg");
        File snap2 = new File(NEOSUtils.getSnapsShotDir(), "M-neos1-2.jpg");
        ListView recs = a.findViewById(R.id.neosRecordings);
        View row = row(recs, rec1);
        // The 2 s length is shown as "00h:00m:02s".
        assertEquals("00h:00m:02s", text(row, R.id.videoLength));
        assertEquals(NEOSUtils.getSizeString(rec1.length(), false), text(row, R.id.filesize));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
        // The thumbnail keeps the 48 px height of the encoded frames, and its centre is green
        // because every frame has green 128.
        assertEquals(48, thumb.getHeight());
        assertTrue(Color.green(thumb.getPixel(32, 24)) > 100);
        // Play stays disabled until a row is selected.
        assertFalse(a.findViewById(R.id.play).isEnabled());
        row.performClick();
        assertTrue(a.findViewById(R.id.play).isEnabled() && a.findViewById(R.id.rename).isEnabled());
        // The list order decides where rec1 sits, so the index text is worked out from its
        // position: position 0 gives "1 of 2".
        int pos = recs.getPositionForView(row);

        // play: starts by itself, pause, seek to the middle, resume: half the 2 s recording is left
        click(R.id.play);
        View playback = a.findViewById(R.id.playbackFragmentContainer);
        assertEquals(rec1.getName(), text(playback, R.id.title));
        assertEquals((pos + 1) + " of 2", text(playback, R.id.index));
        View toggle = playback.findViewById(R.id.playStopPlay), speed = playback.findViewById(R.id.playbackSpeed);
        SeekBar seek = playback.findViewById(R.id.videoSeek);
        // Playing is read from the controls: the toggle is enabled and the speed button disabled
        // while a video plays.
        waitFor("playing", 30000, () -> toggle.isEnabled() && !speed.isEnabled());
        toggle.performClick();
        assertTrue(speed.isEnabled());
        // Calling the listener directly with fromUser true acts as a drag to 50 of 100, the
        // middle.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        toggle.performClick();
        assertFalse(speed.isEnabled());
        long t0 = SystemClock.uptimeMillis();
        waitFor("end", 30000, () -> seek.getProgress() == 100);
        // From the middle of the 2 s recording, 1000 ms is left, allowing 300 ms either way in
        // looper time.
        assertEquals(1000, SystemClock.uptimeMillis() - t0, 300);
        assertTrue(speed.isEnabled());

        // speed 2.0 is stored; next plays the 1 s recording in half a second
        speed.performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.playbackSpeedAmount)).setText("2.0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("2.0", prefs().getString("playback_speed", null));
        assertEquals("2.0", text(playback, R.id.playbackSpeed));
        View progress = playback.findViewById(R.id.videoProgressBar);
        // Next shows the other recording, so the index becomes (2 - pos) of 2; for pos 0 that is
        // "2 of 2".
        playback.findViewById(R.id.next).performClick();
        toggle.performClick(); // play and seek before the next video is prepared do nothing
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        assertEquals(rec2.getName(), text(playback, R.id.title));
        assertEquals((2 - pos) + " of 2", text(playback, R.id.index));
        // The progress bar goes GONE once the next video is prepared.
        waitFor("next prepared", 30000, () -> progress.getVisibility() == View.GONE);
        t0 = SystemClock.uptimeMillis();
        waitFor("next end", 30000, () -> seek.getProgress() == 100);
        // The 1 s recording at speed 2.0 ends in about 500 ms.
        assertEquals(500, SystemClock.uptimeMillis() - t0, 300);

        // the surface made again (back from the background) plays the video shown, on a new player
        SurfaceView surface = playback.findViewById(R.id.surfaceView);
        // Each registered holder callback gets destroy then create, as when the app comes back
        // from the background.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceDestroyed(surface.getHolder());
            c.surfaceCreated(surface.getHolder());
        }
        // Progress back at 0 shows playback restarted from the start, and the 500 ms that follows
        // shows the stored 2.0 speed applies to the new player.
        waitFor("restart", 30000, () -> seek.getProgress() == 0);
        t0 = SystemClock.uptimeMillis();
        waitFor("restart end", 30000, () -> seek.getProgress() == 100);
        assertEquals(500, SystemClock.uptimeMillis() - t0, 300);

        // back while playing: every player released, the seekbar loop ended
        playback.findViewById(R.id.previous).performClick();
        assertEquals(rec1.getName(), text(playback, R.id.title));
        waitFor("previous playing", 30000, () -> progress.getVisibility() == View.GONE && !speed.isEnabled());
        playback.findViewById(R.id.back).performClick();
        // One second of looper time lets the fragment's pending work run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.neosRecordings).getVisibility());
        for (MediaPlayer p : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        }
        // No PlayBackFragment task may remain queued once playback is left.
        assertFalse(playbackTaskQueued());

        // snapshots tab: list, view (image shown, pan, previous/next), back
        click(R.id.snapShotBtn);
        ListView snaps = a.findViewById(R.id.neosSnapShots);
        assertEquals(View.VISIBLE, snaps.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.neosRecordings).getVisibility());
        // On the snapshots tab the recordings button is enabled to switch back, and View waits for
        // a selection.
        assertTrue(a.findViewById(R.id.videoRecordingsBtn).isEnabled() && !a.findViewById(R.id.view).isEnabled());
        row = row(snaps, snap1);
        assertEquals(NEOSUtils.getSizeString(snap1.length(), false), text(row, R.id.filesize));
        assertEquals(64, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getBitmap().getHeight());
        row.performClick();
        assertTrue(a.findViewById(R.id.view).isEnabled());
        click(R.id.view);
        ViewGroup viewer = a.findViewById(R.id.viewSnapshotFragmentContainer);
        assertEquals(snap1.getName(), text(viewer, R.id.title));
        // The full-size image is taken as the last child of the viewer container.
        ImageView image = (ImageView) viewer.getChildAt(viewer.getChildCount() - 1);
        int px = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(40, 30);
        // Pixel (40, 30) is the centre of the 80×60 blue snapshot: high blue, low red.
        assertTrue(Color.blue(px) > 200 && Color.red(px) < 50);
        // draw() needs a laid-out view, so the width must be set first.
        waitFor("image laid out", 10000, () -> image.getWidth() > 0);
        Bitmap before = draw(image);
        touch(image, MotionEvent.ACTION_DOWN, 100);
        touch(image, MotionEvent.ACTION_MOVE, 160);
        touch(image, MotionEvent.ACTION_UP, 160);
        // A drag from x 100 to x 160 must change the drawn picture, showing the image panned.
        assertFalse(before.sameAs(draw(image)));
        viewer.findViewById(R.id.next).performClick();
        idle();
        assertEquals(snap2.getName(), text(viewer, R.id.title));
        viewer.findViewById(R.id.back).performClick();
        idle();

        // back on the snapshots tab: rename keeps .jpg, delete (confirm) removes the file
        snaps = a.findViewById(R.id.neosSnapShots);
        assertEquals(View.VISIBLE, snaps.getVisibility());
        row(snaps, snap2).performClick();
        click(R.id.rename);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.rename)).setText("target");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File renamed = new File(snap2.getParentFile(), "target.jpg");
        assertTrue(renamed.isFile() && !snap2.exists());
        row(snaps, snap1).performClick();
        click(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(snap1.exists());
        // Only the renamed snapshot is left, and Delete is disabled again since no row is
        // selected.
        assertEquals(1, snaps.getAdapter().getCount());
        row(snaps, renamed);
        assertFalse(a.findViewById(R.id.delete).isEnabled());

        // back: the button bar again in place of the lists
        ViewGroup files = a.findViewById(R.id.filesFragmentContainer);
        files.findViewById(R.id.back).performClick();
        idle();
        // After Back the Files container holds the button bar again and the snapshot list is out
        // of the view tree.
        assertNotNull(files.findViewById(R.id.filesButton));
        assertEquals(null, a.findViewById(R.id.neosSnapShots));
    }

    @Test
    public void refusals() throws Exception {
        // open(5, 10) makes rec1 5 frames, 0.5 s, and rec2 5 / 2 = 2 frames in integer division.
        File rec1 = open(5, 10);
        File rec2 = new File(NEOSUtils.getVideoRecordingsDir(), "M-neos1-2.mp4");
        // a row view of a finished recording, rebound to one still being written, takes no tap
        File writing = new File(NEOSUtils.getVideoRecordingsDir(), "M-neos1-3.mp4");
        // Eight zero bytes under an .mp4 name, not a playable recording.
        Files.write(writing.toPath(), new byte[8]);
        ListView recs = a.findViewById(R.id.neosRecordings);
        RecordingsAdapter adapter = (RecordingsAdapter) recs.getAdapter();
        adapter.addVideoRecording(new SelectableFile(writing));
        adapter.notifyDataSetChanged();
        // getView(2, row 0's view) rebinds a view of a finished recording to the new entry;
        // tapping it must leave Play disabled.
        adapter.getView(2, adapter.getView(0, null, recs), recs).performClick();
        idle();
        assertFalse(a.findViewById(R.id.play).isEnabled());
        row(a.findViewById(R.id.neosRecordings), rec1).performClick();
        click(R.id.rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.rename);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty name is refused with a toast.
        assertEquals("Enter a new file name", ShadowToast.getTextOfLatestToast());
        name.setText("M-neos1-2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "M-neos1-2" matches rec2's name, so the rename is refused; the dialog stays open and
        // both files remain.
        assertEquals("Recording already exists with this name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing() && rec1.isFile() && rec2.isFile());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        click(R.id.play);
        View speed = a.findViewById(R.id.playbackSpeed);
        // Waits for the short recording to end so the speed button can be used.
        waitFor("end", 30000, () -> ((SeekBar) a.findViewById(R.id.videoSeek)).getProgress() == 100);
        String stored = prefs().getString("playback_speed", null);
        speed.performClick();
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText amount = dialog.findViewById(R.id.playbackSpeedAmount);
        // Empty text, values below 0.1 and above 5.0, and "." are each refused, leaving the dialog
        // open and the stored speed unchanged.
        for (String bad : new String[] {"", "0.09", "5.1", "."}) {
            amount.setText(bad);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(bad.isEmpty() ? "Enter a playback speed" : "Enter a number between 0.1 - 5.0", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(dialog.isShowing());
        assertEquals(stored, prefs().getString("playback_speed", null));

        // back while the next video is being prepared
        dialog.dismiss();
        // Back is pressed right after next, before the next video is prepared, and must still
        // return to the recordings list.
        a.findViewById(R.id.next).performClick();
        click(R.id.back);
        assertEquals(View.VISIBLE, a.findViewById(R.id.neosRecordings).getVisibility());
    }

    /** Whether a task of PlayBackFragment waits on the main looper. */
    private static boolean playbackTaskQueued() throws ReflectiveOperationException {
        // Reads MessageQueue's private head field and Message.next by reflection to walk the main
        // looper's pending messages.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            // Matching on the class name prefix also counts nested and lambda classes of
            // PlayBackFragment.
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(PlayBackFragment.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Starts the app, leaves the feed prompt, writes two recordings and two snapshots, opens Files. */
    private File open(int frames, int fps) throws IOException {
        a = startApp().get();
        // The feeds prompt shown at start is closed before Files is opened.
        ShadowDialog.getLatestDialog().dismiss();
        File rec1 = mp4("M-neos1-1.mp4", frames, fps);
        mp4("M-neos1-2.mp4", frames / 2, fps);
        jpeg("M-neos1-1.jpg", Color.BLUE);
        jpeg("M-neos1-2.jpg", Color.RED);
        click(R.id.filesButton);
        return rec1;
    }

    /**
     * Encodes 64×48 frames whose red rises by 10 per frame while green stays 128; with 20 frames
     * red reaches 190, still within 0–255.
     */
    private static File mp4(String name, int frames, int fps) throws IOException {
        File f = new File(NEOSUtils.getVideoRecordingsDir(), name);
        SeekableByteChannel out = NIOUtils.writableFileChannel(f.getPath());
        AndroidSequenceEncoder encoder = new AndroidSequenceEncoder(out, Rational.R(fps, 1));
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) {
            frame.eraseColor(Color.rgb(i * 10, 128, 0));
            encoder.encodeImage(frame);
        }
        // finish() writes out the container before the channel is closed.
        encoder.finish();
        out.close();
        return f;
    }

    private static void jpeg(String name, int color) throws IOException {
        // A solid 80×60 JPEG at quality 90.
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(NEOSUtils.getSnapsShotDir(), name))) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private android.content.SharedPreferences prefs() {
        return a.getSharedPreferences("NEOSSharedPreferences", Context.MODE_PRIVATE);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The laid-out row of the list showing the file. */
    private static View row(ListView list, File file) {
        // The search runs over laid-out children, so it waits until there is a child for every
        // adapter item.
        waitFor("rows", 10000, () -> list.getChildCount() == list.getAdapter().getCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Recording rows name the file in videoName and snapshot rows in snapshotName, so the
            // id is chosen by which one the row holds.
            if (file.getName().equals(text(row, row.findViewById(R.id.videoName) != null ? R.id.videoName : R.id.snapshotName))) {
                return row;
            }
        }
        throw new AssertionError("no row for " + file.getName());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Bitmap draw(View v) {
        // Renders the view at its current size into a new bitmap, so it needs a view that has been
        // laid out.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // A one-pointer event at x with y fixed at 100; down time and event time are the same.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }
}
