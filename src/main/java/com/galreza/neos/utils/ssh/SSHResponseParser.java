/*
 * Turns raw grep output from the remote configuration files into values, mostly by removing
 * newlines, tabs, spaces and key words with String.replace, which removes every occurrence and not
 * just the first. Several methods also store results in the NEOSConfs passed in and, for camera 1
 * and rotate settings, in SharedPreferences through synchronous commit(). The DHCP parsers expect
 * an exact layout, such as two leading spaces before the range and option lines, and pick values
 * by position in split arrays.
 */
package com.galreza.neos.utils.ssh;

import android.content.SharedPreferences;
import android.util.Log;

import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.utils.NEOSUtils;

import java.util.ArrayList;

public class SSHResponseParser {

    private static final String TAG = "SSHResponseParser";

    private SharedPreferences sharedPreferences;
    /**
     * Receives the parsers' side effects: camera 1 values, rotate, network and gateway state.
     */
    private NEOSConfs currentNEOSConfs;

    public SSHResponseParser(SharedPreferences sharedPreferences, NEOSConfs currentNEOSConfs) {
        this.sharedPreferences = sharedPreferences;
        this.currentNEOSConfs = currentNEOSConfs;
    }

    /**
     * Removes all newlines and spaces, so several matching lines are joined: "12\n34\n" becomes
     * "1234".
     */
    public String parseGetPIDOfMotionResponse(final String output) {
        String parsedOutput = output;

        parsedOutput = parsedOutput.replace("\n", "");
        parsedOutput = parsedOutput.replace(" ", "");

        return parsedOutput;
    }

    public String parseCheckConnectionResponse(final String response) {
        Log.d(TAG, "response: " + response);

        return response.replace("\n", "");
    }

    /**
     * Removes newlines and every "text_left " occurrence, so "text_left Front door\n" becomes
     * "Front door". Only camera 1's value is stored, in currentNEOSConfs and under camera_label_1.
     */
    public String parseGetTextLeftResponse(final String response, int cameraNumber) {
        Log.d(TAG, "textLeft response: " + response);

        String parsedOutput = response.replace("\n", "");
        parsedOutput = parsedOutput.replace("text_left ", "");

        if (cameraNumber == 1) {
            currentNEOSConfs.setTextLeftCamera1(parsedOutput);

            sharedPreferences.edit().putString("camera_label_1", parsedOutput).commit();
        }

        return parsedOutput;
    }

    /**
     * Uses the same stripping for "framerate "; camera 1's value is saved under
     * stream_framerate_1.
     */
    public String parseGetFramerateResponse(final String response, int cameraNumber) {
        String parsedOutput = response.replace("\n", "");
        parsedOutput = parsedOutput.replace("framerate ", "");

        if (cameraNumber == 1) {
            currentNEOSConfs.setFramerateCamera1(parsedOutput);

            sharedPreferences.edit().putString("stream_framerate_1", parsedOutput).commit();
        }

        return parsedOutput;
    }

    public String parseGetQualityResponse(final String response, int cameraNumber) {
        String parsedOutput = response.replace("\n", "");
        parsedOutput = parsedOutput.replace("stream_quality ", "");

        if (cameraNumber == 1) {
            currentNEOSConfs.setQualityCamera1(parsedOutput);

            sharedPreferences.edit().putString("stream_quality_1", parsedOutput).commit();
        }

        return parsedOutput;
    }

    /**
     * Stores rotate in currentNEOSConfs for cameras 1 and 2 whatever its text, but writes a
     * preference only for "0" or "180"; any other value leaves rotate_1 or rotate_2 as it was.
     */
    public String parseGetRotateResponse(final String response, int cameraNumber) {
        String parsedOutput = response.replace("\n", "");
        parsedOutput = parsedOutput.replace("rotate ", "");

        if (cameraNumber == 1) {
            currentNEOSConfs.setRotateCamera1(parsedOutput);

            if (parsedOutput.equals("0")) {
                sharedPreferences.edit().putString("rotate_1", "0").commit();
            } else if (parsedOutput.equals("180")) {
                sharedPreferences.edit().putString("rotate_1", "180").commit();
            }
        } else if (cameraNumber == 2) {
            currentNEOSConfs.setRotateCamera2(parsedOutput);

            if (parsedOutput.equals("0")) {
                sharedPreferences.edit().putString("rotate_2", "0").commit();
            } else if (parsedOutput.equals("180")) {
                sharedPreferences.edit().putString("rotate_2", "180").commit();
            }
        }

        return parsedOutput;
    }

    /**
     * A '#' anywhere in the output means Disabled, so one commented line among several matches is
     * enough. Empty output gives Enabled.
     */
    public String parseGetAuthDHCPResponse(final String response) {
        if (response.contains("#")) {
            //Commented
            return "Disabled";
        } else {
            //UnCommented
            return "Enabled";
        }
    }

    /**
     * Applies the same rule as parseGetAuthDHCPResponse to the range lines.
     */
    public String parseGetAuthRangeResponse(final String response) {
        if (response.contains("#")) {
            //Commented
            return "Disabled";
        } else {
            //UnCommented
            return "Enabled";
        }
    }

    public String parseGetNetmaskInInterfacesResponse(final String response) {
        String parsedOutput = response.replace("\n", "");
        parsedOutput = parsedOutput.replace("netmask", "");
        parsedOutput = parsedOutput.replace(" ", "");
        parsedOutput = parsedOutput.replace("\t", "");

        return parsedOutput;
    }

    /**
     * Takes the fourth space-separated token, so "subnet N netmask M {" gives M. Output with fewer
     * than four tokens, such as empty output, throws ArrayIndexOutOfBoundsException.
     */
    public String parseGetNetmaskInDHCPDResponse(final String response) {

        String[] split = response.split(" ");

        return split[3];
    }

    public String parseGetAddressResponse(final String response) {
        Log.d(TAG, "address response: " + response);

        String parsedOutput = response.replace("\n", "");
        parsedOutput = parsedOutput.replace("\t", "");
        parsedOutput = parsedOutput.replace("address", "");
        parsedOutput = parsedOutput.replace(" ", "");

        return parsedOutput;
    }

    /**
     * The enabled flag is decided before '#' is stripped, so "#network N" stores N with the flag
     * false.
     */
    public String parseGetNetworkResponse(final String response) {
        Log.d(TAG, "network response: " + response);

        if (response.contains("#")) {
            currentNEOSConfs.setNetworkEnabled(false);
        } else {
            currentNEOSConfs.setNetworkEnabled(true);
        }

        String parsedOutput = response.replace("#", "");
        parsedOutput = parsedOutput.replace("\n", "");
        parsedOutput = parsedOutput.replace("\t", "");
        parsedOutput = parsedOutput.replace(" ", "");
        parsedOutput = parsedOutput.replace("network", "");

        currentNEOSConfs.setNetwork(parsedOutput);

        return parsedOutput;
    }

    /**
     * Expects "subnet N netmask M {" where M equals the stored netmask; only then is exactly N
     * left.
     */
    public String parseGetSubnetResponse(final String response) {
        Log.d(TAG, "subnet response: " + response);

        String parsedOutput = response.replace("\n", "");
        parsedOutput = parsedOutput.replace("subnet ", "");
        parsedOutput = parsedOutput.replace(" netmask " + currentNEOSConfs.getNetmask() + " {", "");

        return parsedOutput;
    }

    /**
     * Expects "  range FIRST LAST;" with two leading spaces and returns the first three octets
     * when both ends share them, so "  range A.B.C.10 A.B.C.50;" gives "A.B.C". Output without a
     * second address, empty output included, throws ArrayIndexOutOfBoundsException.
     */
    public String parseGetRangeResponse(final String response) {
        Log.d(TAG, "range response: " + response);

        String parsedOutput = response.replace("#", "");
        parsedOutput = parsedOutput.replace("\n", "");
        parsedOutput = parsedOutput.replace("  range ", "");
        parsedOutput = parsedOutput.replace(";", "");

        String[] addresses = parsedOutput.split(" ");
        String[] firstAddressParts = addresses[0].split("\\.");
        String[] secondAddressParts = addresses[1].split("\\.");

        if (firstAddressParts[0].equals(secondAddressParts[0])) {
            if (firstAddressParts[1].equals(secondAddressParts[1])) {
                if (firstAddressParts[2].equals(secondAddressParts[2])) {
                    StringBuilder builder = new StringBuilder();

                    builder.append(firstAddressParts[0]);
                    builder.append(".");
                    builder.append(firstAddressParts[1]);
                    builder.append(".");
                    builder.append(firstAddressParts[2]);

                    return builder.toString();
                }
            }
        }

        // This value has no dots, so callers that split it on "." get one part.
        return "mismatch";
    }

    /**
     * Strips the exact prefix "  option routers " and the semicolon; any other indentation leaves
     * the prefix in the result.
     */
    public String parseGetRoutersResponse(final String response) {
        Log.d(TAG, "router response: " + response);

        String parsedOutput = response.replace("\n", "");
        parsedOutput = parsedOutput.replace("  option routers ", "");
        parsedOutput = parsedOutput.replace(";", "");

        return parsedOutput;
    }

    /**
     * Same as parseGetRoutersResponse, for the broadcast-address option.
     */
    public String parseGetBroadcastResponse(final String response) {
        Log.d(TAG, "broadcast response: " + response);

        String parsedOutput = response.replace("\n", "");
        parsedOutput = parsedOutput.replace("  option broadcast-address ", "");
        parsedOutput = parsedOutput.replace(";", "");

        return parsedOutput;
    }

    /**
     * Records the gateway text and whether its line is uncommented, and returns that same flag as
     * read back from currentNEOSConfs.
     */
    public boolean parseGetGateway(final String response) {

        if (response.contains("#")) {
            currentNEOSConfs.setGatewayEnabled(false);
        } else {
            currentNEOSConfs.setGatewayEnabled(true);
        }

        String parsedOutput = response.replace("\n", "");
        parsedOutput = parsedOutput.replace("#", "");
        parsedOutput = parsedOutput.replace("\t", "");
        parsedOutput = parsedOutput.replace(" ", "");
        parsedOutput = parsedOutput.replace("gateway", "");

        currentNEOSConfs.setGateway(parsedOutput);

        if(currentNEOSConfs.isGatewayEnabled()) {
            return true;
        }

        return false;
    }

    /**
     * Keeps each output line that NEOSUtils.isValidIpAddress accepts, in its original order, and
     * drops every other line.
     */
    public ArrayList<String> parseTCPIpAddresses(final String response) {
        Log.d(TAG, "TCP IP Addresses: " + response);

        String[] ipAddressArray = response.split("\n");

        ArrayList<String> ipAddresses = new ArrayList<>();
        for (String ipAddress : ipAddressArray) {
            if (NEOSUtils.isValidIpAddress(ipAddress)) {
                ipAddresses.add(ipAddress);
            }
        }

        return ipAddresses;
    }
}
