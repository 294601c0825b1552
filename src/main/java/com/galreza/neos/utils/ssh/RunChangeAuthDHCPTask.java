/*
 * Turns the board's authoritative DHCP setting on or off over SSH by editing two lines of
 * dhcpd.conf, then reads both lines back to decide what to report. The listener hears of the
 * start, then of either the value read back or a failure; that value is also stored in NEOSConfs
 * and in preferences.
 */
package com.galreza.neos.utils.ssh;

import android.content.SharedPreferences;
import android.util.Log;

import ch.ethz.ssh2.Connection;

import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.utils.ISSHListener;

public class RunChangeAuthDHCPTask {
    private static final String TAG = "RunChangeAuthDHCP";
    private static final String DHCPD = "/etc/dhcp/dhcpd.conf";

    /**
     * "Enabled" uncomments the authoritative line and the range line together, anything else
     * comments both. The range itself is kept.
     */
    public void runChangeAuthDHCP(final String authDHCP, String boardIpAddress, ISSHListener listener,
                                  SharedPreferences sharedPreferences, NEOSConfs currentNEOSConfs,
                                  SSHResponseParser responseParser, String userName, String password) {
        listener.onChangeAuthoritativeDHCPStarted();
        Connection conn = null;
        try {
            Log.d(TAG, "starting connection with: " + boardIpAddress);
            conn = new Connection(boardIpAddress);
            conn.connect(SSHUtils::verifyHostKey);
            conn.authenticateWithPassword(userName, password);

            // An empty mark leaves the written lines uncommented; "#" comments them.
            String mark = authDHCP.equals("Enabled") ? "" : "#";
            // Stripping every "#" and newline from the grep output lets the range be written back
            // with just the chosen mark, so "#  range A B;\n" becomes "  range A B;".
            String rangeLine = SSHUtils.runCommand(conn, "sudo grep \"range\" " + DHCPD).replace("#", "").replace("\n", "");
            SSHUtils.runCommand(conn, SSHUtils.sedReplace("authoritative;", mark + "authoritative;", DHCPD));
            SSHUtils.runCommand(conn, SSHUtils.sedReplace("range", mark + rangeLine, DHCPD));

            String authComment = responseParser.parseGetAuthDHCPResponse(
                    SSHUtils.runCommand(conn, "sudo grep \"authoritative;\" " + DHCPD));
            String rangeComment = responseParser.parseGetAuthRangeResponse(
                    SSHUtils.runCommand(conn, "sudo grep \"range\" " + DHCPD));
            // When the two lines disagree after the edits, "mismatched" is reported and stored
            // instead of either state.
            String value = authComment.equals(rangeComment) ? authComment : "mismatched";
            currentNEOSConfs.setAuthoritativeDHCP(value);
            // commit writes the preference synchronously before the listener is told.
            sharedPreferences.edit().putString("authoritative_dhcp", value).commit();
            listener.onChangeAuthoritativeDHCPFinished(value);
        } catch (Exception e) {
            Log.e(TAG, "Exception changing authoritative DHCP: " + e);
            listener.onScriptFail("network", "Failed to Change Authoritative DHCP");
        } finally {
            // Closed on success and failure alike; conn is still null when the constructor threw.
            if (conn != null)
                conn.close();
        }
    }
}
