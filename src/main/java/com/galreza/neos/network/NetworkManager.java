/*
 * Keeps a single network hub that, once init is given preferences and an activity, joins two UDP
 * multicast groups on background threads and schedules two CoT listeners on Handlers. Each
 * listener is a worker thread, one on UDP multicast and one on TCP port 8089, and both pass only
 * lines or packets containing "-neos" to SensorMetaDataManager. Manual recording builds an
 * MjpegManualRecordThread first, and a setup thread later connects over HTTP and hands it the
 * stream. Stopping finishes the file, then joins the record thread and closes the stream.
 * onDestroy cancels the schedules and closes both multicast sockets.
 */
package com.galreza.neos.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.galreza.neos.objects.NEOSConstants;
import com.galreza.neos.objects.SensorMetaDataManager;
import com.galreza.neos.simplemjpegview.ISnapShotCallback;
import com.galreza.neos.simplemjpegview.IVideoRecordCallback;
import com.galreza.neos.simplemjpegview.MjpegCallback;
import com.galreza.neos.simplemjpegview.MjpegInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class NetworkManager implements ISnapShotCallback, IVideoRecordCallback, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "NetworkManager";
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static NetworkManager instance = null;

    /**
     * Resolved only while still null, so a later setupSockets call keeps the group already held.
     */
    private InetAddress saGroup = null;
    private MulticastSocket saMulticastSocket = null;

    private InetAddress cotGroup = null;
    private MulticastSocket cotMulticastSocket = null;
    /**
     * Loop condition of the multicast monitor thread; the shown code never clears it, so that loop
     * ends only through its break paths.
     */
    private boolean monitorCoT = true;
    /**
     * Set by the monitor thread once it has joined its group and cleared by
     * cleanupCotMulticastThread; the scheduled runnable starts a new monitor only while this is
     * false.
     */
    private boolean isCoTMulticastRunning = false;

    private SharedPreferences sharedPreferences;

    /**
     * Holds the whole "neos_camera_url" preference value, which manualRecord compares with its
     * ipAddress argument.
     */
    private String prefIpAddress1;
    private boolean isCamera1ManuallyRecording = false;

    private MjpegInputStream camera1ManualInputStream;

    private MjpegManualRecordThread camera1ManualRecordThread;
    private Resources resources;
    Context context;
    private Activity activity;

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * both runnables run there and push all socket work to new threads.
     */
    private final Handler cotMulticastHandler = new Handler();
    private final Handler cotTcpHandler = new Handler();
    private final int TCP_COT_LISTENING_PORT = 8089;

    /**
     * Starts a listener every 10 s without checking for an earlier one; while an earlier thread
     * still holds port 8089, the new bind throws and that thread only logs.
     */
    private final Runnable cotTcpRunnable = new Runnable() {
        @Override
        public void run() {
            startMonitorForCotTcpThread();

            cotTcpHandler.postDelayed(this, 10000);
        }
    };

    private final Runnable cotMulticastRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped while a monitor is still receiving, so at most one monitor is started by
            // each tick.
            if(!isCoTMulticastRunning) startMonitorForCoTMulticastThread();

            // Schedule the next execution
            cotMulticastHandler.postDelayed(this, 10000);
        }
    };

    private NetworkManager() {
    }

    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * The fields must be set before setupSockets, because its threads read sharedPreferences and
     * use activity and context for the toast. The listeners start 3 s later, which gives the setup
     * threads time to run first.
     */
    public void init(Resources res, Context c, Activity activity, SharedPreferences sharedPref, Location initLoc) {
        resources = res;
        this.context = c;
        sharedPreferences = sharedPref;
        this.activity = activity;

        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        loadIpAddresses();

        setupSockets();

        startMonitorForCoTMulticast();
        startMonitorForCoTTcp();
    }

    /**
     * Stops the TCP and multicast ticks, leaves and closes both multicast sockets and drops the
     * preference listener; the next init sets them all up again.
     */
    public void onDestroy() {
        // Cancelled before the sockets close so no tick can start a new monitor while they are
        // being closed.
        cotTcpHandler.removeCallbacks(cotTcpRunnable);
        cotMulticastHandler.removeCallbacks(cotMulticastRunnable);
        //leaveGroup may throw IOException
        if(saMulticastSocket != null && saGroup != null) {
            try {
                saMulticastSocket.leaveGroup(saGroup);
            } catch (IOException e) {
                Log.d(TAG, "error leaving multicast group: " + e);
            }
            // Closing the CoT socket below makes a blocked receive in the monitor thread throw,
            // which ends its loop.
            saMulticastSocket.close();
            saMulticastSocket = null;
        }
        if(cotMulticastSocket != null && cotGroup != null) {
            try {
                cotMulticastSocket.leaveGroup(cotGroup);
            } catch (IOException e) {
                Log.d(TAG, "error leaving multicast group: " + e);
            }
            cotMulticastSocket.close();
            cotMulticastSocket = null;
        }

        if(sharedPreferences != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);


    }

    /**
     * Only an ipAddress equal to the stored camera URL starts a recording; any other value leaves
     * cameraNumber at -1 and does nothing.
     */
    public void manualRecord(String ipAddress, String port, String label, IVideoRecordCallback recordCallback) {
        int cameraNumber = -1;
        if (ipAddress.equals(prefIpAddress1)) cameraNumber = 1;

        if (cameraNumber == 1) {
            isCamera1ManuallyRecording = true;

            // Built before manualVideoStart because the setup thread later calls setInputStream
            // and start on this same object.
            camera1ManualRecordThread = new MjpegManualRecordThread(this, recordCallback, sharedPreferences, 1);
            // A read failure ends the record thread: finish the file it was writing.
            MjpegManualRecordThread.mCallback = new MjpegCallback() {
                @Override
                public void onStateChange(int state) {
                    camera1ManualRecordThread.endRecordingOnError();
                }
            };

            manualVideoStart(ipAddress, port, label, 1);

            //start polling for video
            camera1ManualRecordThread.startRecording();
        }
    }

    /**
     * Does nothing unless manualRecord started a recording, so a second call is a no-op.
     */
    public void manualStopRecord() {
        if (isCamera1ManuallyRecording) {
            isCamera1ManuallyRecording = false;

            //stop polling for video
            if (camera1ManualRecordThread != null) {
                // The thread is asked to finish its file before manualVideoStop stops and joins
                // it.
                camera1ManualRecordThread.timeToFinishRecording();
                manualVideoStop(1);
            }
        }
    }

    private void manualVideoStart(String ipaddress, String port, String label, int camNumber) {
        StringBuilder url = new StringBuilder();
        url.append("Http://").append(ipaddress).append(":").append(port);

        ManualStreamReadSetupThread setupThread = new ManualStreamReadSetupThread(ipaddress, url.toString(), label, camNumber);
        setupThread.start();
    }

    /**
     * Blocks the caller until the record thread has ended, then drops the thread and the stream so
     * the next manualRecord starts fresh.
     */
    private void manualVideoStop(int cameraNumber) {
        if (cameraNumber == 1) {
            isCamera1ManuallyRecording = false;

            if (camera1ManualRecordThread != null) {
                camera1ManualRecordThread.stopRunning();

                boolean retry = true;

                // Interrupts are logged and the join retried, so this returns only after the
                // thread ends; a thread that was never started returns at once.
                while (retry) {
                    try {
                        camera1ManualRecordThread.join();
                        retry = false;
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Error joining thread 1: " + e);
                    }
                }

                camera1ManualRecordThread = null;
            } else {
                Log.e(TAG, "Auto Record Thread 1 is null");
            }

            if (camera1ManualInputStream != null) {
                try {
                    camera1ManualInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing inputStream 1: " + e);
                }

                camera1ManualInputStream = null;
            } else {
                Log.e(TAG, "Auto Input Stream 1 is null");
            }
        }
    }

    /**
     * Keeps the old value when the preference is missing, so removing it does not clear
     * prefIpAddress1.
     */
    private void loadIpAddresses() {
            //Get the ipAddress for camera 1
            String prefCameraUrl1 = sharedPreferences.getString("neos_camera_url", null);
            if (prefCameraUrl1 != null) {
                prefIpAddress1 = prefCameraUrl1;
        }
    }

    /**
     * Each socket is set up on its own thread, so network calls stay off the caller's thread and
     * one failure does not block the other.
     */
    private void setupSockets() {
        Thread saSetupMulticastThread = new Thread(new Runnable() {
            public void run() {
                try  {
                    String udpMotionGroup = sharedPreferences.getString("atak_udp_group", null);
                    String udpMotionPort = sharedPreferences.getString("atak_udp_port", null);
                    if (udpMotionGroup == null || udpMotionPort == null) {
                        Log.d(TAG, "Udpmotionport or udpmotion group is null");
                    }

                    // Both values are needed; when either is missing the toast below tells the user.
                    if (udpMotionGroup != null && udpMotionPort != null) {
                        int multiCastPort = Integer.parseInt(udpMotionPort);
                        // A socket left from an earlier call is reused; a non-numeric port throws
                        // in parseInt and the outer catch logs it.
                        if (saMulticastSocket == null) {
                            saMulticastSocket = new MulticastSocket(multiCastPort);
                        }
                        Log.d(TAG, "Socket Created: " + multiCastPort);

                        if (saGroup == null) {
                            saGroup = InetAddress.getByName(udpMotionGroup);
                        }
                        Log.d(TAG, "Group Created: " + udpMotionGroup);

                        try {
                            // A failed join is only logged; the socket is kept.
                            saMulticastSocket.joinGroup(saGroup);
                            Log.d(TAG, "joined sa group");
                        } catch (Exception joinException) {
                            Log.e(TAG, "Cannot Join mch sa Multicast Group:" + joinException);
                            Log.d(TAG, "Continuing on");
                        }
                    } else {
                        //let the user know they cannot process the udp messages
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the UI thread because this code runs on the setup
                                // thread.
                                Toast.makeText(context, "The Motion Alert Group And Port Is Not Set", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception with multicast socket listener thread: " + e);
                }
            }
        });
        saSetupMulticastThread.start();

        Thread cotSetupMulticastThread = new Thread(new Runnable() {
            public void run() {
                try  {
                    // The default group and port; startMonitorForCoTMulticastThread later replaces
                    // this socket with one built from the cot_multicast preferences.
                    int multiCastPort = Integer.parseInt(NEOSConstants.COT_MULTICAST_PORT_DEFAULT);
                    // Built from the default group and port and joined only while the fields are
                    // still null.
                    if (cotMulticastSocket == null) {
                        cotMulticastSocket = new MulticastSocket(multiCastPort);
                    }
                    Log.d(TAG, "Socket Created: " + multiCastPort);

                    if (cotGroup == null) {
                        cotGroup = InetAddress.getByName(NEOSConstants.COT_MULTICAST_GROUP_DEFAULT);
                    }
                    Log.d(TAG, "Group Created: " + NEOSConstants.COT_MULTICAST_GROUP_DEFAULT);

                    try {
                        cotMulticastSocket.joinGroup(cotGroup);
                        Log.d(TAG, "joined cot group");
                    } catch (Exception joinException) {
                        Log.e(TAG, "Cannot Join cot Multicast Group:" + joinException);
                        Log.d(TAG, "Continuing on");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception with multicast socket listener thread: " + e);
                }
            }
        });
        cotSetupMulticastThread.start();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The port key also reloads, though loadIpAddresses reads only the URL.
        if(key.equals("neos_camera_url") || key.equals("neos_camera_port")) {
            loadIpAddresses();
        }
    }


    /**
     * Connects in run, on this thread, so start keeps the network calls off the caller's thread.
     */
    public class ManualStreamReadSetupThread extends Thread {
        private final String ipAddress;
        private final String url;
        private final String label;
        private final int cameraNumber;

        /**
         * cameraNumber picks which stream and record thread fields run fills; only 1 is handled.
         */
        public ManualStreamReadSetupThread(String ipAddress, String url, String label,int cameraNumber) {
            this.ipAddress = ipAddress;
            this.url = url;
            this.label = label;
            this.cameraNumber = cameraNumber;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "Connecting to: " + url);

                URL streamUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) streamUrl.openConnection();
                // Both waits are capped at 5 s, so an unreachable camera fails here instead of
                // blocking the thread.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                Log.d(TAG, "Response Code: " + connection.getResponseCode());
                // A non-200 code is only logged; for error codes getInputStream below throws, the
                // catch logs it, and the record thread is never started.
                if (connection.getResponseCode() != 200) {
                    Log.e(TAG, "error connecting to auto record stream: " + connection.getResponseCode());
                }

                if (cameraNumber == 1) {
                    // Stored in the field so manualVideoStop can close it after the record thread
                    // ends.
                    camera1ManualInputStream = new MjpegInputStream(connection.getInputStream());

                    Log.d(TAG, "ManualStreamReadSetupThread: ");
                    camera1ManualRecordThread.setInputStream(camera1ManualInputStream, ipAddress, label);
                    camera1ManualRecordThread.start();
                }
            } catch (Exception e) {
                Log.e(TAG, "error connecting to auto record stream + " + e);
            }
        }
    }

    /**
     * These callbacks do nothing here.
     */
    @Override
    public void onVideoRecordingDone() {

    }

    @Override
    public void onSnapShotDone(String fileName) {

    }

    @Override
    public void onSnapShotError(String errorMsg) {

    }

    /**
     * First run 3 s after init, then every 10 s from the runnable.
     */
    private void startMonitorForCoTTcp() {
        cotTcpHandler.postDelayed(cotTcpRunnable, 3000);
    }

    /**
     * Each thread serves one client: it binds, accepts a single connection, reads it to the end
     * and then frees the port for the next tick.
     */
    private void startMonitorForCotTcpThread() {
        Thread cotTcpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ServerSocket serverSocket = null;
                Socket receiveSocket = null;
                try {
                    serverSocket = new ServerSocket(TCP_COT_LISTENING_PORT);

                    // receive connection
                    receiveSocket = serverSocket.accept();
                    // accept above blocks until a client connects, holding port 8089 the whole
                    // time.
                    Log.d(TAG, "client connected: " + receiveSocket.getInetAddress().getHostAddress());

                    // get the message
                    BufferedReader in = new BufferedReader(new InputStreamReader(receiveSocket.getInputStream()));

                    String line;
                    // Reads until the client closes the connection; lines without "-neos" are
                    // dropped.
                    while ((line = in.readLine()) != null) {
                        if (line.contains("-neos")) {
                            Log.d(TAG, "Message: " + line);
                            SensorMetaDataManager.getInstance().parseNEOSCoTMessage(line);
                        }
                    }

                    in.close();
                    receiveSocket.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error in TCP connection: " + e);
                } finally {
                    // Also runs after an error; closing an already closed Socket has no effect, so
                    // repeating the close is harmless.
                    if (receiveSocket != null) {
                        try {
                            receiveSocket.close();
                        } catch (IOException ex) {
                            Log.d(TAG, "IOException closing receiveSocket: " + ex);
                        }
                    }
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (IOException ex) {
                            Log.d(TAG, "IOException closing serverSocket: " + ex);
                        }
                    }
                }
            }
        });
        cotTcpThread.start();
    }

    /**
     * First run 3 s after init; the runnable repeats every 10 s.
     */
    private void startMonitorForCoTMulticast() {
        cotMulticastHandler.postDelayed(cotMulticastRunnable, 3000);
    }

    /*
 * Listens for CoT multicast messages; on an error the flag is cleared and the socket closed,
 * so the scheduled runnable starts a new monitor thread
 */
    public void startMonitorForCoTMulticastThread() {
        Thread cotMulticastThread = new Thread(new Runnable() {
            public void run() {
                try  {
                    //grab shared preferences
                    String cotMulticastGroupPref = sharedPreferences.getString(NEOSConstants.COT_MULTICAST_GROUP, NEOSConstants.COT_MULTICAST_GROUP_DEFAULT);
                    // Both values fall back to the defaults when unset, so a fresh install still
                    // listens.
                    String cotMulticastPortPref = sharedPreferences.getString(NEOSConstants.COT_MULTICAST_PORT, NEOSConstants.COT_MULTICAST_PORT_DEFAULT);

                    //create broadcast socket
                    int cotMultiCastPort = Integer.parseInt(cotMulticastPortPref);
                    // Replaces the field on each run, so each run gets its own socket; port text
                    // that is not a number goes to the outer catch.
                    cotMulticastSocket = new MulticastSocket(cotMultiCastPort);
                    Log.d(TAG, "CoT Socket Created: " + cotMulticastSocket);

                    //create broadcast group
                    cotGroup = InetAddress.getByName(cotMulticastGroupPref);
                    Log.d(TAG, "CoT Group Created: " + cotMulticastGroupPref);

                    if (cotMulticastSocket == null) {
                        Log.e(TAG, "CoT multicast socket was not created");
                    }

                    //join multicast group
                    cotMulticastSocket.joinGroup(cotGroup);
                    Log.d(TAG, "CoT joined group");

                    // Set only after a successful join, so a failed setup leaves the flag false
                    // and the next tick retries.
                    isCoTMulticastRunning = true;

                    while(monitorCoT) {
                        // Listen for broadcast
                        byte[] buffer = new byte[2000];
                        // A datagram longer than 2000 bytes is cut to 2000, and the message is
                        // built from only the received length.
                        DatagramPacket receivedMessage = new DatagramPacket(buffer, buffer.length);

                        Log.d(TAG, "waiting");

                        try {
                            /* wait indefinitely for packet */
                            cotMulticastSocket.receive(receivedMessage);
                            /* get packet.. */
                            String ipFrom = receivedMessage.getAddress().toString().replace("/", "");
                            Log.d(TAG, "connection made with " + ipFrom + ":" + receivedMessage.getPort());

                            //grab string result
                            String message = new String(receivedMessage.getData(), 0, receivedMessage.getLength());

                            //filter out non neos messages
                            if (message.contains("-neos")) {
                                // Packets without "-neos" go to the else branch and are only
                                // logged.
                                Log.d(TAG, "Message: " + message);
                                SensorMetaDataManager.getInstance().parseNEOSCoTMessage(message);
                            } else {
                                Log.d(TAG, "Caught CoT Message, Not -neos, skipping");
                            }
                        } catch (SocketTimeoutException e) {
                            // Each receive error clears the flag and closes the socket before
                            // leaving, so the next tick can start a new monitor.
                            Log.d(TAG, "No packet received within the timeout period");
                            cleanupCotMulticastThread();
                            break;
                        } catch (IOException ioe) {
                            Log.d(TAG, "IO error: " + ioe.getMessage());
                            cleanupCotMulticastThread();
                            break;
                        }
                    } //end monitor cot loop
                } catch (Exception e) {
                    // Setup failures such as a bad group or port take the same cleanup path, so
                    // the monitor is retried every 10 s.
                    Log.e(TAG, "Exception with cot multicast socket listener thread: " + e);
                    cleanupCotMulticastThread();
                }
            }
        });

        cotMulticastThread.start();
    }

    /**
     * Shared by every failure path of the monitor thread; clearing the flag lets
     * cotMulticastRunnable start a new monitor.
     */
    private void cleanupCotMulticastThread() {
        isCoTMulticastRunning = false;

        //closes the socket, freeing up the socket on the os too
        if (cotMulticastSocket != null) {
            cotMulticastSocket.close();
        }
    }

        /**
         * Returns whatever init stored, so it is null before init runs.
         */
        public SharedPreferences getSharedPreferences() {
            return sharedPreferences;
        }
    }
