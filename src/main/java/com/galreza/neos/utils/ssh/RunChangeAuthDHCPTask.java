package com.galreza.neos.utils.ssh;

import android.content.SharedPreferences;
import android.util.Log;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.utils.ISSHListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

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
            conn.connect();
            conn.authenticateWithPassword(userName, password);

            String mark = authDHCP.equals("Enabled") ? "" : "#";
            String rangeLine = sendCommand(conn, "sudo grep \"range\" " + DHCPD).replace("#", "").replace("\n", "");
            sendCommand(conn, "sudo sed -i '/authoritative;/c\\" + mark + "authoritative;' " + DHCPD);
            sendCommand(conn, "sudo sed -i '/range/c\\" + mark + rangeLine + "' " + DHCPD);

            String authComment = responseParser.parseGetAuthDHCPResponse(
                    sendCommand(conn, "sudo grep \"authoritative;\" " + DHCPD));
            String rangeComment = responseParser.parseGetAuthRangeResponse(
                    sendCommand(conn, "sudo grep \"range\" " + DHCPD));
            String value = authComment.equals(rangeComment) ? authComment : "mismatched";
            currentNEOSConfs.setAuthoritativeDHCP(value);
            sharedPreferences.edit().putString("authoritative_dhcp", value).commit();
            listener.onChangeAuthoritativeDHCPFinished(value);
        } catch (Exception e) {
            Log.e(TAG, "Exception changing authoritative DHCP: " + e);
            listener.onScriptFail("network", "Failed to Change Authoritative DHCP");
        } finally {
            if (conn != null)
                conn.close();
        }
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
