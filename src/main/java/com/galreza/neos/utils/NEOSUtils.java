/*
 * Static helpers for an Android app. One group lays out a folder tree on external storage and
 * re-creates it when it goes missing, copies bundled PDF and reticle image assets into it, and
 * reads and writes a plain text list of TCP addresses while a shared preference marks that file as
 * busy. Other helpers give UTC date and time strings, format sizes and durations, check IPv4,
 * multicast and port strings with regexes, map CIDR prefixes to netmasks, do octet arithmetic for
 * subnet and broadcast addresses, append to a change log and parse coordinates from radio text.
 * The folder getters share static File fields and a Context stored through the singleton, so
 * initContext must run before any getter except getNeosDir. getNeosDir must run before the others,
 * because their rebuild checks read its field. The code supports calling ensureDirectoryStructure
 * and then ensureDefaultFiles as the set-up order.
 */
package com.galreza.neos.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galreza.neos.R;
import com.galreza.neos.network.TCPIPAddressManager;
import com.galreza.neos.objects.ITCPListCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NEOSUtils {
    private static final String TAG = "NEOSUtils";
    /**
     * Set only through initContext. Every folder getter except getNeosDir reads it to resolve the
     * folder name resource, so it must be set before they run.
     */
    private static Context context = null;
    private static NEOSUtils instance;
    /**
     * Cached folder handles. Each getter fills its own field on its first call and reuses it until
     * the field is null or the NEOS root from getNeosDir no longer exists.
     */
    private static File neosDir;
    private static File crashDir;
    private static File reticleFileDir;
    private static File pdfFilesDir;
    private static File snapShotDir;
    private static File videoRecordingsDir;

    /**
     * Used by formatTime. The static block below fixes it to UTC, so the literal Z in the pattern
     * matches the zone of the printed time.
     */
    private static final SimpleDateFormat cotDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private static final TimeZone timeZone = TimeZone.getTimeZone("UTC");

    static {
        cotDateFormat.setTimeZone(timeZone);
    }

    private NEOSUtils() {
    }

    /**
     * Creates one instance on the first call. The instance is needed only to reach initContext,
     * since every other helper is static.
     */
    public static NEOSUtils getInstance() {
        if (instance == null) {
            instance = new NEOSUtils();
        }
        return instance;
    }

    /**
     * Writes the static field, so the context is shared by all callers and the latest call
     * replaces it.
     */
    public void initContext(Context context) {
        this.context = context;
    }

    /**
     * getNeosDir runs first because each later getter reads neosDir in its rebuild check and would
     * dereference null otherwise. mkdirs only creates folders that are missing; existing contents
     * are left alone.
     */
    public void ensureDirectoryStructure() {
        getNeosDir();
        getCrashDir();
        getSnapsShotDir();
        getVideoRecordingsDir();
        getReticleDir();
        getPdfFilesDir();
    }


    /**
     * Each target is copied from assets only when it is absent, so existing files are not
     * overwritten. Every copy has its own try block, so a missing asset or an I/O error is logged
     * and the remaining files are still attempted.
     */
    public static void ensureDefaultFiles(Resources resources) {
        File pdfGuide = new File(getPdfFilesDir(), "NEOS_Standalone_User_Guide.pdf");
        if (!pdfGuide.exists()) {
            AssetManager assetManager = resources.getAssets();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("NEOS_Standalone_User_Guide.pdf");
                pdfGuide = new File(getPdfFilesDir(), "NEOS_Standalone_User_Guide.pdf");
                out = new FileOutputStream(pdfGuide);
                // Copies in 1024-byte chunks and writes only the count actually read, so the last
                // partial chunk adds no padding.
                final byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File Not Found Exception: " + e);
            } catch (IOException e) {
                Log.e(TAG, "Exception copying assets: " + e);
            } finally {
                // The streams are closed in separate try blocks, so a failure while closing the
                // input still lets the output close.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Exception closing input stream: " + e);
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Exception closing output stream: " + e);
                    }
                }
            }
        }
        // Same copy routine as above, for the second PDF.
        File pdfNeosSetupMil = new File(getPdfFilesDir(), "neos_setup_mil.pdf");
        if (!pdfNeosSetupMil.exists()) {
            AssetManager assetManager = resources.getAssets();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("neos_setup_mil.pdf");
                pdfNeosSetupMil = new File(getPdfFilesDir(), "neos_setup_mil.pdf");
                out = new FileOutputStream(pdfNeosSetupMil);
                final byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File Not Found Exception: " + e);
            } catch (IOException e) {
                Log.e(TAG, "Exception copying assets: " + e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Exception closing input stream: " + e);
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Exception closing output stream: " + e);
                    }
                }
            }
        }
        // createNewFile does nothing when the file already exists, so saved addresses survive. It
        // only makes sure the reader in getTCPIpAddresses finds a file.
        File ipAddresses = new File(getNeosDir(), "ipAddresses.txt");
        try {
            ipAddresses.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "Error creating ipAddresses.txt: " + e);
        }
        File rotatedConcentricSquare = new File(getReticleDir(), "RotatedConcentricSquare.png");
        File simpleCircleTriangle = new File(getReticleDir(), "SimpleCircleTriangle.png");
        File doubleConcentricCircleGreen = new File(getReticleDir(), "DoubleConcentricCircleGreen.png");
        File doubleCircle = new File(getReticleDir(), "DoubleCircle.png");
        File concentricSquare = new File(getReticleDir(), "ConcentricSquare.png");
        File circleTriangle = new File(getReticleDir(), "CircleTriangle.png");
        File angledConcentricSquare = new File(getReticleDir(), "AngledConcentricSquare.png");
        File skydio1 = new File(getReticleDir(), "Skydio1.png");
        File skydio75 = new File(getReticleDir(), "Skydio75.png");
        File skydio125 = new File(getReticleDir(), "Skydio125.png");
        File anpas = new File(getReticleDir(), "Anpas.png");
        File anpas2 = new File(getReticleDir(), "Anpas2.png");
        File anpas2Large = new File(getReticleDir(), "AnpasLargeNumber.png");
        File noReticle = new File(getReticleDir(), "No Reticle.png");
        // List order decides only the order of copying. Every entry is copied from an asset with
        // the same name, including the name that contains a space.
        ArrayList<File> reticleFiles = new ArrayList<File>();
        reticleFiles.add(noReticle);
        reticleFiles.add(anpas);
        reticleFiles.add(anpas2);
        reticleFiles.add(anpas2Large);
        reticleFiles.add(skydio1);
        reticleFiles.add(skydio75);
        reticleFiles.add(skydio125);
        reticleFiles.add(rotatedConcentricSquare);
        reticleFiles.add(simpleCircleTriangle);
        reticleFiles.add(doubleConcentricCircleGreen);
        reticleFiles.add(doubleCircle);
        reticleFiles.add(concentricSquare);
        reticleFiles.add(circleTriangle);
        reticleFiles.add(angledConcentricSquare);
        for (File file : reticleFiles) {
            if (!file.exists()) {
                AssetManager assetManager = resources.getAssets();
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(file.getName());
                    out = new FileOutputStream(file);
                    final byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "File Not Found Exception: " + e);
                } catch (IOException e) {
                    Log.e(TAG, "Exception copying assets: " + e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Exception closing input stream: " + e);
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Exception closing output stream: " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds <external storage>/<folder_name resource>/PdfFiles. The rebuild check looks at the
     * NEOS root from getNeosDir, and mkdirs returns false without error when the path already
     * exists.
     */
    public static File getPdfFilesDir() {
        if (pdfFilesDir == null || !neosDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder sb = new StringBuilder(path);
            sb.append(File.separator).append(context.getResources().getString(R.string.folder_name)).append(File.separator).append("PdfFiles");
            String dir = sb.toString();
            pdfFilesDir = new File(dir);
            Log.d(TAG, "creating directory");
            pdfFilesDir.mkdirs();
        }
        return pdfFilesDir;
    }

    /**
     * Unlike the other getters, the root uses the literal NEOS instead of the folder_name resource
     * and needs no Context, so it can run before initContext.
     */
    public static File getNeosDir() {
        if (neosDir == null || !neosDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder sb = new StringBuilder(path);
            sb.append(File.separator).append("NEOS");
            String dir = sb.toString();
            neosDir = new File(dir);
            Log.d(TAG, "creating NEOS directory");
            neosDir.mkdirs();
        }
        return neosDir;
    }


    /**
     * Same pattern as getPdfFilesDir with a ReticleFiles subfolder. ensureDefaultFiles places the
     * reticle PNGs here.
     */
    public static File getReticleDir() {
        if (reticleFileDir == null || !neosDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder sb = new StringBuilder(path);
            sb.append(File.separator).append(context.getResources().getString(R.string.folder_name)).append(File.separator).append("ReticleFiles");
            String dir = sb.toString();
            reticleFileDir = new File(dir);
            Log.d(TAG, "creating ReticleFiles directory");
            reticleFileDir.mkdirs();
        }
        return reticleFileDir;
    }

    /**
     * Same pattern with the subfolder Crash Logs. The space is part of the path.
     */
    public static File getCrashDir() {
        if (crashDir == null || !neosDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder sb = new StringBuilder(path);
            sb.append(File.separator).append(context.getResources().getString(R.string.folder_name)).append(File.separator).append("Crash Logs");
            String dir = sb.toString();
            crashDir = new File(dir);
            Log.d(TAG, "creating Crash Logs directory");
            crashDir.mkdirs();
        }
        return crashDir;
    }

    /**
     * Same pattern with the subfolder SnapShots.
     */
    public static File getSnapsShotDir() {
        if (snapShotDir == null || !neosDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder sb = new StringBuilder(path);
            sb.append(File.separator).append(context.getResources().getString(R.string.folder_name)).append(File.separator).append("SnapShots");
            String dir = sb.toString();
            snapShotDir = new File(dir);
            Log.d(TAG, "creating Snapshots directory");
            snapShotDir.mkdirs();
        }
        return snapShotDir;
    }

    /**
     * Same pattern with the subfolder Video Recordings.
     */
    public static File getVideoRecordingsDir() {
        if (videoRecordingsDir == null || !neosDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder sb = new StringBuilder(path);
            sb.append(File.separator).append(context.getResources().getString(R.string.folder_name)).append(File.separator).append("Video Recordings");
            String dir = sb.toString();
            videoRecordingsDir = new File(dir);
            Log.d(TAG, "creating Video Recordings directory");
            videoRecordingsDir.mkdirs();
        }
        return videoRecordingsDir;
    }

    /**
     * Reads ipAddresses.txt in the NEOS root and passes to the callback only the lines that
     * satisfy isValidIpAddress. The network_publish preference is set to Mutex for the read and
     * then set back to its earlier value, which is UDP if it was never set. commit writes
     * synchronously, so the flag is stored before the file is opened. If the file cannot be read,
     * the callback still runs with whatever was collected, possibly an empty list. It runs on the
     * calling thread after the preference has been restored.
     */
    public static void getTCPIpAddresses(ITCPListCallback callback, SharedPreferences networkPrefs) {
        ArrayList<String> tcpIPAddresses = new ArrayList<String>();
        String networkPublishState = networkPrefs.getString("network_publish", "UDP"); // publish mode is set to Mutex while the file is in use
        networkPrefs.edit().putString("network_publish", "Mutex").commit();
        File neosDir = getNeosDir();
        File ipAddressesFile = new File(neosDir, "ipAddresses.txt");
        try {
            BufferedReader readBuffer = new BufferedReader(new FileReader(ipAddressesFile));

            String readString = "";

            // Read the file line by line, keeping only valid IP addresses

            while ((readString = readBuffer.readLine()) != null) {
                if (NEOSUtils.isValidIpAddress(readString)) {
                    tcpIPAddresses.add(readString);
                }
            }

            readBuffer.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File Not Found: " + e);
        } catch (IOException e) {
            Log.e(TAG, "Error Opening A File: " + e);
        }
        // Restores the saved value rather than a fixed one, so the mode that was active before the
        // call comes back.
        networkPrefs.edit().putString("network_publish", networkPublishState).commit();
        callback.onTCPAddressesFound(tcpIPAddresses);
    }

    /**
     * Overwrites ipAddresses.txt with one address per line, in list order. Entries are not
     * validated here; getTCPIpAddresses filters them on the next read. An empty list leaves an
     * empty file.
     */
    public static void setTCPIpAddresses(ArrayList<String> tcpIpAddresses, SharedPreferences networkPrefs) {
        String networkPublishState = networkPrefs.getString("network_publish", "UDP"); // publish mode is set to Mutex while the file is in use
        networkPrefs.edit().putString("network_publish", "Mutex").commit();
        File neosDir = getNeosDir();
        File ipAddressesFile = new File(neosDir, "ipAddresses.txt");
        try {
            FileWriter fileWriter = new FileWriter(ipAddressesFile);
            StringBuilder sb = new StringBuilder();
            for (String ipAddress : tcpIpAddresses)
                sb.append(ipAddress).append("\n");
            fileWriter.write(sb.toString());
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            Log.e(TAG, "Error while writing ipadddress.txt: " + e);
        }
        // Runs before the saved publish mode is restored, so network_publish still reads Mutex
        // while the manager updates. It also runs when the write has failed.
        TCPIPAddressManager.getInstance().update(networkPrefs);
        networkPrefs.edit().putString("network_publish", networkPublishState).commit();
    }

    /**
     * Current UTC date as eight digits, year then month then day, with no separators.
     */
    public static String getDate() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date currentLocalTime = cal.getTime();
        DateFormat date = new SimpleDateFormat("yyyyMMdd");
        date.setTimeZone(cal.getTimeZone());
        String dateString = date.format(currentLocalTime);
        return dateString;
    }

    /**
     * Current UTC time as 24-hour HH:mm:ss. The log writers call getDate and getTime separately.
     */
    public static String getTime() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date currentLocalTime = cal.getTime();
        DateFormat date = new SimpleDateFormat("HH:mm:ss");
        date.setTimeZone(cal.getTimeZone());
        String timeString = date.format(currentLocalTime);
        return timeString;
    }

    /**
     * No time zone is set on this formatter, so it prints in the device's default zone even though
     * the Calendar was created for GMT.
     */
    public static String getDateTime() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date currentLocalTime = cal.getTime();
        DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss_SSS");
        String dateTimeString = date.format(currentLocalTime);
        return dateTimeString;
    }

    /**
     * Hours are not wrapped at 24, while minutes and seconds are taken modulo 60. Example:
     * 3,723,000 ms gives 1 h, 62 min mod 60 = 2 and 3723 s mod 60 = 3, so "01h:02m:03s".
     * 90,000,000 ms gives "25h:00m:00s".
     */
    public static String convertMillisecondsToHoursMinutesSeconds(long digitalTime) {
        return String.format("%02dh:%02dm:%02ds",
                TimeUnit.MILLISECONDS.toHours(digitalTime),
                TimeUnit.MILLISECONDS.toMinutes(digitalTime) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(digitalTime) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * si selects decimal units (1000, lowercase k) or binary units (1024, uppercase K). Values
     * below one unit, including negatives, come back as plain bytes. exp is the floor of the
     * logarithm in base unit and is at most 6 for any long, so the index into the six prefix
     * letters stays in range. Example: 1536 with si false gives exp 1, prefix K and 1536/1024 =
     * 1.5, so "1.5 KB". With si true it gives 1.536, so "1.5 kB".
     */
    public static String getSizeString(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = Character.toString((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1));
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Each octet may be an optional leading 0 or 1 followed by one or two digits, or 200–249, or
     * 250–255. So 0–255 pass, zero-padded forms such as 010 or 001 pass too, and 256 fails. The ^
     * and $ anchors make find test the whole string.
     */
    public static boolean isValidIpAddress(String ipAddress) {
        String zeroTo255 = "([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
        String regex = "^"
                + zeroTo255 + "\\."
                + zeroTo255 + "\\."
                + zeroTo255 + "\\."
                + zeroTo255 + "$";

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(ipAddress);
        if (m.find())
            return true;
        else
            return false;
    }

    public static boolean isValidMulticastIpAddress(String ipAddress) {
        final String regex = "^2(?:2[4-9]|3\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d?|0)){3}$";

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(ipAddress);
        if (m.find())
            return true;
        else
            return false;
    }

    /**
     * Any string of one to four digits passes, so 0 and padded values such as 0080 are accepted.
     * Five-digit values must lie between 10000 and 65535 with no leading zero, which the tiered
     * alternatives check. Example: 65535 passes and 65536 fails at 6553[0-5].
     */
    public static boolean isValidPort(String portNumber) {
        final String regex = "^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$";

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(portNumber);
        if (m.find())
            return true;
        else
            return false;
    }

    /**
     * Formats epoch milliseconds as a UTC timestamp with milliseconds through cotDateFormat. If
     * formatting throws IllegalArgumentException, the preset fixed timestamp string is returned
     * instead of the requested time.
     */
    public static String formatTime(long timeInMills) {
        Date date = new Date(timeInMills);
        String timeString = "2020-03-21T22:16:00.00Z";
        try {
            timeString = cotDateFormat.format(date);
        } catch (java.lang.IllegalArgumentException e) {
            Log.e(TAG, "error formatting time");
        }
        return timeString;
    }

    public static void writeNetmaskToLog(String netmaskAddress) {
        File neosDir = getNeosDir();
        File changeLogFile = new File(neosDir, "board_changes_log.txt");
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(changeLogFile, true);
            StringBuilder sb = new StringBuilder();
            sb.append(getDate());
            sb.append(" ");
            sb.append(getTime());
            sb.append(" ");
            sb.append("Netmask IP Address - ");
            sb.append(netmaskAddress);
            sb.append("\n");
            fileWriter.append(sb.toString());
        } catch (IOException e) {
            Log.e(TAG, "Error while saving netmask to log: " + e);
        } finally {
            // Closing in finally releases the file on both the success and the error path. A null
            // writer means opening failed, so there is nothing to close.
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error while trying to close the file: " + e);
                }
            }
        }
    }

    /**
     * Same append routine and file as writeNetmaskToLog, but labelled "IP Address - " before the
     * value.
     */
    public static void writeIPAddressToLog(String ipAddress) {
        File neosDir = getNeosDir();
        File changeLogFile = new File(neosDir, "board_changes_log.txt");
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(changeLogFile, true);
            StringBuilder sb = new StringBuilder();
            sb.append(getDate());
            sb.append(" ");
            sb.append(getTime());
            sb.append(" ");
            sb.append("IP Address - ");
            sb.append(ipAddress);
            sb.append("\n");
            fileWriter.append(sb.toString());
        } catch (IOException e) {
            Log.e(TAG, "Error while saving ipaddress to log: " + e);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error while trying to close the file: " + e);
                }
            }
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric or null input instead of
     * returning false. Example: "8" and "24" pass, while "7" and "25" fail.
     */
    public static boolean isValidCIDR(String prefix) { // only prefixes from 8 to 24 are accepted
        int prefixInt = Integer.parseInt(prefix);
        if (prefixInt > 7 && prefixInt < 25)
            return true;
        return false;
    }

    /**
     * Lookup table for prefixes 8 to 24, the same range isValidCIDR accepts. Any other string
     * returns an empty string, and null throws NullPointerException from the switch. Example: "20"
     * is 8+8+4 one bits, so the third octet keeps its top four bits, 240, giving 255.255.240.0.
     */
    public static String cidrToNetmask(String cidrVal) {
        String netmaskString = "";
        switch (cidrVal) {
            case "8":
                netmaskString = "255.0.0.0";
                break;
            case "9":
                netmaskString = "255.128.0.0";
                break;
            case "10":
                netmaskString = "255.192.0.0";
                break;
            case "11":
                netmaskString = "255.224.0.0";
                break;
            case "12":
                netmaskString = "255.240.0.0";
                break;
            case "13":
                netmaskString = "255.248.0.0";
                break;
            case "14":
                netmaskString = "255.252.0.0";
                break;
            case "15":
                netmaskString = "255.254.0.0";
                break;
            case "16":
                netmaskString = "255.255.0.0";
                break;
            case "17":
                netmaskString = "255.255.128.0";
                break;
            case "18":
                netmaskString = "255.255.192.0";
                break;
            case "19":
                netmaskString = "255.255.224.0";
                break;
            case "20":
                netmaskString = "255.255.240.0";
                break;
            case "21":
                netmaskString = "255.255.248.0";
                break;
            case "22":
                netmaskString = "255.255.252.0";
                break;
            case "23":
                netmaskString = "255.255.254.0";
                break;
            case "24":
                netmaskString = "255.255.255.0";
                break;
        }
        return netmaskString;
    }

    public static String netmaskToCIDR(String netmask) {
        String cidrString = "";
        switch (netmask) {
            case "255.0.0.0":
                cidrString = "8";
                break;
            case "255.128.0.0":
                cidrString = "9";
                break;
            case "255.192.0.0":
                cidrString = "10";
                break;
            case "255.224.0.0":
                cidrString = "11";
                break;
            case "255.240.0.0":
                cidrString = "12";
                break;
            case "255.248.0.0":
                cidrString = "13";
                break;
            case "255.252.0.0":
                cidrString = "14";
                break;
            case "255.254.0.0":
                cidrString = "15";
                break;
            case "255.255.0.0":
                cidrString = "16";
                break;
            case "255.255.128.0":
                cidrString = "17";
                break;
            case "255.255.192.0":
                cidrString = "18";
                break;
            case "255.255.224.0":
                cidrString = "19";
                break;
            case "255.255.240.0":
                cidrString = "20";
                break;
            case "255.255.248.0":
                cidrString = "21";
                break;
            case "255.255.252.0":
                cidrString = "22";
                break;
            case "255.255.254.0":
                cidrString = "23";
                break;
            case "255.255.255.0":
                cidrString = "24";
                break;
        }
        return cidrString;
    }

    /**
     * Same table and same empty-string fallback as cidrToNetmask, value for value.
     */
    public static String cidr2netmask(String cidrValue) {
        String netmaskString = "";
        switch (cidrValue) {
            case "8":
                netmaskString = "255.0.0.0";
                break;
            case "9":
                netmaskString = "255.128.0.0";
                break;
            case "10":
                netmaskString = "255.192.0.0";
                break;
            case "11":
                netmaskString = "255.224.0.0";
                break;
            case "12":
                netmaskString = "255.240.0.0";
                break;
            case "13":
                netmaskString = "255.248.0.0";
                break;
            case "14":
                netmaskString = "255.252.0.0";
                break;
            case "15":
                netmaskString = "255.254.0.0";
                break;
            case "16":
                netmaskString = "255.255.0.0";
                break;
            case "17":
                netmaskString = "255.255.128.0";
                break;
            case "18":
                netmaskString = "255.255.192.0";
                break;
            case "19":
                netmaskString = "255.255.224.0";
                break;
            case "20":
                netmaskString = "255.255.240.0";
                break;
            case "21":
                netmaskString = "255.255.248.0";
                break;
            case "22":
                netmaskString = "255.255.252.0";
                break;
            case "23":
                netmaskString = "255.255.254.0";
                break;
            case "24":
                netmaskString = "255.255.255.0";
                break;
        }
        return netmaskString;
    }

    public static String getNetworkAddress(String[] ipAddress, String[] netmaskAddress) { // same as getSubnetAddress
        return getSubnetAddress(ipAddress, netmaskAddress);
    }

    public static String getSubnetAddress(String[] ipAddress, String[] netmaskAddress) {
        StringBuilder subnet = new StringBuilder();
        // 1st byte
        int ipTmp = Integer.parseInt(ipAddress[0]);
        int maskTmp = Integer.parseInt(netmaskAddress[0]);
        String subnetAddrTmp = Integer.toString(ipTmp & maskTmp);
        // 2nd byte
        ipTmp = Integer.parseInt(ipAddress[1]);
        maskTmp = Integer.parseInt(netmaskAddress[1]);
        String subnetAddrTmp2 = Integer.toString(ipTmp & maskTmp);
        // 3rd byte
        ipTmp = Integer.parseInt(ipAddress[2]);
        maskTmp = Integer.parseInt(netmaskAddress[2]);
        String subnetAddrTmp3 = Integer.toString(ipTmp & maskTmp);
        // 4th byte
        ipTmp = Integer.parseInt(ipAddress[3]);
        maskTmp = Integer.parseInt(netmaskAddress[3]);
        String subnetAddrTmp4 = Integer.toString(ipTmp & maskTmp);
        subnet.append(subnetAddrTmp).append(".").append(subnetAddrTmp2).append(".").append(subnetAddrTmp3).append(".").append(subnetAddrTmp4);

        return subnet.toString();
    }

    public static String getBroadcastAddress(String[] ipAddress, String[] netmaskAddress) {
        StringBuilder broadcast = new StringBuilder();
        // 2nd byte
        int ipTmp = Integer.parseInt(ipAddress[1]);
        int maskTmp = Integer.parseInt(netmaskAddress[1]);
        String broadcastAddrTmp2 = Integer.toString((~maskTmp & 0xff) | ipTmp);
        // 3rd byte
        ipTmp = Integer.parseInt(ipAddress[2]);
        maskTmp = Integer.parseInt(netmaskAddress[2]);
        String broadcastAddrTmp3 = Integer.toString((~maskTmp & 0xff) | ipTmp);
        broadcast.append(ipAddress[0]).append(".").append(broadcastAddrTmp2).append(".").append(broadcastAddrTmp3).append(".255");

        return broadcast.toString();
    }

    public static String[] getDHCPRange(String ipAddress) {
        String[] addressArray = ipAddress.split("\\.");
        StringBuilder sb = new StringBuilder();
        sb.append(addressArray[0]).append(".").append(addressArray[1]).append(".").append(addressArray[2]);
        String dhcpAddressLow = sb.toString() + ".50";
        String dhcpAddressHigh = sb.toString() + ".75";
        String[] dhcpRangeArray = new String[2];
        dhcpRangeArray[0] = dhcpAddressLow;
        dhcpRangeArray[1] = dhcpAddressHigh;
        return dhcpRangeArray;
    }


    /**
     * Null and a non-numeric string return false. Both bounds are inclusive.
     */
    public static boolean isValidLatitude(String lat) {
        // Double.parseDouble also accepts forms such as "1e1" and trims surrounding whitespace, so
        // such inputs pass when they are in range.
        if (lat != null) {
            double latD;
            try {
                latD = Double.parseDouble(lat);
            } catch (NumberFormatException e) {
                return false;
            }
            if ((latD < -90) || (latD > 90))
                return false;
            else
                return true;
        }
        return false;
    }

    /**
     * Both bounds are inclusive, and non-numeric input returns false.
     */
    public static boolean isValidLongitude(String lon) { // (-180 to +180)
        // A null string falls through to the final return false, the same result as non-numeric
        // text.
        if (lon != null) {
            double lonD;
            try {
                lonD = Double.parseDouble(lon);
            } catch (NumberFormatException e) {
                return false;
            }
            if ((lonD < -180) || (lonD > 180))
                return false;
            else
                return true;
        }
        return false;
    }

    /**
     * Integers 0 to 359 pass, so 360 fails. Integer.parseInt throws NumberFormatException for
     * decimals such as "45.5", for non-numeric text and for null, instead of returning false.
     */
    public static boolean isValidBearing(String bearing) {
        int val = Integer.parseInt(bearing);
        if (val < 0 || val >= 360) {
            return false;
        }
        return true;
    }

    /**
     * Accepts whole numbers 0 to 9999 inclusive. The int is widened to double only for the
     * comparison, so a decimal string such as "10.5" still throws NumberFormatException.
     */
    public static boolean isValidRange(String range) {
        double min = 0;
        double max = 9999.0;
        double val = Integer.parseInt(range);
        if (val < min || val > max) {
            return false;
        }
        return true;
    }

    /**
     * Unlike isValidBearing, 360 is accepted here, so the range is 0 to 360 inclusive. Parsing and
     * its exceptions work the same as in isValidRange.
     */
    public static boolean isValidAngle(String angle) {
        double min = 0;
        double max = 360.0;
        double val = Integer.parseInt(angle);
        if (val < min || val > max) {
            return false;
        }
        return true;
    }

    /**
     * Halves the pixel size of the default display using integer division, so a width of 1081
     * gives 540. Returns {x, y}, or {0, 0} when no WindowManager is available.
     */
    public static int[] getScreenCenter(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            int centerX = screenWidth / 2;
            int centerY = screenHeight / 2;
            Log.d(TAG, "Center of screen: (" + centerX + "," + centerY + ")");
            int[] centerArray = new int[2];
            centerArray[0] = centerX;
            centerArray[1] = centerY;
            return centerArray;
        } else {
            return new int[]{0, 0};
        }
    }

    /**
     * Moves the view so its own centre sits on the screen centre, with translation equal to the
     * centre minus half the view size. Example: a centre of (540, 960) and a 200 x 100 view give
     * (440, 910). Before layout the width and height are 0, so the translation equals the centre.
     * The returned values are truncated to int.
     */
    public static int[] getDefaultTranslationCoordinates(Context context, ImageView image) {
        int[] centerArray = getScreenCenter(context);
        int x = centerArray[0];
        int y = centerArray[1];
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        float translationX = x - (imageWidth / 2f);
        float translationY = y - (imageHeight / 2f);
        image.setTranslationX(translationX);
        image.setTranslationY(translationY);

        // setScale replaces the whole matrix with a 1:1 scale, dropping any translation or
        // rotation it held, before it is applied as the image matrix.
        Matrix matrix = image.getMatrix();
        matrix.setScale(1.0F, 1.0F);
        image.setImageMatrix(matrix);
        return new int[]{(int) translationX, (int) translationY};
    }

    /**
     * Example: "ID 7 LatLon: 12.5, -3.25" yields {"12.5", "-3.25"}. The longitude takes everything
     * after the first comma up to the end of the string, so any trailing fields stay attached to
     * it. Neither value is checked as a number; isValidLatitude and isValidLongitude can do that.
     * A null input throws at indexOf.
     */
    public static String[] parseRadioLatLon (String input) { // expects "LatLon:<lat>,<lon>" somewhere in the input
        String lat = "0";
        String lon = "0";
        String[] latLonArray = new String[2];
        Log.d(TAG, "String input = " + input);

        int startIndex = input.indexOf("LatLon:");

        if (startIndex == -1) { // substring not found
            Log.d(TAG, "LatLon not found in input string");
            latLonArray[0] = lat;
            latLonArray[1] = lon;
            return latLonArray; // return default values
        }

        startIndex += "LatLon:".length(); // move start index to the end of the substring we are searching for.

        int commaIndex = input.indexOf(",", startIndex); // Find the comma following the substring

        if (commaIndex == -1) { // comma not found
            Log.d(TAG, "Comma not found after LatLon in input string");
            latLonArray[0] = lat;
            latLonArray[1] = lon;
            return latLonArray; // return default values
        }

        lat = input.substring(startIndex, commaIndex).trim(); // Extract text between startIndex and commaIndex
        lon = input.substring(commaIndex + 1).trim();    // Extract text after the comma

        Log.d(TAG, "(lat, lon) = (" + lat + ", " + lon + ")");
        latLonArray[0] = lat;
        latLonArray[1] = lon;
        return latLonArray;

    }
}
