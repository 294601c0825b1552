package com.galreza.neos.utils.ssh;

import android.util.Log;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.utils.ISSHListener;
import com.galreza.neos.utils.NEOSUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RunChangeNetmaskTask {
    private static final String TAG = "RunChangeNetmask";
    private static final String INTERFACES = "/etc/network/interfaces";
    private static final String DHCPD = "/etc/dhcp/dhcpd.conf";

    /**
     * Netmask, network, subnet and broadcast follow the new netmask and the address on the
     * board. The network line keeps its "#", which belongs to the LTE setting.
     */
    public void runChangeNetmask(final String newNetmask, String boardIpAddress,
                                 ISSHListener listener, NEOSConfs currentNEOSConfs,
                                 SSHResponseParser responseParser, String userName, String password) {
        listener.onChangeNetmaskStarted();
        Connection conn = null;
        try {
            Log.d(TAG, "starting connection with: " + boardIpAddress);
            conn = new Connection(boardIpAddress);
            conn.connect();
            conn.authenticateWithPassword(userName, password);

            String address = responseParser.parseGetAddressResponse(
                    sendCommand(conn, "sudo grep \"address\" " + INTERFACES));
            // Sets networkEnabled on the conf object
            responseParser.parseGetNetworkResponse(sendCommand(conn, "sudo grep \"network \" " + INTERFACES));
            String networkMark = currentNEOSConfs.isNetworkEnabled() ? "" : "#";

            String[] addressParts = address.split("\\.");
            String[] netmaskParts = newNetmask.split("\\.");

            sendCommand(conn, sed("netmask", "netmask " + newNetmask, INTERFACES));
            sendCommand(conn, sed("network ", networkMark + "network "
                    + NEOSUtils.getNetworkAddress(addressParts, netmaskParts), INTERFACES));
            sendCommand(conn, sed("subnet", "subnet " + NEOSUtils.getSubnetAddress(addressParts, netmaskParts)
                    + " netmask " + newNetmask + " {", DHCPD));
            sendCommand(conn, sed("broadcast", "  option broadcast-address "
                    + NEOSUtils.getBroadcastAddress(addressParts, netmaskParts) + ";", DHCPD));

            String netmask = responseParser.parseGetNetmaskInInterfacesResponse(
                    sendCommand(conn, "sudo grep \"netmask\" " + INTERFACES));
            currentNEOSConfs.setNetmask(netmask);
            listener.onChangeNetmaskFinished(netmask);
        } catch (Exception e) {
            Log.e(TAG, "Exception changing the netmask: " + e);
            listener.onScriptFail("network", "Failed to Change Netmask");
        } finally {
            if (conn != null)
                conn.close();
        }
    }

    private static String sed(String pattern, String text, String file) {
        return "sudo sed -i '/" + pattern + "/c\\" + text + "' " + file;
    }

    // Reads the output to its end, so the command has finished when this returns
    private static String sendCommand(Connection conn, String command) throws IOException {
        Session session = conn.openSession();
        BufferedReader stdout = new BufferedReader(new InputStreamReader(new StreamGobbler(session.getStdout())));
        Log.d(TAG, "sending command: " + command);
        session.execCommand(command);
        String response = SSHUtils.getOutPut(stdout);
        session.close();
        stdout.close();
        return response;
    }
}
