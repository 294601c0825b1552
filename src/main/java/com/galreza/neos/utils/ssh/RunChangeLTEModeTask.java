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
            conn.connect();
            conn.authenticateWithPassword(userName, password);

            String mark = enable ? "" : "#";
            String network = responseParser.parseGetNetworkResponse(
                    sendCommand(conn, "sudo grep \"network \" " + INTERFACES));
            sendCommand(conn, "sudo sed -i '/gateway/c\\" + mark + "gateway " + gateway + "' " + INTERFACES);
            sendCommand(conn, "sudo sed -i '/network /c\\" + mark + "network " + network + "' " + INTERFACES);

            // Both parsers set the enabled flags and values on the conf object
            boolean gatewayEnabled = responseParser.parseGetGateway(
                    sendCommand(conn, "sudo grep \"gateway\" " + INTERFACES));
            responseParser.parseGetNetworkResponse(sendCommand(conn, "sudo grep \"network \" " + INTERFACES));
            listener.onChangeLTEFinished(gatewayEnabled && currentNEOSConfs.isNetworkEnabled());
        } catch (Exception e) {
            Log.e(TAG, "Exception changing LTE mode: " + e);
            listener.onScriptFail("network", "Failed to Change LTE Mode");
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
