/*
 * Manages a camera board over SSH, reading and rewriting its camera and network settings and
 * passing results to an ISSHListener. Each operation opens its own password-authenticated
 * connection, with the host key checked by verifyHostKey, runs one or more shell commands, reads
 * stdout until the remote side closes it, then closes the connection. Most public methods start a
 * background thread per request, so results arrive on worker threads and concurrent requests have
 * no set order. A single NEOSConfs instance is shared with the response parser and config checker.
 * Change commands set restart flags that sendAutoRestartCommand later acts on and clears.
 */
package com.galreza.neos.utils.ssh;

import android.content.SharedPreferences;
import android.util.Log;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galreza.neos.objects.ITCPListCallback;
import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.utils.ISSHListener;
import com.galreza.neos.utils.NEOSUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.Nullable;

public class SSHUtils {

    /**
     * Type codes handed to runCommand and switched on in directOutPut: 0 to 9 mark reboot/restart
     * and change commands, 10 to 17 mark read commands whose parsed output goes to the listener.
     * Every value is distinct, so each code selects at most one case.
     */
    private static final int GET_FRAMERATE_TYPE = 10;
    private static final int GET_QUALITY_TYPE = 11;
    private static final int GET_ROTATE_TYPE = 12;
    private static final int GET_FRAMERATE_TYPE_2 = 13;
    private static final int GET_QUALITY_TYPE_2 = 14;
    private static final int GET_ROTATE_TYPE_2 = 15;
    private static final int GET_FRAMERATE_TYPE_3 = 16;
    private static final int GET_QUALITY_TYPE_3 = 17;
    private static final int CHANGE_ROTATE_TYPE = 3;
    private static final int CHANGE_ROTATE_TYPE_2 = 6;
    private static final int CHANGE_ROTATE_TYPE_3 = 9;
    private static final int CHANGE_QUALITY_TYPE = 2;
    private static final int CHANGE_QUALITY_TYPE_2 = 5;
    private static final int CHANGE_QUALITY_TYPE_3 = 8;
    private static final int CHANGE_FRAMERATE_TYPE = 1;
    private static final int CHANGE_FRAMERATE_TYPE_2 = 4;
    private static final int CHANGE_FRAMERATE_TYPE_3 = 7;
    private static final int REBOOT_TYPE = 0;
    private static final String TAG = "SSHUtil";
    /**
     * Login used by every connection opened here, including the static sendSetTimeConfigCommand,
     * which is why these are static.
     */
    private static String userName = "root";
    private static String password = "SSH_PASSWORD_PLACEHOLDER";

    /**
     * The same object is given to responseParser and configChecker in the constructor, so values
     * they store are what sendChangeFramerateCommand reads back as the current framerate.
     */
    private NEOSConfs currentNEOSConfs;
    /**
     * Target of every instance-level command, read when each worker thread runs;
     * sendCheckForNEOSConnectionCommand replaces it.
     */
    private String neosIpAddress = "10.151.53.10";
    private ISSHListener listener;
    private SharedPreferences sharedPreferences;

    private SSHResponseParser responseParser;
    private SSHConfigChecker configChecker;
    /**
     * Restart flags are set by the change commands (and, for DHCP, by the setter) and are only
     * acted on and cleared by runAutoRestart.
     */
    private Boolean needToRestartDHCP = false;
    public void setNeedToRestartDHCP(boolean needToRestart){ needToRestartDHCP = needToRestart; }

    private Boolean needToRestartNetwork = false;

    private Boolean needToRestartBoard = false;

    /**
     * responseParser and configChecker receive the very currentNEOSConfs created here, so all
     * three objects share one set of values.
     */
    public SSHUtils(ISSHListener listener, SharedPreferences sharedPreferences){
        this.listener = listener;
        this.sharedPreferences = sharedPreferences;
        this.currentNEOSConfs = new NEOSConfs();
        this.responseParser = new SSHResponseParser(sharedPreferences, currentNEOSConfs);
        this.configChecker = new SSHConfigChecker(sharedPreferences, currentNEOSConfs, responseParser, listener);
    }

    public NEOSConfs getCurrentNEOSConfs(){ return currentNEOSConfs; }

    /**
     * Second step of the change-then-read-back chain. A change code starts the matching read
     * command; a read code parses the output and calls the listener. Example:
     * CHANGE_FRAMERATE_TYPE_2 (4) calls getFramerate(2), which runs a grep tagged
     * GET_FRAMERATE_TYPE_2 (13); its output goes through parseGetFramerateResponse(response, 2) to
     * onChangeFramerate2Finished. Codes with no case, such as REBOOT_TYPE (0), drop the output.
     * After a failure the literal "Error" arrives here and is parsed like real output.
     */
    private void directOutPut(String response, int type){
        switch(type){
            case GET_FRAMERATE_TYPE: listener.onChangeFramerate1Finished(responseParser.parseGetFramerateResponse(response, 1)); break;
            case GET_FRAMERATE_TYPE_2: listener.onChangeFramerate2Finished(responseParser.parseGetFramerateResponse(response, 2)); break;
            case GET_FRAMERATE_TYPE_3: listener.onChangeFramerate3Finished(responseParser.parseGetFramerateResponse(response, 3)); break;
            case GET_QUALITY_TYPE: listener.onChangeQuality1Finished(responseParser.parseGetQualityResponse(response, 1)); break;
            case GET_QUALITY_TYPE_2: listener.onChangeQuality2Finished(responseParser.parseGetQualityResponse(response, 2)); break;
            case GET_QUALITY_TYPE_3: listener.onChangeQuality3Finished(responseParser.parseGetQualityResponse(response, 3)); break;
            case GET_ROTATE_TYPE: listener.onChangeRotate1Finished(responseParser.parseGetRotateResponse(response, 1)); break;
            case GET_ROTATE_TYPE_2: listener.onChangeRotate2Finished(responseParser.parseGetRotateResponse(response, 2)); break;
            case CHANGE_FRAMERATE_TYPE: getFramerate(1); break;
            case CHANGE_FRAMERATE_TYPE_2: getFramerate(2); break;
            case CHANGE_FRAMERATE_TYPE_3: getFramerate(3); break;
            case CHANGE_QUALITY_TYPE: getQuality(1); break;
            case CHANGE_QUALITY_TYPE_2: getQuality(2); break;
            case CHANGE_QUALITY_TYPE_3: getQuality(3); break;
            case CHANGE_ROTATE_TYPE: getRotate(1); break;
            case CHANGE_ROTATE_TYPE_2: getRotate(2); break;
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so the shell reads it as one literal word. Example: it's becomes 'it'\''s'.
     * A null becomes 'null' through String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Runs one command on a session of its own and reads its output to the end, so the command
     * has finished when this returns.
     */
    static String runCommand(Connection conn, String command) throws IOException {
        // The caller owns conn and must close it; only the session and reader opened here are
        // closed. A read IOException does not propagate, because getOutPut returns the marker
        // "ERROR" in its place.
        Session session = conn.openSession();
        BufferedReader stdout = new BufferedReader(new InputStreamReader(new StreamGobbler(session.getStdout())));
        Log.d(TAG, "sending command: " + command);
        session.execCommand(command);
        String response = getOutPut(stdout);
        session.close();
        stdout.close();
        return response;
    }

    /** The sed command that replaces each line of the file matching the pattern with the text. */
    static String sedReplace(String pattern, String text, String file) {
        // Only the replacement text goes through sedText; the pattern is used as given. Example:
        // pattern ^foo, text foo 5, file f gives: sudo sed -i '/^foo/c\foo 5' f.
        return "sudo sed -i " + shellQuote("/" + pattern + "/c\\" + sedText(text)) + " " + file;
    }

    /**
     * Checks the board's host key against known_hosts in the NEOS folder: the key a board shows
     * first is kept, and a later connection whose key has changed is refused.
     */
    static synchronized boolean verifyHostKey(String host, int port, String algorithm, byte[] key) throws IOException {
        // With no file yet, an empty KnownHosts reports the key as new and addHostkeyToFile writes
        // it, which creates the list. synchronized keeps two worker threads from reading or
        // appending at the same time. Only HOSTKEY_HAS_CHANGED returns false; both a matching key
        // and a new key are accepted.
        File file = new File(NEOSUtils.getNeosDir(), "known_hosts");
        int result = (file.isFile() ? new KnownHosts(file) : new KnownHosts()).verifyHostkey(host, algorithm, key);
        if (result == KnownHosts.HOSTKEY_IS_NEW) {
            KnownHosts.addHostkeyToFile(file, new String[]{host}, algorithm, key);
        }
        return result != KnownHosts.HOSTKEY_HAS_CHANGED;
    }

    private static String sedText(String value) {
        // Backslashes are doubled before newlines are escaped; in the reverse order the backslash
        // added before each newline would itself be doubled. Example: a\b becomes a\\b, and x,
        // newline, y becomes x\, newline, y, which sed's c\ reads as one text spanning two lines.
        return String.valueOf(value).replace("\\", "\\\\").replace("\n", "\\\n");
    }

    /**
     * Loops until readLine returns null, which happens once the remote command closes stdout.
     * Every line, the last included, gets a trailing "\n", so one-line output "done" comes back as
     * "done\n" and empty output as "". On IOException any partial output is discarded and "ERROR"
     * is returned.
     */
    public static String getOutPut(BufferedReader reader) {
        try{
            StringBuffer output = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
            }
            return output.toString();
        } catch (IOException e){
            Log.e(TAG, "Exception while grabbing command output: " + e);
        }
        return "ERROR";
    }

    /**
     * Round trip used as a liveness test: runs echo and hands the parsed output to
     * onCheckConnectionFinished. Any exception, whether from connecting, a rejected host key or
     * the session, goes to onConnectionIssue, so the listener always gets either Started then
     * Finished, or Started then a connection issue.
     */
    private void runCheckConnection(final String ipAddress) {

        listener.onCheckConnectionStarted();
        Connection conn = null;
        BufferedReader stdout = null;
        try {
            // Create a connection instance
            conn = new Connection(ipAddress);

            conn.connect(SSHUtils::verifyHostKey);

            conn.authenticateWithPassword(userName, password);

            String tempCommand = "echo connected";

            Session sess = conn.openSession();

            InputStream stdoutInput = new StreamGobbler(sess.getStdout());

            stdout = new BufferedReader(new InputStreamReader(stdoutInput));

            Log.d(TAG, "sending command: " + tempCommand);

            sess.execCommand(tempCommand);

            String response = responseParser.parseCheckConnectionResponse(getOutPut(stdout));

            sess.close();

            listener.onCheckConnectionFinished(response);

        } catch (Exception e) {
            Log.e(TAG, "Exception while checking connection: " + e);
            listener.onConnectionIssue();
        } finally {
            // Closing the connection ends the session as well; the reader is closed afterwards and
            // a failure there is only logged.
            if (conn != null)
                conn.close();
            if (stdout != null){
                try{
                    stdout.close();
                } catch (IOException e){
                    Log.e(TAG,"Exception while trying to close the connection");
                }
            }
        }
    }

    /**
     * Runs the update script on a worker thread and reads only the first line of its output, which
     * is logged. The listener is never called, so the caller learns nothing of the outcome.
     * Failures inside the thread are logged rather than thrown.
     */
    public void sendFactoryDefaults() throws IOException{

        Thread sendCommand = new Thread(new Runnable() {
            @Override
            public void run() {
                Connection conn = null;
                try {
                    Log.d(TAG, "starting connection with " + neosIpAddress);
                    conn = new Connection(neosIpAddress);
                    Log.d(TAG, "Connection object created");
                    conn.connect(SSHUtils::verifyHostKey);
                    //authenticate with username and password
                    conn.authenticateWithPassword(userName, password);

                    try {

                        Session sess = conn.openSession();

                        InputStream stdoutInput = new StreamGobbler(sess.getStdout());

                        BufferedReader stdout = new BufferedReader(new InputStreamReader(stdoutInput));

                        String tempCommand = "/etc/checkpoint/update.sh";

                        Log.d(TAG, "sending command: " + tempCommand);

                        sess.execCommand(tempCommand);

                        // A single readLine returns at the first line break or end of stream,
                        // without waiting for the rest of the script's output.
                        String response = stdout.readLine();

                        Log.d(TAG, "Factory defaults script response: " + response);

                        sess.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error running updater script: " + e);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error connecting to board: " + e);
                } finally {
                    if (conn != null)
                        conn.close();
                }
            }
        });
        sendCommand.start();
    }

    /**
     * Runs on a worker thread started by sendCheckCurrentNEOSConfs. The five getValues calls run
     * in this fixed order; only "saNetwork" is given an argument. The finished callback receives
     * the shared currentNEOSConfs object itself.
     */
    private void runCheckCurrentConfigs(){

        listener.onCheckCurrentNEOSConfsStarted();

        getValues("overwatchConfigs", null);
        getValues("camConfigs", null);
        getValues("saNetwork", "both");
        getValues("camSA", null);
        getValues("network", null);

        listener.onCheckCurrentNEOSConfsFinished(currentNEOSConfs);
    }

    /**
     * A new RunGetValuesTask is built for each call and run on the calling thread, with the
     * address and login current at that moment.
     */
    public void getValues(final String option, @Nullable String args) {
        RunGetValuesTask runGetValues = new RunGetValuesTask();
        runGetValues.runGetValues(neosIpAddress, userName, password, listener, option, args);
    }

    /**
     * Each command goes through sendSingleCommand, which starts its own thread, so the DHCP,
     * network and reboot commands run concurrently; their order on the board is not fixed by the
     * if order. All use REBOOT_TYPE, which directOutPut ignores, so no listener call follows. The
     * flags are cleared once dispatch is done, not once the commands finish.
     */
    private void runAutoRestart()
    {
        if(needToRestartDHCP){
            sendRestartDHCPCommand();
        }
        if(needToRestartNetwork){
            sendRestartNetworkCommand();
        }
        if(needToRestartBoard){
            sendRebootCommand();
        }

        needToRestartDHCP = false;
        needToRestartNetwork = false;
        needToRestartBoard = false;
    }

    /**
     * One connection per command. On success the output is routed through directOutPut before the
     * session closes; on any exception directOutPut receives "Error" so that read-type commands
     * still report to the listener. Returns the output, or null after an exception;
     * sendSingleCommand discards the value.
     */
    @Nullable
    private String runCommand(String command, int type) {
        Connection conn = null;
        String response = null;
        BufferedReader stdout = null;
        try {
            Log.d(TAG, "starting connection with " + neosIpAddress);
            conn = new Connection(neosIpAddress);
            Log.d(TAG, "Connection object created");
            conn.connect(SSHUtils::verifyHostKey);
            //authenticate with username and password
            conn.authenticateWithPassword(userName, password);

            Session sess = conn.openSession();

            InputStream stdoutInput = new StreamGobbler(sess.getStdout());

            stdout = new BufferedReader(new InputStreamReader(stdoutInput));

            Log.d(TAG, "connected");

            Log.d(TAG, "sending command: " + command);

            sess.execCommand(command);

            // Same reading loop as getOutPut, except that an IOException here propagates to the
            // catch below and becomes the "Error" path.
            StringBuffer responseBuffer = new StringBuffer();
            String line = "";
            while ((line = stdout.readLine()) != null) {
                responseBuffer.append(line + "\n");
            }

            response = responseBuffer.toString();

            Log.d(TAG, "Output: " + response);

            // For change types this starts the read-back on a new thread with its own connection,
            // so closing this connection right after does not affect it.
            directOutPut(response,type);
            sess.close();

        } catch (Exception e) {
            Log.e(TAG, "Exception during SSH: " + e);
            directOutPut("Error",type);
        } finally {
            if (conn != null)
                conn.close();
            if (stdout != null){
                try{
                    stdout.close();
                } catch (IOException e){
                    Log.e(TAG,"Exception while trying to close the connection");
                }
            }
        }
        return response;
    }

    /**
     * One thread per command, with no queue, so two calls made back to back may reach the board in
     * either order.
     */
    private void sendSingleCommand(final String command, final int type) {

        Thread sendCommand = new Thread(new Runnable() {
            @Override
            public void run() {
                runCommand(command,type);
            }
        });

        sendCommand.start();
    }

    /**
     * Matches lines that begin with framerate. A cam outside 1 to 3 sends nothing and no listener
     * call follows.
     */
    private void getFramerate(int cam) {
        if (cam == 1) {
            sendSingleCommand("sudo grep \"^framerate\" /etc/motion/camera1.conf", GET_FRAMERATE_TYPE);
        } else if (cam == 2) {
            sendSingleCommand("sudo grep \"^framerate\" /etc/motion/camera2.conf", GET_FRAMERATE_TYPE_2);
        } else if (cam == 3) {
            sendSingleCommand("sudo grep \"^framerate\" /etc/motion/camera3.conf", GET_FRAMERATE_TYPE_3);
        }
    }

    /**
     * Matches stream_quality anywhere in a line, so every such line is returned for the parser.
     */
    private void getQuality(int cam) {
        if (cam == 1) {
            sendSingleCommand("sudo grep \"stream_quality\" /etc/motion/camera1.conf", GET_QUALITY_TYPE);
        } else if (cam == 2) {
            sendSingleCommand("sudo grep \"stream_quality\" /etc/motion/camera2.conf", GET_QUALITY_TYPE_2);
        } else if (cam == 3) {
            sendSingleCommand("sudo grep \"stream_quality\" /etc/motion/camera3.conf", GET_QUALITY_TYPE_3);
        }
    }

    /**
     * Only cameras 1 and 2 have a read-back; any other value sends nothing. Any line containing
     * rotate matches.
     */
    private void getRotate(int cam) {
        if (cam == 1) {
            sendSingleCommand("sudo grep \"rotate\" /etc/motion/camera1.conf", GET_ROTATE_TYPE);
        } else if (cam == 2) {
            sendSingleCommand("sudo grep \"rotate\" /etc/motion/camera2.conf", GET_ROTATE_TYPE_2);
        }
    }

    /**
     * These three share REBOOT_TYPE, so their output is dropped and no listener call follows.
     */
    public void sendRebootCommand(){
        sendSingleCommand("sudo reboot", REBOOT_TYPE);
    }

    public void sendRestartDHCPCommand() {
        sendSingleCommand("sudo /etc/init.d/dhcp-server restart", REBOOT_TYPE);
    }

    public void sendRestartNetworkCommand(){
        sendSingleCommand("sudo /etc/init.d/networking restart", REBOOT_TYPE);
    }

    /**
     * runAutoRestart is moved to a worker thread, and it only starts further threads, so this
     * thread ends at once.
     */
    public void sendAutoRestartCommand(){
        Thread sendCommand = new Thread(new Runnable() {
            @Override
            public void run() {
                runAutoRestart();
            }
        });

        sendCommand.start();
    }

    /**
     * The board flag is set on the caller's thread before the task starts, so a
     * sendAutoRestartCommand made afterwards sees it even if the label task is still running.
     */
    public void sendChangeLeftLabelCommand(final String label, int camera) {

        needToRestartBoard = true;

        Thread sendCommand = new Thread(new Runnable() {
            @Override
            public void run() {

                RunChangeTextLeftTask runChangeTextLeft = new RunChangeTextLeftTask();
                runChangeTextLeft.runChangeTextLeft(label, camera, neosIpAddress, listener, currentNEOSConfs, responseParser, userName, password);
            }
        });

        sendCommand.start();
    }

    /**
     * The sed address uses the framerate currently stored in currentNEOSConfs. Example: stored 15,
     * new 30 gives sudo sed -i '/^framerate 15/c\framerate 30' /etc/motion/camera1.conf, and
     * CHANGE_FRAMERATE_TYPE then triggers a read-back through getFramerate(1). A camera outside 1
     * to 3 still sets the board flag but sends nothing and fires no Started callback.
     */
    public void sendChangeFramerateCommand(String framerate, int camera) {

        String currentFramerate;
        String tempFramerateCommand;

        needToRestartBoard = true;

        if (camera == 1) {

            listener.onChangeFramerate1Started();

            currentFramerate = currentNEOSConfs.getFramerateCamera1();

            // The sed address matches only a line starting "framerate <current value>", so the
            // current framerate must already be loaded into currentNEOSConfs. If it is stale, no
            // line matches and the file is left unchanged. The c\ command replaces the whole
            // matched line with "framerate <new value>".
            tempFramerateCommand = "sudo sed -i " + shellQuote("/^framerate " + currentFramerate + "/"
                    + "c\\"
                    + "framerate " + sedText(framerate)) + " "
                    + "/etc/motion/camera1.conf";

            sendSingleCommand(tempFramerateCommand, CHANGE_FRAMERATE_TYPE);

        } else if (camera == 2) {

            listener.onChangeFramerate2Started();

            currentFramerate = currentNEOSConfs.getFramerateCamera2();

            tempFramerateCommand = "sudo sed -i " + shellQuote("/^framerate " + currentFramerate + "/"
                    + "c\\"
                    + "framerate " + sedText(framerate)) + " "
                    + "/etc/motion/camera2.conf";

            sendSingleCommand(tempFramerateCommand, CHANGE_FRAMERATE_TYPE_2);

        } else if (camera == 3) {

            listener.onChangeFramerate3Started();

            currentFramerate = currentNEOSConfs.getFramerateCamera3();

            tempFramerateCommand = "sudo sed -i " + shellQuote("/^framerate " + currentFramerate + "/"
                    + "c\\"
                    + "framerate " + sedText(framerate)) + " "
                    + "/etc/motion/camera3.conf";

            sendSingleCommand(tempFramerateCommand, CHANGE_FRAMERATE_TYPE_3);
        }

    }

    /**
     * The address /stream_quality/ needs no current value: every line containing stream_quality is
     * replaced with "stream_quality <new value>". Example: quality 75 gives
     * '/stream_quality/c\stream_quality 75' on the camera's config file. A camera outside 1 to 3
     * only sets the board flag.
     */
    public void sendChangeQualityCommand(String quality, int camera) {

        needToRestartBoard = true;

        if (camera == 1) {

            listener.onChangeQuality1Started();

            String tempQualityCommand = "sudo sed -i " + shellQuote("/stream_quality/"
                    + "c\\"
                    + "stream_quality " + sedText(quality)) + " "
                    + "/etc/motion/camera1.conf";

            sendSingleCommand(tempQualityCommand, CHANGE_QUALITY_TYPE);

        } else if (camera == 2) {

            listener.onChangeQuality2Started();

            String tempQualityCommand = "sudo sed -i " + shellQuote("/stream_quality/"
                    + "c\\"
                    + "stream_quality " + sedText(quality)) + " "
                    + "/etc/motion/camera2.conf";

            sendSingleCommand(tempQualityCommand, CHANGE_QUALITY_TYPE_2);

        } else if (camera == 3) {

            listener.onChangeQuality3Started();

            String tempQualityCommand = "sudo sed -i " + shellQuote("/stream_quality/"
                    + "c\\"
                    + "stream_quality " + sedText(quality)) + " "
                    + "/etc/motion/camera3.conf";

            sendSingleCommand(tempQualityCommand, CHANGE_QUALITY_TYPE_3);
        }

    }

    /**
     * Every line containing rotate is replaced with "rotate <new value>". Camera 1 sends two
     * separate commands, one for camera1.conf and one for camera3.conf, both tagged
     * CHANGE_ROTATE_TYPE. Each one therefore triggers getRotate(1), so onChangeRotate1Finished can
     * fire twice, in either order. Camera 3 has no branch of its own; any other value only sets
     * the board flag.
     */
    public void sendChangeRotateCommand(String rotate, int camera) {

        needToRestartBoard = true;

        String tempRotateCommand;

        if (camera == 1) {

            listener.onChangeRotate1Started();

            tempRotateCommand = "sudo sed -i " + shellQuote("/rotate/"
                    + "c\\"
                    + "rotate " + sedText(rotate)) + " "
                    + "/etc/motion/camera1.conf";

            sendSingleCommand(tempRotateCommand, CHANGE_ROTATE_TYPE);

            //camera 3 gets the same rotation as camera 1
            tempRotateCommand = "sudo sed -i " + shellQuote("/rotate/"
                    + "c\\"
                    + "rotate " + sedText(rotate)) + " "
                    + "/etc/motion/camera3.conf";

            sendSingleCommand(tempRotateCommand, CHANGE_ROTATE_TYPE);

        } else if (camera == 2) {

            listener.onChangeRotate2Started();

            tempRotateCommand = "sudo sed -i " + shellQuote("/rotate/"
                    + "c\\"
                    + "rotate " + sedText(rotate)) + " "
                    + "/etc/motion/camera2.conf";

            sendSingleCommand(tempRotateCommand, CHANGE_ROTATE_TYPE_2);
        }
    }

    /**
     * Sets the network flag, not the DHCP flag; in the shown code only setNeedToRestartDHCP sets
     * that one. The task receives sharedPreferences in addition to the shared state the other
     * network tasks get.
     */
    public void sendChangeAuthDHCPCommand(final String authDHCP){

        needToRestartNetwork = true;

        Thread sendCommand = new Thread(new Runnable() {
            @Override
            public void run() {
                RunChangeAuthDHCPTask runChangeAuthDHCP = new RunChangeAuthDHCPTask();
                runChangeAuthDHCP.runChangeAuthDHCP(authDHCP, neosIpAddress, listener, sharedPreferences, currentNEOSConfs,responseParser, userName, password);
            }
        });

        sendCommand.start();
    }

    /**
     * The local log entry is written on the caller's thread before the remote change is attempted,
     * so it is recorded even if the SSH task later fails.
     */
    public void sendChangeNetworkNetmaskCommand(final String netmask) {
        //change log
        NEOSUtils.getInstance().writeNetmaskToLog(netmask);
        needToRestartNetwork = true;

        Thread sendCommand = new Thread(new Runnable() {
            @Override
            public void run() {
                RunChangeNetmaskTask runChangeNetmask = new RunChangeNetmaskTask();
                runChangeNetmask.runChangeNetmask(netmask, neosIpAddress, listener, currentNEOSConfs,responseParser, userName, password);
            }
        });

        sendCommand.start();
    }

    /**
     * neosIpAddress is not updated here, so later commands still target the old address until
     * sendCheckForNEOSConnectionCommand is given the new one.
     */
    public void sendChangeNetworkIpAddressCommand(final String ipAddress) {
        //change log
        NEOSUtils.getInstance().writeIPAddressToLog(ipAddress);
        needToRestartNetwork = true;

        Thread sendCommand = new Thread(new Runnable() {
            @Override
            public void run() {
                RunChangeNetworkIpAddressTask runChangeNetworkIP = new RunChangeNetworkIpAddressTask();
                runChangeNetworkIP.runChangeNetworkIpAddress(ipAddress, neosIpAddress, listener, currentNEOSConfs, responseParser, userName, password);
            }
        });

        sendCommand.start();
    }

    /**
     * Marks both board and network for restart. The caller-supplied SSHUtils is passed on to the
     * task, which may be a different instance from this one.
     */
    public void sendChangeLTEMode(boolean enable, String gateway, SSHUtils util) {

        needToRestartBoard = true;
        needToRestartNetwork = true;

        Thread sendCommand = new Thread(new Runnable() {
            @Override
            public void run() {
                RunChangeLTEModeTask runChangeLTEMode = new RunChangeLTEModeTask();
                runChangeLTEMode.runChangeLTEMode(enable, gateway, neosIpAddress, listener, currentNEOSConfs, sharedPreferences, responseParser, util, userName, password);
            }
        });

        sendCommand.start();
    }

    /**
     * The parameter hides the field. The field is assigned before the thread starts, so every
     * command issued after this call uses the new address, and the connection check uses the same
     * value.
     */
    public void sendCheckForNEOSConnectionCommand(String neosIpAddress) {

        this.neosIpAddress = neosIpAddress;

        Thread sendCommand = new Thread(new Runnable() {
            @Override
            public void run() {
                runCheckConnection(neosIpAddress);
            }
        });

        sendCommand.start();
    }

    /**
     * Runs runCheckCurrentConfigs on a worker thread, so its listener callbacks arrive off the
     * calling thread.
     */
    public void sendCheckCurrentNEOSConfs(){

        Thread sendCommand = new Thread(new Runnable() {
            @Override
            public void run() {
                runCheckCurrentConfigs();
            }
        });

        sendCommand.start();
    }

    private void setTime(Connection conn) throws IOException {

        String tempCommand;

        Session sess = conn.openSession();
        Log.d(TAG, "Current Date: " + NEOSUtils.getInstance().getDate());
        tempCommand = "sudo date +%Y%m%d -s " + NEOSUtils.getInstance().getDate();

        Log.d(TAG, "sending command: " + tempCommand);
        sess.execCommand(tempCommand);

        sess.close();

        sess = conn.openSession();
        Log.d(TAG, "Current Time: " + NEOSUtils.getInstance().getTime());
        tempCommand = "sudo date +%T -s \"" + NEOSUtils.getInstance().getTime() + "\"";

        Log.d(TAG, "sending command: " + tempCommand);
        sess.execCommand(tempCommand);

        sess.close();
    }

    /**
     * Static, so it uses neither neosIpAddress nor the listener: the board address comes from the
     * "neos_camera_url" preference, and with no value stored the thread returns without
     * connecting. Date and time are each shell-quoted as single arguments. If the script's output
     * is not exactly "done", the command is sent once more, and the retry's result is only logged.
     */
    public static void sendSetTimeConfigCommand(SharedPreferences sharedPreferences){

        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {

                String ipAddress = sharedPreferences.getString("neos_camera_url", null);
                Log.d(TAG, "ipAddress = " + ipAddress);
                if(ipAddress == null){
                    return;
                }

                String tempCommand = "/etc/checkpoint/checkpoint/updateConfigs.sh setDateTime " + shellQuote(NEOSUtils.getDate()) + " " + shellQuote(NEOSUtils.getTime());
                Connection conn = null;
                BufferedReader stdout = null;
                try {
                    Log.d(TAG, "starting connection with: " + ipAddress);
                    conn = new Connection(ipAddress);
                    Log.d(TAG, "Connection object created");
                    conn.connect(SSHUtils::verifyHostKey);
                    conn.authenticateWithPassword(userName, password);

                    try {

                        Session sess = conn.openSession();

                        InputStream stdoutInput = new StreamGobbler(sess.getStdout());

                        stdout = new BufferedReader(new InputStreamReader(stdoutInput));

                        Log.d(TAG, "Sending command: " + tempCommand);
                        sess.execCommand(tempCommand);

                        // Removing the newlines turns the expected "done\n" into "done". The
                        // "ERROR" marker from getOutPut, or any other text, fails the check below
                        // and leads to the one retry.
                        String scriptStatus = getOutPut(stdout).replace("\n","");

                        Log.d(TAG, "update configs script returned status: " + scriptStatus);

                        sess.close();

                        if(!scriptStatus.equals("done")){
                            try {
                                // The retry needs a fresh session because each session runs only
                                // one command.
                                sess = conn.openSession();

                                stdoutInput = new StreamGobbler(sess.getStdout());

                                stdout = new BufferedReader(new InputStreamReader(stdoutInput));

                                Log.d(TAG, "Resending command: " + tempCommand);
                                sess.execCommand(tempCommand);

                                scriptStatus = getOutPut(stdout).replace("\n","");

                                Log.d(TAG, "update configs script returned status: " + scriptStatus);

                                sess.close();
                            } catch (IOException e){
                                Log.e(TAG, "Error recommit time: " + e);
                            }
                        }
                    } catch (IOException e){
                        Log.e(TAG, "Error commit time: " + e);
                    }
                } catch (Exception e){
                    Log.e(TAG, "Exception making connection: " + e);
                } finally {
                    if(conn != null){
                        conn.close();
                    }
                    if (stdout != null){
                        try{
                            stdout.close();
                        } catch (IOException e){
                            Log.e(TAG,"Exception while trying to close the connection");
                        }
                    }
                }
            }
        });
        task.start();
    }

    /**
     * Runs a RunCommitValuesTask on a worker thread with the address and login read when the
     * thread runs; option2 may be null.
     */
    public void commitValues(String option, String[] values, @Nullable String option2){

        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                RunCommitValuesTask runCommitValues = new RunCommitValuesTask();
                runCommitValues.runCommitValues(neosIpAddress, userName, password, listener,option,values,option2);
            }
        });
        task.start();
    }

    /**
     * The board address comes from the "LastIpAddress" preference, and the listener and
     * preferences parameters hide the fields of the same names. Output of exactly
     * "connection_failure\n" means inactive. Anything else is treated as active and scanned for
     * latitude, longitude and source.
     */
    public void sendCheckRadioCommand(SharedPreferences sharedPreferences, final ISSHListener listener, String radioIP, String radioType){
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {

                listener.onCheckConnectionStarted();

                String response;
                String lat = "none";
                String lon = "none";
                String source = "none";

                String tempCommand = "/etc/checkpoint/checkpoint/getConfigs.sh checkRadio " + shellQuote(radioIP) + " " + shellQuote(radioType);
                String ipAddress = sharedPreferences.getString("LastIpAddress", null);

                Connection conn = null;
                BufferedReader stdout = null;
                try {
                    Log.d(TAG, "starting connection with: " + ipAddress);
                    conn = new Connection(ipAddress);
                    Log.d(TAG, "Connection object created");
                    conn.connect(SSHUtils::verifyHostKey);
                    conn.authenticateWithPassword(userName, password);
                    try {

                        Session sess = conn.openSession();

                        InputStream stdoutInput = new StreamGobbler(sess.getStdout());

                        stdout = new BufferedReader(new InputStreamReader(stdoutInput));

                        Log.d(TAG, "Sending command: " + tempCommand);
                        sess.execCommand(tempCommand);

                        String output = getOutPut(stdout);

                        sess.close();

                        Log.d(TAG, "Check Radio Response Array: " + output);

                        String[] jsonArray;

                        if(output.equals("connection_failure\n")){
                            response = "Radio Status: INACTIVE";
                        } else {
                            // The JSON is flattened rather than parsed. Example: {"latitude": 1.5,
                            // "longitude": 2.5, "source": "gps"} becomes latitude: 1.5, longitude:
                            // 2.5, source: gps, which splits on commas into three key:value
                            // pieces.
                            String json = output.replace("{","");
                            json = json.replace("}","");
                            json = json.replace("\n","");
                            json = json.replace("\"","");

                            Log.d(TAG, "json = " + json);

                            jsonArray = json.split(",");

                            Log.d(TAG, "jsonArray: " + Arrays.toString(jsonArray));

                            // Each matching piece is split on ":" and index 1 is kept, so the
                            // leading space stays: lat is " 1.5". A matching piece with no colon
                            // throws ArrayIndexOutOfBounds, which the outer catch reports as a
                            // connection issue. A value that itself contains a colon keeps only
                            // its first segment.
                            for (int i = 0, jsonArrayLength = jsonArray.length; i < jsonArrayLength; i++) {
                                if (jsonArray[i].contains("longitude")) {
                                    String[] lonArray;
                                    lonArray = jsonArray[i].split(":");
                                    Log.d(TAG, "lonArray: " + Arrays.toString(lonArray));
                                    lon = lonArray[1];
                                    Log.d(TAG, "lon: " + lon);
                                } else if (jsonArray[i].contains("latitude")) {
                                    String[] latArray;
                                    latArray = jsonArray[i].split(":");
                                    Log.d(TAG, "latArray: " + Arrays.toString(latArray));
                                    lat = latArray[1];
                                    Log.d(TAG, "lat: " + lat);
                                } else if (jsonArray[i].contains("source")) {
                                    String[] sourceArray;
                                    sourceArray = jsonArray[i].split(":");
                                    Log.d(TAG, "sourceArray: " + Arrays.toString(sourceArray));
                                    source = sourceArray[1];
                                    Log.d(TAG, "source: " + source);
                                }
                            }

                            // Without a source entry the location is reported as missing even if
                            // latitude and longitude were read. This also covers the "ERROR"
                            // marker from getOutPut, which contains none of the keys.
                            if(source.equals("none")){
                                response = "Radio Status: ACTIVE" + "\n" + "Radio Location: No GPS Source";
                            } else {
                                response = "Radio Status: ACTIVE" + "\n" + "Radio LatLon: " + lat + ", " + lon;
                            }
                        }


                        Log.d(TAG, "update configs script returned status: " + response);

                        listener.onCheckConnectionFinished(response);

                    } catch (IOException e){
                        Log.e(TAG, "Error checking radio: " + e);
                        listener.onConnectionIssue();
                    }
                } catch (Exception e){
                    Log.e(TAG, "Exception making connection: " + e);
                    listener.onConnectionIssue();
                } finally {
                    if(conn != null){
                        conn.close();
                    }
                    if (stdout != null){
                        try{
                            stdout.close();
                        } catch (IOException e){
                            Log.e(TAG,"Exception while trying to close the connection");
                        }
                    }
                }
            }
        });
        task.start();
    }

    /**
     * Sends all addresses in one command, each shell-quoted and separated by single spaces.
     * Example: ["x", "y"] gives .../updateConfigs.sh ipAddresses addAll 'x' 'y'. An empty list
     * sends the command with no address arguments. The target is the ipAddress parameter, and the
     * script's reply is only logged; no callback is made.
     */
    public void setTCPIpAddresses(final ArrayList<String> ipAddresses, final String ipAddress){
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                Connection conn = null;
                BufferedReader stdout = null;

                try {
                    Log.d(TAG, "starting connection with " + ipAddress);
                    conn = new Connection(ipAddress);
                    Log.d(TAG, "Connection object created");
                    conn.connect(SSHUtils::verifyHostKey);
                    conn.authenticateWithPassword(userName, password);

                    StringBuilder newFileString = new StringBuilder();
                    newFileString.append("/etc/checkpoint/checkpoint/updateConfigs.sh ipAddresses addAll ");
                    for(int i = 0; i < ipAddresses.size(); i++){
                        newFileString.append(shellQuote(ipAddresses.get(i)));
                        if(i != ipAddresses.size()-1){
                            newFileString.append(" ");
                        }
                    }

                    Log.d(TAG, "New File String: " + newFileString);

                    try {
                        Session sess = conn.openSession();
                        InputStream stdoutInput = new StreamGobbler(sess.getStdout());
                        stdout = new BufferedReader(new InputStreamReader(stdoutInput));

                        String tempCommand = newFileString.toString();

                        Log.d(TAG, "sending command: " + tempCommand);
                        sess.execCommand(tempCommand);

                        String response = getOutPut(stdout).replace("\n","");

                        Log.d(TAG, "addALL ip returned status: " + response);

                        sess.close();

                    } catch (IOException e) {
                        Log.e(TAG, "Error setting TCP IP Addresses: " + e);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception Set TCP IP Addresses: " + e);
                } finally {
                    if (conn != null)
                        conn.close();
                    if (stdout != null){
                        try{
                            stdout.close();
                        } catch (IOException e){
                            Log.e(TAG,"Exception while trying to close the connection");
                        }
                    }
                }
            }
        });
        task.start();
    }

    /**
     * The list is created on the caller's thread, then filled and handed to the callback on the
     * worker thread. The callback fires only on success; after any failure it is never called, and
     * the failure is only logged.
     */
    public void getTCPIpAddresses(final ITCPListCallback callback, final String ipAddress){
        final ArrayList<String> ipAddresses = new ArrayList<>();
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {

                Connection conn = null;
                BufferedReader stdout = null;

                try {
                    Log.d(TAG, "starting connection with " + ipAddress);
                    conn = new Connection(ipAddress);
                    Log.d(TAG, "Connection object created");
                    conn.connect(SSHUtils::verifyHostKey);
                    conn.authenticateWithPassword(userName, password);
                    try {

                        Session sess = conn.openSession();
                        InputStream stdoutInput = new StreamGobbler(sess.getStdout());
                        stdout = new BufferedReader(new InputStreamReader(stdoutInput));

                        String tempCommand = "/etc/checkpoint/checkpoint/getConfigs.sh ipAddresses";

                        Log.d(TAG, "sending command: " + tempCommand);
                        sess.execCommand(tempCommand);
                        // All of stdout is read before the parser sees it, so a read failure hands
                        // it the "ERROR" marker rather than throwing.
                        ipAddresses.addAll(responseParser.parseTCPIpAddresses(getOutPut(stdout)));

                        sess.close();
                        callback.onTCPAddressesFound(ipAddresses);

                    } catch (IOException e) {
                        Log.e(TAG, "Error getting TCP IP Addresses: " + e);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception get TCP IP Addresses: " + e);
                } finally {
                    if (conn != null)
                        conn.close();
                    if (stdout != null){
                        try{
                            stdout.close();
                        } catch (IOException e){
                            Log.e(TAG,"Exception while trying to close the connection");
                        }
                    }
                }
            }
        });
        task.start();
    }
}
