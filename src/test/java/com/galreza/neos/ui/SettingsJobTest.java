/*
 * Covers the settings screen. Before each test the app is started, the feeds prompt closed and
 * settings opened. settingsScreen goes through each entry, checking the stored preferences and
 * views, and reuses ReticleJobTest's picker helpers. refusedEntries checks that bad input raises a
 * toast, keeps the dialog open and stores nothing. fill() drives a dialog by the id lists CAMERA
 * and COMPRESSION.
 */
package com.galreza.neos.ui;

import static com.galreza.neos.AppTestSupport.idle;
import static com.galreza.neos.AppTestSupport.startApp;
import static com.galreza.neos.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galreza.neos.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private Activity a;
    /**
     * The app's "NEOSSharedPreferences" store, read in every check.
     */
    private SharedPreferences p;

    @Before
    public void openSettings() {
        a = startApp().get();
        p = a.getSharedPreferences("NEOSSharedPreferences", Context.MODE_PRIVATE);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(R.id.settings);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the open dialog's fields and presses its positive button. */
    private static AlertDialog fill(int[] ids, String... values) {
        AlertDialog d = dialog();
        for (int i = 0; i < ids.length; i++) {
            ((EditText) d.findViewById(ids[i])).setText(values[i]);
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    /**
     * Field order name, address, port; the values passed to fill must follow it.
     */
    private static final int[] CAMERA = {R.id.camera1NameET, R.id.url, R.id.port};
    private static final int[] COMPRESSION = {R.id.compressionAmount};

    @Test
    public void settingsScreen() {
        click(R.id.about);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(a.getString(R.string.about_string)));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        click(R.id.png);
        assertEquals("png", p.getString("snap_shot_format", null));
        // With png chosen, the compression button is disabled.
        assertFalse(a.findViewById(R.id.compressionButton).isEnabled());
        click(R.id.jpg);
        assertEquals("jpg", p.getString("snap_shot_format", null));
        click(R.id.compressionButton);
        // Accepting 40 closes the dialog, stores "40" and relabels the button "Amount: 40%".
        assertFalse(fill(COMPRESSION, "40").isShowing());
        assertEquals("40", p.getString("snap_shot_compression_amount", null));
        assertEquals("Amount: 40%", ((TextView) a.findViewById(R.id.compressionButton)).getText().toString());

        click(R.id.cameraSetupBtn);
        assertFalse(fill(CAMERA, "cam7", "127.0.0.1", "8081").isShowing());
        assertEquals("cam7", p.getString("neos_selected_camera_number", null));
        assertEquals("127.0.0.1", p.getString("neos_camera_url", null));
        assertEquals("8081", p.getString("neos_camera_port", null));

        click(R.id.reticleFileBtn);
        String name = ReticleJobTest.pickReticle();
        assertEquals(name, p.getString("neos_reticle_file", null));
        assertEquals(name, ((TextView) a.findViewById(R.id.reticleFileValue)).getText().toString());
        click(R.id.colorConfigBtn);
        ReticleJobTest.pickRed();
        assertEquals(Color.RED, p.getInt("neos_selected_color", 0));

        // PDFium's native library is Android-only: the dialogs open, the load runs and PDFView reports its failure
        for (int id : new int[]{R.id.pdfButton, R.id.pdfSetupButton}) {
            // Counting PDFView log entries before each click lets the wait look only for the new
            // one, at index loads.
            int loads = ShadowLog.getLogsForTag("PDFView").size();
            click(id);
            assertTrue(dialog().isShowing());
            assertNotNull(dialog().findViewById(R.id.pdfView));
            waitFor("PDF load", 30000, () -> ShadowLog.getLogsForTag("PDFView").size() > loads);
            assertTrue(ShadowLog.getLogsForTag("PDFView").get(loads).throwable instanceof UnsatisfiedLinkError);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }

        click(R.id.reticleConfigBtn);
        assertEquals(View.GONE, a.findViewById(R.id.settings).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.upReticle).getVisibility());
        click(R.id.confirmReticleBtn);
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings).getVisibility());

        click(R.id.settings);
        click(R.id.back);
        // Back removes the settings view, so its about button is gone and the settings button
        // shows again.
        assertNull(a.findViewById(R.id.about));
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings).getVisibility());

        click(R.id.settings);
        click(R.id.boardConfigBtn);
        AlertDialog d = dialog();
        View cont = d.findViewById(R.id.continueButton);
        ((ToggleButton) d.findViewById(R.id.switch1)).setChecked(true);
        // Continue stays hidden with one toggle on and appears once both are on.
        assertEquals(View.GONE, cont.getVisibility());
        ((ToggleButton) d.findViewById(R.id.switch2)).setChecked(true);
        assertEquals(View.VISIBLE, cont.getVisibility());
        cont.performClick();
        idle();
        assertFalse(d.isShowing());
        // Continue closes the dialog and brings up the view holding connectToNEOS.
        assertNotNull(a.findViewById(R.id.connectToNEOS));
    }

    @Test
    public void refusedEntries() {
        click(R.id.compressionButton);
        assertTrue(fill(COMPRESSION, "").isShowing());
        assertEquals("Enter a compression amount", ShadowToast.getTextOfLatestToast());
        // 101 is out of range, and 99999999999 is too big for an int, yet both get the same range
        // toast.
        for (String amount : new String[] {"101", "99999999999"}) {
            assertTrue(fill(COMPRESSION, amount).isShowing());
            assertEquals("Enter a number between 0 - 100", ShadowToast.getTextOfLatestToast());
        }
        // The default "25" is still stored after every refusal.
        assertEquals("25", p.getString("snap_shot_compression_amount", null));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        click(R.id.cameraSetupBtn);
        assertTrue(fill(CAMERA, "", "127.0.0.1", "8081").isShowing());
        assertEquals("\"Name\" field must not be empty.", ShadowToast.getTextOfLatestToast());
        // 256 is outside an address octet, and 65536 is above the largest port, 65535.
        assertTrue(fill(CAMERA, "cam7", "127.0.0.256", "8081").isShowing());
        assertEquals("Enter a valid IP Address.", ShadowToast.getTextOfLatestToast());
        assertTrue(fill(CAMERA, "cam7", "127.0.0.1", "65536").isShowing());
        assertEquals("Enter a valid Port.", ShadowToast.getTextOfLatestToast());
        // No camera address was ever stored.
        assertNull(p.getString("neos_camera_url", null));
    }
}
