/*
 * Changes the left text label of one of three motion camera config files on a remote board over
 * SSH, then reads the label back. The listener is told the edit started, a password-authenticated
 * connection is opened, and a sed command rewrites the label line in the chosen camera's conf
 * file. The code waits for that command's exit status before a second session greps the line for
 * the response parser. Only after both commands succeed are the NEOSConfs field and the listener's
 * finished callback updated. Any failure is reported through onScriptFail with "camConfigs", and
 * the connection and reader are closed in finally.
 */
package com.galreza.neos.utils.ssh;

import android.util.Log;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.utils.ISSHListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RunChangeTextLeftTask {
    private static final String TAG = "RunChangeTextLeft";

    /**
     * Camera must be 1, 2 or 3: it picks the listener callbacks, the conf file path and the
     * NEOSConfs setter. For any other value no start callback fires and conn stays null, so the
     * connect call throws and the outer catch reports the failure.
     */
    public void runChangeTextLeft(final String newTextLeft, final int camera, String boardIpAddress,
                                  ISSHListener listener, NEOSConfs currentNEOSConfs,
                                  SSHResponseParser responseParser, String userName, String password) {
        switch (camera) {
            case 1:
                listener.onChangeTextLeftLabel1Started();
                break;
            case 2:
                listener.onChangeTextLeftLabel2Started();
                break;
            case 3:
                listener.onChangeTextLeftLabel3Started();
                break;
        }
        Connection conn = null;
        BufferedReader stdout = null;
        InputStream stdoutInput;

        try {
            if (camera == 1 || camera == 2 || camera == 3) {
                Log.d(TAG, "starting connection with: " + boardIpAddress);
                conn = new Connection(boardIpAddress);
            }
            Log.d(TAG, "Connection object created");
            // Host key checking is handed to SSHUtils.verifyHostKey, which is passed as the
            // verifier, and it happens before the password is sent.
            conn.connect(SSHUtils::verifyHostKey);
            conn.authenticateWithPassword(userName, password);

            try {
                String command = "";
                // sed's c\ command replaces every line containing text_left with "text_left " plus
                // the label, so the label must be escaped to stay inside the single-quoted script.
                String quotedText = escapeForSedScript(newTextLeft);
                Session session = conn.openSession();
                stdoutInput = new StreamGobbler(session.getStdout());
                stdout = new BufferedReader(new InputStreamReader(stdoutInput));
                if (camera == 1) {
                    command = "sudo sed -i '/text_left/c\\text_left " + quotedText + "' "
                            + "/etc/motion/camera1.conf";
                } else if (camera == 2) {
                    command = "sudo sed -i '/text_left/c\\text_left " + quotedText + "' "
                            + "/etc/motion/camera2.conf";
                } else if (camera == 3) {
                    command = "sudo sed -i '/text_left/c\\text_left " + quotedText + "' "
                            + "/etc/motion/camera3.conf";
                }
                Log.d(TAG, "sending command: " + command);
                session.execCommand(command);

                // wait for the edit to finish, then close session
                SSHUtils.getOutPut(stdout);
                // Waits at most 10000 ms. If the exit status has not arrived by then,
                // getExitStatus returns null, and Integer 0 never equals null, so a timeout is
                // treated as a failed edit just like a non-zero exit.
                session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
                if (!Integer.valueOf(0).equals(session.getExitStatus())) {
                    throw new IOException("label edit exited with " + session.getExitStatus());
                }
                session.close();

                // A new session is needed because each ethz Session runs only one command. The
                // grep reads back the line that was just written.
                session = conn.openSession();
                stdoutInput = new StreamGobbler(session.getStdout());
                stdout = new BufferedReader(new InputStreamReader(stdoutInput));
                if (camera == 1) {
                    command = "sudo grep \"text_left\" " + "/etc/motion/camera1.conf";
                } else if (camera == 2) {
                    command = "sudo grep \"text_left\" " + "/etc/motion/camera2.conf";
                } else if (camera == 3) {
                    command = "sudo grep \"text_left\" " + "/etc/motion/camera3.conf";
                }
                Log.d(TAG, "sending command: " + command);
                session.execCommand(command);

                String response = SSHUtils.getOutPut(stdout);
                // The parser receives the raw grep output together with the camera number, so it
                // can attribute the label to the right camera.
                responseParser.parseGetTextLeftResponse(response, camera);

                session.close();

                // Local state changes only here, after both remote commands succeeded, so a failed
                // edit leaves currentNEOSConfs unchanged.
                switch (camera) {
                    case 1:
                        currentNEOSConfs.setTextLeftCamera1(newTextLeft);
                        listener.onChangeTextLeftLabel1Finished(newTextLeft);
                        break;
                    case 2:
                        currentNEOSConfs.setTextLeftCamera2(newTextLeft);
                        listener.onChangeTextLeftLabel2Finished(newTextLeft);
                        break;
                    case 3:
                        currentNEOSConfs.setTextLeftCamera3(newTextLeft);
                        listener.onChangeTextLeftLabel3Finished(newTextLeft);
                        break;
                }
            } catch (IOException e) {
                // Covers I/O failures in either session, including the non-zero or timed-out exit
                // status thrown above. Connection and authentication errors fall to the outer
                // catch instead.
                Log.e(TAG, "Error setting the time: " + e);
                listener.onScriptFail("camConfigs", "Failed to Change Label");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception change motion alerts: " + e);
            listener.onScriptFail("camConfigs", "Failed to Change Label");
        } finally {
            // Closing the connection also tears down any session left open by an exception partway
            // through.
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

    // Keeps the label inside the single-quoted sed script as one line of text
    private static String escapeForSedScript(String text) {
        // A null label is returned as null, and string concatenation then puts the literal text
        // null into the command.
        if (text == null) {
            return null;
        }
        // Each quote becomes '\'' which closes the quoted script, adds a literal quote and reopens
        // it, so Bob's cam becomes Bob'\''s cam. Line breaks become spaces, so "a\r\nb" becomes "a
        // b".
        return text.replace("'", "'\\''").replace("\r", " ").replace("\n", " ");
    }
}
