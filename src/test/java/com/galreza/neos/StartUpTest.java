/*
 * Drives one first launch of MainActivity through AppTestSupport and checks what it leaves behind.
 * This covers default strings in the "NEOSSharedPreferences" store, the NEOS folder tree on
 * external storage with its bundled reticle and PDF files, the visible button bar and the feeds
 * prompt. It then sends a GPS location through the shadowed LocationManager and works the Close
 * dialog opened by Back. Finally it checks that a location arriving after the activity is
 * destroyed leaves the stored position as it was.
 */
package com.galreza.neos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /** First run: defaults, folders, bundled files, button bar, the feeds dialog; location; Back, CANCEL, QUIT; no fix after. */
    @Test
    public void firstRunSetsUpAndAsksBeforeQuitting() {
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The GPS provider is switched on before the activity is created, so whatever the activity
        // does with GPS at start-up already sees it enabled.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = AppTestSupport.startApp();
        MainActivity activity = controller.get();

        SharedPreferences prefs = activity.getSharedPreferences("NEOSSharedPreferences", Context.MODE_PRIVATE);
        assertEquals("jpg", prefs.getString("snap_shot_format", null));
        assertEquals("25", prefs.getString("snap_shot_compression_amount", null));
        assertEquals("neos1", prefs.getString("neos_selected_camera_number", null));
        assertEquals("8089", prefs.getString("atak_tcp_port", null));
        assertEquals("1.0", prefs.getString("playback_speed", null));
        // camera_id has no fixed expected value here; only its presence is checked.
        assertNotNull(prefs.getString("camera_id", null));

        File neos = new File(Environment.getExternalStorageDirectory(), "NEOS");
        for (String dir : new String[]{"Crash Logs", "SnapShots", "Video Recordings", "ReticleFiles", "PdfFiles"}) {
            assertTrue(dir, new File(neos, dir).isDirectory());
        }
        // The ReticleFiles folder must hold exactly 14 entries after first run, "No Reticle.png"
        // among them.
        assertEquals(14, new File(neos, "ReticleFiles").list().length);
        // A length above zero shows the copied file has content, not just a name.
        assertTrue(new File(neos, "ReticleFiles/No Reticle.png").length() > 0);
        assertTrue(new File(neos, "PdfFiles/NEOS_Standalone_User_Guide.pdf").length() > 0);
        assertTrue(new File(neos, "PdfFiles/neos_setup_mil.pdf").length() > 0);
        assertTrue(new File(neos, "ipAddresses.txt").isFile());

        for (int id : new int[]{R.id.settings, R.id.filesButton, R.id.feedsButton, R.id.reticleSettingsButton,
                R.id.palletButton, R.id.reticleButton}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // Right after start the latest dialog is the feeds prompt, and it must still be on screen.
        AlertDialog feeds = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select NEOS Feed", shadowOf(feeds).getTitle().toString());
        assertTrue(feeds.isShowing());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.5);
        fix.setLongitude(-117.25);
        fix.setTime(System.currentTimeMillis());
        // The location is stamped with the current time so it is taken as fresh.
        shadowOf(locations).simulateLocation(fix);
        // Idling runs the location callback on the main looper before the stored strings are read;
        // 34.5 and -117.25 come back as "34.5" and "-117.25".
        AppTestSupport.idle();
        assertEquals("34.5", prefs.getString("eud_latitude", null));
        assertEquals("-117.25", prefs.getString("eud_longitude", null));

        activity.onBackPressed();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close", shadowOf(close).getTitle().toString());
        // The negative button closes the dialog without ending the activity.
        close.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertFalse(close.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // A second Back opens the dialog again, and its positive button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(activity.isFinishing());

        // The activity goes through pause, stop and destroy before the next location is sent.
        controller.pause().stop().destroy();
        Location later = new Location(fix);
        later.setLatitude(35.5);
        // The copy moves to latitude 35.5 and is one second (1_000_000_000 ns) newer than the
        // first location, so only a listener that outlived destroy could store it.
        later.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 1_000_000_000L);
        shadowOf(locations).simulateLocation(later);
        AppTestSupport.idle();
        // The latitude is still "34.5", so the destroyed activity recorded nothing more.
        assertEquals("34.5", prefs.getString("eud_latitude", null));
    }
}
