/*
 * Switches LTE mode on the board over SSH by writing the gateway and network lines of the
 * interfaces file with or without a leading "#", then reads both back. The listener hears of the
 * start, then of the combined state or of a failure.
 */
package com.galreza.neos.utils.ssh;

import android.content.SharedPreferences;
import android.util.Log;

import ch.ethz.ssh2.Connection;

import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.utils.ISSHListener;

public class RunChangeLTEModeTask {
    private static final String TAG = "RunChangeLTEMode";
    private static final String INTERFACES = "/etc/network/interfaces";

    /**
     * Sets the gateway line to the given gateway and comments it and the network line together:
     * LTE on leaves both uncommented, as SSHConfigChecker.checkLTEMode reads it.
     */
    public void runChangeLTEMode(final boolean enable, String gateway, String boardIpAddress,
                                 ISSHListener listener, NEOSConfs currentNEOSConfs,
                                 SharedPreferences sharedPreferences, SSHResponseParser responseParser,
                                 SSHUtils util, String userName, String password) {
        listener.onChangeLTEStarted();
        Connection conn = null;
        try {
            Log.d(TAG, "starting connection with: " + boardIpAddress);
            conn = new Connection(boardIpAddress);
            conn.connect(SSHUtils::verifyHostKey);
            conn.authenticateWithPassword(userName, password);

            // The same mark goes on both lines, so they are always switched together.
            String mark = enable ? "" : "#";
            // The network value is read before any edit, so the existing value is written back and
            // only its mark changes.
            String network = responseParser.parseGetNetworkResponse(
                    SSHUtils.runCommand(conn, "sudo grep \"network \" " + INTERFACES));
            // The gateway line takes the caller's gateway, not the one already on the board.
            SSHUtils.runCommand(conn, SSHUtils.sedReplace("gateway", mark + "gateway " + gateway, INTERFACES));
            SSHUtils.runCommand(conn, SSHUtils.sedReplace("network ", mark + "network " + network, INTERFACES));

            // Both parsers set the enabled flags and values on the conf object
            boolean gatewayEnabled = responseParser.parseGetGateway(
                    SSHUtils.runCommand(conn, "sudo grep \"gateway\" " + INTERFACES));
            // Its result is unused; the call refreshes the network flag on currentNEOSConfs that
            // the next line reads.
            responseParser.parseGetNetworkResponse(SSHUtils.runCommand(conn, "sudo grep \"network \" " + INTERFACES));
            // LTE counts as on only when both lines read back as enabled.
            listener.onChangeLTEFinished(gatewayEnabled && currentNEOSConfs.isNetworkEnabled());
        } catch (Exception e) {
            Log.e(TAG, "Exception changing LTE mode: " + e);
            listener.onScriptFail("network", "Failed to Change LTE Mode");
        } finally {
            if (conn != null)
                conn.close();
        }
    }
}
