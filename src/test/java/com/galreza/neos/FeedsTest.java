/*
 * Robolectric tests of the camera-feed list: feeds announced by NeosBoard's CoT, feeds entered by
 * hand in Hand Jam, stored feeds reloaded as stale, fifty feeds arriving at once, and the CoT
 * listener ending when the app closes. Each test starts MainActivity through AppTestSupport,
 * drives the feeds dialog, and checks both the SensorMetaDataManager singleton and the
 * "NEOSSharedPreferences" file, where each feed is kept as Gson JSON under its UID and a "keys"
 * entry lists the quoted UIDs. waitFor moves looper time along with real time, because the board
 * and the listeners run on real threads.
 */
package com.galreza.neos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.neos.objects.SensorMetaData;
import com.galreza.neos.objects.SensorMetaDataManager;
import com.galreza.neos.stubs.host.HostSurfaceView;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    @Before
    public void newProcess() {
        // The feed list lives in a singleton that outlives a test, as it outlives an activity.
        SensorMetaDataManager.getInstance().getCurrentSensors().clear();
    }

    /** The board's CoT adds a stored feed, a repeat updates it, picking it plays it and closes the dialog. */
    @Test
    public void boardFeedIsStoredUpdatedAndPicked() throws Exception {
        // The UID that the test expects the board's CoT to carry is built from this port.
        int port = AppTestSupport.board().videoPort();
        String uid = "board-" + port + "-neos";
        MainActivity activity = AppTestSupport.startApp().get();
        // A CoT heard before init went to the previous test's preferences; the next one is stored in these.
        SensorMetaDataManager.getInstance().getCurrentSensors().clear();
        SharedPreferences prefs = prefs(activity);
        // The feeds dialog is already showing after startup, so it is the latest alert dialog.
        AlertDialog feeds = ShadowAlertDialog.getLatestAlertDialog();
        // row matches only rows of a list that is shown, so this also waits for the dialog to be
        // on screen.
        AppTestSupport.waitFor("the board's feed listed", 30000, () -> row(feeds, "127.0.0.1:" + port) != null);

        SensorMetaData feed = sensor(uid);
        // The port is stored as a string, so a port of 8081 is compared as "8081".
        assertEquals(String.valueOf(port), new Gson().fromJson(prefs.getString(uid, null), SensorMetaData.class).getVideoPort());
        // Searching with the quotes matches the whole UID entry, not a longer UID that contains
        // it.
        assertTrue(prefs.getString("keys", "").contains("\"" + uid + "\""));
        // A second CoT from the board must raise this time; the next checks show that it updated
        // the stored feed in place.
        long first = feed.getSensorReceivedTime();
        AppTestSupport.waitFor("a repeat", 30000, () -> feed.getSensorReceivedTime() > first);
        // One entry after the repeat shows it updated the feed instead of adding a second one.
        assertEquals(1, SensorMetaDataManager.getInstance().getCurrentSensors().size());
        assertTrue(new Gson().fromJson(prefs.getString(uid, null), SensorMetaData.class).getSensorReceivedTime() > first);

        row(feeds, "127.0.0.1:" + port).performClick();
        AppTestSupport.idle();
        assertFalse(feeds.isShowing());
        // Picking a feed saves its host, port and callsign as the camera settings.
        assertEquals("127.0.0.1", prefs.getString("neos_camera_url", null));
        assertEquals(String.valueOf(port), prefs.getString("neos_camera_port", null));
        assertEquals(feed.getContactCallsign(), prefs.getString("camera_label_1", null));
        // HostSurfaceView counts the frames drawn, so a count above zero means the picked stream
        // decoded.
        AppTestSupport.waitFor("the stream's frames", 30000, () -> {
            SurfaceView surface = activity.findViewById(R.id.surfaceView);
            return surface != null && HostSurfaceView.getFrameCount(surface) > 0;
        });
        // The closed dialog no longer follows the feed list
        SensorMetaDataManager.getInstance().deleteSensorByUID(uid);
        // The list stays visible after the feed is deleted, because a closed dialog no longer
        // changes with the list.
        assertEquals(View.VISIBLE, feeds.findViewById(R.id.feedsLV).getVisibility());
    }

    /** Hand Jam refuses an empty name, a bad IP and a bad port; the feed it adds survives a restart; delete removes it. */
    @Test
    public void handJamIsCheckedAddedReloadedAndDeleted() {
        ActivityController<MainActivity> app = AppTestSupport.startApp();
        // The launch dialog's negative button opens Hand Jam, which then becomes the latest
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog jam = ShadowAlertDialog.getLatestAlertDialog();
        AppTestSupport.idle();
        Button confirm = jam.getButton(AlertDialog.BUTTON_POSITIVE);
        // The fields are checked in order: name, then IP, then port; each toast reports the first
        // field that fails.
        confirm.performClick();
        assertEquals("Enter the name of the camera.", ShadowToast.getTextOfLatestToast());
        ((EditText) jam.findViewById(R.id.camera1NameET)).setText("Jammed");
        ((EditText) jam.findViewById(R.id.url)).setText("10.0.0.256");
        confirm.performClick();
        assertEquals("Enter a valid IP Address.", ShadowToast.getTextOfLatestToast());
        ((EditText) jam.findViewById(R.id.url)).setText("10.0.0.9");
        ((EditText) jam.findViewById(R.id.port)).setText("65536");
        confirm.performClick();
        assertEquals("Enter a valid Port.", ShadowToast.getTextOfLatestToast());
        // A rejected entry keeps the dialog open for correction.
        assertTrue(jam.isShowing());
        ((EditText) jam.findViewById(R.id.port)).setText("8081");
        confirm.performClick();
        AppTestSupport.idle();
        assertFalse(jam.isShowing());
        AlertDialog feeds = ShadowAlertDialog.getLatestAlertDialog();
        AppTestSupport.waitFor("the hand jam listed", 10000, () -> row(feeds, "10.0.0.9:8081") != null);

        // Destroying the activity and clearing the list leaves only the preferences to carry the
        // feed into the next start.
        app.pause().stop().destroy();
        SensorMetaDataManager.getInstance().getCurrentSensors().clear();
        SharedPreferences prefs = prefs(AppTestSupport.startApp().get());
        SensorMetaData reloaded = byName("Jammed");
        // A feed loaded from storage is stale until it is heard again; a hand-jammed one keeps its
        // hand-jam flag.
        assertTrue(reloaded.isHandJam() && reloaded.isStale());
        String uid = reloaded.getSensorUID();

        AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
        AppTestSupport.waitFor("the stored feed listed", 10000, () -> row(reopened, "10.0.0.9:8081") != null);
        row(reopened, "10.0.0.9:8081").findViewById(R.id.trashBtn).performClick();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete NEOS Feed", shadowOf(delete).getTitle().toString());
        // In this confirmation the negative button is the one that deletes.
        delete.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.waitFor("the feed gone from the list", 10000, () -> row(reopened, "10.0.0.9:8081") == null);
        // Deleting removes the feed from the manager, its JSON entry and its UID in "keys".
        assertNull(sensor(uid));
        assertNull(prefs.getString(uid, null));
        assertFalse(prefs.getString("keys", "").contains(uid));
    }

    /** Stored feeds come back stale; the stale check frees the one heard within five minutes, not the older one. */
    @Test
    public void feedSilentForFiveMinutesStaysStale() {
        // The app's clock is the JVM's (Robolectric moves only the looper's), so the silence is in the stored times.
        SharedPreferences prefs = prefs(RuntimeEnvironment.getApplication());
        // The silent feed was last heard 301 s ago, one second past five minutes (300000 ms); the
        // heard feed 240 s ago, inside that window.
        long now = System.currentTimeMillis();
        Gson gson = new Gson();
        prefs.edit().putString("silent-neos", gson.toJson(new SensorMetaData("Silent", "10.0.0.7", "8081", now - 301000)))
                .putString("heard-neos", gson.toJson(new SensorMetaData("Heard", "10.0.0.8", "8081", now - 240000)))
                .putString("keys", "[\"silent-neos\",\"heard-neos\"]").commit();
        AppTestSupport.startApp();
        SensorMetaData silent = byName("Silent");
        SensorMetaData heard = byName("Heard");
        // Both come back stale at load, whatever their age.
        assertTrue(silent.isStale() && heard.isStale());
        AppTestSupport.waitFor("the stale check", 10000, () -> !heard.isStale());
        assertTrue(silent.isStale());
    }

    /** Fifty boards' feeds arriving together are all listed once and all stored. */
    @Test
    public void feedsArrivingTogetherAreAllKept() {
        SharedPreferences prefs = prefs(AppTestSupport.startApp().get());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50; i++) {
            SensorMetaDataManager.getInstance().parseNEOSCoTMessage("<event uid=\"cam" + i + "-neos\"><point/><detail>"
                    + "<contact callsign=\"Cam" + i + "\"/><sensor/><__video><ConnectionEntry address=\"127.0.1." + i
                    + "\" port=\"8081\"/></__video></detail></event>");
        }
        // Splitting on "\"cam" gives one piece before the first match and one after each match, so
        // 51 pieces means all 50 UIDs are stored.
        AppTestSupport.waitFor("fifty feeds stored", 10000, () -> prefs.getString("keys", "").split("\"cam").length == 51);
        // Only cam UIDs are counted, because the board's own feed may also be listed; the copy
        // lets the stream run while other threads change the list.
        assertEquals(50, new ArrayList<>(SensorMetaDataManager.getInstance().getCurrentSensors()).stream()
                .filter(s -> s.getSensorUID().startsWith("cam")).count());
    }

    /** Once the app is closed, nothing listens for feeds on TCP 8089 any more. */
    @Test
    public void closedAppStopsListeningForFeeds() {
        ActivityController<MainActivity> app = AppTestSupport.startApp();
        // The board's own CoT sends may reach a listener before this test does; either shows one ran.
        AppTestSupport.waitFor("the feed listener", 20000, () -> cotPortOpen() || listenerTookAClient());
        app.pause().stop().destroy();
        // Every probe that connects is a client, so this loop keeps consuming listeners until a
        // connect is refused.
        while (cotPortOpen()) {
            // each connection ends the listener that took it
        }
        // Moves looper time past ten seconds, so any main-looper task posted with a delay up to
        // that runs now, before the port is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        long until = System.currentTimeMillis() + 2000;
        // Any connect within the next two real seconds fails the test at once through the assert
        // inside the condition.
        AppTestSupport.waitFor("two quiet seconds", 5000, () -> {
            assertFalse("a feed listener after closing", cotPortOpen());
            return System.currentTimeMillis() > until;
        });
    }

    private static boolean cotPortOpen() {
        // A successful connect means something is listening on 8089; a refused one throws and
        // reads as closed.
        try (Socket socket = new Socket("127.0.0.1", 8089)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean listenerTookAClient() {
        // A "client connected" line logged under NetworkManager shows that a listener ran, even
        // when it has already ended.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NetworkManager")) {
            if (item.msg.startsWith("client connected")) {
                return true;
            }
        }
        return false;
    }

    private static SensorMetaData byName(String callsign) {
        // Iterates over a copy, because other threads may change the list; the first match is
        // returned, or null when there is none.
        for (SensorMetaData sensor : new ArrayList<>(SensorMetaDataManager.getInstance().getCurrentSensors())) {
            if (sensor.getContactCallsign().equals(callsign)) {
                return sensor;
            }
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("NEOSSharedPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Like byName, but matches on UID; null means the feed is gone from the manager.
     */
    private static SensorMetaData sensor(String uid) {
        for (SensorMetaData sensor : new ArrayList<>(SensorMetaDataManager.getInstance().getCurrentSensors())) {
            if (sensor.getSensorUID().equals(uid)) {
                return sensor;
            }
        }
        return null;
    }

    /** The shown row of the feeds dialog whose address ends with the given one. */
    private static View row(AlertDialog feeds, String address) {
        ListView list = feeds.findViewById(R.id.feedsLV);
        // A list that is not shown yields no rows, so a closed dialog makes row return null for
        // every address.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.feedAddressTV)).getText().toString().endsWith(address)) {
                return row;
            }
        }
        return null;
    }
}
