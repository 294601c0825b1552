/*
 * Reads camera and network settings from a remote host over SSH and reports them through an
 * ISSHListener. Each check opens a Session on the caller's Connection, runs one sudo grep against
 * a motion, DHCP or interfaces file, reads all stdout through SSHUtils.getOutPut, closes the
 * session and passes the text to SSHResponseParser. The parser writes some values into its
 * NEOSConfs and SharedPreferences, and the checker then either reports the parsed string or reads
 * the value back from its own NEOSConfs. The network checks build on earlier results:
 * checkIpAddress relies on the netmask stored by checkNetmask, and checkLTEMode reads the network
 * flag set during checkIpAddress, so call order matters when both classes hold the same NEOSConfs.
 */
package com.galreza.neos.utils.ssh;

import android.content.SharedPreferences;
import android.util.Log;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.utils.ISSHListener;
import com.galreza.neos.utils.NEOSUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SSHConfigChecker {

    private static final String TAG = "SSHConfigChecker";

    private SharedPreferences sharedPreferences;
    /**
     * The camera-1 and rotate reports read values back from here after parsing, so they reflect
     * the new parse only when this is the same NEOSConfs instance the parser writes to.
     */
    private NEOSConfs currentNEOSConfs;
    private SSHResponseParser responseParser;
    private ISSHListener listener;

    public SSHConfigChecker(SharedPreferences sharedPreferences,
                            NEOSConfs currentNEOSConfs,
                            SSHResponseParser responseParser,
                            ISSHListener listener) {
        this.sharedPreferences = sharedPreferences;
        this.currentNEOSConfs = currentNEOSConfs;
        this.responseParser = responseParser;
        this.listener = listener;
    }

    /**
     * Reports the text_left setting of camera 1, 2 or 3 through the matching listener callback and
     * returns nothing; an IOException from opening or running the session reaches the caller
     * before any callback fires.
     */
    public void checkTextLeft(Connection sshConnection, int cameraNumber) throws IOException {
        Session session = sshConnection.openSession();
        // StreamGobbler consumes the remote stdout on a background thread into a buffer, and
        // stdoutReader reads from that buffer.
        InputStream stdout = new StreamGobbler(session.getStdout());
        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        // Stays empty for any cameraNumber other than 1, 2 or 3; such a call still runs and
        // parses, but no listener callback fires below.
        String tempCommand = "";

        if (cameraNumber == 1) {
            tempCommand = "sudo grep \"text_left\" /etc/motion/camera1.conf";
        } else if (cameraNumber == 2) {
            tempCommand = "sudo grep \"text_left\" /etc/motion/camera2.conf";
        } else if (cameraNumber == 3) {
            tempCommand = "sudo grep \"text_left\" /etc/motion/camera3.conf";
        }

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        // Reads the whole grep output, newlines included; the parser strips every newline, so two
        // matching lines would be joined into one value.
        String response = SSHUtils.getOutPut(stdoutReader);

        // The parser stores the value in currentNEOSConfs as a side effect, for camera 1 only.
        String textLeftValue = responseParser.parseGetTextLeftResponse(response, cameraNumber);

        // The session is closed after its output has been read, the listener is called next, and
        // the reader is closed last.
        session.close();

        // Camera 1 reports the value the parse above stored; cameras 2 and 3 the parsed value.
        if (cameraNumber == 1) {
            listener.onGetTextLeftCamera1Value(currentNEOSConfs.getTextLeftLabelCamera1());
        } else if (cameraNumber == 2) {
            listener.onGetTextLeftCamera2Value(textLeftValue);
        } else if (cameraNumber == 3) {
            listener.onGetTextLeftCamera3Value(textLeftValue);
        }

        // A failure to close the reader is logged and swallowed; the return is the method's last
        // step either way.
        try {
            stdoutReader.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception while trying to close the connection");
            return;
        }
    }

    /**
     * Same flow as checkTextLeft, for the framerate key; the parser also saves camera 1's value
     * under stream_framerate_1.
     */
    public void checkMaxStreamFramerate(Connection sshConnection, int cameraNumber) throws IOException {
        Session session = sshConnection.openSession();
        InputStream stdout = new StreamGobbler(session.getStdout());
        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        String tempCommand = "";

        if (cameraNumber == 1) {
            tempCommand = "sudo grep \"^framerate\" /etc/motion/camera1.conf";
        } else if (cameraNumber == 2) {
            tempCommand = "sudo grep \"^framerate\" /etc/motion/camera2.conf";
        } else if (cameraNumber == 3) {
            tempCommand = "sudo grep \"^framerate\" /etc/motion/camera3.conf";
        }

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        String response = SSHUtils.getOutPut(stdoutReader);

        // As with text_left, only camera 1 is written back by the parser; cameras 2 and 3 report
        // the parsed value.
        String framerateValue = responseParser.parseGetFramerateResponse(response, cameraNumber);

        session.close();

        // grep "^framerate" matches only lines that start with the key, not a stream framerate
        // key, so the parsed text holds one value.
        if (cameraNumber == 1) {
            listener.onGetFramerateCamera1Value(currentNEOSConfs.getFramerateCamera1());
        } else if (cameraNumber == 2) {
            listener.onGetFramerateCamera2Value(framerateValue);
        } else if (cameraNumber == 3) {
            listener.onGetFramerateCamera3Value(framerateValue);
        }

        try {
            stdoutReader.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception while trying to close the connection");
            return;
        }
    }

    /**
     * Same flow as checkTextLeft, for stream_quality; the parser persists only camera 1's value,
     * under stream_quality_1.
     */
    public void checkStreamQuality(Connection sshConnection, int cameraNumber) throws IOException {
        Session session = sshConnection.openSession();
        InputStream stdout = new StreamGobbler(session.getStdout());
        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        String tempCommand = "";

        if (cameraNumber == 1) {
            tempCommand = "sudo grep \"stream_quality\" /etc/motion/camera1.conf";
        } else if (cameraNumber == 2) {
            tempCommand = "sudo grep \"stream_quality\" /etc/motion/camera2.conf";
        } else if (cameraNumber == 3) {
            tempCommand = "sudo grep \"stream_quality\" /etc/motion/camera3.conf";
        }

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        String response = SSHUtils.getOutPut(stdoutReader);

        // As with text_left, only camera 1 is written back by the parser; cameras 2 and 3 report
        // the parsed value.
        String quality = responseParser.parseGetQualityResponse(response, cameraNumber);

        session.close();

        if (cameraNumber == 1) {
            listener.onGetQualityCamera1Value(currentNEOSConfs.getQualityCamera1());
        } else if (cameraNumber == 2) {
            listener.onGetQualityCamera2Value(quality);
        } else if (cameraNumber == 3) {
            listener.onGetQualityCamera3Value(quality);
        }

        try {
            stdoutReader.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception while trying to close the connection");
            return;
        }
    }

    /**
     * Handles only cameras 1 and 2, and both callbacks read the value back from currentNEOSConfs
     * because the parser stores rotate for both cameras. Any other cameraNumber sends an empty
     * command and fires no callback.
     */
    public void checkRotate(Connection sshConnection, int cameraNumber) throws IOException {

        Session session = sshConnection.openSession();
        InputStream stdout = new StreamGobbler(session.getStdout());
        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        String tempCommand = "";

        if (cameraNumber == 1) {
            tempCommand = "sudo grep \"rotate\" /etc/motion/camera1.conf";
        } else if (cameraNumber == 2) {
            tempCommand = "sudo grep \"rotate\" /etc/motion/camera2.conf";
        }

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        String response = SSHUtils.getOutPut(stdoutReader);

        // The returned string is not needed here, since both callbacks read the stored value.
        responseParser.parseGetRotateResponse(response, cameraNumber);

        session.close();

        if (cameraNumber == 1) {
            listener.onGetRotateCamera1Value(currentNEOSConfs.getRotateCamera1());
        } else if (cameraNumber == 2) {
            listener.onGetRotateCamera2Value(currentNEOSConfs.getRotateCamera2());
        }

        try {
            stdoutReader.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception while trying to close the connection");
            return;
        }
    }

    /**
     * Reports whether the DHCP server is authoritative by checking that the authoritative line and
     * the range line are both uncommented or both commented. Example: "authoritative;" with
     * "#range ..." gives Enabled and Disabled, so "mismatched" is reported, stored in
     * currentNEOSConfs and saved under authoritative_dhcp.
     */
    public void checkAuthDHCP(Connection sshConnection) throws IOException {

        //Check if it's commented
        Session session = sshConnection.openSession();
        InputStream stdout = new StreamGobbler(session.getStdout());
        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        // The session opened just above is closed unused, and this one runs the command.
        session.close();
        session = sshConnection.openSession();
        stdout = new StreamGobbler(session.getStdout());
        stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        String tempCommand = "sudo grep \"authoritative;\" /etc/dhcp/dhcpd.conf";

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        String response = SSHUtils.getOutPut(stdoutReader);

        // Yields "Enabled" or "Disabled" depending on whether a '#' appears anywhere in the
        // output; no match at all, meaning empty output, also counts as Enabled.
        String authDHCPComment = responseParser.parseGetAuthDHCPResponse(response);

        session.close();

        //Check if it's commented
        session = sshConnection.openSession();
        stdout = new StreamGobbler(session.getStdout());
        stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        tempCommand = "sudo grep \"range\" /etc/dhcp/dhcpd.conf";

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        response = SSHUtils.getOutPut(stdoutReader);

        String rangeDHCPComment = responseParser.parseGetAuthRangeResponse(response);

        session.close();

        // The listener is notified before currentNEOSConfs and the preferences are updated, so a
        // callback that reads getAuthoritativeDHCP synchronously still sees the previous value.
        if (authDHCPComment.equals(rangeDHCPComment)) {
            listener.onGetAuthoritativeDHCPValue(authDHCPComment);
            currentNEOSConfs.setAuthoritativeDHCP(authDHCPComment);

            // commit() writes synchronously and returns only after the preference is stored,
            // unlike apply().
            sharedPreferences.edit().putString("authoritative_dhcp", authDHCPComment).commit();
        } else {
            listener.onGetAuthoritativeDHCPValue("mismatched");
            currentNEOSConfs.setAuthoritativeDHCP("mismatched");

            sharedPreferences.edit().putString("authoritative_dhcp", "mismatched").commit();
        }
    }

    /**
     * Accepts the netmask only when /etc/network/interfaces and dhcpd.conf give the same text. The
     * interfaces value has the keyword and all whitespace removed, while the dhcpd value is a
     * positional token, so any stray character on either side makes the result "mismatched", which
     * is then reported, stored and saved like a real value.
     */
    public void checkNetmask(Connection sshConnection) throws IOException {

        Session session = sshConnection.openSession();
        InputStream stdout = new StreamGobbler(session.getStdout());
        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        session.close();
        session = sshConnection.openSession();
        stdout = new StreamGobbler(session.getStdout());
        stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        String tempCommand = "sudo grep \"netmask\" /etc/network/interfaces";

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        String response = SSHUtils.getOutPut(stdoutReader);

        String netMaskInterfacesValue = responseParser.parseGetNetmaskInInterfacesResponse(response);

        session.close();

        session = sshConnection.openSession();
        stdout = new StreamGobbler(session.getStdout());
        stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        tempCommand = "sudo grep \"netmask\" /etc/dhcp/dhcpd.conf";

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        response = SSHUtils.getOutPut(stdoutReader);

        String netmaskSubnetValue = responseParser.parseGetNetmaskInDHCPDResponse(response);

        session.close();

        Log.d(TAG, "Netmask interfaces: " + netMaskInterfacesValue + " Netmask DHCP: " + netmaskSubnetValue);

        // The two strings must match exactly; on a match the value goes to the listener,
        // currentNEOSConfs and the netmask preference.
        if (netMaskInterfacesValue.equals(netmaskSubnetValue)) {
            listener.onGetNetmaskValue(netMaskInterfacesValue);
            currentNEOSConfs.setNetmask(netMaskInterfacesValue);

            sharedPreferences.edit().putString("netmask", netMaskInterfacesValue).commit();
        } else {
            listener.onGetNetmaskValue("mismatched");
            currentNEOSConfs.setNetmask("mismatched");

            sharedPreferences.edit().putString("netmask", "mismatched").commit();
        }
    }

    /**
     * Accepts the interfaces address only if the network, subnet, DHCP range, router and broadcast
     * entries all agree with it and the interfaces netmask; otherwise "mismatched" is stored.
     * Seven greps run in a fixed order, one session each. Unlike the netmask and DHCP checks, the
     * result is not written to SharedPreferences.
     */
    public void checkIpAddress(Connection sshConnection) throws IOException {

        Session session = sshConnection.openSession();
        InputStream stdout = new StreamGobbler(session.getStdout());
        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        session.close();
        session = sshConnection.openSession();
        stdout = new StreamGobbler(session.getStdout());
        stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        String tempCommand = "sudo grep \"address\" /etc/network/interfaces";

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        String response = SSHUtils.getOutPut(stdoutReader);

        String addressValue = responseParser.parseGetAddressResponse(response);

        session.close();

        session = sshConnection.openSession();
        stdout = new StreamGobbler(session.getStdout());
        stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        // parseGetNetworkResponse also records whether this line is commented out, and
        // checkLTEMode reads that flag, so this method must run before it.
        tempCommand = "sudo grep \"network \" /etc/network/interfaces";

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        response = SSHUtils.getOutPut(stdoutReader);

        String networkValue = responseParser.parseGetNetworkResponse(response);

        session.close();

        session = sshConnection.openSession();
        stdout = new StreamGobbler(session.getStdout());
        stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        tempCommand = "sudo grep \"subnet\" /etc/dhcp/dhcpd.conf";

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        response = SSHUtils.getOutPut(stdoutReader);

        // The parser removes " netmask <stored netmask> {" using the netmask that checkNetmask
        // stored; if that value is unset or "mismatched" the suffix stays, and subnetCorrect below
        // becomes false.
        String subnetValue = responseParser.parseGetSubnetResponse(response);

        session.close();

        session = sshConnection.openSession();
        stdout = new StreamGobbler(session.getStdout());
        stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        tempCommand = "sudo grep \"range\" /etc/dhcp/dhcpd.conf";

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        response = SSHUtils.getOutPut(stdoutReader);

        // Returns the first three octets shared by both range ends, or "mismatch" when they
        // differ.
        String rangeValue = responseParser.parseGetRangeResponse(response);

        session.close();

        session = sshConnection.openSession();
        stdout = new StreamGobbler(session.getStdout());
        stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        tempCommand = "sudo grep \"routers\" /etc/dhcp/dhcpd.conf";

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        response = SSHUtils.getOutPut(stdoutReader);

        String routersValue = responseParser.parseGetRoutersResponse(response);

        session.close();

        session = sshConnection.openSession();
        stdout = new StreamGobbler(session.getStdout());
        stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        tempCommand = "sudo grep \"broadcast\" /etc/dhcp/dhcpd.conf";

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        response = SSHUtils.getOutPut(stdoutReader);

        String broadcastValue = responseParser.parseGetBroadcastResponse(response);

        session.close();

        session = sshConnection.openSession();
        stdout = new StreamGobbler(session.getStdout());
        stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        // Fetched again instead of taken from checkNetmask, so this comparison uses the interfaces
        // value even when checkNetmask reported "mismatched".
        tempCommand = "sudo grep \"netmask\" /etc/network/interfaces";

        Log.d(TAG, "sending command: " + tempCommand);

        session.execCommand(tempCommand);

        response = SSHUtils.getOutPut(stdoutReader);

        String netmask = responseParser.parseGetNetmaskInInterfacesResponse(response);

        session.close();

        //Let's check them and see if they match up correctly
        Log.d(TAG, "debug: " + addressValue);
        Log.d(TAG, "range: " + rangeValue);
        Log.d(TAG, "netmask: " + netmask);

        // split takes a regular expression, so the dot is escaped; an unescaped "." would match
        // every character and yield an empty array.
        String[] addressParts = addressValue.split("\\.");
        String[] rangeParts = rangeValue.split("\\.");
        String[] netmaskParts = netmask.split("\\.");

        String validNetwork = NEOSUtils.getNetworkAddress(addressParts, netmaskParts);

        Log.d(TAG, "Network: " + networkValue + " Valid Network: " + validNetwork);

        boolean networkCorrect = networkValue.equals(validNetwork);

        String validSubnet = NEOSUtils.getSubnetAddress(addressParts, netmaskParts);

        boolean subnetCorrect = subnetValue.equals(validSubnet);

        //A mismatched range has fewer than three parts and is never correct
        boolean rangeCorrect = rangeParts.length >= 3 && addressParts.length >= 3
                && rangeParts[0].equals(addressParts[0])
                && rangeParts[1].equals(addressParts[1])
                && rangeParts[2].equals(addressParts[2]);

        // The DHCP routers option must name exactly this host's interfaces address.
        boolean routersCorrect = routersValue.equals(addressValue);

        String validBroadcast = NEOSUtils.getBroadcastAddress(addressParts, netmaskParts);

        boolean broadcastCorrect = broadcastValue.equals(validBroadcast);

        Log.d(TAG, "Values: " + networkCorrect + ", " + subnetCorrect + ", " + rangeCorrect + ", " + routersCorrect + ", " + broadcastCorrect);

        // A single false check makes the whole result "mismatched"; the Values log line above
        // shows which check failed.
        if (networkCorrect && subnetCorrect && rangeCorrect && routersCorrect && broadcastCorrect) {
            currentNEOSConfs.setNetworkIpAddress(addressValue);
        } else {
            currentNEOSConfs.setNetworkIpAddress("mismatched");
        }

        // The listener receives the value read back from currentNEOSConfs, which is either the
        // address or "mismatched".
        listener.onGetNetworkIpValue(currentNEOSConfs.getNetworkIpAddress());

    }

    /**
     * The network flag comes from the last checkIpAddress run, not from a fresh grep. An
     * IOException inside the try is logged and no callback fires, but one thrown by the first
     * openSession reaches the caller.
     */
    public void checkLTEMode(Connection sshConnection) throws IOException {
        //LTE mode is on when the gateway is enabled and network mode is enabled
        Session session = sshConnection.openSession();
        InputStream stdout = new StreamGobbler(session.getStdout());
        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));

        try {
            session.close();
            session = sshConnection.openSession();
            stdout = new StreamGobbler(session.getStdout());
            stdoutReader = new BufferedReader(new InputStreamReader(stdout));

            String tempCommand = "sudo grep \"gateway\" /etc/network/interfaces";

            Log.d(TAG, "sending command: " + tempCommand);

            session.execCommand(tempCommand);

            String response = SSHUtils.getOutPut(stdoutReader);

            // The parser also stores the gateway text and its enabled flag in its NEOSConfs.
            boolean gateway = responseParser.parseGetGateway(response);

            session.close();

            boolean network = currentNEOSConfs.isNetworkEnabled();

            // Logged only. It has no effect on the result, and is false if authoritative DHCP was
            // never set.
            boolean authDHCPEnabled = "Enabled".equals(currentNEOSConfs.getAuthoritativeDHCP());

            Log.d(TAG, "LTE values: Gateway " + gateway + ", Network " + network + ", Auth " + authDHCPEnabled);

            if (gateway && network) {
                listener.onGetLTEValue(true);

            } else {
                listener.onGetLTEValue(false);
            }

        } catch (IOException e) {
            Log.d(TAG, "Error checking lte mode: " + e);
            // Closes whichever session was open when the failure occurred.
            session.close();
        }
    }

}
