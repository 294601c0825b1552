/*
 * Fetches configuration values by running the board's getConfigs.sh over SSH with an option word
 * and an optional raw argument string. Only the first line of the script's output is read; it is
 * split on single spaces and the resulting array is passed to onParseStringArray. The start
 * notification reuses onCommitValuesStarted. Failures call onScriptFail with the option and
 * "Failed to Get Values".
 */
package com.galreza.neos.utils.ssh;

import android.util.Log;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galreza.neos.utils.ISSHListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.annotation.Nullable;

public class RunGetValuesTask {

    private static final String TAG = "RunGetValuesTask";

    /**
     * Unlike the commit task, args is appended as one unquoted string, so any spaces in it reach
     * the script as separate words.
     */
    public void runGetValues(String ipAddress, String username, String password, ISSHListener listener,
                              String option, @Nullable String args) {
        listener.onCommitValuesStarted(option);
        Connection conn = null;
        BufferedReader stdout = null;
        InputStream stdoutInput;

        String command = "/etc/checkpoint/checkpoint/getConfigs.sh " + option;
        if (args != null) {
            command = command + " " + args;
        }

        try {
            Log.d(TAG, "starting connection with: " + ipAddress);
            conn = new Connection(ipAddress);
            Log.d(TAG, "Connection object created");
            conn.connect(SSHUtils::verifyHostKey);
            conn.authenticateWithPassword(username, password);

            try {
                Session session = conn.openSession();
                stdoutInput = new StreamGobbler(session.getStdout());
                stdout = new BufferedReader(new InputStreamReader(stdoutInput));
                Log.d(TAG, "Sending command: " + command);
                session.execCommand(command);
                // If the script prints nothing, readLine returns null and split throws a
                // NullPointerException. That is not an IOException, so the outer catch reports it,
                // with the same message.
                String responseString = stdout.readLine();
                // Splitting on a single space keeps empty entries between repeated spaces, so "a
                // b" gives ["a", "", "b"], while trailing empty entries are dropped.
                String[] responseArray = responseString.split(" ");
                Log.d(TAG, "get configs script returned status: " + Arrays.toString(responseArray));
                session.close();
                Log.d(TAG, "Response Array: " + responseArray);
                listener.onParseStringArray(option, responseArray);
            } catch (IOException e) {
                Log.e(TAG, "Error get configs: " + e);
                listener.onScriptFail(option, "Failed to Get Values");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception making connection: " + e);
            listener.onScriptFail(option, "Failed to Get Values");
        } finally {
            // Runs on success and on every failure, closing the connection first and then the
            // reader.
            if (conn != null)
                conn.close();

            if (stdout != null) {
                try {
                    stdout.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while trying to close the connection");
                }
            }
        }
    }
}
