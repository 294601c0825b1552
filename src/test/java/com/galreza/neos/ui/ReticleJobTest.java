/*
 * Covers the reticle. It picks a reticle file, colours it red, then moves and scales it in the
 * adjustment mode with confirm and reset, checking both the stored values and the reticle
 * ImageView. pickReticle and pickRed are package-level helpers that SettingsJobTest calls too.
 * brokenReticleFile puts a file that is not an image into the reticle folder and checks its row
 * and that rebinding rows does not pile up open files.
 */
package com.galreza.neos.ui;

import static com.galreza.neos.AppTestSupport.idle;
import static com.galreza.neos.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.neos.R;
import com.galreza.neos.utils.NEOSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReticleJobTest {
    private Activity a;

    /** Picks the second reticle in the open picker; returns its file name. */
    static String pickReticle() {
        // Idling first lets the picker show; the list must hold the 14 bundled reticles.
        idle();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reticleFilesLV);
        assertEquals(14, list.getAdapter().getCount());
        View item = list.getChildAt(1);
        String name = ((TextView) item.findViewById(R.id.reticleFileNameTV)).getText().toString();
        item.performClick();
        idle();
        return name;
    }

    /** Picks the first swatch (red) of the open colour wheel and presses OK. */
    static void pickRed() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) shadowOf(d).getView()).getChildAt(0).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void touch(int id, int action) {
        long t = SystemClock.uptimeMillis();
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 0, 0, 0));
    }

    /**
     * Sends DOWN, advances the main looper 10 ms at a time for holdMs, then sends UP; holdMs 10 is
     * one step, 520 is 52.
     */
    private void press(int id, long holdMs) {
        touch(id, MotionEvent.ACTION_DOWN);
        for (long t = 0; t < holdMs; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        touch(id, MotionEvent.ACTION_UP);
    }

    private ImageView reticle() {
        return a.findViewById(R.id.reticle);
    }

    /**
     * Stored translations are strings that default to "0" when unset; the view's translation must
     * match them exactly.
     */
    private void assertAt(SharedPreferences p, int x, int y) {
        assertEquals(String.valueOf(x), p.getString("neos_translation_x", "0"));
        assertEquals(String.valueOf(y), p.getString("neos_translation_y", "0"));
        assertEquals(x, reticle().getTranslationX(), 0f);
        assertEquals(y, reticle().getTranslationY(), 0f);
    }

    /** A file that is no image is listed with no picture; binding rows leaves no file open. */
    @Test
    public void brokenReticleFile() throws Exception {
        a = startApp().get();
        // Closes the feeds prompt shown at start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three bytes that do not decode as an image.
        Files.write(new File(NEOSUtils.getInstance().getReticleDir(), "Broken.png").toPath(), new byte[] {1, 2, 3});
        a.findViewById(R.id.reticleButton).performClick();
        idle();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reticleFilesLV);
        Adapter adapter = list.getAdapter();
        // Counts this process's open descriptors through /proc/self/fd before any row is bound.
        int open = new File("/proc/self/fd").list().length;
        View row = null;
        for (int i = 0; i < 150; i++) {
            // Reusing one row view for 150 bindings cycles through every entry many times.
            row = adapter.getView(i % adapter.getCount(), row, list);
            if (((TextView) row.findViewById(R.id.reticleFileNameTV)).getText().toString().equals("Broken.png")) {
                assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getBitmap());
            }
        }
        // Fewer than 50 extra descriptors after all bindings.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    @Test
    public void reticleFileColourAndAdjustment() throws Exception {
        a = startApp().get();
        SharedPreferences p = a.getSharedPreferences("NEOSSharedPreferences", Context.MODE_PRIVATE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        a.findViewById(R.id.reticleButton).performClick();
        String name = pickReticle();
        assertEquals(name, p.getString("neos_reticle_file", null));
        assertTrue(a.findViewById(R.id.reticleButton).isEnabled());
        File file = new File(NEOSUtils.getInstance().getReticleDir(), name);
        // The shown bitmap must equal the file decoded afresh.
        assertTrue(((BitmapDrawable) reticle().getDrawable()).getBitmap().sameAs(BitmapFactory.decodeStream(new FileInputStream(file))));

        a.findViewById(R.id.palletButton).performClick();
        pickRed();
        assertEquals(Color.RED, p.getInt("neos_selected_color", 0));
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), reticle().getColorFilter());

        a.findViewById(R.id.reticleSettingsButton).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.settings).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.upReticle).getVisibility());
        press(R.id.downReticle, 10);
        assertAt(p, 0, 1);
        // Traced with these numbers: a 10 ms press moves 1 px, and a 520 ms hold gives three 5 px
        // steps, so y goes from 1 to -14.
        press(R.id.upReticle, 520); // 500 ms to the first 5 px step, then one every 10 ms
        assertAt(p, 0, -14);
        press(R.id.rightReticle, 10);
        // A 1 px move right, then a 510 ms hold left with two 5 px steps, takes x from 1 to -9.
        press(R.id.leftReticle, 510);
        assertAt(p, -9, -14);
        a.findViewById(R.id.upScaleReticleBtn).performClick();
        a.findViewById(R.id.upScaleReticleBtn).performClick();
        // Two clicks up and one down leave one step up; the stored scale and the matrix X scale
        // must both read 1.01.
        a.findViewById(R.id.downScaleReticleBtn).performClick();
        idle();
        float[] m = new float[9];
        reticle().getImageMatrix().getValues(m);
        assertEquals(1.01f, Float.parseFloat(p.getString("neos_scale", null)), 1e-4f);
        assertEquals(1.01f, m[Matrix.MSCALE_X], 1e-4f);

        a.findViewById(R.id.confirmReticleBtn).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings).getVisibility());
        // Confirm copies the current place and scale into the last_known keys and clears
        // first_time_configure.
        assertEquals("-9", p.getString("last_known_x_translation", null));
        assertEquals("-14", p.getString("last_known_y_translation", null));
        assertEquals(p.getString("neos_scale", null), p.getString("last_known_scale", null));
        assertTrue(!p.getBoolean("first_time_configure", true));

        // Back in the mode: the confirmed place is kept; reset undoes what was not confirmed
        a.findViewById(R.id.reticleSettingsButton).performClick();
        idle();
        assertAt(p, -9, -14);
        // One unconfirmed pixel up and one scale step; reset must bring back the confirmed place
        // and scale.
        press(R.id.upReticle, 10);
        a.findViewById(R.id.upScaleReticleBtn).performClick();
        assertAt(p, -9, -15);
        a.findViewById(R.id.resetReticleBtn).performClick();
        assertAt(p, -9, -14);
        assertEquals(p.getString("last_known_scale", null), p.getString("neos_scale", null));
    }
}
