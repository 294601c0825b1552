/*
 * Changes the board's own IP address over SSH and rewrites every line that derives from it:
 * address and network in the interfaces file, and subnet, range, routers and broadcast in
 * dhcpd.conf. The netmask already on the board is read first and reused. The listener hears of the
 * start, then of the address read back or of a failure.
 */
package com.galreza.neos.utils.ssh;

import android.util.Log;

import ch.ethz.ssh2.Connection;

import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.utils.ISSHListener;
import com.galreza.neos.utils.NEOSUtils;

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
            conn.connect(SSHUtils::verifyHostKey);
            conn.authenticateWithPassword(userName, password);

            String netmask = responseParser.parseGetNetmaskInInterfacesResponse(
                    SSHUtils.runCommand(conn, "sudo grep \"netmask\" " + INTERFACES));
            // Only a "Disabled" range keeps its "#"; any other parsed result writes the range
            // uncommented.
            String rangeMark = responseParser.parseGetAuthRangeResponse(
                    SSHUtils.runCommand(conn, "sudo grep \"range\" " + DHCPD)).equals("Disabled") ? "#" : "";
            // The range is derived from the new address; element 0 is written as the start and
            // element 1 as the end.
            String[] range = NEOSUtils.getDHCPRange(newIpAddress);

            SSHUtils.runCommand(conn, SSHUtils.sedReplace("address", "address " + newIpAddress, INTERFACES));
            // The new address is passed in directly, so the network, subnet and broadcast values
            // follow it and do not depend on reading back the line edited just above.
            RunChangeNetmaskTask.rewriteNetworkLines(conn, newIpAddress, netmask, responseParser, currentNEOSConfs);
            SSHUtils.runCommand(conn, SSHUtils.sedReplace("range", rangeMark + "  range " + range[0] + " " + range[1] + ";", DHCPD));
            // The routers option points DHCP clients at the board's new address.
            SSHUtils.runCommand(conn, SSHUtils.sedReplace("routers", "  option routers " + newIpAddress + ";", DHCPD));

            // The value reported and stored is the one read back from the interfaces file.
            String ipAddress = responseParser.parseGetAddressResponse(
                    SSHUtils.runCommand(conn, "sudo grep \"address\" " + INTERFACES));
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
}
