package com.galreza.neos.utils.ssh;

import static com.galreza.neos.AppTestSupport.board;
import static com.galreza.neos.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.stubs.board.NeosBoard;
import com.galreza.neos.utils.ISSHListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ch.ethz.ssh2.Connection;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** SSHUtils' change commands on the board stand-in, called as a caller does, with a recording listener. */
@RunWith(RobolectricTestRunner.class)
public class SSHUtilsChangeTest {
    /**
     * Synchronized so the proxy handler can append while await polls it from the test thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private NeosBoard b;
    private SharedPreferences prefs;
    private SSHUtils ssh;
    private ISSHListener listener;

    /** Connects to 127.0.0.1, then resets the board's files (update.sh) so every run starts from them. */
    @Before
    public void setUp() throws Exception {
        b = board();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("NEOSSharedPreferences", Context.MODE_PRIVATE);
        // Any ISSHListener method becomes one string, e.g. onChangeFramerate1Finished("12") is
        // recorded as "onChangeFramerate1Finished 12", or the bare name when it takes no
        // arguments.
        listener = (ISSHListener) Proxy.newProxyInstance(ISSHListener.class.getClassLoader(),
                new Class<?>[]{ISSHListener.class}, (p, m, a) -> {
                    events.add(m.getName() + (a == null ? "" : " " + a[0]));
                    return null;
                });
        ssh = new SSHUtils(listener, prefs);
        // The connection check has to report "connected" before any other command is sent.
        ssh.sendCheckForNEOSConnectionCommand("127.0.0.1");
        await("onCheckConnectionFinished connected");
        ssh.sendFactoryDefaults();
        // Factory defaults raise no listener event that is awaited here, so the wait is on its log
        // line instead, for up to 20 seconds.
        waitFor("update.sh", 20000, () -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.startsWith("Factory defaults script response")));
    }

    @Test
    public void cameraChangesEditMotionConfs() throws Exception {
        // Adds a stream_framerate line so the check below can show that the framerate edit leaves
        // it at 5.
        Files.write(b.file("/etc/motion/camera1.conf").toPath(), (file("/etc/motion/camera1.conf")
                + "stream_framerate 5\n").getBytes());
        ssh.getCurrentNEOSConfs().setFramerateCamera1(read("/etc/motion/camera1.conf", "framerate "));
        // All four changes are sent before any is awaited; await only checks that an event is
        // present, so their completion order does not matter.
        ssh.sendChangeFramerateCommand("12", 1);
        ssh.sendChangeQualityCommand("61", 2);
        ssh.sendChangeRotateCommand("180", 1);
        ssh.sendChangeLeftLabelCommand("Gate 3", 3);
        await("onChangeFramerate1Finished 12");
        await("onChangeQuality2Finished 61");
        await("onChangeRotate1Finished 180");
        await("onChangeTextLeftLabel3Finished Gate 3");
        assertEquals("12", read("/etc/motion/camera1.conf", "framerate "));
        assertEquals("5", read("/etc/motion/camera1.conf", "stream_framerate "));
        assertEquals("180", read("/etc/motion/camera1.conf", "rotate "));
        assertEquals("61", read("/etc/motion/camera2.conf", "stream_quality "));
        // Camera 1 keeps its default quality 70 because the quality change went to camera 2.
        assertEquals("70", read("/etc/motion/camera1.conf", "stream_quality "));
        assertEquals("Gate 3", read("/etc/motion/camera3.conf", "text_left "));
        assertEquals("180", read("/etc/motion/camera3.conf", "rotate ")); // camera 3 follows camera 1
        assertEquals("12", prefs.getString("stream_framerate_1", null));
        assertEquals("180", prefs.getString("rotate_1", null));
    }

    @Test
    public void networkChangesEditInterfacesAndDhcpd() throws Exception {
        // Each network change is awaited before the next is sent, since the later ones build on
        // the netmask and address already written.
        ssh.sendChangeNetworkNetmaskCommand("255.255.0.0");
        await("onChangeNetmaskFinished 255.255.0.0");
        ssh.sendChangeAuthDHCPCommand("Disabled");
        await("onChangeAuthoritativeDHCPFinished Disabled");
        assertEquals("Disabled", prefs.getString("authoritative_dhcp", null));
        ssh.sendChangeNetworkIpAddressCommand("127.0.1.2");
        await("onChangeNetworkIpAddressFinished 127.0.1.2");
        ssh.sendChangeLTEMode(true, "127.0.1.1", ssh);
        await("onChangeLTEFinished true");
        assertEquals("auto lo\niface lo inet loopback\n\nauto eth0\niface eth0 inet static\naddress 127.0.1.2\n"
                + "netmask 255.255.0.0\nnetwork 127.0.0.0\ngateway 127.0.1.1\n", file("/etc/network/interfaces"));
        assertEquals("#authoritative;\nsubnet 127.0.0.0 netmask 255.255.0.0 {\n#  range 127.0.1.50 127.0.1.75;\n"
                + "  option routers 127.0.1.2;\n  option broadcast-address 127.0.255.255;\n}\n",
                file("/etc/dhcp/dhcpd.conf"));
        ssh.sendChangeLTEMode(false, "127.0.1.1", ssh);
        await("onChangeLTEFinished false");
        // Turning LTE off comments out the network and gateway lines again.
        assertTrue(file("/etc/network/interfaces").endsWith("\n#network 127.0.0.0\n#gateway 127.0.1.1\n"));
    }

    /** A commit keeps an empty value in its place; a commit or label edit the board refuses is reported as failed. */
    @Test
    public void commitsAndFailuresReachListener() throws Exception {
        // b.values returns a copy, so blanking the second value changes nothing on the board until
        // it is committed.
        List<String> configs = b.values("overwatchConfigs");
        configs.set(1, "");
        ssh.commitValues("overwatchConfigs", configs.toArray(new String[0]), null);
        await("onParseStringArray overwatchConfigs");
        assertEquals(configs, b.values("overwatchConfigs"));
        // The board stub stores no cameraNames option, so its update script exits non-zero and
        // only onScriptFail is reported.
        ssh.commitValues("cameraNames", new String[]{"Gate"}, null);
        await("onScriptFail cameraNames");
        assertFalse(events.contains("onParseStringArray cameraNames"));

        // With camera3.conf gone the board's grep and sed on it fail, so the label edit reports
        // onScriptFail camConfigs.
        assertTrue(b.file("/etc/motion/camera3.conf").delete());
        ssh.sendChangeLeftLabelCommand("Gate 3", 3);
        await("onScriptFail camConfigs");
        assertFalse(events.contains("onChangeTextLeftLabel3Finished Gate 3"));

        // A board that refuses the log-in: the label edit fails, factory defaults only logs it
        Field password = SSHUtils.class.getDeclaredField("password");
        password.setAccessible(true);
        Object saved = password.get(null);
        password.set(null, "wrong");
        try {
            // Cleared so the await below cannot be met by the earlier onScriptFail camConfigs.
            events.clear();
            ssh.sendChangeLeftLabelCommand("Gate 1", 1);
            await("onScriptFail camConfigs");
            ssh.sendFactoryDefaults();
            waitFor("factory defaults refused", 30000, () -> ShadowLog.getLogs().stream()
                    .anyMatch(l -> l.msg.startsWith("Error connecting to board")));
        } finally {
            password.set(null, saved);
        }
    }

    /** SSHConfigChecker's reads report camera 3's own values, and LTE needs no DHCP value first. */
    @Test
    public void configCheckerReportsBoardValues() throws Exception {
        Files.write(b.file("/etc/motion/camera3.conf").toPath(),
                "framerate 9\nstream_framerate 5\nstream_quality 40\ntext_left Gate 3\n".getBytes());
        // The checker gets its own confs and parser, apart from those inside ssh.
        SSHConfigChecker checker = new SSHConfigChecker(prefs, new NEOSConfs(), new SSHResponseParser(prefs,
                new NEOSConfs()), listener);
        Field password = SSHUtils.class.getDeclaredField("password");
        password.setAccessible(true);
        // The checker's methods take an open connection, so the test logs in as root itself with
        // SSHUtils' password.
        Connection conn = new Connection("127.0.0.1");
        conn.connect();
        conn.authenticateWithPassword("root", (String) password.get(null));
        // Cleared so the list must equal exactly the four checker callbacks, in call order.
        events.clear();
        checker.checkTextLeft(conn, 3);
        checker.checkMaxStreamFramerate(conn, 3);
        checker.checkStreamQuality(conn, 3);
        checker.checkLTEMode(conn);
        conn.close();
        // No await is used, so each check must have called the listener before returning; camera 3
        // reports framerate 9, not its stream_framerate 5.
        assertEquals(Arrays.asList("onGetTextLeftCamera3Value Gate 3", "onGetFramerateCamera3Value 9",
                "onGetQualityCamera3Value 40", "onGetLTEValue false"), events);
    }

    /**
     * Waits up to 30 seconds for the event to have been recorded at least once.
     */
    private void await(String event) {
        waitFor(event, 30000, () -> events.contains(event));
    }

    private String file(String path) throws IOException {
        return new String(Files.readAllBytes(b.file(path).toPath()));
    }

    /** The value of the line starting with key. */
    private String read(String path, String key) throws IOException {
        for (String line : file(path).split("\n")) {
            if (line.startsWith(key)) {
                return line.substring(key.length());
            }
        }
        return null;
    }
}
