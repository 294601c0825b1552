/*
 * Keeps one shared in-memory list of sensor records built from CoT XML messages, stores each
 * record as Gson JSON in SharedPreferences, and tells two sets of callbacks when records are
 * added, updated, go stale or the list changes. parseNEOSCoTMessage parses on a background thread
 * and passes the extracted attributes to createSensorMetaData. That step either updates the record
 * with the same sensor UID or appends and persists a new one. A "keys" preference holds the JSON
 * set of persisted UIDs, so getAllStoredSensors can reload them marked stale. init must run before
 * any method that reads sharedPreferences, and it starts a Handler loop that re-marks records
 * stale or fresh every ten seconds.
 */
package com.galreza.neos.objects;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Used as a singleton through getInstance. The sensors list is guarded by this instance's monitor,
 * while the two callback lists are not.
 */
public class SensorMetaDataManager {

    private static final String TAG = "SensorMetaDataManager";
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static SensorMetaDataManager instance;

    private Activity activity;
    private Resources resources;
    private Context context;
    private SharedPreferences sharedPreferences;

    /**
     * getCurrentSensors returns this same list object rather than a copy, so callers see later
     * additions and removals.
     */
    private ArrayList<SensorMetaData> sensors = new ArrayList<>();
    /**
     * Receives per-sensor events keyed by sensor UID: added, updated and staled, with staled sent
     * as updated.
     */
    private ArrayList<IOnSensorMetaDataChanged> listeners = new ArrayList<>();
    /**
     * Receives list-wide change events, sent on additions and removals but not on updates.
     */
    private ArrayList<IOnFeedDataSetChanged> observers = new ArrayList<>();

    /**
     * Built with the no-argument constructor during the first getInstance call, so it posts to the
     * looper of that calling thread.
     */
    private final Handler staleHandler = new Handler();
    /**
     * Each run re-evaluates staleness and then reposts itself for 10000 ms later, so checks repeat
     * every ten seconds until stopStaleChecking removes the pending post.
     */
    private final Runnable staleRunnable = new Runnable() {
        @Override
        public void run() {
            checkStale();
            staleHandler.postDelayed(staleRunnable, 10000);
        }
    };

    public static SensorMetaDataManager getInstance() {
        if (instance == null) {
            instance = new SensorMetaDataManager();
        }
        return instance;
    }

    /**
     * activity, resources and context are only stored here. sharedPreferences must be set before
     * getCurrentlySelectedSensor, addHandJam, parsing, deletion or reloading, since all of them
     * dereference it.
     */
    public void init(Activity activity, Resources resources, Context context, SharedPreferences sharedPreferences) {
        this.activity = activity;
        this.resources = resources;
        this.context = context;
        this.sharedPreferences = sharedPreferences;
        startStaleChecking();
    }

    public ArrayList<SensorMetaData> getCurrentSensors() {
        return sensors;
    }

    /**
     * Compares the camera address and port stored under the two preference keys with each sensor's
     * video address and port. It returns the first sensor matching both, or null when none does.
     */
    public synchronized SensorMetaData getCurrentlySelectedSensor() {
        String ipAddress = sharedPreferences.getString("neos_camera_url", "");
        String port = sharedPreferences.getString("neos_camera_port", "");

        for (SensorMetaData sensor : sensors) {
            if (sensor.getVideoAddress().equals(ipAddress) && sensor.getVideoPort().equals(port)) {
                return sensor;
            }
        }
        return null;
    }

    /**
     * Adds a hand-entered record without the UID match done by addOrUpdateMetaData. A repeated UID
     * gives a second list entry, while its preference entry is overwritten.
     */
    public synchronized void addHandJam(SensorMetaData newSensor) {
        sensors.add(newSensor);
        addSensorToPreferences(newSensor);
        notifySensorAdded(newSensor.getSensorUID());
        notifyFeedDataChanged();
    }

    public void parseNEOSCoTMessage(final String cotMessage) {
        // Parsing runs on a new thread per message, so createSensorMetaData, preference writes and
        // every listener callback run off the calling thread; the methods that touch the sensors
        // list are synchronized, so parses and checkStale take turns on it.
        Thread parsingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    // Reject DOCTYPE declarations (external entities) where the parser supports it
                    try {
                        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                    }
                    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

                    // The message is parsed from an in-memory string. Malformed XML throws, and
                    // the catch below logs it, so a bad message adds or updates nothing.
                    Document neosDoc = documentBuilder.parse(new InputSource(new StringReader(cotMessage)));
                    neosDoc.getDocumentElement().normalize();

                    // Each of the six element lookups keeps the last matching element in document
                    // order. If any one is missing, the parse ends silently with no record
                    // created.
                    NodeList eventNodeList = neosDoc.getElementsByTagName("event");
                    Node eventNode = null;
                    for (int i = 0; i < eventNodeList.getLength(); i++) {
                        if (eventNodeList.item(i).getNodeName().equals("event")) {
                            eventNode = eventNodeList.item(i);
                        }
                    }
                    if (eventNode == null) {
                        return;
                    }
                    // DOM getAttribute returns an empty string for an absent attribute, so records
                    // can hold empty fields rather than nulls.
                    String sensorUid = ((Element) eventNode).getAttribute("uid");
                    String sensorType = ((Element) eventNode).getAttribute("type");
                    String sensorTime = ((Element) eventNode).getAttribute("time");
                    String sensorStart = ((Element) eventNode).getAttribute("start");
                    String sensorStale = ((Element) eventNode).getAttribute("stale");
                    Log.d(TAG, "Parsed Event Tag Values: " + sensorUid + ", " + sensorType + ", " + sensorTime + ", " + sensorStart + ", " + sensorStale);

                    NodeList pointNodeList = neosDoc.getElementsByTagName("point");
                    Node pointNode = null;
                    for (int i = 0; i < pointNodeList.getLength(); i++) {
                        if (pointNodeList.item(i).getNodeName().equals("point")) {
                            pointNode = pointNodeList.item(i);
                        }
                    }
                    if (pointNode == null) {
                        return;
                    }
                    String pointLat = ((Element) pointNode).getAttribute("lat");
                    String pointLon = ((Element) pointNode).getAttribute("lon");
                    String pointHae = ((Element) pointNode).getAttribute("hae");
                    String pointCe = ((Element) pointNode).getAttribute("ce");
                    String pointLe = ((Element) pointNode).getAttribute("le");
                    Log.d(TAG, "Parsed Point Tag Values: " + pointLat + ", " + pointLon + ", " + pointHae + ", " + pointCe + ", " + pointLe);

                    NodeList contactNodeList = neosDoc.getElementsByTagName("contact");
                    Node contactNode = null;
                    for (int i = 0; i < contactNodeList.getLength(); i++) {
                        if (contactNodeList.item(i).getNodeName().equals("contact")) {
                            contactNode = contactNodeList.item(i);
                        }
                    }
                    if (contactNode == null) {
                        return;
                    }
                    String contactCallsign = ((Element) contactNode).getAttribute("callsign");
                    Log.d(TAG, "Callsign: " + contactCallsign);

                    NodeList sensorNodeList = neosDoc.getElementsByTagName("sensor");
                    Node sensorNode = null;
                    for (int i = 0; i < sensorNodeList.getLength(); i++) {
                        if (sensorNodeList.item(i).getNodeName().equals("sensor")) {
                            sensorNode = sensorNodeList.item(i);
                        }
                    }
                    if (sensorNode == null) {
                        return;
                    }
                    String azimuth = ((Element) sensorNode).getAttribute("azimuth");
                    Log.d(TAG, "Azimuth: " + azimuth);

                    NodeList videoNodeList = neosDoc.getElementsByTagName("__video");
                    Node videoNode = null;
                    for (int i = 0; i < videoNodeList.getLength(); i++) {
                        if (videoNodeList.item(i).getNodeName().equals("__video")) {
                            videoNode = videoNodeList.item(i);
                        }
                    }
                    if (videoNode == null) {
                        return;
                    }
                    String videoUid = ((Element) videoNode).getAttribute("uid");
                    Log.d(TAG, "Video UID: " + videoUid);

                    // The address and port taken here are the values getCurrentlySelectedSensor
                    // later compares with the stored camera preferences.
                    NodeList connectionEntryNodeList = neosDoc.getElementsByTagName("ConnectionEntry");
                    Node connectionEntryNode = null;
                    for (int i = 0; i < connectionEntryNodeList.getLength(); i++) {
                        if (connectionEntryNodeList.item(i).getNodeName().equals("ConnectionEntry")) {
                            connectionEntryNode = connectionEntryNodeList.item(i);
                        }
                    }
                    if (connectionEntryNode == null) {
                        return;
                    }
                    String videoProtocol = ((Element) connectionEntryNode).getAttribute("protocol");
                    String videoAlias = ((Element) connectionEntryNode).getAttribute("alias");
                    String videoAddress = ((Element) connectionEntryNode).getAttribute("address");
                    String uid = ((Element) connectionEntryNode).getAttribute("uid");
                    String port = ((Element) connectionEntryNode).getAttribute("port");
                    Log.d(TAG, "ConnectionEntry: " + videoProtocol + ", " + videoAlias + ", " + videoAddress + ", " + uid + ", " + port);

                    // Values are passed by position. The ConnectionEntry uid becomes
                    // connectionEntryUID, which is separate from the event uid that identifies the
                    // sensor.
                    createSensorMetaData(sensorUid, sensorType, sensorTime, sensorStart, sensorStale,
                            pointLat, pointLon, pointHae, pointCe, pointLe,
                            contactCallsign, azimuth, videoUid, videoProtocol,
                            videoAlias, videoAddress, uid, port);

                } catch (Exception e) {
                    // Catching Exception also covers class-cast and parser setup failures, so the
                    // thread ends quietly instead of crashing.
                    Log.e(TAG, "XML Parsing Exception: " + e);
                }
            }
        });
        parsingThread.start();
    }

    /**
     * Stamps the record with the current wall-clock time. checkStale measures its five-minute
     * window from this stamp, not from the message's time or stale attributes.
     */
    private void createSensorMetaData(String sensorUID, String sensorType, String sensorTime, String sensorStart, String sensorStale,
                                      String pointLat, String pointLon, String pointHae, String pointCe, String pointLe,
                                      String contactCallsign, String azimuth, String videoUID, String videoProtocol,
                                      String videoAlias, String videoAddress, String connectionEntryUID, String videoPort) {
        SensorMetaData sensorMetaData = new SensorMetaData(sensorUID, sensorType, sensorTime, sensorStart, sensorStale,
                pointLat, pointLon, pointHae, pointCe, pointLe,
                contactCallsign, azimuth, videoUID, videoProtocol,
                videoAlias, videoAddress, connectionEntryUID, videoPort, System.currentTimeMillis());
        addOrUpdateMetaData(sensorMetaData);
    }

    /**
     * Matches by sensor UID only. On a match the existing list object is updated in place, so
     * references held elsewhere see the new values. Because the method holds the instance lock,
     * listener callbacks also run while the lock is held.
     */
    private synchronized void addOrUpdateMetaData(SensorMetaData sensorMetaData) {
        boolean addSensor = true;
        for (SensorMetaData sensor : sensors) {
            if (sensor.getSensorUID().equals(sensorMetaData.getSensorUID())) {
                Log.d(TAG, "Sensor Exists, Updating");
                addSensor = false;
                updateSensor(sensor, sensorMetaData);
                break;
            }
        }
        if (addSensor) {
            Log.d(TAG, "Sensor Does Not Exist, Adding");
            sensors.add(sensorMetaData);
            addSensorToPreferences(sensorMetaData);
            notifySensorAdded(sensorMetaData.getSensorUID());
            notifyFeedDataChanged();
        }
    }

    /**
     * Writes the record JSON under its UID, then reads the keys set, adds the UID and writes the
     * set back. Example: keys holds ["A"] and sensor B arrives, so the set becomes ["A","B"]. If
     * the UID is already present, add returns false and the keys entry is left unchanged.
     */
    private void addSensorToPreferences(SensorMetaData sensorMetaData) {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(sensorMetaData);
        prefsEditor.putString(sensorMetaData.getSensorUID(), json);
        // This synchronous commit lands the record before the keys set is read, so both commits
        // are in place when the method returns.
        prefsEditor.commit();

        Log.d(TAG, "added sensor to sharedPreferences: " + sensorMetaData.getVideoAddress());

        String jsonKey = sharedPreferences.getString("keys", null);
        Set<String> listOfKeys;

        if (jsonKey != null) {
            listOfKeys = gson.fromJson(jsonKey, new TypeToken<Set<String>>() {
            }.getType());
        } else {
            listOfKeys = new HashSet<String>();
        }
        if (listOfKeys.add(sensorMetaData.getSensorUID())) {
            String updatedJsonKeys = gson.toJson(listOfKeys);
            prefsEditor.putString("keys", updatedJsonKeys);
        }
        prefsEditor.commit();
    }

    /**
     * The persisted copy is deserialized, updated and re-serialized first. If no JSON is stored
     * under the UID, only the in-memory object changes. The in-memory record is then updated, and
     * listeners get onSensorUpdated.
     */
    private void updateSensor(SensorMetaData sensorToUpdate, SensorMetaData newSensorMetaDataValues) {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        Gson gson = new Gson();

        String jsonSensor = sharedPreferences.getString(sensorToUpdate.getSensorUID(), null);
        if (jsonSensor != null) {
            SensorMetaData storedSensor = gson.fromJson(jsonSensor, SensorMetaData.class);
            storedSensor.updateValues(newSensorMetaDataValues);
            String updatedSensor = gson.toJson(storedSensor);
            prefsEditor.putString(storedSensor.getSensorUID(), updatedSensor);
            prefsEditor.commit();
        }

        sensorToUpdate.updateValues(newSensorMetaDataValues);
        notifySensorUpdated(sensorToUpdate.getSensorUID());
    }

    /**
     * Appends every record named in the keys set, each marked stale because its data comes from
     * storage rather than a live message. checkStale recomputes the flag from the stored received
     * time on its next pass. No callbacks are sent.
     */
    public synchronized void getAllStoredSensors() {
        Gson gson = new Gson();
        String jsonKeys = sharedPreferences.getString("keys", null);
        if (jsonKeys != null) {
            Set<String> keys = gson.fromJson(jsonKeys, new TypeToken<Set<String>>() {
            }.getType());

            for (String key : keys) {
                Log.d(TAG, "key = " + key);

                String jsonSensor = sharedPreferences.getString(key, null);
                SensorMetaData storedSensor = gson.fromJson(jsonSensor, SensorMetaData.class);
                Log.d(TAG, "adding stored sensor: " + storedSensor.getVideoAddress());
                storedSensor.setStale(true);

                sensors.add(storedSensor);
            }
        }
    }

    /**
     * The loop breaks right after removing, so the for-each iterator is never advanced over the
     * changed list, which would throw ConcurrentModificationException. The stored record and its
     * key are removed only when the UID is in the keys set.
     */
    public synchronized void deleteSensorByUID(String sensorToBeDeleted){
        for(SensorMetaData sensor : sensors){
            if(sensor.getSensorUID().equals(sensorToBeDeleted)){
                Log.d(TAG, "removing sensor:  " + sensor.getVideoAddress());
                sensors.remove(sensor);
                notifyFeedDataChanged();
                break;
            }
        }

        Gson gson = new Gson();
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        String jsonKeys = sharedPreferences.getString("keys", null);
        if(jsonKeys != null) {
            Set<String> keys = gson.fromJson(jsonKeys, new TypeToken<Set<String>>(){}.getType());
            if(keys.contains(sensorToBeDeleted)){
                keys.remove(sensorToBeDeleted);
                String updatedJsonKeys = gson.toJson(keys);
                prefsEditor.putString("keys", updatedJsonKeys);

                prefsEditor.remove(sensorToBeDeleted);
                prefsEditor.commit();
            }
        }
    }

    /**
     * The window is 5 * 1000 * 60 = 300000 ms. Example: a record received at t=1000000 is fresh at
     * t=1300000 and stale at t=1300001. Stale sensors are announced again on every ten-second pass
     * while they stay stale. Turning fresh sends no callback.
     */
    private synchronized void checkStale(){
        Log.d(TAG, "Checking For Stale");
        long currentTime = System.currentTimeMillis();
        for(SensorMetaData sensor : sensors){
            if(currentTime > sensor.getSensorReceivedTime() + ((5 * 1000) * 60)){
                Log.d(TAG, "Sensor Staled");
                sensor.setStale(true);
                notifySensorStaled(sensor.getSensorUID());
            } else{
                sensor.setStale(false);
            }
        }
    }
    
    /**
     * Null callbacks are ignored. Registering the same callback twice makes it receive each event
     * twice.
     */
    public void registerFeedDataSetChangedListener(IOnFeedDataSetChanged callback) {
        if (callback != null) {
            observers.add(callback);
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a callback registered twice stays
     * registered once.
     */
    public void unregisterFeedDataSetChangedListener(IOnFeedDataSetChanged callback) {
        if (callback != null) {
            observers.remove(callback);
        }
    }

    /**
     * Called from synchronized add and delete paths, so callbacks run on whichever thread made the
     * change, including the parsing thread.
     */
    private void notifyFeedDataChanged() {
        for (IOnFeedDataSetChanged callback : observers) {
            if (callback != null) {
                callback.onFeedDataSetChanged();
            }
        }
    }

    public void registerSensorMetaDataChangedListener(IOnSensorMetaDataChanged callback){
        if(callback != null){
            listeners.add(callback);
        }
    }

    public void unregisterSensorMetaDataChangedListener(IOnSensorMetaDataChanged callback){
        if(callback != null){
            listeners.remove(callback);
        }
    }

    /**
     * Sent only for new UIDs from parsing and for every addHandJam call.
     */
    private void notifySensorAdded(String uid) {
        for (IOnSensorMetaDataChanged callback : listeners) {
            if (callback != null) {
                callback.onSensorAdded(uid);
            }
        }
    }

    private void notifySensorUpdated(String uid) {
        for (IOnSensorMetaDataChanged callback : listeners) {
            if (callback != null) {
                callback.onSensorUpdated(uid);
            }
        }
    }

    /**
     * Sent as onSensorUpdated, so listeners see a staleness change as an ordinary update and must
     * read the record's stale flag to tell the two apart.
     */
    private void notifySensorStaled(String uid){
        for(IOnSensorMetaDataChanged callback : listeners){
            if(callback != null){
                callback.onSensorUpdated(uid);
            }
        }
    }

    /**
     * The first check runs after one second, and staleRunnable keeps ten-second spacing after
     * that.
     */
    private void startStaleChecking() {
        staleHandler.postDelayed(staleRunnable, 1000);
    }

    /**
     * Removes any pending post of staleRunnable, which ends the loop until init schedules it
     * again.
     */
    public void stopStaleChecking() {
        staleHandler.removeCallbacks(staleRunnable);
    }
}
