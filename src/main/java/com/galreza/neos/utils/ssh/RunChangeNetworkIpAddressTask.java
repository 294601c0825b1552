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

public class RunChangeNetworkIpAddressTask {
    private static final String TAG = "RunChangeNetworkIp";
    private static final String INTERFACES = "/etc/network/interfaces";
    private static final String DHCPD = "/etc/dhcp/dhcpd.conf";

    /**
     * Address, network, subnet, DHCP range, routers and broadcast follow the new address and the
     * netmask on the board. The network and range lines keep their "#", which belongs to the LTE
     * and authoritative DHCP settings.
     */
    public void runChangeNetworkIpAddress(final String newIpAddress, String boardIpAddress,
                                          ISSHListener listener, NEOSConfs currentNEOSConfs,
                                          SSHResponseParser responseParser, String userName, String password) {
        listener.onChangeNetworkIpAddressStarted();
        Connection conn = null;
        try {
            Log.d(TAG, "starting connection with: " + boardIpAddress);
            conn = new Connection(boardIpAddress);
            conn.connect();
            conn.authenticateWithPassword(userName, password);

            String netmask = responseParser.parseGetNetmaskInInterfacesResponse(
                    sendCommand(conn, "sudo grep \"netmask\" " + INTERFACES));
            // Sets networkEnabled on the conf object
            responseParser.parseGetNetworkResponse(sendCommand(conn, "sudo grep \"network \" " + INTERFACES));
            String networkMark = currentNEOSConfs.isNetworkEnabled() ? "" : "#";
            String rangeMark = responseParser.parseGetAuthRangeResponse(
                    sendCommand(conn, "sudo grep \"range\" " + DHCPD)).equals("Disabled") ? "#" : "";

            String[] addressParts = newIpAddress.split("\\.");
            String[] netmaskParts = netmask.split("\\.");
            String[] range = NEOSUtils.getDHCPRange(newIpAddress);

            sendCommand(conn, sed("address", "address " + newIpAddress, INTERFACES));
            sendCommand(conn, sed("network ", networkMark + "network "
                    + NEOSUtils.getNetworkAddress(addressParts, netmaskParts), INTERFACES));
            sendCommand(conn, sed("subnet", "subnet " + NEOSUtils.getSubnetAddress(addressParts, netmaskParts)
                    + " netmask " + netmask + " {", DHCPD));
            sendCommand(conn, sed("range", rangeMark + "  range " + range[0] + " " + range[1] + ";", DHCPD));
            sendCommand(conn, sed("routers", "  option routers " + newIpAddress + ";", DHCPD));
            sendCommand(conn, sed("broadcast", "  option broadcast-address "
                    + NEOSUtils.getBroadcastAddress(addressParts, netmaskParts) + ";", DHCPD));

            String ipAddress = responseParser.parseGetAddressResponse(
                    sendCommand(conn, "sudo grep \"address\" " + INTERFACES));
            currentNEOSConfs.setNetworkIpAddress(ipAddress);
            listener.onChangeNetworkIpAddressFinished(ipAddress);
        } catch (Exception e) {
            Log.e(TAG, "Exception changing the IP address: " + e);
            listener.onScriptFail("network", "Failed to Change IP Address");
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
