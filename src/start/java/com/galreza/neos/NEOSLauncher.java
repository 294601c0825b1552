package com.galreza.neos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: MainActivity with the board stand-in running, kept going in real time for
 * -Dneos.run.seconds (default 20). Picks the stand-in's camera in the feeds dialog as a user would,
 * then writes a picture of the screen to <build.dir>/neos-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class NEOSLauncher {
    private static final String TAG = "NEOSLauncher";

    @Test
    public void run() throws Exception {
        // App logs go to stdout, so the run can be followed live.
        ShadowLog.stream = System.out;
        String camera = "127.0.0.1:" + AppTestSupport.board().videoPort();
        MainActivity activity = AppTestSupport.startApp().get();
        // Integer.getInteger gives 20 when the property is absent or not a number. The long
        // multiplier avoids int overflow: 20 s is 20,000,000,000 ns.
        long end = System.nanoTime() + Integer.getInteger("neos.run.seconds", 20) * 1_000_000_000L;
        boolean picked = false;
        while (System.nanoTime() < end) {
            if (!picked) {
                // Picked once only, so later rounds leave the screen as the pick left it.
                picked = pickFeed(camera);
            }
            // The looper clock moves 50 ms while 50 real ms pass. Timers on the main looper then
            // keep pace with the app's own threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        File png = new File(System.getProperty("build.dir", "target"), "neos-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /** Clicks the row of the showing feeds dialog that lists the camera, once it is there. */
    private static boolean pickFeed(String camera) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one counts.
        ListView feeds = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.feedsLV);
        if (feeds == null) {
            return false;
        }
        // Only rows laid out as children are searched, so a row out of view is not found.
        for (int i = 0; i < feeds.getChildCount(); i++) {
            View row = feeds.getChildAt(i);
            TextView address = row.findViewById(R.id.feedAddressTV);
            if (address.getText().toString().endsWith(camera)) {
                Log.d(TAG, "picking feed " + camera);
                row.performClick();
                return true;
            }
        }
        return false;
    }

    /** The activity's window, with the showing dialog's window centred over it. */
    private static Bitmap screen(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws when a dimension is 0, so the window must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog. For example, a 1080-wide window and a 900-wide dialog give an x
            // offset of 90.
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        return bitmap;
    }
}
