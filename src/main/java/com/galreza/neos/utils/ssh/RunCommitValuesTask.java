/*
 * Commits configuration values by running the board's updateConfigs.sh over SSH with an option
 * word, an optional second option, and the values as single-quoted arguments. The script's output
 * with newlines stripped must equal "done". If it does not, the same command is sent once more on
 * the same connection. On success the values that were sent are handed back through
 * onParseStringArray. Every failure path calls onScriptFail with the option and "Failed to
 * Commit".
 */
package com.galreza.neos.utils.ssh;

import android.text.TextUtils;
import android.util.Log;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galreza.neos.utils.ISSHListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.annotation.Nullable;

public class RunCommitValuesTask {
    private static final String TAG = "RunCommitValuesTask";

    /**
     * option and option2 go into the command as they are, while each element of args is quoted by
     * joinShellArgs. args must not be null, since both joinShellArgs and TextUtils.join iterate
     * it.
     */
    public void runCommitValues(String ipAddress, String username, String password, ISSHListener listener,
                                String option, String[] args, @Nullable String option2) {
        listener.onCommitValuesStarted(option);
        Connection conn = null;
        BufferedReader stdout = null;
        InputStream stdoutInput;
        String response;

        String command = "/etc/checkpoint/checkpoint/updateConfigs.sh " + option + " " +
                joinShellArgs(args);
        if (option2 != null) {
            // option2 sits between option and the values, giving: script option option2 'v1' 'v2'.
            command = "/etc/checkpoint/checkpoint/updateConfigs.sh " + option + " " + option2 + " "
                    + joinShellArgs(args);
        }

        try {
            Log.d(TAG, "starting connection with: " + ipAddress);
            conn = new Connection(ipAddress);
            Log.d(TAG, "Connection object created");
            conn.connect(SSHUtils::verifyHostKey);
            conn.authenticateWithPassword(username, password);

            boolean commitStatus = false;
            try {
                Session session = conn.openSession();
                stdoutInput = new StreamGobbler(session.getStdout());
                stdout = new BufferedReader(new InputStreamReader(stdoutInput));
                Log.d(TAG, "Sending command: " + command);
                session.execCommand(command);
                response = SSHUtils.getOutPut(stdout);
                // Only \n is removed, so output "done\n" matches but "done\r\n" would leave
                // "done\r" and count as a failure.
                response = response.replace("\n", "");
                Log.d(TAG, "update configs script returned status: " + response);
                session.close();

                // check if commit was successful
                commitStatus = response.equals("done");
            } catch (IOException e) {
                Log.e(TAG, "Error commit configs: " + e);
                listener.onScriptFail(option, "Failed to Commit");
                // Returning here still runs the finally block, so the connection and reader are
                // closed.
                return;
            }

            // retry sending command
            if (!commitStatus) {
                try {
                    Session session = conn.openSession();
                    InputStream retryStdoutInput = new StreamGobbler(session.getStdout());
                    stdout = new BufferedReader(new InputStreamReader(retryStdoutInput));
                    Log.d(TAG, "Resending command: " + command);
                    session.execCommand(command);
                    response = SSHUtils.getOutPut(stdout);
                    response = response.replace("\n", "");
                    Log.d(TAG, "update configs script returned status: " + response);
                    session.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error recommit configs: " + e);
                    listener.onScriptFail(option, "Failed to Commit");
                    return;
                }
                // A second non-"done" result ends the attempt with the same failure message as an
                // exception.
                if (!response.equals("done")) {
                    listener.onScriptFail(option, "Failed to Commit");
                    return;
                }
            }

            Log.d(TAG, "Run Commit: " + TextUtils.join(" ", args));
            // The listener gets the values that were sent, not anything parsed from the script
            // output.
            listener.onParseStringArray(option, args);
        } catch (Exception e) {
            Log.e(TAG, "Exception making connection: " + e);
            listener.onScriptFail(option, "Failed to Commit");
        } finally {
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

    // Passes each value to the remote script as a single single-quoted shell word
    private static String joinShellArgs(String[] args) {
        StringBuilder sb = new StringBuilder();
        // Example: ["a b", "it's"] becomes 'a b' 'it'\''s'. An empty array yields an empty string,
        // leaving a trailing space after the option.
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // String.valueOf turns a null element into the text null, which is then sent as
            // 'null'.
            String value = String.valueOf(args[i]);
            sb.append('\'').append(value.replace("'", "'\\''")).append('\'');
        }
        return sb.toString();
    }
}
