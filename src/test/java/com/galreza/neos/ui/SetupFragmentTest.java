package com.galreza.neos.ui;

import static com.galreza.neos.AppTestSupport.board;
import static com.galreza.neos.AppTestSupport.idle;
import static com.galreza.neos.AppTestSupport.startApp;
import static com.galreza.neos.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galreza.neos.MainActivity;
import com.galreza.neos.R;
import com.galreza.neos.stubs.board.NeosBoard;
import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.utils.NEOSUtils;
import com.galreza.neos.utils.SetupDialogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Board setup (SetupFragment over SSH to the board stand-in), reached from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupFragmentTest {
    /**
     * Buttons that stay disabled until a connect has read the board back. openSetup checks that
     * all eight are off, and connect waits until all eight are on.
     */
    private static final int[] ACTIONS = {R.id.reboot, R.id.configsBtn, R.id.camSettingBtn1, R.id.saNetworkBtn,
            R.id.saInfoBtn1, R.id.networkSettingsBtn, R.id.factoryDefaultsBtn, R.id.tcpAddresses};
    private Activity activity;
    /**
     * The board returned by board(). Tests read its recorded value lists and the commands it
     * received to see what the app actually sent.
     */
    private NeosBoard b;
    private SharedPreferences prefs;

    /**
     * Each test starts on the settings screen. The board is fetched, the app is started and
     * Settings is clicked, so openSetup can find boardConfigBtn.
     */
    @Before
    public void setUp() throws Exception {
        b = board();
        activity = startApp().get();
        // This is the preferences file the app writes, so assertions read LastIpAddress,
        // location_mode and the other keys from it directly.
        prefs = activity.getSharedPreferences("NEOSSharedPreferences", Context.MODE_PRIVATE);
        click(R.id.settings);
    }

    @Test
    public void connectReadsBoardIntoPanels() {
        openSetup();
        TextView ip = activity.findViewById(R.id.ipAddressTV);
        ip.setText("");
        click(R.id.connectToNEOS);
        assertEquals(activity.getString(R.string.empty_ip_toast), ShadowToast.getTextOfLatestToast());
        // The last octet 300 is over 255, so the app refuses the address with valid_ip_toast.
        // Neither refusal stores LastIpAddress or enables the action buttons.
        ip.setText("127.0.0.300");
        click(R.id.connectToNEOS);
        assertEquals(activity.getString(R.string.valid_ip_toast), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("LastIpAddress", null));
        assertFalse(activity.findViewById(R.id.configsBtn).isEnabled());

        // Select feed: picking the board's announced feed fills the address field
        click(R.id.selectNEOS);
        AlertDialog feeds = dialog();
        ListView list = feeds.findViewById(R.id.feedsLV);
        // The feed list fills asynchronously once the board's announcement arrives, so it is
        // polled before the first row is used. getView(0, null, list) builds that row, and
        // performClick runs its click handler, which closes the dialog and copies the address.
        waitFor("the board's feed", 20000, () -> list.getAdapter().getCount() > 0);
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        assertFalse(feeds.isShowing());
        assertEquals("127.0.0.1", ip.getText().toString());

        connect();
        List<String> o = b.values("overwatchConfigs");
        List<String> c = b.values("camConfigs");
        List<String> s = b.values("saNetwork");
        List<String> sa = b.values("camSA");
        List<String> n = b.values("network");
        // Each panel is matched to the board's own values by index. For example, overwatchConfigs
        // entries 0 and 1 appear as Board Name and Cam Name. startsWith and endsWith limit each
        // check to the lines it names.
        assertTrue(text(R.id.configValues).startsWith("Board Name: " + o.get(0) + "\nCam Name: " + o.get(1)));
        // The resolution line joins camConfigs entries 6 and 7 with an x.
        assertTrue(text(R.id.camSettingsValue1).endsWith("Resolution: " + c.get(6) + "x" + c.get(7)));
        assertTrue(text(R.id.saNetworkValues).endsWith("ATAK TCP Port: " + s.get(8)));
        assertEquals("Lat: " + sa.get(0) + "\nLon: " + sa.get(1) + "\nLocation Mode: " + sa.get(7)
                + "\nRadio IP: " + sa.get(8), text(R.id.saInfoValue1));
        assertTrue(text(R.id.networkSettingsValues).startsWith("IP Address: " + n.get(0)));
        // A successful connect stores the address. It also copies four board values into
        // preferences: camSA entries 7 and 8 as location mode and radio IP, network entry 1 as the
        // netmask, and overwatchConfigs entry 4 as the video port.
        assertEquals("127.0.0.1", prefs.getString("LastIpAddress", null));
        assertEquals(sa.get(7), prefs.getString("location_mode", null));
        assertEquals(sa.get(8), prefs.getString("radio_ip", null));
        assertEquals(n.get(1), prefs.getString("netmask", null));
        assertEquals(o.get(4), prefs.getString("video_port", null));
    }

    @Test
    public void dialogCommitsReachBoard() throws Exception {
        openSetup();
        connect();
        // Configs: a callsign change alone needs no reboot
        click(R.id.configsBtn);
        AlertDialog d = dialog();
        type(d, R.id.callsignValue, "Hawk7");
        commit(d);
        assertFalse(d.isShowing());
        // The board write finishes asynchronously, so the test first polls overwatchConfigs entry
        // 0 for the new callsign and then polls the panel for the new name.
        waitFor("overwatchConfigs", 20000, () -> b.values("overwatchConfigs").get(0).equals("Hawk7"));
        waitFor("configs panel", 5000, () -> text(R.id.configValues).startsWith("Board Name: Hawk7"));

        // Camera: commit, then the reboot prompt; Cancel closes both
        click(R.id.camSettingBtn1);
        d = dialog();
        type(d, R.id.framerateValue, "9");
        type(d, R.id.qualityValue, "55");
        d.findViewById(R.id.medium_resolution).performClick();
        commit(d);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(d.isShowing());
        // The whole list is compared, so the framerate 9 and quality 55 typed above, the 360x240
        // from the medium resolution choice, and the four middle entries must all match.
        waitFor("camConfigs", 20000, () -> b.values("camConfigs")
                .equals(Arrays.asList("9", "55", "off", "50", "32", "redbox", "360", "240")));

        // SA Network: a group outside multicast is refused, a valid one committed
        click(R.id.saNetworkBtn);
        d = dialog();
        type(d, R.id.udpSleepValue, "7");
        type(d, R.id.mchGroupValue, "10.0.0.1");
        commit(d);
        assertEquals("Enter Valid MCH UDP Group", ShadowToast.getTextOfLatestToast());
        type(d, R.id.mchGroupValue, "239.1.2.3");
        commit(d);
        press(AlertDialog.BUTTON_NEGATIVE);
        // saNetwork entry 3 holds the multicast group and entry 0 the UDP sleep value just typed.
        waitFor("saNetwork", 20000, () -> b.values("saNetwork").get(3).equals("239.1.2.3")
                && b.values("saNetwork").get(0).equals("7"));

        // SA Info with no location mode stored or picked (as in a new process): the radio IP is asked for
        prefs.edit().remove("location_mode").commit();
        currentNEOSPrefs().setLocationMode(null);
        click(R.id.saInfoBtn1);
        d = dialog();
        type(d, R.id.latitude, "12.5");
        type(d, R.id.longitude, "-45.25");
        type(d, R.id.radioIPValue, "");
        commit(d);
        assertEquals("Enter a valid IP for the Radio", ShadowToast.getTextOfLatestToast());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // SA Info, user mode: Set to EUD fills the position; an invalid latitude is refused
        prefs.edit().putString("eud_latitude", "12.5").putString("eud_longitude", "-45.25").commit();
        click(R.id.saInfoBtn1);
        d = dialog();
        d.findViewById(R.id.userMode).performClick();
        // 95 is beyond the ±90 latitude range, so the commit is refused with a toast before
        // anything reaches the board.
        type(d, R.id.latitude, "95");
        commit(d);
        assertEquals("Enter a valid Latitude", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.setToEudBtn).performClick();
        type(d, R.id.radioIPValue, "");
        commit(d);
        // In user mode the copied position is sent with mode user, and the empty radio IP arrives
        // as none. The list is compared whole, so the five null slots and the trailing 10 must
        // match as well.
        waitFor("camSA user", 20000, () -> b.values("camSA").equals(Arrays.asList(
                "12.5", "-45.25", "null", "null", "null", "null", "null", "user", "none", "10")));
        // Preferences are updated after the board write, so they are polled separately.
        // board_latitude must mirror the committed latitude.
        waitFor("camSA preferences", 5000, () -> "12.5".equals(prefs.getString("board_latitude", null)));
        assertEquals("user", prefs.getString("location_mode", null));
        assertEquals("none", prefs.getString("radio_ip", null));

        // SA Info, TW mode: Check Radio asks the board about the radio, its position is committed
        click(R.id.saInfoBtn1);
        AlertDialog tw = dialog();
        tw.findViewById(R.id.twMode).performClick();
        type(tw, R.id.radioIPValue, "127.0.0.1");
        // Check Radio asks the board about the radio at the typed IP. The reply fills
        // radioInfoValue with a status line and a LatLon line, and the test waits for that reply
        // before committing.
        tw.findViewById(R.id.checkRadioBtn).performClick();
        TextView radio = tw.findViewById(R.id.radioInfoValue);
        waitFor("check radio", 20000, () -> radio.getText().toString().startsWith("Radio Status: ACTIVE"));
        assertEquals("Radio Status: ACTIVE\nRadio LatLon: 34.0522, -118.2437", radio.getText().toString());
        commit(tw);
        // In TW mode the commit sends the radio's reported position 34.0522, -118.2437 rather than
        // typed coordinates, together with mode tw and the radio IP.
        waitFor("camSA tw", 20000, () -> b.values("camSA").equals(Arrays.asList(
                "34.0522", "-118.2437", "null", "null", "null", "null", "null", "tw", "127.0.0.1", "10")));
        waitFor("camSA preferences", 5000, () -> "127.0.0.1".equals(prefs.getString("radio_ip", null)));
        assertEquals("tw", prefs.getString("location_mode", null));

        // Network: commit, then Confirm on the reboot prompt reboots the board and leaves setup
        click(R.id.networkSettingsBtn);
        d = dialog();
        type(d, R.id.ipAddressValue, "127.0.0.1");
        d.findViewById(R.id.netmaskManual).performClick();
        // 255.255.0 has only three octets, so the manual netmask is refused with a toast and the
        // dialog stays open for the corrected mask.
        type(d, R.id.manualNetmaskET, "255.255.0");
        commit(d);
        assertEquals("Enter Valid CIDR", ShadowToast.getTextOfLatestToast());
        type(d, R.id.manualNetmaskET, "255.255.255.0");
        type(d, R.id.gatewayValue, "127.0.0.254");
        d.findViewById(R.id.gateway_on).performClick();
        d.findViewById(R.id.udp).performClick();
        d.findViewById(R.id.dhcpOff).performClick();
        // Commands are counted before the commit, so the reboot search only covers what this
        // commit and its prompt caused.
        int before = b.commands().size();
        commit(d);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("network", 20000, () -> b.values("network").equals(Arrays.asList("127.0.0.1",
                "255.255.255.0", "false", "true", "false", "127.0.0.254", "127.0.0.0", "127.0.0.255",
                "127.0.0.50", "127.0.0.75", "true")));
        waitFor("reboot", 20000, () -> b.commands().subList(before, b.commands().size())
                .contains("sudo reboot"));
        // After the reboot the setup view is gone, since connectToNEOS is no longer found, and the
        // settings screen's boardConfigBtn is visible again.
        assertNull(activity.findViewById(R.id.connectToNEOS));
        assertTrue(activity.findViewById(R.id.boardConfigBtn).isShown());
    }

    @Test
    public void tcpAddressesRebootsAndFactoryDefaults() throws Exception {
        // The local ipAddresses.txt in the NEOS folder is seeded with 10.1.1.1. The dialog
        // therefore shows a local list first, which the board's list must replace.
        File local = new File(NEOSUtils.getNeosDir(), "ipAddresses.txt");
        Files.write(local.toPath(), "10.1.1.1\n".getBytes());
        openSetup();
        connect();
        // TCP addresses: the board's list arrives after the local one and replaces it
        List<String> onBoard = b.values("ipAddresses");
        click(R.id.tcpAddresses);
        AlertDialog d = dialog();
        ListView list = d.findViewById(R.id.tcp_address_listview);
        // The adapter may still be null or hold the local list when the dialog opens. The wait
        // ends only when the adapter's items equal the board's list.
        waitFor("board's TCP addresses", 20000,
                () -> list.getAdapter() != null && items(list.getAdapter()).equals(onBoard));
        // Delete All asks for confirmation; pressing its positive button empties the list at once.
        d.findViewById(R.id.tcpDeleteAllBtn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        addAddress(d, "300.1.1.1");
        assertEquals("Enter a valid TCP IP Address", ShadowToast.getTextOfLatestToast());
        press(AlertDialog.BUTTON_NEGATIVE);
        addAddress(d, "127.0.0.5");
        addAddress(d, "127.0.0.6");
        list.getAdapter().getView(0, null, list).findViewById(R.id.remove_tcp_btn).performClick();
        assertEquals(Arrays.asList("127.0.0.6"), items(list.getAdapter()));
        // Saving the list dialog opens a confirmation. Its positive button writes the local file
        // and sends the list to the board.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        // The file is rewritten with one address per line, each followed by a newline.
        assertEquals("127.0.0.6\n", new String(Files.readAllBytes(local.toPath())));
        waitFor("board's list", 20000, () -> b.values("ipAddresses").equals(Arrays.asList("127.0.0.6")));

        // Each reboot option leaves setup, so setup is reopened and reconnected before the next
        // option is tried.
        reboot(R.id.network_reboot, "sudo /etc/init.d/networking restart");
        openSetup();
        connect();
        reboot(R.id.dhcp_reboot, "sudo /etc/init.d/dhcp-server restart");
        openSetup();
        connect();
        reboot(R.id.board_reboot, "sudo reboot");

        // Factory defaults: the board runs update.sh (its values back to defaults) and reboots
        openSetup();
        connect();
        int before = b.commands().size();
        click(R.id.factoryDefaultsBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("factory defaults", 20000, () -> b.commands().subList(before, b.commands().size())
                .containsAll(Arrays.asList("/etc/checkpoint/update.sh", "sudo reboot")));
        // The reset is confirmed through the ipAddresses list, which comes back as the single
        // address 127.0.0.1.
        waitFor("defaults", 20000, () -> b.values("ipAddresses").equals(Arrays.asList("127.0.0.1")));
        idle();
        assertNull(activity.findViewById(R.id.connectToNEOS));
    }

    /** From setup, Reboot menu -> option -> Confirm: the board gets the command, the screen goes back to settings. */
    private void reboot(int option, String command) {
        // Only commands received after this count are searched, and the expected command may
        // appear anywhere in that tail.
        int before = b.commands().size();
        click(R.id.reboot);
        AlertDialog menu = dialog();
        menu.findViewById(option).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(menu.isShowing());
        waitFor(command, 20000, () -> b.commands().subList(before, b.commands().size()).contains(command));
        assertNull(activity.findViewById(R.id.connectToNEOS));
    }

    /**
     * Opens the add dialog with the list dialog's Add button, types the address and presses its
     * positive button. On a refused address the add dialog stays open, and the caller must close
     * it.
     */
    private void addAddress(AlertDialog list, String address) {
        list.findViewById(R.id.tcpAddBtn).performClick();
        idle();
        AlertDialog add = dialog();
        type(add, R.id.tcpIpAddressET, address);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Settings -> board configuration -> both warning switches -> Continue. */
    private void openSetup() {
        click(R.id.boardConfigBtn);
        AlertDialog warning = dialog();
        // Continue is found before both switches are turned on and is clicked only afterwards.
        View cont = warning.findViewById(R.id.continueButton);
        ((ToggleButton) warning.findViewById(R.id.switch1)).setChecked(true);
        ((ToggleButton) warning.findViewById(R.id.switch2)).setChecked(true);
        cont.performClick();
        idle();
        // Nothing is connected yet on entering setup, so every action button must start disabled.
        for (int id : ACTIONS) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
    }

    /** Types 127.0.0.1, Connect; waits until the read-back enables the eight action buttons. */
    private void connect() {
        ((TextView) activity.findViewById(R.id.ipAddressTV)).setText("127.0.0.1");
        click(R.id.connectToNEOS);
        // This is the longest wait in the file, since it covers the connect and the read-back of
        // every panel.
        waitFor("connect and read-back", 30000, () -> {
            for (int id : ACTIONS) {
                if (!activity.findViewById(id).isEnabled()) {
                    return false;
                }
            }
            return true;
        });
        assertEquals("Connected", text(R.id.cameraConnectionStatus));
    }

    /**
     * Runs idle() after the click so handlers posted by the click run before the next step.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the newest dialog shown, cast to AlertDialog. Callers must have opened the dialog
     * they want last.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a button of whichever dialog is newest, then idles so its handler runs.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Sets the text without idle(). The value is read later, when commit clicks the positive
     * button.
     */
    private static void type(AlertDialog d, int id, String value) {
        ((TextView) d.findViewById(id)).setText(value);
    }

    private static void commit(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads SetupDialogUtil's private static currentNEOSPrefs field by reflection; get(null) works
     * because the field is static.
     */
    private static NEOSConfs currentNEOSPrefs() throws ReflectiveOperationException {
        Field field = SetupDialogUtil.class.getDeclaredField("currentNEOSPrefs");
        field.setAccessible(true);
        return (NEOSConfs) field.get(null);
    }

    /**
     * Copies the adapter's items into a list so it can be compared with equals. Each item is cast
     * to String.
     */
    private static List<String> items(ListAdapter adapter) {
        String[] a = new String[adapter.getCount()];
        for (int i = 0; i < a.length; i++) {
            a[i] = (String) adapter.getItem(i);
        }
        return Arrays.asList(a);
    }
}
