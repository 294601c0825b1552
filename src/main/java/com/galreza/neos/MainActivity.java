/*
 * Sets the app up at launch and then hosts its main fragment. On creation it checks write-storage
 * and fine-location permissions, asking for both when either is missing, and runs finishSetup only
 * once both are granted. finishSetup writes default preference values for missing keys, starts
 * location updates, initializes the network, sensor-metadata, utility and address singletons in a
 * fixed order, and installs a retained ParentFragment. The "NEOSSharedPreferences" store is the
 * shared state: the location listener writes the device coordinates into it, and the managers
 * receive it at init. onDestroy tears down the network manager, location updates and sensor stale
 * checking.
 */
package com.galreza.neos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.galreza.neos.network.NetworkManager;
import com.galreza.neos.network.TCPIPAddressManager;
import com.galreza.neos.objects.SensorMetaDataManager;
import com.galreza.neos.ui.ParentFragment;
import com.galreza.neos.utils.CrashReporterExceptionHandler;
import com.galreza.neos.utils.NEOSUtils;

import java.util.UUID;

public class MainActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    /**
     * Assigned only in setUpLocation, so it stays null when permissions are denied and setup never
     * runs; onDestroy checks for that.
     */
    LocationManager locationManager;
    /**
     * Last cached fix from the GPS or network provider, or null when neither has one; it is handed
     * to NetworkManager.init as its starting location.
     */
    Location initialLoc;
    /**
     * True only when GPS produced a cached fix; while false, setUpLocation also registers the
     * network provider.
     */
    private boolean usingGPS = false;
    private boolean usingNet = false;
    /**
     * Assigned in finishSetup, so it is null until permissions have been granted.
     */
    private SharedPreferences sharedPreferences;

    @Override
    public void onBackPressed() {
        // Back does not finish directly; the QUIT button of the dialog does.
        showQuitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the display awake for as long as this activity's window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both permissions must already be granted; if either is missing, both are requested
        // together below.
        boolean permission = (checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if (permission) {
            Log.d(TAG, "We have permission");
            finishSetup();
        } else {
            // The answer arrives in onRequestPermissionsResult with request code 2.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android delivers empty results when the request is interrupted; returning here leaves
        // the activity open without running setup.
        if (grantResults.length == 0) {
            return;
        }
        // Indexes follow the order passed to requestPermissions: 0 is storage, 1 is fine location.
        // A denial of either one closes the activity.
        boolean permission = grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED;

        if (permission) {
            Log.d(TAG, "Permission was granted");
            finishSetup();
        } else {
            finish();
        }
    }

    /**
     * The dialog does not block, so setUpLocation keeps running after showing it; the positive
     * button opens the system location settings, and Cancel just closes the dialog.
     */
    private void showAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Enable Location")
                .setMessage("Your Locations Settings is set to 'Off'.\nPlease Enable Location to " +
                        "use this app")
                .setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The NetworkManager and SensorMetaDataManager singletons outlive the activity, so they are
        // torn down here explicitly.
        NetworkManager.getInstance().onDestroy();
        // The location service holds the listener, and with it this activity, until it is removed.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListenerBest);
        }
        // Stopped after the network teardown and the listener removal, as the last cleanup step.
        SensorMetaDataManager.getInstance().stopStaleChecking();
        Log.d(TAG, "onDestroy: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onstart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onstop");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onpause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onresume");
    }

    /**
     * Each key is read first and written only if absent, so values the user changed survive
     * restarts. commit() writes synchronously, so the managers initialized further down already
     * see the defaults. Example: on first launch with an empty store, snap_shot_format becomes
     * "jpg", the compression amount "25" and playback_speed "1.0".
     */
    private void finishSetup() {
        sharedPreferences = getSharedPreferences("NEOSSharedPreferences",
                Context.MODE_PRIVATE);
        String snapShotFormat = sharedPreferences.getString("snap_shot_format",
                null);
        String snapShotCompressionAmount = sharedPreferences
                .getString("snap_shot_compression_amount", null);
        String udpSAGroup = sharedPreferences.getString("atak_udp_group",
                null);
        String udpSAPort = sharedPreferences.getString("atak_udp_port",
                null);
        String tcpSAPort = sharedPreferences.getString("atak_tcp_port",
                null);
        String mchSAPort = sharedPreferences.getString("mch_tcp_port",
                null);
        String playbackspeed = sharedPreferences.getString("playback_speed",
                null);
        UUID uuid;

        if (snapShotFormat == null) {
            sharedPreferences.edit().putString("snap_shot_format", "jpg").commit();
        }
        if (snapShotCompressionAmount == null) {
            sharedPreferences.edit().putString("snap_shot_compression_amount", "25").commit();
        }

        String selectedCameraNumber = sharedPreferences.getString("neos_selected_camera_number", null);
        if (selectedCameraNumber == null) {
            sharedPreferences.edit().putString("neos_selected_camera_number", "neos1").commit();
        }

        if (udpSAGroup == null) {
            sharedPreferences.edit().putString("atak_udp_group",
                    "224.3.4.6").commit();
        }
        if (udpSAPort == null) {
            sharedPreferences.edit().putString("atak_udp_port",
                    "23435").commit();
        }
        if (mchSAPort == null) {
            sharedPreferences.edit().putString("mch_tcp_port",
                    "1777").commit();
        }
        if (tcpSAPort == null) {
            sharedPreferences.edit().putString("atak_tcp_port",
                    "8089").commit();
        }

        if (playbackspeed == null) {
            sharedPreferences.edit().putString("playback_speed", "1.0").commit();
        }

        // Generated once and then reused, giving a stable identifier across launches until the
        // preferences are cleared.
        String senderID = sharedPreferences.getString("sender_id", null);
        if (senderID == null) {
            uuid = UUID.randomUUID();
            sharedPreferences.edit().putString("sender_id", uuid.toString()).commit();
        }

        String mchSenderPublish = sharedPreferences.getString("publish_mch", null);
        if (mchSenderPublish == null) {
            sharedPreferences.edit().putString("publish_mch", "enable").commit();
        }

        String atakSenderPublish = sharedPreferences.getString("publish_atak", null);
        if (atakSenderPublish == null) {
            sharedPreferences.edit().putString("publish_atak", "enable").commit();
        }

        String mchNetworkPublish = sharedPreferences.getString("network_publish", null);
        if (mchNetworkPublish == null) {
            sharedPreferences.edit().putString("network_publish", "UDP").commit();
        }

        // A second, independent UUID, so camera_id and sender_id differ even when both are created
        // on the same run.
        String cameraID = sharedPreferences.getString("camera_id", null);
        if (cameraID == null) {
            uuid = UUID.randomUUID();
            sharedPreferences.edit().putString("camera_id", uuid.toString()).commit();
        }
        // Must run before NetworkManager.init, because it fills initialLoc and seeds eud_latitude
        // and eud_longitude.
        setUpLocation();
        NetworkManager.getInstance().init(this.getResources(), this, this,
                sharedPreferences, initialLoc);
        SensorMetaDataManager.getInstance().init(this, getResources(),
                this, sharedPreferences);
        // Loads stored sensors only after init has given the manager its context and preferences.
        SensorMetaDataManager.getInstance().getAllStoredSensors();

        // The multicast monitor starts after NetworkManager.init, so it runs with the configured
        // preferences.
        NetworkManager.getInstance().startMonitorForCoTMulticastThread();
        // The context must be set before the directory and default-file calls that follow.
        NEOSUtils.getInstance().initContext(this);
        NEOSUtils.getInstance().ensureDirectoryStructure();
        NEOSUtils.getInstance().ensureDefaultFiles(this.getResources());
        TCPIPAddressManager.getInstance().init(sharedPreferences);
        // permitAll removes every StrictMode thread check on the main thread, so disk and network
        // work there causes no policy penalty. The manager init calls above run before this policy
        // is set.
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setupCrashReporting();

        // SharedPreferences keeps change listeners only weakly, so the final field below holds the
        // strong reference that keeps this one registered.
        sharedPreferences.registerOnSharedPreferenceChangeListener(prefChangeListener);
        startNEOS();
    }

    /**
     * The handler is replaced only when it is not already a CrashReporterExceptionHandler, so
     * running setup again does not nest handlers. Any other existing default handler is swapped
     * out, not passed along.
     */
    private void setupCrashReporting() {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

        if (!(currentHandler instanceof CrashReporterExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporterExceptionHandler());
        }
    }

    /**
     * replace swaps out whatever sits in fragmentContainer. The retained instance survives
     * configuration changes. commitAllowingStateLoss does not throw if the activity state has
     * already been saved.
     */
    private void startNEOS() {
        ParentFragment parentFragment = new ParentFragment();

        parentFragment.initialize(MainActivity.this, getResources(), sharedPreferences, false);
        parentFragment.setRetainInstance(true);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, parentFragment);

        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default: {
            }
            break;
        }
    }

    /**
     * Reports true if GPS or network is enabled; locationManager must be assigned first, which
     * setUpLocation does before calling this.
     */
    private boolean isLocationEnabled() {
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * QUIT finishes the activity, which leads to the teardown in onDestroy; CANCEL only closes the
     * dialog.
     */
    private void showQuitDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle("Close");
        alertDialog.setMessage(getString(R.string.quit_message));
        alertDialog.setIcon(R.drawable.neos_official_logo_80_80_white);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "QUIT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        });

        alertDialog.show();
    }


    /**
     * Listener shared by both providers; each new fix overwrites the stored coordinates as
     * strings, for example latitude 12.5 is stored as "12.5", and whichever provider reports last
     * wins. onDestroy removes it.
     */
    private final LocationListener locationListenerBest = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Called when a new location is found.
            sharedPreferences.edit().putString("eud_latitude",
                    String.valueOf(location.getLatitude())).commit();
            sharedPreferences.edit().putString("eud_longitude",
                    String.valueOf(location.getLongitude())).commit();
            Log.d(TAG, "Location changed to: " + location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Start Listener for Location updates
     */
    private void setUpLocation() {
        // Looked up before the permission check, so the location alert can appear even when the
        // method returns early below.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (!isLocationEnabled()) {
            showAlert();
            Log.d(TAG, "Location is not enabled");
        }
        // Returns unless both fine and coarse location are granted; in that case no listener is
        // registered and initialLoc stays null.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With no provider enabled, the coordinates are reset to "0.0" so the keys always hold a
        // value.
        if (!isGpsProviderEnabled && !isNetworkProviderEnabled) {
            sharedPreferences.edit().putString("eud_latitude",
                    "0.0").commit();
            sharedPreferences.edit().putString("eud_longitude",
                    "0.0").commit();
            Log.d(TAG, "No Location provider enabled");
        } else {
            if (isGpsProviderEnabled) {
                // Updates at most every 100 ms and only after at least 1 metre of movement.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, locationListenerBest);
                Log.d(TAG, "GPS listener is set");
                if (locationManager != null) {
                    initialLoc = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (initialLoc != null) {
                        sharedPreferences.edit().putString("eud_latitude",
                                String.valueOf(initialLoc.getLatitude())).commit();
                        sharedPreferences.edit().putString("eud_longitude",
                                String.valueOf(initialLoc.getLongitude())).commit();
                        // GPS counts as in use only when it had a cached fix; an enabled GPS
                        // without one still lets the network provider be added below.
                        usingGPS = true;
                        Log.d(TAG, "GPS Initial Location is set: " + initialLoc);
                    } else {
                        Log.d(TAG, "GPS has no initial Location");
                        usingGPS = false;
                    }
                }
            }
            // Runs when GPS is disabled or had no cached fix. Example: GPS enabled with no fix and
            // network enabled gives two registered providers feeding the same listener.
            if (isNetworkProviderEnabled && !usingGPS) {
                if (locationManager != null) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 1, locationListenerBest);
                    Log.d(TAG, "Network listener is set");
                    if (locationManager != null) {
                        initialLoc = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (initialLoc != null) {
                            sharedPreferences.edit().putString("eud_latitude", String.valueOf(initialLoc.getLatitude())).commit();
                            sharedPreferences.edit().putString("eud_longitude", String.valueOf(initialLoc.getLongitude())).commit();
                            usingNet = true;
                            Log.d(TAG, "Network Initial Location is set:" + initialLoc);
                        } else {
                            // With no cached network fix, "0.0" is stored until the listener
                            // reports a real location; this can overwrite coordinates saved on an
                            // earlier run.
                            sharedPreferences.edit().putString("eud_latitude", "0.0").commit();
                            sharedPreferences.edit().putString("eud_longitude", "0.0").commit();
                            Log.d(TAG, "Network has no initial Location");
                        }
                    }
                } else {
                    sharedPreferences.edit().putString("eud_latitude",
                            "0.0").commit();
                    sharedPreferences.edit().putString("eud_longitude",
                            "0.0").commit();
                }

            }

        }
    }

    /**
     * Logs every preference change with its key; it changes no state.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            Log.d(TAG, "onSharedPreferenceChanged: " + sp + ", key: " + key);
        }
    };
}
