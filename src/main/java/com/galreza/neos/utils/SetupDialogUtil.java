/*
 * Builds and shows the app's AlertDialogs: feed selection, hand-entered feeds,
 * situational-awareness location, network, SA network, overwatch and camera settings, and
 * confirmations for reboot, network restart, DHCP restart and factory reset. Each board settings
 * dialog fills its fields from SharedPreferences and checks input in its own Commit or Confirm
 * handler. It then passes an option name and an ordered string array to SSHUtils.commitValues.
 * Radio-group listeners store choices in one static NEOSConfs that Commit handlers read later, so
 * every dialog opened from this class shares that object and its values outlive any single dialog.
 * Changes that need a reboot open showRebootConfirmDialog with a callback that closes the parent
 * dialog once the user answers.
 */
package com.galreza.neos.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galreza.neos.R;
import com.galreza.neos.adapters.FeedAdapter;
import com.galreza.neos.objects.IOnFeedDataSetChanged;
import com.galreza.neos.objects.IOnPreferenceChangedCallback;
import com.galreza.neos.objects.IRebootCallback;
import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.objects.SensorMetaData;
import com.galreza.neos.objects.SensorMetaDataManager;
import com.galreza.neos.ui.IChangeStreamCallback;
import com.galreza.neos.utils.ssh.SSHUtils;

import java.io.IOException;
import java.util.Objects;

public class SetupDialogUtil {
    /**
     * Log tag used by the Log.d and Log.w calls in the factory-reset and network dialogs.
     */
    private static final String TAG = "SetupDialogUtil";
    /**
     * Holds the radio-button choices (location mode, gateway, DHCP, protocols, publish state,
     * resolution) between a listener firing and a Commit click. It is static and shared, so a
     * dialog whose saved preference is missing and checks no button reads whatever an earlier
     * dialog, or the NEOSConfs constructor, left here.
     */
    private static final NEOSConfs currentNEOSPrefs = new NEOSConfs();

    /**
     * Shows the feed picker: a list of the sensors currently held by SensorMetaDataManager, kept
     * up to date while the dialog is open. Picking a feed or changing the stream goes to the
     * caller's callback and closes the dialog. Hand Jam opens a manual-entry dialog and then
     * reopens this one so the new sensor appears.
     */
    public static void showNEOSFeedsConfig(final Context context, final Resources resources, final Activity activity, final SharedPreferences sharedPreferences, final IChangeStreamCallback callback) {
        // The whole dialog is built inside runOnUiThread, so this method can be called from a
        // background thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.alert_dialog_custom).create();

                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));
                View alertDialogView = LayoutInflater.from(context).inflate(R.layout.feeds_dialog, null);
                final ListView feedsListView = alertDialogView.findViewById(R.id.feedsLV);
                feedsListView.setDivider(context.getResources().getDrawable(R.drawable.item_divider));
                feedsListView.setDividerHeight(4);

                final ProgressBar noFeedsView = alertDialogView.findViewById(R.id.noFeedsTV);


                // An empty sensor list shows the noFeedsTV progress bar in place of the list. The
                // same choice is repeated in the data-set listener below so the view flips when
                // sensors arrive or go away.
                if (SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty()) {
                    feedsListView.setVisibility(View.GONE);
                    noFeedsView.setVisibility(View.VISIBLE);
                }
                else {
                    feedsListView.setVisibility(View.VISIBLE);
                    noFeedsView.setVisibility(View.GONE);
                }


                // Wraps the caller's callback so that every selection or stream change also
                // dismisses this dialog. The caller is notified first, then the dialog closes.
                IChangeStreamCallback feedsCallback = new IChangeStreamCallback() {
                    @Override
                    public void onChangeStreamCallback() {
                        callback.onChangeStreamCallback();
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onSensorSelected(String addressKey) {
                        callback.onSensorSelected(addressKey);
                        alertDialog.dismiss();
                    }
                };

                // The adapter receives feedsCallback rather than the caller's callback, which is
                // how a tap on a row reaches the dismiss calls above.
                final FeedAdapter feedAdapter =
                        new FeedAdapter(
                                LayoutInflater.from(context),
                                context,
                                resources,
                                sharedPreferences,
                                feedsCallback,
                                SensorMetaDataManager.getInstance().getCurrentSensors());
                feedsListView.setAdapter(feedAdapter);


                // Called by SensorMetaDataManager when its sensor list changes. That call may
                // arrive off the UI thread, so the adapter refresh and the visibility switch are
                // posted back through runOnUiThread.
                final IOnFeedDataSetChanged onFeedDataSetChanged = new IOnFeedDataSetChanged() {
                    @Override
                    public void onFeedDataSetChanged() {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                feedAdapter.notifyDataSetChanged();
                                if (SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty()) {
                                    feedsListView.setVisibility(View.GONE);
                                    noFeedsView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    feedsListView.setVisibility(View.VISIBLE);
                                    noFeedsView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                };
                // The listener stays registered until the dialog closes, through Cancel,
                // feedsCallback or Hand Jam.
                SensorMetaDataManager.getInstance().registerFeedDataSetChangedListener(onFeedDataSetChanged);
                // Dismissal from any path (Cancel, a selection, or the Hand Jam reopen) removes
                // the listener. Without this, closed dialogs would keep receiving data-set events
                // and hold references to their views.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SensorMetaDataManager.getInstance().unregisterFeedDataSetChangedListener(onFeedDataSetChanged);
                    }
                });

                alertDialog.setTitle("Select NEOS Feed");
                alertDialog.setView(alertDialogView);
                alertDialog.setIcon(drawable);
                // With cancelable false, a back press or a tap outside does not close the dialog.
                // Only its buttons and callbacks can close it, so the dismiss listener above sees
                // every close.
                alertDialog.setCancelable(false);

                // The positive slot carries the Cancel label here. Its handler dismisses the
                // dialog, which already unregisters the listener through the dismiss listener.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SensorMetaDataManager.getInstance().unregisterFeedDataSetChangedListener(onFeedDataSetChanged);
                            }
                        });
                // Registered with an empty handler only so the negative button exists. Its real
                // click handler is installed in onShow, because AlertDialog dismisses itself after
                // a DialogInterface click listener runs, and Hand Jam must keep this dialog open.
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Hand Jam",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });
                // getButton returns the button only after the dialog is shown, so the replacement
                // View.OnClickListener is attached here. Replacing it stops the automatic dismiss
                // that a DialogInterface listener would trigger.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        button.setText("Hand Jam");
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Runs after the hand-jam dialog has added a sensor. It closes
                                // this feed dialog, which unregisters its listener, and opens a
                                // fresh one with the same arguments so the list is rebuilt with
                                // the new entry.
                                IOnPreferenceChangedCallback handJamCallback = new IOnPreferenceChangedCallback() {
                                    @Override
                                    public void onPreferenceChanged() {
                                        alertDialog.dismiss();
                                        showNEOSFeedsConfig(context, resources, activity, sharedPreferences, callback);
                                    }
                                };
                                showHandJamNEOSFeedDialogConfig(context, resources, activity, handJamCallback);
                            }
                        });
                    }
                });

                alertDialog.show();
            }
        });

    }

    /**
     * Shows a form for adding a feed by camera name, IP address and port. After validation it adds
     * a SensorMetaData to SensorMetaDataManager as a hand jam and then calls the caller's
     * callback. Like the feed picker, it builds the dialog on the UI thread.
     */
    public static void showHandJamNEOSFeedDialogConfig(final Context context, final Resources resources, final Activity activity, final IOnPreferenceChangedCallback callback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));
                View alertDialogView = LayoutInflater.from(context).inflate(R.layout.streams_settings_dialog, null);
                final EditText cameraNameET = alertDialogView.findViewById(R.id.camera1NameET);
                final EditText urlET = alertDialogView.findViewById(R.id.url);
                final EditText portET = alertDialogView.findViewById(R.id.port);

                alertDialog.setTitle("Hand Jam Feed Setup");
                alertDialog.setView(alertDialogView);
                alertDialog.setIcon(drawable);
                alertDialog.setCancelable(false);

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });
                // Confirm gets its real handler after show so that failed validation keeps the
                // dialog open. A toast explains the failure and the typed values stay in place.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setText("Confirm");
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String newCameraName = cameraNameET.getText().toString();
                                String newURL = urlET.getText().toString();
                                String newPort = portET.getText().toString();

                                // Checks run in a fixed order (name, then IP, then port), and only
                                // the first failure shows a toast. For example, an empty name with
                                // a bad IP reports only the name.
                                if (newCameraName.equals("")) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(context, "Enter the name of the camera.", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                } else if (newURL.equals("") || !NEOSUtils.isValidIpAddress(newURL)) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(context, "Enter a valid IP Address.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else if (newPort.equals("") || !NEOSUtils.isValidPort(newPort)) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(context, "Enter a valid Port.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    // The dialog is dismissed before the sensor is added and the
                                    // callback runs. In the feed picker's flow, that callback then
                                    // closes and reopens the feed dialog.
                                    alertDialog.dismiss();
                                    // The port stays a string. The current time in milliseconds is
                                    // passed as the fourth argument.
                                    SensorMetaData sensor = new SensorMetaData(newCameraName, newURL, newPort, System.currentTimeMillis());
                                    SensorMetaDataManager.getInstance().addHandJam(sensor);
                                    callback.onPreferenceChanged();
                                }
                            }
                        });
                    }
                });

                alertDialog.show();
            }
        });
    }

    /**
     * Shows the SA location dialog. In "tw" mode the position comes from a radio that is queried
     * over SSH. In "user" mode it comes from typed latitude and longitude, with a shortcut to copy
     * the device GPS. Unlike the feed dialogs, this is built directly on the calling thread, and
     * only the SSH callbacks post through runOnUiThread.
     */
    public static void showSAInfoDialog(Context context, Resources resources, Activity activity, SharedPreferences sharedPreferences, final SSHUtils sshUtil) {
        AlertDialog saSettingsDialog = new AlertDialog.Builder(context).create();
        // ADJUST_RESIZE makes the window shrink when the soft keyboard opens, so the lower fields
        // stay reachable.
        Objects.requireNonNull(saSettingsDialog.getWindow()).setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        @SuppressLint("InflateParams") View alertDialogView = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.camera_setup_fragment_view), null);

        TextView eudGPSTV = alertDialogView.findViewById(R.id.eudGPSValue);
        // The device GPS values are read once when the dialog opens. The label and the "set to
        // EUD" button both use this snapshot, so later GPS updates do not reach an open dialog.
        String eudLat = sharedPreferences.getString("eud_latitude", null);
        String eudLon = sharedPreferences.getString("eud_longitude", null);
        if (eudLat != null && eudLon != null) {
            eudGPSTV.setText(eudLat + ", " + eudLon);
        }

        EditText latitudeET = alertDialogView.findViewById(R.id.latitude);
        EditText longitudeET = alertDialogView.findViewById(R.id.longitude);
        EditText radioIPET = alertDialogView.findViewById(R.id.radioIPValue);
        TextView radioInfoValue = alertDialogView.findViewById(R.id.radioInfoValue);
        // The label's original colours are saved before any SSH result can turn the text red, so a
        // later successful check can restore them.
        final ColorStateList radioInfoColors = radioInfoValue.getTextColors();
        ProgressBar radioInfoPB = alertDialogView.findViewById(R.id.radioInfoProgressBar);

        // "location_mode" selects the radio button below. "radio_ip" prefills the IP field unless
        // it holds the "none" marker that Commit writes for an empty IP.
        String boardLat = sharedPreferences.getString("board_latitude", null);
        String boardLon = sharedPreferences.getString("board_longitude", null);
        String locationMode = sharedPreferences.getString("location_mode", null);
        String radioIP = sharedPreferences.getString("radio_ip", null);


        // RELATIVE LAYOUTS THAT HOLD THE TITLE FOR RESPECTIVE VIEWS (RADIO INFO, USER LOCATION)
        RelativeLayout radioInfoTitle = alertDialogView.findViewById(R.id.radioLocationContainer);
        // LINEAR LAYOUTS THAT HOLD RADIO INFO
        LinearLayout radioInfoContainer = alertDialogView.findViewById(R.id.radioInfoContainer);
        LinearLayout radioIPContainer = alertDialogView.findViewById(R.id.radioIPContainer);
        RelativeLayout checkRadioBtnContainer = alertDialogView.findViewById(R.id.checkRadioBtnContainer);

        // RELATIVE LAYOUT THAT HOLDS THE TITLE FOR USER LOCATION AND SET BTN
        RelativeLayout userLocationTitle = alertDialogView.findViewById(R.id.locationContainer);
        // LINEAR LAYOUTS THAT HOLDS USER LOCATION INFO
        LinearLayout eudGPSContainer = alertDialogView.findViewById(R.id.eudlatLonContainer);
        LinearLayout latContainer = alertDialogView.findViewById(R.id.latContainer);
        LinearLayout lonContainer = alertDialogView.findViewById(R.id.lonContainer);
        RelativeLayout eudBtnContainer = alertDialogView.findViewById(R.id.eudbtnContainer);


        RadioGroup locationModeGroup = alertDialogView.findViewById(R.id.locationMode_options);
        RadioButton userBtn = alertDialogView.findViewById(R.id.userMode);
        RadioButton twBtn = alertDialogView.findViewById(R.id.twMode);
        // Registered before the saved mode is applied further down. setChecked on a grouped
        // RadioButton fires this listener, which both seeds currentNEOSPrefs with the saved mode
        // and sets the matching layout.
        locationModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.twMode:
                        // tw mode shows the radio title, info, IP and check-button rows and hides
                        // every user-location row. The user case is the exact mirror, so the two
                        // cases must be changed together.
                        currentNEOSPrefs.setLocationMode("tw");
                        radioInfoTitle.setVisibility(View.VISIBLE);
                        radioInfoContainer.setVisibility(View.VISIBLE);
                        radioIPContainer.setVisibility(View.VISIBLE);
                        checkRadioBtnContainer.setVisibility(View.VISIBLE);
                        userLocationTitle.setVisibility(View.GONE);
                        eudGPSContainer.setVisibility(View.GONE);
                        latContainer.setVisibility(View.GONE);
                        lonContainer.setVisibility(View.GONE);
                        eudBtnContainer.setVisibility(View.GONE);
                        break;
                    case R.id.userMode:
                        currentNEOSPrefs.setLocationMode("user");
                        radioInfoTitle.setVisibility(View.GONE);
                        radioInfoContainer.setVisibility(View.GONE);
                        radioIPContainer.setVisibility(View.GONE);
                        checkRadioBtnContainer.setVisibility(View.GONE);
                        userLocationTitle.setVisibility(View.VISIBLE);
                        eudGPSContainer.setVisibility(View.VISIBLE);
                        latContainer.setVisibility(View.VISIBLE);
                        lonContainer.setVisibility(View.VISIBLE);
                        eudBtnContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Only the connection callbacks act: check started, check finished, and connection issue.
        // They toggle the progress bar and the radio info text. All other ISSHListener methods are
        // empty because this dialog only runs the radio check.
        ISSHListener callbackListener = new ISSHListener() {
            @Override
            public void onCheckCurrentNEOSConfsStarted() {

            }

            @Override
            public void onCheckCurrentNEOSConfsFinished(NEOSConfs settings) {

            }

            @Override
            public void onCheckConnectionStarted() {
                // While a check is running, the previous result is hidden behind the progress bar.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        radioInfoValue.setVisibility(View.GONE);
                        radioInfoPB.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onCheckConnectionFinished(String radioHandshake) {
                // The handshake text becomes the label. Commit later parses this same text for
                // latitude and longitude, so its content decides what tw mode saves.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        radioInfoValue.setText(radioHandshake);
                        radioInfoValue.setTextColor(radioInfoColors);
                        radioInfoValue.setVisibility(View.VISIBLE);
                        radioInfoPB.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onGetTextLeftCamera1Value(String textLeftCamera1) {

            }

            @Override
            public void onGetTextLeftCamera2Value(String textLeftCamera2) {

            }

            @Override
            public void onGetTextLeftCamera3Value(String textLeftCamera3) {

            }

            @Override
            public void onGetFramerateCamera1Value(String framerateCamera1) {

            }

            @Override
            public void onGetFramerateCamera2Value(String framerateCamera2) {

            }

            @Override
            public void onGetFramerateCamera3Value(String framerateCamera3) {

            }

            @Override
            public void onGetQualityCamera1Value(String qualityCamera1) {

            }

            @Override
            public void onGetQualityCamera2Value(String qualityCamera2) {

            }

            @Override
            public void onGetQualityCamera3Value(String qualityCamera3) {

            }

            @Override
            public void onGetRotateCamera1Value(String rotateCamera1) {

            }

            @Override
            public void onGetRotateCamera2Value(String rotateCamera2) {

            }

            @Override
            public void onGetAuthoritativeDHCPValue(String dhcpAuthoritative) {

            }

            @Override
            public void onGetNetmaskValue(String netmaskValue) {

            }

            @Override
            public void onGetNetworkIpValue(String ipAddress) {

            }

            @Override
            public void onGetLTEValue(boolean enabled) {

            }

            @Override
            public void onChangeTextLeftLabel1Started() {

            }

            @Override
            public void onChangeTextLeftLabel2Started() {

            }

            @Override
            public void onChangeTextLeftLabel3Started() {

            }

            @Override
            public void onChangeTextLeftLabel1Finished(String response) {

            }

            @Override
            public void onChangeTextLeftLabel2Finished(String response) {

            }

            @Override
            public void onChangeTextLeftLabel3Finished(String response) {

            }

            @Override
            public void onChangeFramerate1Started() {

            }

            @Override
            public void onChangeFramerate2Started() {

            }

            @Override
            public void onChangeFramerate3Started() {

            }

            @Override
            public void onChangeFramerate1Finished(String response) {

            }

            @Override
            public void onChangeFramerate2Finished(String response) {

            }

            @Override
            public void onChangeFramerate3Finished(String response) {

            }

            @Override
            public void onChangeQuality1Started() {

            }

            @Override
            public void onChangeQuality2Started() {

            }

            @Override
            public void onChangeQuality3Started() {

            }

            @Override
            public void onChangeQuality1Finished(String response) {

            }

            @Override
            public void onChangeQuality2Finished(String response) {

            }

            @Override
            public void onChangeQuality3Finished(String response) {

            }

            @Override
            public void onChangeRotate1Started() {

            }

            @Override
            public void onChangeRotate2Started() {

            }

            @Override
            public void onChangeRotate1Finished(String response) {

            }

            @Override
            public void onChangeRotate2Finished(String response) {

            }

            @Override
            public void onChangeAuthoritativeDHCPStarted() {

            }

            @Override
            public void onChangeAuthoritativeDHCPFinished(String response) {

            }

            @Override
            public void onChangeNetmaskStarted() {

            }

            @Override
            public void onChangeNetmaskFinished(String response) {

            }

            @Override
            public void onChangeNetworkIpAddressStarted() {

            }

            @Override
            public void onChangeNetworkIpAddressFinished(String response) {

            }

            @Override
            public void onChangeLTEStarted() {

            }

            @Override
            public void onChangeLTEFinished(boolean enabled) {

            }

            @Override
            public void onCommitValuesStarted(String option) {

            }

            @Override
            public void onParseStringArray(String option, String[] settings) {

            }

            @Override
            public void onScriptFail(String option, String errorMessage) {

            }

            @Override
            public void onConnectionIssue() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // On failure, the field's text colour is set to red; a later successful
                        // check sets it back.
                        radioInfoValue.setText("Failed to Connect to Board");
                        radioInfoValue.setTextColor(Color.RED);
                        radioInfoValue.setVisibility(View.VISIBLE);
                        radioInfoPB.setVisibility(View.GONE);
                    }
                });
            }
        };

        // A check runs only for a non-empty IP that passes NEOSUtils.isValidIpAddress. Any other
        // input shows a toast and sends no SSH command.
        Button checkRadioBtn = alertDialogView.findViewById(R.id.checkRadioBtn);
        checkRadioBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String checkRadioIP = radioIPET.getText().toString();
                if (!checkRadioIP.equals("") && NEOSUtils.isValidIpAddress(checkRadioIP)) {
                    // The check is always sent in "tw" mode, whatever radio button is selected,
                    // since the button sits in the tw layout.
                    String mode="tw";
                    sshUtil.sendCheckRadioCommand(sharedPreferences, callbackListener, checkRadioIP, mode);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "Enter a valid IP for the Radio", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        Button setToEudBtn = alertDialogView.findViewById(R.id.setToEudBtn);
        setToEudBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the snapshot taken when the dialog opened. If either GPS value was missing
                // from preferences, the click changes nothing.
                if (eudLat != null && eudLon != null) {
                    latitudeET.setText(eudLat);
                    longitudeET.setText(eudLon);
                }
            }
        });



        // Populate Fields
        if (boardLat != null) {
            // The text fields are prefilled from the last committed board position, not from
            // device GPS.
            latitudeET.setText(boardLat);
        }
        if (boardLon != null) {
            longitudeET.setText(boardLon);
        }

        // Values other than "user" and "tw" check no button, so currentNEOSPrefs keeps whatever
        // mode it already held.
        if (locationMode != null) {
            if (locationMode.equals("user")) {
                userBtn.setChecked(true);
            }
            if (locationMode.equals("tw")) {
                twBtn.setChecked(true);
            }
        }
        // "none" is the value Commit stores when the radio IP is empty. It is shown as a blank
        // field, not as text.
        if (radioIP != null && !radioIP.equals("none")) {
            radioIPET.setText(radioIP);
        }


        BitmapDrawable logoIcon = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));
        saSettingsDialog.setTitle("SA Information");
        saSettingsDialog.setView(alertDialogView);
        saSettingsDialog.setIcon(logoIcon);
        saSettingsDialog.setCancelable(false);

        saSettingsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // As in the other settings dialogs, this handler is a placeholder. The real Commit handler
        // is set in onShow so that validation errors leave the dialog open.
        saSettingsDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Commit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        saSettingsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText("Commit");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Latitude and longitude start empty. In tw mode they stay empty when the
                        // radio IP is invalid, and the empty check below then rejects them with
                        // the latitude toast.
                        String newLatitude = "";
                        String newLongitude = "";
                        // The update rate sent to the board is fixed at "10" and has no field in
                        // this dialog.
                        String updateRate = "10";
                        String newLocationMode = currentNEOSPrefs.getLocationMode();
                        if (newLocationMode != null && newLocationMode.equals("tw")) {
                            String checkRadioIP = radioIPET.getText().toString();
                            if (!checkRadioIP.equals("") && NEOSUtils.isValidIpAddress(checkRadioIP)) {
                                String radioInfoRaw = radioInfoValue.getText().toString();
                                // In tw mode, the coordinates come from parsing the displayed
                                // radio handshake text, index 0 for latitude and index 1 for
                                // longitude. The typed latitude and longitude fields are ignored.
                                String[] radioInfo = NEOSUtils.parseRadioLatLon(radioInfoRaw);
                                newLatitude = radioInfo[0];
                                newLongitude = radioInfo[1];
                            }
                        } else {
                            // Any mode other than "tw", including a null mode, takes the typed
                            // latitude and longitude.
                            newLatitude = latitudeET.getText().toString();
                            newLongitude = longitudeET.getText().toString();
                        }


                        // The radio IP is read in both modes because it is sent in the argument
                        // array whichever mode is chosen.
                        String newRadioIP = radioIPET.getText().toString();

                        // Latitude is checked before longitude, and the radio IP last. Each
                        // failure shows its own toast and leaves the dialog open.
                        if ((newLatitude == null || !newLatitude.isEmpty())
                                && NEOSUtils.isValidLatitude(newLatitude)) {
                            if ((newLongitude == null || !newLongitude.isEmpty())
                                && NEOSUtils.isValidLongitude(newLongitude)) {
                                // The location mode is null until a location radio button has been
                                // checked in this session or an earlier one; null is not user mode.
                                if ("user".equals(newLocationMode) || (!newRadioIP.equals("") && NEOSUtils.isValidIpAddress(newRadioIP))) {
                                    saSettingsDialog.dismiss();
                                    String opt = "camSA";
                                    // An empty radio IP, which user mode allows, is sent as
                                    // "none". The prefill above recognises that same value.
                                    if (newRadioIP.equals("")) {
                                        newRadioIP = "none";
                                    }
                                    // Ten positional arguments for the "camSA" option: latitude,
                                    // longitude, five "null" placeholders, location mode, radio
                                    // IP, and update rate. The order must match what
                                    // SSHUtils.commitValues expects for this option.
                                    String[] args = {newLatitude, newLongitude, "null", "null", "null", "null", "null", newLocationMode, newRadioIP, updateRate};
                                    sshUtil.commitValues(opt, args, null);

                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(context, "Enter a valid IP for the Radio", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, "Enter a valid Longitude", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter a valid Latitude", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });
        saSettingsDialog.show();
    }

    /**
     * Shows a menu with three actions: network restart, DHCP restart and board reboot. Each opens
     * its own confirmation and passes rebootCallback, so the menu closes once that confirmation is
     * answered either way.
     */
    public static void showRebootDialog(final Context context, final Resources resources, final SSHUtils sshUtil, final IRebootCallback callback) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Inflate the View
        @SuppressLint("InflateParams") View alertDialogView = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.reboot_options_menu), null);

        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));

        // Passed to the confirm dialogs as their second callback. Cancel and Confirm both call it,
        // and it dismisses this menu.
        final IRebootCallback rebootCallback = new IRebootCallback() {
            @Override
            public void onRebooting() {
                alertDialog.dismiss();
            }
        };

        // One listener serves all three buttons and switches on the clicked view's id. A new
        // button needs both its id added here and setOnClickListener called below.
        View.OnClickListener rebootListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.network_reboot:
                        showNetworkConfirmDialog(context, resources, sshUtil, callback, rebootCallback);
                        break;
                    case R.id.dhcp_reboot:
                        showDHCPConfirmDialog(context, resources, sshUtil, callback, rebootCallback);
                        break;
                    case R.id.board_reboot:
                        String confirmMessage = "Are you sure you want to Power Cycle NEOS? You will lose connection for a minute while it reboots.";
                        String title = "Reboot Neos Board";
                        showRebootConfirmDialog(context, resources, sshUtil, callback, rebootCallback, title, confirmMessage);
                        break;
                }
            }
        };
        final Button networkRebootBtn = alertDialogView.findViewById(R.id.network_reboot);
        final Button dhcpRebootBtn = alertDialogView.findViewById(R.id.dhcp_reboot);
        final Button boardRebootBtn = alertDialogView.findViewById(R.id.board_reboot);

        networkRebootBtn.setOnClickListener(rebootListener);
        dhcpRebootBtn.setOnClickListener(rebootListener);
        boardRebootBtn.setOnClickListener(rebootListener);

        alertDialog.setTitle("Reboot Menu");
        alertDialog.setView(alertDialogView);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * A generic yes/no dialog for a board reboot, with caller-supplied title and message. Confirm
     * sends the reboot command, then calls callback and then secondCallback. Cancel calls only
     * secondCallback, which the settings dialogs use to close themselves after their values have
     * already been committed.
     */
    public static void showRebootConfirmDialog(final Context context, Resources resources, final SSHUtils sshUtil, final IRebootCallback callback, final IRebootCallback secondCallback, String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        // Cancel also calls secondCallback, so the dialog that opened this confirmation closes
        // even when the reboot is declined.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        secondCallback.onRebooting();
                    }
                });
        // A DialogInterface listener on a standard button, so AlertDialog dismisses this
        // confirmation by itself after the handler runs.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sshUtil.sendRebootCommand();
                        callback.onRebooting();
                        secondCallback.onRebooting();
                    }
                });
        alertDialog.show();
    }

    /**
     * Same flow as showRebootConfirmDialog with fixed text, except Confirm sends the
     * network-restart command instead of a reboot.
     */
    public static void showNetworkConfirmDialog(final Context context, Resources resources, final SSHUtils sshUtil, final IRebootCallback callback, final IRebootCallback secondCallback) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));

        alertDialog.setTitle("Network Restart");
        alertDialog.setMessage("Are you sure you want to restart the network?  You might lose connection for a minute while things restart");
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        secondCallback.onRebooting();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sshUtil.sendRestartNetworkCommand();
                        callback.onRebooting();
                        secondCallback.onRebooting();
                    }
                });
        alertDialog.show();
    }

    /**
     * Same flow as showNetworkConfirmDialog, but Confirm sends the DHCP-restart command.
     */
    public static void showDHCPConfirmDialog(final Context context, Resources resources, final SSHUtils sshUtil, final IRebootCallback callback, final IRebootCallback secondCallback) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));

        alertDialog.setTitle("DHCP Restart");
        alertDialog.setMessage("Are you sure you want to restart DHCP?  You might lose connection for a minute while things restart");
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        secondCallback.onRebooting();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sshUtil.sendRestartDHCPCommand();
                        callback.onRebooting();
                        secondCallback.onRebooting();
                    }
                });
        alertDialog.show();
    }

    /**
     * Confirms a factory reset from a custom layout. Confirm sends the factory-defaults command
     * and then a reboot.
     */
    public static void showFactoryDefaultDialog(final Context context, final Resources resources, final SSHUtils sshUtil, final IRebootCallback callback, final IRebootCallback secondCallback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Inflate the View
        @SuppressLint("InflateParams") View alertDialogView = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.factory_defaults_dialog), null);

        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));

        alertDialog.setTitle("Reset Board to Factory Defaults");
        alertDialog.setView(alertDialogView);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText("Confirm");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // sendFactoryDefaults runs before sendRebootCommand. If an IOException
                        // escapes the try block, both callbacks are skipped and only a debug log
                        // is written.
                        try {
                            sshUtil.sendFactoryDefaults();
                            sshUtil.sendRebootCommand();
                            callback.onRebooting();
                            secondCallback.onRebooting();
                        } catch (IOException e) {
                            Log.d(TAG, "Issue sendFactoryDefaults(): " + e);
                        }
                        // Runs after the try/catch, so the dialog closes whether the commands
                        // succeeded or failed.
                        alertDialog.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the board network form: IP address, netmask (typed or given as a slash prefix),
     * gateway and its on/off toggle, authoritative DHCP, and UDP/TCP. Commit sends the "network"
     * option and then opens a reboot confirmation. When TCP is on, it also resets camera settings.
     */
    public static void showNetworkDialog(final Context context, final Resources resources, final Activity activity, final SharedPreferences sharedPreferences, final SSHUtils sshUtil, final IRebootCallback callback) {
        AlertDialog networkSettingsDialog = new AlertDialog.Builder(context).create();
        Objects.requireNonNull(networkSettingsDialog.getWindow()).setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Inflate the View
        @SuppressLint("InflateParams") View alertDialogView = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.network_settings), null);

        // Given to the reboot confirmation so that this settings dialog stays open until the user
        // answers that confirmation, then closes.
        final IRebootCallback rebootCallback = new IRebootCallback() {
            @Override
            public void onRebooting() {
                networkSettingsDialog.dismiss();
            }
        };

        EditText ipAddressET = alertDialogView.findViewById(R.id.ipAddressValue);
        EditText cidrET = alertDialogView.findViewById(R.id.cidrET);
        EditText netmaskET = alertDialogView.findViewById(R.id.manualNetmaskET);
        EditText gatewayET = alertDialogView.findViewById(R.id.gatewayValue);


        TextView netmaskInfoText = alertDialogView.findViewById(R.id.netmask_infoText);

        /* NetMask Options */
        RadioGroup netMaskOptions = alertDialogView.findViewById(R.id.netmask_options);
        RadioButton netMaskManual = alertDialogView.findViewById(R.id.netmaskManual);
        RadioButton netMaskSlash = alertDialogView.findViewById(R.id.netmaskSlash);
        // The two netmask modes swap which field is visible, convert the current value into the
        // other field, and save the mode in "netmask_input_manual". commit() writes it
        // synchronously. The next opening reads it to choose the starting mode.
        netMaskOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.netmaskManual:
                        // User is manually inputting the netmask
                        netmaskInfoText.setVisibility(View.GONE);
                        cidrET.setVisibility(View.GONE);
                        netmaskET.setVisibility(View.VISIBLE);
                        // Switching to manual with CIDR text present fills the dotted netmask from
                        // NEOSUtils.cidrToNetmask. An empty CIDR field leaves the netmask text as
                        // it was.
                        if (cidrET.getText().toString().length() > 0) {
                            netmaskET.setText(NEOSUtils.cidrToNetmask(cidrET.getText().toString()));
                        }
                        sharedPreferences.edit().putBoolean("netmask_input_manual", true).commit();
                        break;
                    case R.id.netmaskSlash:
                        // User is inputting a slash to calculate the the netmask
                        netmaskET.setVisibility(View.GONE);
                        cidrET.setVisibility(View.VISIBLE);
                        netmaskInfoText.setVisibility(View.VISIBLE);
                        // The netmask is converted only when it has more than two characters, so a
                        // blank field or a very short partial entry is not passed to
                        // netmaskToCIDR.
                        if (netmaskET.getText().toString().length() > 2) {
                            cidrET.setText(NEOSUtils.netmaskToCIDR(netmaskET.getText().toString()));
                        }
                        sharedPreferences.edit().putBoolean("netmask_input_manual", false).commit();
                        break;
                }
            }
        });
        /* End NetMask Options */

        /* Gateway Options */
        RadioGroup gatewayOptions = alertDialogView.findViewById(R.id.gateway_options);
        RadioButton gatewayOn = alertDialogView.findViewById(R.id.gateway_on);
        RadioButton gatewayOff = alertDialogView.findViewById(R.id.gateway_off);
        // Turning the gateway off disables its field and records false in currentNEOSPrefs. The
        // gateway text is still read and validated on Commit in both states.
        gatewayOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.gateway_off:
                        gatewayET.setClickable(false);
                        gatewayET.setEnabled(false);
                        currentNEOSPrefs.setGatewayEnabled(false);
                        break;
                    case R.id.gateway_on:
                        gatewayET.setClickable(true);
                        gatewayET.setEnabled(true);
                        currentNEOSPrefs.setGatewayEnabled(true);
                        break;
                }
            }
        });
        /* End Gateway Options */

        /* DHCP Options */
        RadioGroup dhcpGroup = alertDialogView.findViewById(R.id.dhcp_options);
        RadioButton dhcpOn = alertDialogView.findViewById(R.id.dhcpOn);
        RadioButton dhcpOff = alertDialogView.findViewById(R.id.dhcpOff);
        // Stores the string "true" or "false", not a boolean, because Commit passes it straight
        // into the argument array.
        dhcpGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.dhcpOn:
                        currentNEOSPrefs.setAuthoritativeDHCP("true");
                        break;
                    case R.id.dhcpOff:
                        currentNEOSPrefs.setAuthoritativeDHCP("false");
                        break;
                }
            }
        });
        /* End DHCP Options */

        /* Multi Cast/TCP Options */
        RadioGroup protocolGroup = alertDialogView.findViewById(R.id.protocol_options);
        RadioButton offProtocolsBtn = alertDialogView.findViewById(R.id.offProtocols);
        RadioButton udpBtn = alertDialogView.findViewById(R.id.udp);
        RadioButton tcpBtn = alertDialogView.findViewById(R.id.tcp);
        RadioButton bothProtocolsBtn = alertDialogView.findViewById(R.id.bothProtocols);
        // The network type array is [UDP, TCP], matching how Commit reads index 0 as UDP and index
        // 1 as TCP. For example, the TCP button stores {"false", "true"}.
        protocolGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.offProtocols:
                        currentNEOSPrefs.setNetworkType(new String[]{"false", "false"});
                        break;
                    case R.id.udp:
                        currentNEOSPrefs.setNetworkType(new String[]{"true", "false"});
                        break;
                    case R.id.tcp:
                        currentNEOSPrefs.setNetworkType(new String[]{"false", "true"});
                        break;
                    case R.id.bothProtocols:
                        currentNEOSPrefs.setNetworkType(new String[]{"true", "true"});
                        break;
                }
            }
        });
        /* End Multi Cast/TCP Options */

        boolean isNetmaskManual = sharedPreferences.getBoolean("netmask_input_manual", true);
        // Both toggles default to true when never saved, so a first opening starts in manual
        // netmask mode with the gateway on.
        boolean isGatewayToggled = sharedPreferences.getBoolean("gateway_input_toggled", true);
        String authDHCP = sharedPreferences.getString("authoritative_dhcp", null);
        String udp = sharedPreferences.getString("multicast", null);
        String tcp = sharedPreferences.getString("unicast", null);

        Log.d(TAG, "PREFERENCES Gateway Toggle: " + isGatewayToggled + " Netmask Manual: " + isNetmaskManual + " AuthDHCP: " + authDHCP);

        // These setChecked calls fire the listeners registered above. That fills currentNEOSPrefs
        // and sets field visibility, and for the netmask group it also writes the preference
        // again.
        if (isNetmaskManual) {
            netMaskManual.setChecked(true);
        } else {
            netMaskSlash.setChecked(true);
        }

        if (isGatewayToggled) {
            gatewayOn.setChecked(true);
        } else {
            gatewayOff.setChecked(true);
        }

        // Saved multicast/unicast strings map to buttons: "true"/"false" selects UDP,
        // "false"/"true" selects TCP. A missing value or any other string checks nothing and
        // leaves the protocol in currentNEOSPrefs as it was.
        if (udp != null && tcp != null) {
            if (udp.equals("false") && tcp.equals("false")) {
                offProtocolsBtn.setChecked(true);
            }
            if (udp.equals("true") && tcp.equals("false")) {
                udpBtn.setChecked(true);
            }
            if (udp.equals("false") && tcp.equals("true")) {
                tcpBtn.setChecked(true);
            }
            if (udp.equals("true") && tcp.equals("true")) {
                bothProtocolsBtn.setChecked(true);
            }
        }

        // Only exact "true" or "false" selects a DHCP button. Anything else leaves the shared DHCP
        // value untouched.
        if (authDHCP != null) {
            if (authDHCP.equals("true")) {
                dhcpOn.setChecked(true);
            }
            else if (authDHCP.equals("false")) {
                dhcpOff.setChecked(true);
            }
        }


        // Populated from SharedPreferences
        String ipAddress = sharedPreferences.getString("board_ip", null);
        String netmask = sharedPreferences.getString("netmask", null);

        String gateway = sharedPreferences.getString("gateway", null);
        if (ipAddress != null) {
            ipAddressET.setText(ipAddress);
        }
        if (netmask != null) {
            // One saved netmask fills both fields, the CIDR through netmaskToCIDR, so either input
            // mode starts with the same value.
            cidrET.setText(NEOSUtils.netmaskToCIDR(netmask));
            netmaskET.setText(netmask);
        }
        if (gateway != null) {
            gatewayET.setText(gateway);
        }

        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));
        networkSettingsDialog.setTitle("Network Settings");
        networkSettingsDialog.setView(alertDialogView);
        networkSettingsDialog.setIcon(drawable);
        networkSettingsDialog.setCancelable(false);

        networkSettingsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        networkSettingsDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Commit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        networkSettingsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText("Commit");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // These come from the shared NEOSConfs, not from the radio buttons
                        // directly. A group that was never checked in any dialog contributes
                        // whatever value NEOSConfs already held.
                        String newUDP = currentNEOSPrefs.getNetworkType()[0];
                        String newTCP = currentNEOSPrefs.getNetworkType()[1];
                        String newDHCP = currentNEOSPrefs.getAuthoritativeDHCP();

                        final boolean gateWayToggledBool = currentNEOSPrefs.isGatewayEnabled();
                        Log.d(TAG, "GateWay New Value: " + gateWayToggledBool + " NEWDHCP: " + newDHCP);

                        // Disable DHCP if TCP is enabled
                        if (newTCP.equals("true")) {
                            newDHCP = "false";
                        }
                        // The gateway toggle is sent as the string "true" or "false" in the last
                        // slot of the argument array.
                        final String gateWayToggled;
                        if (gateWayToggledBool) {
                            gateWayToggled = "true";
                        } else {
                            gateWayToggled = "false";
                        }

                        // Pre Network Info
                        final String newIPAddress = ipAddressET.getText().toString();
                        final String newCIDR = cidrET.getText().toString();
                        String newNetmask = "";
                        final String newGateway = gatewayET.getText().toString();

                        // Depending on the Method Used to specify netmask, set the string to to correct access
                        if (netMaskSlash.isChecked()) {
                            // The netmask source follows the currently checked mode. If neither
                            // button is checked, newNetmask stays empty and only this warning is
                            // logged.
                            Log.d(TAG, "netMask using slash netmask method");
                            // User is calculating user netmask value
                            newNetmask = NEOSUtils.cidrToNetmask(newCIDR);
                        } else if (netMaskManual.isChecked()) {
                            Log.d(TAG, "netMask using manual method");
                            // User is manually inputting netmask value
                            newNetmask = netmaskET.getText().toString();
                        } else {
                            Log.w(TAG, "No method selected");
                        }

                        if (!newIPAddress.equals("") && NEOSUtils.isValidIpAddress(newIPAddress)) {
                            // The netmask of the selected method is validated: it must map to a
                            // prefix from 8 to 24, as a valid CIDR entry does.
                            if (!NEOSUtils.netmaskToCIDR(newNetmask).equals("")) {
                                if (!newGateway.equals("") && NEOSUtils.isValidIpAddress(newGateway)) {


                                    // The DHCP range's start and end are derived from the new
                                    // board IP alone, not from the netmask.
                                    String[] dhcpRanges = NEOSUtils.getDHCPRange(newIPAddress);
                                    final String newRangeBegin = dhcpRanges[0];
                                    final String newRangeEnd = dhcpRanges[1];

                                    // Get Subnet Address
                                    final String[] ip = newIPAddress.split("\\.");
                                    final String[] mask = newNetmask.split("\\.");
                                    final String subnet = NEOSUtils.getNetworkAddress(ip, mask);
                                    final String broadcast = NEOSUtils.getBroadcastAddress(ip, mask);

                                    String confirmMessage = "These Network changes require a board reboot to take affect.\nYou will lose connection for a minute while it reboots\nWould you like to reboot now?";
                                    String title = "Reboot Required";
                                    String opt = "network";
                                    // Eleven positional arguments for "network": IP, netmask,
                                    // DHCP, UDP, TCP, gateway, subnet, broadcast, range begin,
                                    // range end, gateway toggle. commitValues runs before the
                                    // reboot question, so the values are sent even if the user
                                    // declines the reboot.
                                    String[] args = {newIPAddress, newNetmask, newDHCP, newUDP, newTCP, newGateway, subnet, broadcast, newRangeBegin, newRangeEnd, gateWayToggled};
                                    sshUtil.commitValues(opt, args, null);
                                    // With TCP on, camera settings are also overwritten with 5
                                    // fps, quality 70, detection off, threshold 50, noise 32 and
                                    // the "redbox" marker. This uses the same eight-argument
                                    // "camConfigs" layout as the camera dialog.
                                    if (newTCP.equals("true")) {
                                        confirmMessage = "These Network changes require a board reboot to take affect.\nFramerate will automatically be set to 5 fps and Quality will be set to 70.\nYou will lose connection for a minute while it reboots\nWould you like to reboot now?";
                                        String framerate = "5";
                                        String quality = "70";
                                        String detectionOpt = "off";
                                        String threshold = "50";
                                        String noise = "32";
                                        String marker = "redbox";
                                        // Resolution comes from the saved preferences, with
                                        // "res_width_value" and "res_height_value" as the
                                        // fallbacks when nothing was saved.
                                        String resolutionWidth = sharedPreferences.getString("res_width", "res_width_value");
                                        String resolutionHeight = sharedPreferences.getString("res_height", "res_height_value");
                                        String[] camConfigArgs = {framerate, quality, detectionOpt, threshold, noise, marker, resolutionWidth, resolutionHeight};
                                        sshUtil.commitValues("camConfigs", camConfigArgs, null);
                                    }
                                    // The message chosen above, with or without the TCP note, is
                                    // what the user sees. The network dialog stays open behind the
                                    // confirmation until rebootCallback closes it.
                                    showRebootConfirmDialog(context, resources, sshUtil, callback, rebootCallback, title, confirmMessage);

                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(context, "Enter Valid Gateway IP", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, "Enter Valid CIDR", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter Valid IP Address", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });
        networkSettingsDialog.show();
    }

    /**
     * Shows the overwatch settings: callsign, camera 1 name, video port, and where SA is published
     * (MCH, ATAK, both, or off). Commit sends "overwatchConfigs". A reboot confirmation appears
     * only when the camera name or port changed.
     */
    public static void showConfigsDialog(final Context context, final Resources resources, final Activity activity, final SharedPreferences sharedPreferences, final SSHUtils sshUtil, final IRebootCallback callback) {
        AlertDialog configurationsDialog = new AlertDialog.Builder(context).create();
        Objects.requireNonNull(configurationsDialog.getWindow()).setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        @SuppressLint("InflateParams") View alertDialogView = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.configuration_dialog), null);

        final IRebootCallback rebootCallback = new IRebootCallback() {
            @Override
            public void onRebooting() {
                configurationsDialog.dismiss();
            }
        };

        final EditText callsignET = alertDialogView.findViewById(R.id.callsignValue);
        final EditText cam1NameET = alertDialogView.findViewById(R.id.camValue1);
        final EditText port1ET = alertDialogView.findViewById(R.id.portValue1);

        RadioGroup saRadioGroup = alertDialogView.findViewById(R.id.sa_publish_options);
        RadioButton offBtn = alertDialogView.findViewById(R.id.off_sa);
        RadioButton atakBtn = alertDialogView.findViewById(R.id.atak_sa);
        RadioButton mchBtn = alertDialogView.findViewById(R.id.mch_sa);
        RadioButton bothBtn = alertDialogView.findViewById(R.id.both_sa);
        // The publish-state array is [MCH, ATAK]. For example, the ATAK button stores {"false",
        // "true"}, and Commit reads index 0 as MCH and index 1 as ATAK.
        saRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.off_sa: // Off
                        currentNEOSPrefs.setPublishState(new String[]{"false", "false"});
                        break;
                    case R.id.atak_sa: // ATAK
                        currentNEOSPrefs.setPublishState(new String[]{"false", "true"});
                        break;
                    case R.id.mch_sa: // MCH
                        currentNEOSPrefs.setPublishState(new String[]{"true", "false"});
                        break;
                    case R.id.both_sa: // Both
                        currentNEOSPrefs.setPublishState(new String[]{"true", "true"});
                        break;
                }
            }
        });

        String publishMCH = sharedPreferences.getString("publish_mch", null);
        String publishATAK = sharedPreferences.getString("publish_atak", null);
        // Both preferences must be present. The else-if chain checks at most one button, and
        // values other than "true"/"false" check none.
        if (publishMCH != null && publishATAK != null) {
            if (publishMCH.equals("false") && publishATAK.equals("false")) {
                offBtn.setChecked(true);
            } else if (publishMCH.equals("true") && publishATAK.equals("false")) {
                mchBtn.setChecked(true);
            } else if (publishMCH.equals("false") && publishATAK.equals("true")) {
                atakBtn.setChecked(true);
            } else if (publishMCH.equals("true") && publishATAK.equals("true")) {
                bothBtn.setChecked(true);
            }
        }


        // Populated from SharedPreferences
        String callsign = sharedPreferences.getString("callsign", null);
        String camName1 = sharedPreferences.getString("camera_label_1", null);
        String camPort1 = sharedPreferences.getString("video_port", null);
        if (callsign != null) {
            callsignET.setText(callsign);
        }
        if (camName1 != null) {
            cam1NameET.setText(camName1);
        }
        if (camPort1 != null) {
            port1ET.setText(camPort1);
        }

        // The loaded camera name is kept in a final copy for the Commit handler's comparison. It
        // is null when no name was saved.
        final String originalCam1Name = camName1;

        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));
        configurationsDialog.setTitle("NEOS Configurations");
        configurationsDialog.setView(alertDialogView);
        configurationsDialog.setIcon(drawable);
        configurationsDialog.setCancelable(false);

        configurationsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        configurationsDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Commit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        configurationsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText("Commit");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String newPublishMCH = currentNEOSPrefs.getPublishState()[0];
                        String newPublishATAK = currentNEOSPrefs.getPublishState()[1];
                        String newCallsign = callsignET.getText().toString();
                        String newCamName1 = cam1NameET.getText().toString();
                        String newPort1 = port1ET.getText().toString();

                        if (newCallsign.equals("")) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter a Callsign", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (newCamName1.equals("")) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter Camera Name", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (newPort1.equals("") || !NEOSUtils.isValidPort(newPort1)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter Valid Port", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            String confirmMessage = "These changes require a board reboot to take affect.\nYou will lose connection for a minute while it reboots\nWould you like to reboot now?";
                            String title = "Reboot Required";
                            String opt = "overwatchConfigs";
                            // A reboot is asked for only when the name or port differs from the
                            // loaded values. A missing saved value counts as a change, because
                            // equals(null) is false. For example, with no saved port, any valid
                            // port entered needs a reboot.
                            boolean rebootRequired = !newCamName1.equals(originalCam1Name) || !newPort1.equals(camPort1);
                            // With no reboot needed, the dialog closes at once. Otherwise it stays
                            // open until rebootCallback runs from the confirmation.
                            if (!rebootRequired) {
                                configurationsDialog.dismiss();
                            }
                            // Five positional arguments for "overwatchConfigs": callsign, camera 1
                            // name, MCH publish flag, ATAK publish flag, port.
                            String[] args = {newCallsign, newCamName1, newPublishMCH, newPublishATAK, newPort1};
                            sshUtil.commitValues(opt, args, null);

                            if (rebootRequired) {
                                showRebootConfirmDialog(context, resources, sshUtil, callback, rebootCallback, title, confirmMessage);
                            }
                        }
                    }
                });
            }
        });
        configurationsDialog.show();
    }

    /**
     * Shows the stream settings for camera 1: frame rate, quality and resolution. Commit sends
     * "camConfigs" and always opens a reboot confirmation.
     */
    public static void showCameraConfigsDialog(final Context context, final Resources resources, final Activity activity, final SharedPreferences sharedPreferences, final SSHUtils sshUtil, final IRebootCallback callback) {
        AlertDialog cameraConfigurationsDialog = new AlertDialog.Builder(context).create();
        Objects.requireNonNull(cameraConfigurationsDialog.getWindow()).setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        @SuppressLint("InflateParams") View alertDialogView = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.camera_configuration), null);

        final IRebootCallback rebootCallback = new IRebootCallback() {
            @Override
            public void onRebooting() {
                cameraConfigurationsDialog.dismiss();
            }
        };

        final EditText framerateET = alertDialogView.findViewById(R.id.framerateValue);
        final EditText qualityET = alertDialogView.findViewById(R.id.qualityValue);


        // Populated from SharedPreferences
        String framerate = sharedPreferences.getString("stream_framerate_1", null);
        String quality = sharedPreferences.getString("stream_quality_1", null);

        final RadioGroup resolutionGroup = alertDialogView.findViewById(R.id.resolution_options);
        RadioButton lowRes = alertDialogView.findViewById(R.id.low_resolution);
        RadioButton mediumRes = alertDialogView.findViewById(R.id.medium_resolution);
        RadioButton highRes = alertDialogView.findViewById(R.id.high_resolution);
        // Each button stores a fixed pair through setResolution. Low passes "120","240", medium
        // "240","360", and high "360","480". Commit reads the pair back with getResolutionWidth
        // and getResolutionHeight.
        resolutionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.low_resolution:
                        currentNEOSPrefs.setResolution("120", "240");
                        break;
                    case R.id.medium_resolution:
                        currentNEOSPrefs.setResolution("240", "360");
                        break;
                    case R.id.high_resolution:
                        currentNEOSPrefs.setResolution("360", "480");
                        break;
                }
            }
        });

        // The saved "res_width" picks the button: "240" selects low, "360" medium, "480" high. The
        // default "res_width_value", or any other value, checks none, and the shared resolution
        // keeps its earlier value.
        String resWidth = sharedPreferences.getString("res_width", "res_width_value");
        if (!resWidth.equals("res_width_value")) {
            if (resWidth.equals("240")) {
                lowRes.setChecked(true);
            } else if (resWidth.equals("360")) {
                mediumRes.setChecked(true);
            } else if (resWidth.equals("480")) {
                highRes.setChecked(true);
            }
        }

        if (framerate != null) {
            framerateET.setText(framerate);
        }
        if (quality != null) {
            qualityET.setText(quality);
        }


        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));
        cameraConfigurationsDialog.setTitle("NEOS Camera Configurations");
        cameraConfigurationsDialog.setView(alertDialogView);
        cameraConfigurationsDialog.setIcon(drawable);
        cameraConfigurationsDialog.setCancelable(false);

        cameraConfigurationsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        cameraConfigurationsDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Commit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        cameraConfigurationsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText("Commit");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String newFramerate = framerateET.getText().toString();
                        String newQuality = qualityET.getText().toString();
                        String newResWidth = currentNEOSPrefs.getResolutionWidth();
                        String newResHeight = currentNEOSPrefs.getResolutionHeight();

                        // The only check is that both fields are non-empty. Frame rate and quality
                        // are not range-checked here.
                        if (newFramerate.equals("") || newQuality.equals("")) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter values for all fields", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            String confirmMessage = "These changes require a board reboot to take affect.\nYou will lose connection for a minute while it reboots\nWould you like to reboot now?";
                            String title = "Reboot Required";
                            String opt = "camConfigs";
                            // Same eight-argument "camConfigs" layout as the TCP path in the
                            // network dialog. Detection is fixed to "off", threshold "50", noise
                            // "32" and marker "redbox", with this dialog's frame rate, quality and
                            // resolution.
                            String[] args = {newFramerate, newQuality, "off", "50", "32", "redbox", newResWidth, newResHeight};
                            sshUtil.commitValues(opt, args, null);
                            showRebootConfirmDialog(context, resources, sshUtil, callback, rebootCallback, title, confirmMessage);
                        }
                    }
                });
            }
        });
        cameraConfigurationsDialog.show();
    }

    /**
     * Shows the SA network settings: UDP and TCP send intervals, the TCP timeout, and a multicast
     * group plus UDP and TCP ports for each of MCH and ATAK. After validation it sends "saNetwork"
     * and opens a reboot confirmation.
     */
    public static void showSANetworkDialog(final Context context, final Resources resources, final Activity activity, final SharedPreferences sharedPreferences, final SSHUtils sshUtil, final IRebootCallback callback) {
        AlertDialog saNetworkSettingsDialog = new AlertDialog.Builder(context).create();
        Objects.requireNonNull(saNetworkSettingsDialog.getWindow()).setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View alertDialogView = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.sa_network_settings), null);

        final IRebootCallback rebootCallback = new IRebootCallback() {
            @Override
            public void onRebooting() {
                saNetworkSettingsDialog.dismiss();
            }
        };

        EditText udpSleepET = alertDialogView.findViewById(R.id.udpSleepValue);
        EditText tcpSleepET = alertDialogView.findViewById(R.id.tcpSleepValue);
        EditText timeoutET = alertDialogView.findViewById(R.id.timeoutValue);

        EditText mchGroupET = alertDialogView.findViewById(R.id.mchGroupValue);
        EditText mchUdpPortET = alertDialogView.findViewById(R.id.mchUdpPortValue);
        EditText mchTcpPortET = alertDialogView.findViewById(R.id.mchTcpPortValue);

        EditText atakGroupET = alertDialogView.findViewById(R.id.atakGroupValue);
        EditText atakUdpPortET = alertDialogView.findViewById(R.id.atakUdpPortValue);
        EditText atakTcpPortET = alertDialogView.findViewById(R.id.atakTcpPortValue);

        // Each field is prefilled only when its preference exists. Otherwise the layout's own text
        // stays in place.
        String udpSleep = sharedPreferences.getString("udp_interval", null);
        String tcpSleep = sharedPreferences.getString("tcp_interval", null);
        String timeout = sharedPreferences.getString("timeout", null);

        String mchGroup = sharedPreferences.getString("mch_udp_group", null);
        String mchUdpPort = sharedPreferences.getString("mch_udp_port", null);
        String mchTcpPort = sharedPreferences.getString("mch_tcp_port", null);

        String atakGroup = sharedPreferences.getString("atak_udp_group", null);
        String atakUdpPort = sharedPreferences.getString("atak_udp_port", null);
        String atakTcpPort = sharedPreferences.getString("atak_tcp_port", null);

        if (udpSleep != null) {
            udpSleepET.setText(udpSleep);
        }
        if (tcpSleep != null) {
            tcpSleepET.setText(tcpSleep);
        }
        if (timeout != null) {
            timeoutET.setText(timeout);
        }

        if (mchGroup != null) {
            mchGroupET.setText(mchGroup);
        }
        if (mchUdpPort != null) {
            mchUdpPortET.setText(mchUdpPort);
        }
        if (mchTcpPort != null) {
            mchTcpPortET.setText(mchTcpPort);
        }

        if (atakGroup != null) {
            atakGroupET.setText(atakGroup);
        }
        if (atakUdpPort != null) {
            atakUdpPortET.setText(atakUdpPort);
        }
        if (atakTcpPort != null) {
            atakTcpPortET.setText(atakTcpPort);
        }

        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));
        saNetworkSettingsDialog.setTitle("SA Network Settings");
        saNetworkSettingsDialog.setView(alertDialogView);
        saNetworkSettingsDialog.setIcon(drawable);
        saNetworkSettingsDialog.setCancelable(false);

        saNetworkSettingsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        saNetworkSettingsDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Commit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        saNetworkSettingsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText("Commit");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String newUdpSleep = udpSleepET.getText().toString();
                        String newTcpSleep = tcpSleepET.getText().toString();
                        String newTimeout = timeoutET.getText().toString();

                        String newMchGroup = mchGroupET.getText().toString();
                        String newMchUdpPort = mchUdpPortET.getText().toString();
                        String newMchTcpPort = mchTcpPortET.getText().toString();

                        String newAtakGroup = atakGroupET.getText().toString();
                        String newAtakUdpPort = atakUdpPortET.getText().toString();
                        String newAtakTcpPort = atakTcpPortET.getText().toString();

                        // Nine checks run top to bottom, and only the first failure shows a toast.
                        // The three intervals only have to be non-empty. Groups must pass
                        // isValidMulticastIpAddress and ports must pass isValidPort.
                        if (newUdpSleep.equals("")) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter UDP Interval", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (newTcpSleep.equals("")) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter TCP Interval", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (newTimeout.equals("")) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter TCP Network Timeout", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (newMchGroup.equals("") || !NEOSUtils.isValidMulticastIpAddress(newMchGroup)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter Valid MCH UDP Group", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (newMchUdpPort.equals("") || !NEOSUtils.isValidPort(newMchUdpPort)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter Valid MCH UDP Port", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (newMchTcpPort.equals("") || !NEOSUtils.isValidPort(newMchTcpPort)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter Valid MCH TCP Alert Port", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (newAtakGroup.equals("") || !NEOSUtils.isValidMulticastIpAddress(newAtakGroup)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter Valid ATAK UDP Group", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (newAtakUdpPort.equals("") || !NEOSUtils.isValidPort(newAtakUdpPort)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter Valid ATAK UDP Port", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (newAtakTcpPort.equals("") || !NEOSUtils.isValidPort(newAtakTcpPort)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Enter Valid ATAK TCP Alert Port", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {

                            String confirmMessage = "These SA Network changes require a board reboot to take affect.\nYou will lose connection for a minute while it reboots\nWould you like to reboot now?";
                            String title = "Reboot Required";
                            String opt = "saNetwork";
                            String opt2 = "both";
                            // Nine positional arguments: UDP interval, TCP interval, timeout, then
                            // group, UDP port and TCP port for MCH, then the same three for ATAK.
                            String[] args = {newUdpSleep, newTcpSleep, newTimeout, newMchGroup, newMchUdpPort, newMchTcpPort, newAtakGroup, newAtakUdpPort, newAtakTcpPort};
                            // Unlike the other commits, this one passes a third argument, "both",
                            // rather than null.
                            sshUtil.commitValues(opt, args, opt2);
                            // The values have already been sent. The confirmation only decides
                            // whether to reboot now, and either answer closes this dialog through
                            // rebootCallback.
                            showRebootConfirmDialog(context, resources, sshUtil, callback, rebootCallback, title, confirmMessage);
                        }
                    }
                });
            }
        });
        saNetworkSettingsDialog.show();
    }
}
