/*
 * Changes the board's netmask over SSH and then rewrites the lines that derive from it: the
 * network line in the interfaces file, and the subnet and broadcast lines in dhcpd.conf.
 * rewriteNetworkLines is shared with RunChangeNetworkIpAddressTask, which calls it with a new
 * address and the existing netmask. The listener hears of the start, then of the netmask read back
 * or of a failure.
 */
package com.galreza.neos.utils.ssh;

import android.util.Log;

import ch.ethz.ssh2.Connection;

import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.utils.ISSHListener;
import com.galreza.neos.utils.NEOSUtils;

import java.io.IOException;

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
            conn.connect(SSHUtils::verifyHostKey);
            conn.authenticateWithPassword(userName, password);

            // The address is read before any edit; it is paired with the new netmask to derive the
            // network, subnet and broadcast values.
            String address = responseParser.parseGetAddressResponse(
                    SSHUtils.runCommand(conn, "sudo grep \"address\" " + INTERFACES));
            SSHUtils.runCommand(conn, SSHUtils.sedReplace("netmask", "netmask " + newNetmask, INTERFACES));
            rewriteNetworkLines(conn, address, newNetmask, responseParser, currentNEOSConfs);

            // The value reported and stored is the one grep reads back from the board, not the
            // requested newNetmask.
            String netmask = responseParser.parseGetNetmaskInInterfacesResponse(
                    SSHUtils.runCommand(conn, "sudo grep \"netmask\" " + INTERFACES));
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

    /**
     * Sets the network, subnet and broadcast lines for the address and netmask. The network line
     * keeps its "#", which belongs to the LTE setting.
     */
    static void rewriteNetworkLines(Connection conn, String address, String netmask,
                                    SSHResponseParser responseParser, NEOSConfs currentNEOSConfs) throws IOException {
        // Sets networkEnabled on the conf object
        responseParser.parseGetNetworkResponse(SSHUtils.runCommand(conn, "sudo grep \"network \" " + INTERFACES));
        // The mark follows the state just read, so rewriting the network value never switches LTE
        // mode.
        String networkMark = currentNEOSConfs.isNetworkEnabled() ? "" : "#";
        String[] addressParts = address.split("\\.");
        String[] netmaskParts = netmask.split("\\.");
        SSHUtils.runCommand(conn, SSHUtils.sedReplace("network ", networkMark + "network "
                + NEOSUtils.getNetworkAddress(addressParts, netmaskParts), INTERFACES));
        // The replacement ends with " {", the opening of a dhcpd subnet declaration, because the
        // subnet line is written out in full.
        SSHUtils.runCommand(conn, SSHUtils.sedReplace("subnet", "subnet " + NEOSUtils.getSubnetAddress(addressParts, netmaskParts)
                + " netmask " + netmask + " {", DHCPD));
        // The two-space indent and trailing ";" keep the dhcpd statement form the file uses.
        SSHUtils.runCommand(conn, SSHUtils.sedReplace("broadcast", "  option broadcast-address "
                + NEOSUtils.getBroadcastAddress(addressParts, netmaskParts) + ";", DHCPD));
    }
}
