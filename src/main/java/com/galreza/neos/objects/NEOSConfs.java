/*
 * Mutable holder for configuration values: per-camera label, framerate, quality and rotation
 * strings, network addressing, gateway and network settings with their enabled flags, resolution,
 * location mode, FOV values and two string arrays. Callers fill it through setters and read it
 * back through getters. Nothing is parsed, validated or cross-checked, so each value comes back
 * exactly as stored, and any value never set reads as null. The per-camera setters and
 * setNetworkType also log the value they store at debug level under TAG.
 */
package com.galreza.neos.objects;

import android.util.Log;

import java.util.Arrays;

public class NEOSConfs {

    /**
     * Log tag for every Log.d call in this class.
     */
    private static final String TAG = "NEOSConfs";

    /**
     * Camera fields are numbered 1 to 3 and hold raw strings, so a null or empty value is stored
     * and returned unchanged.
     */
    private String textLeftLabelCamera1;
    private String textLeftLabelCamera2;
    private String textLeftLabelCamera3;
    private String framerateCamera1;
    private String framerateCamera2;
    private String framerateCamera3;
    private String qualityCamera1;
    private String qualityCamera2;
    private String qualityCamera3;
    /**
     * Rotation exists only for cameras 1 and 2; this class has no third rotate field or accessor.
     */
    private String rotateCamera1;
    private String rotateCamera2;
    /**
     * Network addressing values are kept as strings with no format check, so well-formed and
     * malformed text are stored alike.
     */
    private String authoritativeDHCP;
    private String netmask;
    private String networkIpAddress;
    private String resolutionWidth;
    private String resolutionHeight;
    private String gateway;
    /**
     * Primitive flag, so it starts false, as networkEnabled does, even without an explicit
     * initializer.
     */
    private boolean gatewayEnabled;
    private String network;
    private boolean networkEnabled = false;
    /**
     * Both arrays are held by reference and the setters don't copy them, so later edits the caller
     * makes to the same array show up through the getters.
     */
    private String[] networkType;
    private String locationMode;
    private String fovAlpha1;
    private String fovColor1;
    private String[] publishState;

    public String getFovAlpha1() {
        return fovAlpha1;
    }

    public void setFovAlpha1(String fovAlpha1) {
        this.fovAlpha1 = fovAlpha1;
    }

    public String getFovColor1() {
        return fovColor1;
    }

    public void setFovColor1(String fovColor1) {
        this.fovColor1 = fovColor1;
    }

    public String getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(String locationMode) {
        this.locationMode = locationMode;
    }

    /**
     * Arrays.toString renders a null array as "null", so passing null is logged rather than
     * throwing.
     */
    public void setNetworkType(String[] networkType) {
        this.networkType = networkType;

        Log.d(TAG, "Network Type: " + Arrays.toString(networkType));
    }

    public String[] getNetworkType() { return this.networkType; }

    /**
     * Stored without logging, unlike setNetworkType.
     */
    public void setPublishState(String[] publishState) { this.publishState = publishState; }
    public String[] getPublishState() { return this.publishState; }

    /**
     * An address and its enabled flag are set independently, so setting one never changes the
     * other; the same holds for network and networkEnabled.
     */
    public void setGateway(String gateway) { this.gateway = gateway; }
    public void setGatewayEnabled(boolean enabled) { this.gatewayEnabled = enabled; }

    public void setNetwork(String network) { this.network = network; }
    public void setNetworkEnabled(boolean enabled) { this.networkEnabled = enabled; }

    /**
     * Each camera setter stores its argument first and then logs it under TAG; the response value
     * is kept as given, with no trimming or conversion.
     */
    public void setTextLeftCamera1(String response) {
        textLeftLabelCamera1 = response;

        Log.d(TAG, "Textleft1 response: " + response);
    }

    public void setTextLeftCamera2(String response) {
        textLeftLabelCamera2 = response;

        Log.d(TAG, "Textleft2 response: " + response);
    }

    public void setTextLeftCamera3(String response) {
        textLeftLabelCamera3 = response;

        Log.d(TAG, "Textleft3 response: " + response);
    }

    public void setFramerateCamera1(String response) {
        framerateCamera1 = response;

        Log.d(TAG, "Framerate1 response: " + response);
    }

    public void setFramerateCamera2(String response) {
        framerateCamera2 = response;

        Log.d(TAG, "Framerate2 response: " + response);
    }

    public void setFramerateCamera3(String response) {
        framerateCamera3 = response;

        Log.d(TAG, "Framerate3 response: " + response);
    }

    public void setQualityCamera1(String response) {
        qualityCamera1 = response;

        Log.d(TAG, "Quality1 response: " + response);
    }

    public void setQualityCamera2(String response) {
        qualityCamera2 = response;

        Log.d(TAG, "Quality2 response: " + response);
    }

    public void setQualityCamera3(String response) {
        qualityCamera3 = response;

        Log.d(TAG, "Quality3 response: " + response);
    }

    public void setRotateCamera1(String response) {
        rotateCamera1 = response;

        Log.d(TAG, "Rotate1 response: " + response);
    }

    public void setRotateCamera2(String response) {
        rotateCamera2 = response;

        Log.d(TAG, "Rotate2 response: " + response);
    }

    /**
     * The setters from here through setResolution store their values without logging.
     */
    public void setAuthoritativeDHCP(String authDHCP) {
        this.authoritativeDHCP = authDHCP;
    }

    public void setNetmask(String netmask) { this.netmask = netmask;}

    public void setNetworkIpAddress(String networkIpAddress) { this.networkIpAddress = networkIpAddress; }

    /**
     * Takes height first and width second, so setResolution("720", "1280") makes
     * getResolutionHeight() return "720" and getResolutionWidth() return "1280".
     */
    public void setResolution(String height, String width) {
        resolutionHeight = height;
        resolutionWidth = width;
    }

    /**
     * Getter names say TextLeftLabel while the setters say TextLeft; the two pair up by camera
     * number.
     */
    public String getTextLeftLabelCamera1() {
        return textLeftLabelCamera1;
    }

    public String getTextLeftLabelCamera2() {
        return textLeftLabelCamera2;
    }

    public String getTextLeftLabelCamera3() {
        return textLeftLabelCamera3;
    }

    public String getFramerateCamera1 () {
        return framerateCamera1;
    }

    public String getFramerateCamera2 () {
        return framerateCamera2;
    }

    public String getFramerateCamera3 () {
        return framerateCamera3;
    }

    public String getQualityCamera1 () {
        return qualityCamera1;
    }

    public String getQualityCamera2 () {
        return qualityCamera2;
    }

    public String getQualityCamera3 () {
        return qualityCamera3;
    }

    public String getRotateCamera1 () {
        return rotateCamera1;
    }

    public String getRotateCamera2 () {
        return rotateCamera2;
    }

    public String getAuthoritativeDHCP() {
        return authoritativeDHCP;
    }

    public String getNetmask() { return netmask;}

    public String getNetworkIpAddress() { return networkIpAddress; }

    /**
     * An unset gateway or network string returns null even when its enabled flag is true, because
     * the flag and the value are stored separately.
     */
    public String getGateway() { return gateway; }
    public boolean isGatewayEnabled() { return gatewayEnabled; }

    public String getNetwork() { return network; }
    public boolean isNetworkEnabled() { return networkEnabled; }

    /**
     * Width and height come back as the strings passed to setResolution, and both are null until
     * it is called.
     */
    public String getResolutionWidth() {
        return resolutionWidth;
    }

    public String getResolutionHeight() {
        return resolutionHeight;
    }

}
