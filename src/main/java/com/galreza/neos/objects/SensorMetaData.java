/*
 * Holds one sensor's reported metadata as plain strings (UID, type, time fields, point fields,
 * callsign, azimuth and video connection details) plus local state: timestamps, a stale flag, a
 * HandJam flag and a last target UID. The long constructor fills every report field from its
 * arguments. The four-argument constructor builds a HandJam record from a callsign, video address
 * and port, with a generated UID and "Unknown" in the other report fields. updateValues refreshes
 * an existing record in place from a newer one. The stale flag is raised only from outside through
 * setStale and is cleared by updateValues.
 */
package com.galreza.neos.objects;

import android.util.Log;

import java.util.UUID;

public class SensorMetaData {

    /**
     * Log tag used only by updateValues.
     */
    private static final String TAG = "SensorMetaData";

    /**
     * Report fields are kept as raw strings; times, coordinates and ports are never parsed here.
     */
    private String sensorUID;
    private String sensorType;
    private String sensorTime;
    private String sensorStart;
    private String sensorStale;
    private String pointLat;
    private String pointLon;
    private String pointHae;
    private String pointCe;
    private String pointLe;
    private String contactCallsign;
    private String azimuth;
    private String videoUID;
    private String videoProtocol;
    private String videoAlias;
    private String videoAddress;
    private String connectionEntryUID;
    private String videoPort;
    /**
     * The two timestamps differ: sensorReceivedTime comes from the caller at construction and is
     * overwritten by updateValues, while receivedTime is the local System.currentTimeMillis()
     * stamp of the last construction or update.
     */
    private long sensorReceivedTime;

    private long receivedTime;
    private boolean isStale;

    /**
     * No constructor or updateValues sets this, so it stays null until setLastTargetUID is called.
     */
    private String lastTargetUID;

    /**
     * True only for records built by the four-argument constructor, unless it is changed with
     * setHandJam.
     */
    private boolean isHandJam;

    public SensorMetaData(String sensorUID, String sensorType, String sensorTime, String sensorStart, String sensorStale,
                          String pointLat, String pointLon, String pointHae, String pointCe, String pointLe,
                          String contactCallsign, String azimuth, String videoUID, String videoProtocol,
                          String videoAlias, String videoAddress, String connectionEntryUID, String videoPort, long sensorReceivedTime) {

        // The assignments below replace every one of these "Unknown" defaults, so a null argument
        // ends up as null rather than "Unknown".
        this.sensorUID = "Unknown";
        this.sensorType = "Unknown";
        this.sensorTime = "Unknown";
        this.sensorStart = "Unknown";
        this.sensorStale = "Unknown";
        this.pointLat = "Unknown";
        this.pointLon = "Unknown";
        this.pointHae = "Unknown";
        this.pointCe = "Unknown";
        this.pointLe = "Unknown";
        this.contactCallsign = "Unknown";
        this.azimuth = "Unknown";
        this.videoUID = "Unknown";
        this.videoProtocol = "Unknown";
        this.videoAlias = "Unknown";
        this.videoAddress = "Unknown";
        this.connectionEntryUID = "Unknown";
        this.videoPort = "Unknown";
        this.sensorReceivedTime = 0;

        this.sensorUID = sensorUID;
        this.sensorType = sensorType;
        this.sensorTime = sensorTime;
        this.sensorStart = sensorStart;
        this.sensorStale = sensorStale;
        this.pointLat = pointLat;
        this.pointLon = pointLon;
        this.pointHae = pointHae;
        this.pointCe = pointCe;
        this.pointLe = pointLe;
        this.contactCallsign = contactCallsign;
        this.azimuth = azimuth;
        this.videoUID = videoUID;
        this.videoProtocol = videoProtocol;
        this.videoAlias = videoAlias;
        this.videoAddress = videoAddress;
        this.connectionEntryUID = connectionEntryUID;
        this.videoPort = videoPort;
        this.sensorReceivedTime = sensorReceivedTime;
        // Local arrival time is stamped here, independent of the sensorReceivedTime argument.
        this.receivedTime = System.currentTimeMillis();


        this.isStale = false;
        this.isHandJam = false;
    }

    public SensorMetaData(String contactCallsign, String videoAddress, String videoPort, long sensorReceivedTime) {

        // Here the defaults matter: fields not passed in keep "Unknown", so getPointLat() returns
        // "Unknown" for a record built this way.
        this.sensorUID = "Unknown";
        this.sensorType = "Unknown";
        this.sensorTime = "Unknown";
        this.sensorStart = "Unknown";
        this.sensorStale = "Unknown";
        this.pointLat = "Unknown";
        this.pointLon = "Unknown";
        this.pointHae = "Unknown";
        this.pointCe = "Unknown";
        this.pointLe = "Unknown";
        this.contactCallsign = "Unknown";
        this.azimuth = "Unknown";
        this.videoUID = "Unknown";
        this.videoProtocol = "Unknown";
        this.videoAlias = "Unknown";
        this.videoAddress = "Unknown";
        this.connectionEntryUID = "Unknown";
        this.videoPort = "Unknown";
        this.sensorReceivedTime = 0;
        this.receivedTime = System.currentTimeMillis();
        this.isStale = false;

        // No UID is passed in, so one is made from random UUID text plus a "-neos" suffix, giving
        // each such record its own UID.
        this.sensorUID = UUID.randomUUID().toString() + "-neos";
        this.isHandJam = true;

        // The passed values are assigned last, so they override the "Unknown" defaults above; a
        // null argument is stored as null.
        this.contactCallsign = contactCallsign;
        this.videoAddress = videoAddress;
        this.videoPort = videoPort;
        this.sensorReceivedTime = sensorReceivedTime;
    }

    /**
     * Refreshes this record in place. The local time is restamped and the stale flag cleared
     * first, then every report field, sensorUID included, is copied from newValues. isHandJam and
     * lastTargetUID keep their values. A null newValues throws NullPointerException only after the
     * time and the stale flag have already changed.
     */
    public void updateValues(SensorMetaData newValues) {

        receivedTime = System.currentTimeMillis();

        if (isStale) {
            Log.d(TAG, "Received Update, No Longer Stale");
            isStale = false;
        }

        // sensorUID is copied from newValues too, so a HandJam record's generated UID is replaced
        // by the incoming one.
        sensorUID = newValues.getSensorUID();
        sensorType = newValues.getSensorType();
        sensorTime = newValues.getSensorTime();
        sensorStart = newValues.getSensorStart();
        sensorStale = newValues.getSensorStale();
        pointLat = newValues.getPointLat();
        pointLon = newValues.getPointLon();
        pointHae = newValues.getPointHae();
        pointCe = newValues.getPointCe();
        pointLe = newValues.getPointLe();
        contactCallsign = newValues.getContactCallsign();
        azimuth = newValues.getAzimuth();
        videoUID = newValues.getVideoUID();
        videoProtocol = newValues.getVideoProtocol();
        videoAlias = newValues.getVideoAlias();
        videoAddress = newValues.getVideoAddress();
        connectionEntryUID = newValues.getConnectionEntryUID();
        videoPort = newValues.getVideoPort();
        // Uses the local receivedTime just set, not newValues.getSensorReceivedTime(); an update
        // at 5000 ms sets both timestamps to 5000.
        sensorReceivedTime = receivedTime;

    }

    public String getSensorUID() {
        return sensorUID;
    }

    public void setSensorUID(String sensorUID) {
        this.sensorUID = sensorUID;
    }

    public String getSensorType() {
        return sensorType;
    }

    public void setSensorType(String sensorType) {
        this.sensorType = sensorType;
    }

    public String getSensorTime() {
        return sensorTime;
    }

    public void setSensorTime(String sensorTime) {
        this.sensorTime = sensorTime;
    }

    public String getSensorStart() {
        return sensorStart;
    }

    public void setSensorStart(String sensorStart) {
        this.sensorStart = sensorStart;
    }

    public String getSensorStale() {
        return sensorStale;
    }

    public void setSensorStale(String sensorStale) {
        this.sensorStale = sensorStale;
    }

    public String getPointLat() {
        return pointLat;
    }

    public void setPointLat(String pointLat) {
        this.pointLat = pointLat;
    }

    public String getPointLon() {
        return pointLon;
    }

    public void setPointLon(String pointLon) {
        this.pointLon = pointLon;
    }

    public String getPointHae() {
        return pointHae;
    }

    public void setPointHae(String pointHae) {
        this.pointHae = pointHae;
    }

    public String getPointCe() {
        return pointCe;
    }

    public void setPointCe(String pointCe) {
        this.pointCe = pointCe;
    }

    public String getPointLe() {
        return pointLe;
    }

    public void setPointLe(String pointLe) {
        this.pointLe = pointLe;
    }

    public String getContactCallsign() {
        return contactCallsign;
    }

    public void setContactCallsign(String contactCallsign) {
        this.contactCallsign = contactCallsign;
    }

    public String getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(String azimuth) {
        this.azimuth = azimuth;
    }

    public String getVideoUID() {
        return videoUID;
    }

    public void setVideoUID(String videoUID) {
        this.videoUID = videoUID;
    }

    public String getVideoProtocol() {
        return videoProtocol;
    }

    public void setVideoProtocol(String videoProtocol) {
        this.videoProtocol = videoProtocol;
    }

    public String getVideoAlias() {
        return videoAlias;
    }

    public void setVideoAlias(String videoAlias) {
        this.videoAlias = videoAlias;
    }

    public String getVideoAddress() {
        return videoAddress;
    }

    public void setVideoAddress(String videoAddress) {
        this.videoAddress = videoAddress;
    }

    public String getConnectionEntryUID() {
        return connectionEntryUID;
    }

    public void setConnectionEntryUID(String connectionEntryUID) {
        this.connectionEntryUID = connectionEntryUID;
    }

    public String getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(String videoPort) {
        this.videoPort = videoPort;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    /**
     * Only receivedTime can be overridden from outside; sensorReceivedTime has a getter but no
     * setter.
     */
    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public boolean isStale() {
        return isStale;
    }

    /**
     * Only this setter can mark a record stale; the next updateValues call clears the flag again.
     */
    public void setStale(boolean stale) {
        isStale = stale;
    }

    public boolean isHandJam() {
        return isHandJam;
    }

    public void setHandJam(boolean handJam) {
        isHandJam = handJam;
    }

    public String getLastTargetUID() {
        return lastTargetUID;
    }

    public void setLastTargetUID(String lastTargetUID) {
        this.lastTargetUID = lastTargetUID;
    }

    public long getSensorReceivedTime() {
        return sensorReceivedTime;
    }
}
