/*
 * Unit-tests SSHResponseParser on single response lines from the board, with Robolectric supplying
 * the Android SharedPreferences it writes to. Each test feeds a raw line (trailing newline,
 * leading tab or spaces, sometimes a leading #) and checks the returned value together with what
 * the parser left in the NEOSConfs it was given and in the preferences. Calls within a test share
 * that parser, confs and preferences, so later assertions see what earlier calls stored.
 */
package com.galreza.neos.utils.ssh;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.galreza.neos.objects.NEOSConfs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SSHResponseParserTest {

    private SharedPreferences prefs;
    /**
     * The same object is handed to the parser, so reading it after a parse call shows what the
     * parser stored there.
     */
    private final NEOSConfs confs = new NEOSConfs();
    private SSHResponseParser parser;

    @Before
    public void setUp() {
        // Same preference file name as SSHUtilsChangeTest opens; the assertions read per-camera
        // keys such as camera_label_1 from it.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("NEOSSharedPreferences", MODE_PRIVATE);
        parser = new SSHResponseParser(prefs, confs);
    }

    @Test
    public void cameraValuesStoredForCameraOne() {
        // The parser drops the leading key and the newline and keeps inner spaces, so "text_left
        // Gate 4\n" gives "Gate 4".
        assertEquals("Gate 4", parser.parseGetTextLeftResponse("text_left Gate 4\n", 1));
        assertEquals("Gate 4", confs.getTextLeftLabelCamera1());
        assertEquals("Gate 4", prefs.getString("camera_label_1", null));
        assertEquals("15", parser.parseGetFramerateResponse("framerate 15\n", 1));
        assertEquals("15", confs.getFramerateCamera1());
        assertEquals("15", prefs.getString("stream_framerate_1", null));
        assertEquals("75", parser.parseGetQualityResponse("stream_quality 75\n", 1));
        assertEquals("75", confs.getQualityCamera1());
        assertEquals("75", prefs.getString("stream_quality_1", null));
        // A camera-2 label must leave camera 1's stored label alone, which shows the preference
        // key depends on the camera number.
        assertEquals("Cam", parser.parseGetTextLeftResponse("text_left Cam\n", 2));
        assertEquals("Gate 4", prefs.getString("camera_label_1", null));
    }

    @Test
    public void rotateStoresOnlyZeroOr180InPreferences() {
        assertEquals("180", parser.parseGetRotateResponse("rotate 180\n", 1));
        assertEquals("180", confs.getRotateCamera1());
        assertEquals("180", prefs.getString("rotate_1", null));
        assertEquals("0", parser.parseGetRotateResponse("rotate 0\n", 2));
        assertEquals("0", confs.getRotateCamera2());
        assertEquals("0", prefs.getString("rotate_2", null));
        // 90 is returned and kept in confs, but rotate_1 still holds the earlier 180, since only 0
        // or 180 reach the preferences.
        assertEquals("90", parser.parseGetRotateResponse("rotate 90\n", 1));
        assertEquals("90", confs.getRotateCamera1());
        assertEquals("180", prefs.getString("rotate_1", null));
    }

    @Test
    public void commentedLinesReadAsDisabled() {
        // A leading # marks the directive as commented out, which reads as Disabled; the
        // indentation before range is accepted.
        assertEquals("Enabled", parser.parseGetAuthDHCPResponse("authoritative;\n"));
        assertEquals("Disabled", parser.parseGetAuthDHCPResponse("#authoritative;\n"));
        assertEquals("Enabled", parser.parseGetAuthRangeResponse("  range 10.0.0.50 10.0.0.75;\n"));
        assertEquals("Disabled", parser.parseGetAuthRangeResponse("#  range 10.0.0.50 10.0.0.75;\n"));

        assertTrue(parser.parseGetGateway("gateway 10.0.0.1\n"));
        assertEquals("10.0.0.1", confs.getGateway());
        assertFalse(parser.parseGetGateway("#gateway 10.0.0.9\n"));
        assertFalse(confs.isGatewayEnabled());
        assertEquals("10.0.0.9", confs.getGateway());

        assertEquals("10.0.0.0", parser.parseGetNetworkResponse("\tnetwork 10.0.0.0\n"));
        assertTrue(confs.isNetworkEnabled());
        // The network address is returned even when commented; only the enabled flag follows the
        // #.
        assertEquals("10.1.0.0", parser.parseGetNetworkResponse("#network 10.1.0.0\n"));
        assertFalse(confs.isNetworkEnabled());
        assertEquals("10.1.0.0", confs.getNetwork());
    }

    @Test
    public void interfacesAndDhcpdLines() {
        assertEquals("10.0.0.5", parser.parseGetAddressResponse("\taddress 10.0.0.5\n"));
        assertEquals("255.255.255.0", parser.parseGetNetmaskInInterfacesResponse("\tnetmask 255.255.255.0\n"));
        assertEquals("255.255.0.0", parser.parseGetNetmaskInDHCPDResponse("subnet 10.0.0.0 netmask 255.255.0.0 {\n"));
        // parseGetSubnetResponse runs with confs' netmask already set to the line's 255.255.0.0.
        confs.setNetmask("255.255.0.0");
        assertEquals("10.0.0.0", parser.parseGetSubnetResponse("subnet 10.0.0.0 netmask 255.255.0.0 {\n"));
        assertEquals("10.0.0", parser.parseGetRangeResponse("  range 10.0.0.50 10.0.0.75;\n"));
        assertEquals("10.0.0", parser.parseGetRangeResponse("#  range 10.0.0.50 10.0.0.75;\n"));
        // Ends that differ in the third octet (10.0.0 against 10.0.1) or the first (10 against 11)
        // give "mismatch".
        assertEquals("mismatch", parser.parseGetRangeResponse("  range 10.0.0.50 10.0.1.75;\n"));
        assertEquals("mismatch", parser.parseGetRangeResponse("  range 10.0.0.50 11.0.0.75;\n"));
        assertEquals("10.0.0.5", parser.parseGetRoutersResponse("  option routers 10.0.0.5;\n"));
        assertEquals("10.0.255.255", parser.parseGetBroadcastResponse("  option broadcast-address 10.0.255.255;\n"));
    }

    @Test
    public void plainResponsesAndAddressList() {
        assertEquals("connected", parser.parseCheckConnectionResponse("connected\n"));
        // Whitespace and newlines are removed and the pieces joined, so "12 \n34\n" reads as
        // "1234".
        assertEquals("1234", parser.parseGetPIDOfMotionResponse("12 \n34\n"));
        assertEquals(Arrays.asList("10.0.0.1", "192.168.1.20"),
                parser.parseTCPIpAddresses("10.0.0.1\n\nnot-an-ip\n10.0.0.256\n192.168.1.20\n"));
    }
}
