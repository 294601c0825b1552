/*
 * Runs a setup screen for a remote host that is reached by IP address. The connect button passes
 * the typed address through checkNEOSConnection to sshUtil, and sshUtil reports back through this
 * fragment's ISSHListener methods. Those methods mostly post UI changes through
 * activity.runOnUiThread: a status line, then a progress bar or value text for each of five
 * settings sections, keyed by the option strings overwatchConfigs, camConfigs, saNetwork, camSA
 * and network. Parsed replies are both displayed and written to sharedPreferences under fixed
 * keys. The "LastIpAddress" key is shared by the connect path, the TCP address editor and the
 * restore in onViewCreated. initialize must run before the view is created, because onCreateView
 * reads resources and onViewCreated reads sharedPreferences.
 */
package com.galreza.neos.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galreza.neos.R;
import com.galreza.neos.adapters.TCPAddressAdapter;
import com.galreza.neos.objects.IRebootCallback;
import com.galreza.neos.objects.ITCPCallback;
import com.galreza.neos.objects.ITCPListCallback;
import com.galreza.neos.objects.NEOSConfs;
import com.galreza.neos.utils.ISSHListener;
import com.galreza.neos.utils.NEOSUtils;
import com.galreza.neos.utils.SetupDialogUtil;
import com.galreza.neos.utils.ssh.SSHUtils;

import java.util.ArrayList;

/**
 * One object fills four roles. It is the click listener for every setup button, the ISSHListener
 * given to SSHUtils, and the callback passed into the SetupDialogUtil dialogs for reboot and
 * stream changes.
 */
public class SetupFragment extends Fragment implements View.OnClickListener, ISSHListener, IRebootCallback, IChangeStreamCallback {
    private static final String TAG = "SetupFragment";

    /**
     * Built in initialize with this fragment as its listener, so every SSH reply handled below
     * comes from this instance. It is null until initialize is called, and calling initialize
     * again replaces it.
     */
    private SSHUtils sshUtil;

    /**
     * These fields are injected by initialize rather than read from the fragment's own host. The
     * callbacks test activity for null before posting to the UI thread, so calls that arrive
     * before initialize leave the UI alone.
     */
    private Context context;
    private Resources resources;
    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Used only to pass on to the NEOSPreferenceFragment that showPreferenceView builds.
     */
    private boolean configureReticle;

    private TextView neosStatusTV;
    private ProgressBar neosStatusProgress;
    private TextView neosIpAddressTV;
    private Button connectToNEOSBtn;
    private Button selectFeedsBtn;

    private Button rebootBtn;

    /**
     * Each settings section is a triple of value TextView, ProgressBar and button. While a read or
     * commit runs, the callbacks hide the TextView and show the ProgressBar, then swap back with
     * the result. configs maps to overwatchConfigs, camera to camConfigs, saNetwork to saNetwork,
     * saCamera to camSA and network to network.
     */
    private TextView configsTV;
    private ProgressBar configsProgress;
    private Button configsBtn;

    private TextView cameraTV;
    private ProgressBar cameraProgress;
    private Button cameraBtn;

    private TextView saNetworkTV;
    private ProgressBar saNetworkProgress;
    private Button saNetworkBtn;

    private TextView saCameraTV;
    private ProgressBar saCameraProgress;
    private Button saCameraBtn;

    private TextView networkTV;
    private ProgressBar networkProgress;
    private Button networkBtn;

    private Button factoryDefaultBtn;

    private Button backBtn;
    private Button tcpAddressesBtn;

    /**
     * Stores the collaborators and creates sshUtil bound to this listener and these preferences.
     * It must precede display, since onCreateView, onViewCreated and onClick all use these fields
     * directly.
     */
    public void initialize(Context context, Activity activity, Resources resources, SharedPreferences sharedPreferences, boolean configureReticle) {
        this.context = context;
        this.resources = resources;
        this.activity = activity;
        this.sharedPreferences = sharedPreferences;
        this.configureReticle = configureReticle;
        this.sshUtil = new SSHUtils(this, sharedPreferences);
    }

    /**
     * Checks the address currently in the IP field and handles three cases. An empty field only
     * shows empty_ip_toast. A non-empty address that fails isValidIpAddress shows valid_ip_toast
     * and stops without saving. A valid address is saved, and then the check is sent over SSH.
     */
    private void checkNEOSConnection() {
        final String lastNEOSIpAddress = neosIpAddressTV.getText().toString();

        if(lastNEOSIpAddress != null && !lastNEOSIpAddress.equals(""))
        {
            if(!NEOSUtils.getInstance().isValidIpAddress(lastNEOSIpAddress))
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, resources.getString(R.string.valid_ip_toast), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }

            // The address is saved with a synchronous commit before the check starts, so it is
            // kept even when the host does not answer. The TCP dialog and the next onViewCreated
            // then reuse this address.
            sharedPreferences.edit().putString("LastIpAddress", lastNEOSIpAddress).commit();
            // The result comes back through onCheckConnectionStarted and
            // onCheckConnectionFinished.
            sshUtil.sendCheckForNEOSConnectionCommand(lastNEOSIpAddress);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, resources.getString(R.string.empty_ip_toast), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Builds a fresh preference fragment on each call and replaces whatever occupies
     * setupFragmentContainer with it, so this setup screen is removed. setRetainInstance keeps
     * that new fragment's instance across configuration changes of the activity. This method is
     * reached from the back button and from onRebooting.
     */
    private void showPreferenceView() {
        NEOSPreferenceFragment checkPointPreferenceFragment = new NEOSPreferenceFragment();
        checkPointPreferenceFragment.initialize(context, resources, sharedPreferences, configureReticle);
        checkPointPreferenceFragment.setRetainInstance(true);

        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.setupFragmentContainer, checkPointPreferenceFragment);
        ft.commit();
    }

    @Override
    public void onRebooting() {
        showPreferenceView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.connectToNEOS:
                // The time-setting command is sent from the saved preferences before the address
                // is checked. It is therefore sent even when the typed address then turns out
                // empty or invalid.
                SSHUtils.sendSetTimeConfigCommand(sharedPreferences);
                checkNEOSConnection();
                break;
            case R.id.reboot:
                SetupDialogUtil.showRebootDialog(context, resources, sshUtil, this);
                break;
            case R.id.configsBtn:
                SetupDialogUtil.showConfigsDialog(context, resources, activity, sharedPreferences, sshUtil, this);
                break;
            case R.id.selectNEOS:
                SetupDialogUtil.showNEOSFeedsConfig(context, resources, activity, sharedPreferences,this);
                break;
            case R.id.camSettingBtn1:
                SetupDialogUtil.showCameraConfigsDialog(context, resources, activity, sharedPreferences, sshUtil, this);
                break;
            case R.id.saNetworkBtn:
                SetupDialogUtil.showSANetworkDialog(context, resources, activity, sharedPreferences, sshUtil, this);
                break;
            case R.id.saInfoBtn1:
                SetupDialogUtil.showSAInfoDialog(context, resources, activity, sharedPreferences, sshUtil);
                break;
            case R.id.networkSettingsBtn:
                SetupDialogUtil.showNetworkDialog(context, resources, activity, sharedPreferences, sshUtil, this);
                break;
            case R.id.factoryDefaultsBtn:
                // This fragment is passed for two callback parameters of the factory-default
                // dialog.
                SetupDialogUtil.showFactoryDefaultDialog(context, resources, sshUtil, this, this);
                break;
            case R.id.back:
                showPreferenceView();
                break;
            case R.id.tcpAddresses:
                showTCPAddresses();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a non-cancelable editor for the list of TCP addresses. The list stays hidden behind a
     * progress bar until a load callback arrives. Add and Remove All change only the adapter in
     * memory. Commit, after a second confirmation, writes the adapter's list to the remote host
     * (when an address is saved) and to local preferences. Cancel, after its own confirmation,
     * closes the dialog and drops the edits.
     */
    private void showTCPAddresses() {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View alertDialogView = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.tcp_addresses_dialog), null);
        final TCPAddressAdapter addressAdapter = new TCPAddressAdapter(LayoutInflater.from(context),sharedPreferences,resources);

        final ProgressBar progressBar = alertDialogView.findViewById(R.id.tcp_address_progressbar);
        final ListView listView =  alertDialogView.findViewById(R.id.tcp_address_listview);
        final Button deleteAllTCP = alertDialogView.findViewById(R.id.tcpDeleteAllBtn);
        final Button addTCP = alertDialogView.findViewById(R.id.tcpAddBtn);

        // The loaders may deliver this callback off the UI thread, so it posts its work. It runs
        // once per delivery. Each run hides the progress bar, enables the add and delete buttons,
        // and re-sets the adapter on the list.
        ITCPListCallback callback = new ITCPListCallback()
        {
            @Override
            public void onTCPAddressesFound(final ArrayList<String> ipAddresses) {
                // This uses getActivity(), not the injected activity field, so the fragment must
                // still be attached when the addresses arrive.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        deleteAllTCP.setEnabled(true);
                        addTCP.setEnabled(true);
                        addressAdapter.addTCPAddresses(ipAddresses);
                        listView.setAdapter(addressAdapter);
                    }
                });
            }
        };

        // The confirmation clears only the adapter. Nothing is persisted until Commit is confirmed
        // on the outer dialog, so cancelling the outer dialog restores the stored list.
        deleteAllTCP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View deleteFeed) {
                final AlertDialog deleteAlertDialog = new AlertDialog.Builder(context).create();
                deleteAlertDialog.setTitle("REMOVE All");
                deleteAlertDialog.setMessage("Are you sure you want to remove all TCP IP Addresses?\n\nYou can undo this action by canceling instead of committing.");
                deleteAlertDialog.setIcon(R.drawable.neos_official_logo_80_80_white);

                deleteAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAlertDialog.dismiss();
                    }
                });

                deleteAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "REMOVE ALL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       addressAdapter.deleteAllTCPAddresses();
                    }
                });
                deleteAlertDialog.show();
            }
        });

        addTCP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View addTCPIPAddress) {
                // A child dialog reports each validated address through this callback. The null
                // check keeps a missing address out of the adapter.
                ITCPCallback addIpAddressCallback = new ITCPCallback(){
                    @Override
                    public void onAddAddress(String ipAddress) {
                        if(ipAddress != null)
                        {
                            addressAdapter.addTCPAddress(ipAddress);
                        }
                    }
                };
                showAddTCPIpAddressDialog(addIpAddressCallback);
            }
        });

        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));
        alertDialog.setTitle("TCP IP Addresses");
        alertDialog.setView(alertDialogView);
        alertDialog.setIcon(drawable);

        // With setCancelable(false), back presses and outside touches cannot close the editor.
        // Only the confirmed Commit and Cancel paths dismiss it.
        alertDialog.setCancelable(false);
        // These empty DialogInterface listeners only make the two buttons exist. onShow replaces
        // them with View listeners, which bypasses AlertDialog's automatic dismiss on click, so a
        // confirmation dialog can appear first.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Commit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // getButton returns the buttons only after the dialog is shown, so the real handlers are
        // attached here.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The Commit handler opens a confirmation. Its BACK button closes only the
                // confirmation and leaves the editor and its pending edits open.
                Button commitButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                commitButton.setText("Commit");
                commitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View commit) {
                        final AlertDialog confirmCommitAlertDialog = new AlertDialog.Builder(context).create();
                        confirmCommitAlertDialog.setTitle("Confirm COMMIT");
                        confirmCommitAlertDialog.setMessage("Are you sure you want to commit your changes?");
                        confirmCommitAlertDialog.setIcon(R.drawable.neos_official_logo_80_80_white);

                        confirmCommitAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "BACK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        confirmCommitAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "CONFIRM COMMIT", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The address is read when the commit is confirmed, not when the
                                // dialog opened. A connection made in between is therefore used.
                                String connectionIpAddress = sharedPreferences.getString("LastIpAddress", null);

                                if(connectionIpAddress != null)
                                {
                                    // The remote write is skipped when no address has ever been
                                    // saved, but the local write below always runs.
                                    sshUtil.setTCPIpAddresses(addressAdapter.getTCPAddresses(), connectionIpAddress);
                                }

                                NEOSUtils.setTCPIpAddresses(addressAdapter.getTCPAddresses(), sharedPreferences);
                                // Closes the editor itself. The confirmation closes on its own,
                                // because its buttons use DialogInterface listeners.
                                alertDialog.dismiss();
                            }
                        });
                        confirmCommitAlertDialog.show();
                    }
                });

                // Cancel gets the same two-step treatment: BACK returns to the editor with its
                // edits, and CONFIRM CANCEL closes it without writing anything.
                Button cancelButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setText("Cancel");
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View back) {
                        final AlertDialog cancelAlertDialog = new AlertDialog.Builder(context).create();
                        cancelAlertDialog.setTitle("Confirm CANCEL");
                        cancelAlertDialog.setMessage("Are you sure you want to cancel your changes?");
                        cancelAlertDialog.setIcon(R.drawable.neos_official_logo_80_80_white);

                        cancelAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "BACK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        cancelAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "CONFIRM CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                        cancelAlertDialog.show();
                    }
                });
            }
        });
        // The dialog is shown before the loads start, so the progress bar is visible while they
        // run.
        alertDialog.show();

        // Up to two sources fill the list: the remote host, when an address is saved, and the
        // locally stored addresses. Each one calls callback separately.
        String connectionIpAddress = sharedPreferences.getString("LastIpAddress", null);

        if(connectionIpAddress != null) {
            sshUtil.getTCPIpAddresses(callback, connectionIpAddress);
        }
        NEOSUtils.getTCPIpAddresses(callback, sharedPreferences);
    }

    /**
     * Asks for one address and keeps the dialog open until the entry is valid. Empty and invalid
     * entries each show a toast and leave the text for correction. A valid entry closes the dialog
     * and is handed to callback.
     */
    private void showAddTCPIpAddressDialog(final ITCPCallback callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View alertDialogView = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.add_tcp_ip_address_dialog), null);
        final EditText addIPAddressET = alertDialogView.findViewById(R.id.tcpIpAddressET);

        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));
        alertDialog.setTitle("TCP IP Address");
        alertDialog.setView(alertDialogView);
        alertDialog.setIcon(drawable);

        // The dialog cannot be cancelled by back press or outside touch, so the Cancel button is
        // the only way out without an address.
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // This is a placeholder so the button exists. onShow swaps in a View listener, so a failed
        // validation does not close the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button confirmButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                confirmButton.setText("Confirm");
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View confirm) {

                        String newIpAddress = addIPAddressET.getText().toString();

                        // An empty entry stops here with a toast, and the dialog stays open.
                        if(newIpAddress == null || newIpAddress.equals("")) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,"Enter a TCP IP address.", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }

                        // For example, an entry rejected by isValidIpAddress takes the else branch
                        // and shows a toast. An accepted one closes the dialog before callback
                        // adds it to the list.
                        if(NEOSUtils.isValidIpAddress(newIpAddress))
                        {
                            dialog.dismiss();
                            callback.onAddAddress(newIpAddress);
                        }
                        else
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,"Enter a valid TCP IP Address", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears any views still in the container, then inflates the layout and looks up every section
     * view. Each button is wired to onClick. The section and action buttons start in whatever
     * state the layout gives them, and onCheckCurrentNEOSConfsFinished enables them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removing the container's children first stops views left there by an earlier screen from
        // showing together with this one.
        if (container != null) {
            container.removeAllViews();
        }
        View setupFragmentView = inflater.inflate(resources.getLayout(R.layout.setup_fragment_view), null);

        neosStatusTV = setupFragmentView.findViewById(R.id.cameraConnectionStatus);
        neosStatusProgress = setupFragmentView.findViewById(R.id.connectionProgress);
        neosIpAddressTV = setupFragmentView.findViewById(R.id.ipAddressTV);
        connectToNEOSBtn = setupFragmentView.findViewById(R.id.connectToNEOS);
        rebootBtn = setupFragmentView.findViewById(R.id.reboot);
        selectFeedsBtn = setupFragmentView.findViewById(R.id.selectNEOS);

        configsTV = setupFragmentView.findViewById(R.id.configValues);
        configsProgress = setupFragmentView.findViewById(R.id.configsProgressBar);
        configsBtn = setupFragmentView.findViewById(R.id.configsBtn);

        cameraTV = setupFragmentView.findViewById(R.id.camSettingsValue1);
        cameraProgress = setupFragmentView.findViewById(R.id.camSettingsProgressBar1);
        cameraBtn = setupFragmentView.findViewById(R.id.camSettingBtn1);

        saNetworkTV = setupFragmentView.findViewById(R.id.saNetworkValues);
        saNetworkProgress = setupFragmentView.findViewById(R.id.saNetworkProgressBar);
        saNetworkBtn = setupFragmentView.findViewById(R.id.saNetworkBtn);

        saCameraTV = setupFragmentView.findViewById(R.id.saInfoValue1);
        saCameraProgress = setupFragmentView.findViewById(R.id.saInfoProgressBar1);
        saCameraBtn = setupFragmentView.findViewById(R.id.saInfoBtn1);

        networkTV = setupFragmentView.findViewById(R.id.networkSettingsValues);
        networkProgress = setupFragmentView.findViewById(R.id.networkSettingsProgressBar);
        networkBtn = setupFragmentView.findViewById(R.id.networkSettingsBtn);

        factoryDefaultBtn = setupFragmentView.findViewById(R.id.factoryDefaultsBtn);
        backBtn = setupFragmentView.findViewById(R.id.back);
        tcpAddressesBtn = setupFragmentView.findViewById(R.id.tcpAddresses);

        // Each of these buttons must have a matching case in onClick, or its taps do nothing.
        connectToNEOSBtn.setOnClickListener(this);
        rebootBtn.setOnClickListener(this);
        selectFeedsBtn.setOnClickListener(this);
        configsBtn.setOnClickListener(this);
        cameraBtn.setOnClickListener(this);
        saNetworkBtn.setOnClickListener(this);
        networkBtn.setOnClickListener(this);
        saCameraBtn.setOnClickListener(this);
        factoryDefaultBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        tcpAddressesBtn.setOnClickListener(this);
        return setupFragmentView;
    }

    /**
     * Restores the last saved address into the IP field. With no saved address, the field keeps
     * the text from the layout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String prefNEOSLastIpAddress = sharedPreferences.getString("LastIpAddress", null);

        if (prefNEOSLastIpAddress != null) {
            neosIpAddressTV.setText(prefNEOSLastIpAddress);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCheckConnectionStarted() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    neosStatusProgress.setVisibility(View.VISIBLE);

                    neosStatusTV.setText("Connecting...");
                    neosStatusTV.setTextColor(Color.YELLOW);

                    connectToNEOSBtn.setEnabled(false);
                    selectFeedsBtn.setEnabled(false);
                }
            });
        }
    }

    @Override
    public void onCheckConnectionFinished(final String response) {
        Log.d(TAG, "Connection Response: " + response);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    neosStatusProgress.setVisibility(View.GONE);
                    if (response.equals("connected")) {
                        neosStatusTV.setText("Connected");
                        neosStatusTV.setTextColor(Color.GREEN);
                        Log.d(TAG, "NEOS is connected");
                        // Starts the follow-up read of the current settings. Its progress and
                        // results are handled by the onCheckCurrentNEOSConfs and
                        // onParseStringArray callbacks below.
                        sshUtil.sendCheckCurrentNEOSConfs();
                    } else
                    {
                        Log.d(TAG, "NEOS is not connected");
                        neosStatusTV.setText("Not Connected");
                        neosStatusTV.setTextColor(Color.RED);
                        connectToNEOSBtn.setEnabled(true);
                        selectFeedsBtn.setEnabled(true);
                    }
                }
            });
        }
    }

    @Override
    public void onGetTextLeftCamera1Value(String textLeftLabel) {
    }

    @Override
    public void onGetTextLeftCamera2Value(String textLeftLabel) {
    }

    @Override
    public void onGetTextLeftCamera3Value(String textLeftLabel) {
    }

    @Override
    public void onGetFramerateCamera1Value(String framerate) {
    }

    @Override
    public void onGetFramerateCamera2Value(String framerate) {
    }

    @Override
    public void onGetFramerateCamera3Value(String framerate) {
    }

    @Override
    public void onGetQualityCamera1Value(String quality) {
    }

    @Override
    public void onGetQualityCamera2Value(String quality) {
    }

    @Override
    public void onGetQualityCamera3Value(String quality) {
    }

    @Override
    public void onGetRotateCamera1Value(String rotate) {
    }

    @Override
    public void onGetRotateCamera2Value(String rotate) {
    }

    @Override
    public void onGetAuthoritativeDHCPValue(String authoritative) {
    }

    @Override
    public void onGetNetmaskValue(String netmask) {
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
    public void onChangeNetworkIpAddressFinished(String ipAddress) {

    }

    @Override
    public void onChangeLTEStarted() {

    }

    @Override
    public void onChangeLTEFinished(boolean enabled) {

    }

    @Override
    public void onCheckCurrentNEOSConfsStarted() {
        if(activity != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    configsTV.setVisibility(View.GONE);
                    configsProgress.setVisibility(View.VISIBLE);
                    cameraTV.setVisibility(View.GONE);
                    cameraProgress.setVisibility(View.VISIBLE);
                    saNetworkTV.setVisibility(View.GONE);
                    saNetworkProgress.setVisibility(View.VISIBLE);
                    saCameraTV.setVisibility(View.GONE);
                    saCameraProgress.setVisibility(View.VISIBLE);
                    networkTV.setVisibility(View.GONE);
                    networkProgress.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onCheckCurrentNEOSConfsFinished(NEOSConfs settings) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configsBtn.setEnabled(true);
                cameraBtn.setEnabled(true);
                saNetworkBtn.setEnabled(true);
                networkBtn.setEnabled(true);
                saCameraBtn.setEnabled(true);
                factoryDefaultBtn.setEnabled(true);
                tcpAddressesBtn.setEnabled(true);
                rebootBtn.setEnabled(true);
            }
        });
    }

    @Override
    public void onCommitValuesStarted(String option) {
        switch (option)
        {
            case "overwatchConfigs":
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            configsTV.setVisibility(View.GONE);
                            configsProgress.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            case "camConfigs":
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cameraTV.setVisibility(View.GONE);
                            cameraProgress.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            case "saNetwork":
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saNetworkTV.setVisibility(View.GONE);
                            saNetworkProgress.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            case "network":
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            networkTV.setVisibility(View.GONE);
                            networkProgress.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            case "camSA":
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saCameraTV.setVisibility(View.GONE);
                            saCameraProgress.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
        }
    }


    @Override
    public void onParseStringArray(String option, String[] args) {
        String text = null;
        switch (option)
        {
            case "overwatchConfigs":
                // For example, ["b1","c1","true","false","5600"] displays as "Board Name: b1",
                // "Cam Name: c1", "Publish MCH: true", "Publish ATAK: false" and "Video Port:
                // 5600" on separate lines. It stores callsign=b1 and camera_label_1=c1.
                text = "Board Name: " + args[0] +
                        "\nCam Name: " + args[1] +
                        "\nPublish MCH: " + args[2] +
                        "\nPublish ATAK: " + args[3] +
                        "\nVideo Port: " + args[4];
                onGetValues(option,text);
                sharedPreferences.edit()
                        .putString("callsign",args[0])
                        .putString("camera_label_1",args[1])
                        .putString("publish_mch",args[2])
                        .putString("publish_atak",args[3])
                        .putString("video_port",args[4]).commit();
                break;
            case "camConfigs":
                // Indices 2 through 5 are not used. The resolution joins args[6] and args[7], so
                // "1280" and "720" display as "Resolution: 1280x720" and are stored as res_width
                // and res_height.
                text = "Framerate: " + args[0] + "\nQuality: "+ args[1] + "\nResolution: " + args[6] + "x" + args[7];
                onGetValues(option,text);
                sharedPreferences.edit()
                        .putString("stream_framerate_1", args[0])
                        .putString("stream_quality_1", args[1])
                        .putString("res_width", args[6])
                        .putString("res_height", args[7]).commit();
                break;
            case "saNetwork":
                // The nine fields are read in order: the UDP, TCP and timeout intervals, then
                // group, UDP port and TCP port for MCH, then the same three for ATAK. Each is
                // stored under the key of the same name.
                text = "UDP Interval: " + args[0] + "\nTCP Interval: "+ args[1] + "\nTimeout: " + args[2]
                        + "\nMCH UDP Group: " + args[3]+ "\nMCH UDP Port: " + args[4]+"\nMCH TCP Port: " + args[5]
                        + "\nATAK UDP Group: " + args[6] + "\nATAK UDP Port: " + args[7] + "\nATAK TCP Port: "+ args[8];
                onGetValues(option,text);
                sharedPreferences.edit()
                        .putString("udp_interval",args[0])
                        .putString("tcp_interval",args[1])
                        .putString("timeout",args[2])
                        .putString("mch_udp_group",args[3])
                        .putString("mch_udp_port",args[4])
                        .putString("mch_tcp_port",args[5])
                        .putString("atak_udp_group",args[6])
                        .putString("atak_udp_port",args[7])
                        .putString("atak_tcp_port",args[8]).commit();
                break;
            case "camSA":
                Log.d(TAG, "onParseStringArray: " + text);
               // The display uses only indices 0, 1, 7 and 8. The GPS update rate in args[9] is
               // stored but never shown.
               text = "Lat: " + args[0] + "\nLon: "+ args[1] + "\nLocation Mode: " + args[7]
                        + "\nRadio IP: " + args[8];
                onGetValues(option,text);
                sharedPreferences.edit()
                        .putString("location_mode",args[7])
                        .putString("radio_ip",args[8])
                        .putString("gps_update_rate",args[9]).commit();
                // Latitude and longitude are stored only when the location mode in args[7] is
                // "user" or the reply has exactly six fields; otherwise the stored board position
                // is left as it was.
                if(args[7].equals("user") || args.length == 6)
                {
                    sharedPreferences.edit()
                            .putString("board_latitude",args[0])
                            .putString("board_longitude",args[1])
                            .commit();
                }
                break;
            case "network":
                // The displayed order differs from the index order. Gateway comes from args[5] and
                // is shown before DHCP from args[2], and the netmask is followed by a slash and
                // the value of netmaskToCIDR.
                text = "IP Address: " + args[0] + "\nNetmask: "+args[1] +"/"+ NEOSUtils.netmaskToCIDR(args[1]) + "\nGateway: "+ args[5]+ "\nDHCP: "+ args[2]+"\nMulticast: " + args[3] + "\nUnicast: " + args[4];
                onGetValues(option,text);
                Log.d(TAG, "OnParseArrayString: " + TextUtils.join(" ",args));
                // The gateway flag starts as true and becomes false when args[6] contains "#". For
                // example, an 8-element reply with args[6]="#gw" stores false. An 11-element reply
                // with the same args[6] and args[10]="true" stores true, because the eleventh
                // field overrides it.
                boolean gatewayToggled = true;
                if(args[6].contains("#"))
                    gatewayToggled = false;
                // Replies with more than seven fields also update the local IP and netmask log;
                // those with an eleventh field take the gateway flag from its "true"/"false".
                // Any other value there counts as false.
                if(args.length > 7) {
                    // Writes the IP address and netmask to the local log if not null
                    if(args[0] != null)
                    {
                        NEOSUtils.writeIPAddressToLog(args[0]);
                    }
                    if(args[1] != null)
                    {
                        NEOSUtils.writeNetmaskToLog(args[1]);
                    }
                    String gatewayFlag = args.length > 10 ? args[10] : null;

                    if (gatewayFlag != null) {
                        gatewayToggled = gatewayFlag.equals("true");
                    }
                }
                // All six values are stored as strings. The gateway flag is stored as a boolean
                // under gateway_input_toggled.
                sharedPreferences.edit()
                        .putString("board_ip",args[0])
                        .putString("netmask",args[1])
                        .putString("authoritative_dhcp",args[2])
                        .putString("multicast",args[3])
                        .putString("unicast",args[4])
                        .putString("gateway",args[5])
                        .putBoolean("gateway_input_toggled", gatewayToggled).commit();
                break;
            default:
                break;
        }
    }

    /**
     * Ends a section's loading state: the spinner is hidden, and the text view reappears with the
     * given text. It is public and is also called by onParseStringArray for each parsed reply. An
     * option not listed leaves the screen unchanged.
     */
    public void onGetValues(String option, final String text)
    {
        switch (option)
        {
            case "overwatchConfigs":
                if(activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            configsTV.setVisibility(View.VISIBLE);
                            configsProgress.setVisibility(View.GONE);
                            configsTV.setText(text);
                        }
                    });
                }
                break;
            case "camConfigs":
                if(activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cameraTV.setVisibility(View.VISIBLE);
                            cameraProgress.setVisibility(View.GONE);
                            cameraTV.setText(text);
                        }
                    });
                }
                break;
            case "saNetwork":
                if(activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saNetworkTV.setVisibility(View.VISIBLE);
                            saNetworkProgress.setVisibility(View.GONE);
                            saNetworkTV.setText(text);
                        }
                    });
                }
                break;
            case "network":
                if(activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            networkTV.setVisibility(View.VISIBLE);
                            networkProgress.setVisibility(View.GONE);
                            networkTV.setText(text);
                        }
                    });
                }
                break;
            case "camSA":
                if(activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saCameraTV.setVisibility(View.VISIBLE);
                            saCameraProgress.setVisibility(View.GONE);
                            saCameraTV.setText(text);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onScriptFail(String option, final String text) {
        switch(option)
        {
            case "overwatchConfigs": {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            configsTV.setVisibility(View.VISIBLE);
                            configsProgress.setVisibility(View.GONE);
                            configsTV.setText(text);
                            configsTV.setTextColor(Color.RED);
                        }
                    });
                }
                break;
            }
            case "camConfigs": {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cameraTV.setVisibility(View.VISIBLE);
                            cameraProgress.setVisibility(View.GONE);
                            cameraTV.setText(text);
                            cameraTV.setTextColor(Color.RED);
                        }
                    });
                }
                break;
            }
            case "saNetwork": {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saNetworkTV.setVisibility(View.VISIBLE);
                            saNetworkProgress.setVisibility(View.GONE);
                            saNetworkTV.setText(text);
                            saNetworkTV.setTextColor(Color.RED);
                        }
                    });
                }
                break;
            }
            case "network": {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            networkTV.setVisibility(View.VISIBLE);
                            networkProgress.setVisibility(View.GONE);
                            networkTV.setText(text);
                            networkTV.setTextColor(Color.RED);
                        }
                    });
                }
                break;
            }
            case "camSA": {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saCameraTV.setVisibility(View.VISIBLE);
                            saCameraProgress.setVisibility(View.GONE);
                            saCameraTV.setText(text);
                            saCameraTV.setTextColor(Color.RED);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onConnectionIssue() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Could not connect.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onChangeStreamCallback() {
    }

    @Override
    public void onSensorSelected(String sensorIpAddress) {
        neosIpAddressTV.setText(sensorIpAddress);
    }
}
