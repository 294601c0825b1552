/*
 * Runs the main screen: a row of six image buttons above a video stream area, swapping child
 * fragments into its containers as buttons are clicked or callbacks arrive. initialize must run
 * before the view is created, because onCreateView reads the stored resources, preferences and
 * reticle flag without null checks. If both a camera URL and a port are stored, the stream view
 * loads at once. Otherwise the feeds dialog opens with this fragment as its callback, and a later
 * onPreferenceChanged or onChangeStreamCallback loads the stream.
 */
package com.galreza.neos.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galreza.neos.R;
import com.galreza.neos.objects.IOnPreferenceChangedCallback;
import com.galreza.neos.utils.NEOSDialogUtils;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

public class ParentFragment extends Fragment
        implements View.OnClickListener, IChangeStreamCallback, IOnPreferenceChangedCallback, IOnReleaseButton {
    private final static String TAG = "ParentFragment";

    private Context context;
    private Resources resources;
    private SharedPreferences sharedPreferences;
    /**
     * When true, onCreateView hides all six buttons, and the value is passed on to every stream
     * view and settings fragment built from this fragment.
     */
    private boolean configureReticle;
    private View view;

    private ImageButton settingBtn;
    private ImageButton feedsBtn;
    private ImageButton reticleSettingsBtn;
    private ImageButton paletteBtn;
    private ImageButton reticleBtn;
    private ImageButton filesBtn;

    /**
     * Keeps its arguments in fields rather than in a Bundle, so they are lost if the framework
     * recreates the fragment without this call; setRetainInstance on the child fragments keeps
     * their instances, and so their fields, across configuration changes.
     */
    public void initialize (Context context, Resources resources, SharedPreferences sharedPreferences,
                            boolean configureReticle) {
        this.context = context;
        this.resources = resources;
        this.sharedPreferences = sharedPreferences;
        this.configureReticle = configureReticle;
    }

    private void showFiles () {
        FilesFragment fileFragment = new FilesFragment();
        // The files screen always opens on the RECORDINGS1 tab and goes into
        // parentFragmentContainer, not the inner stream container used by the stream view.
        fileFragment.initialize(this.context, getActivity(), this.resources, this.sharedPreferences, FilesFragment.TabState.RECORDINGS1);
        fileFragment.setRetainInstance(true);

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.parentFragmentContainer, fileFragment);
        // commitAllowingStateLoss lets the swap run even after the activity has saved its state,
        // accepting that the change may be dropped if that saved state is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showViewStreamFragment () {
        ViewStreamFragment viewFragment = new ViewStreamFragment();
        // Each call builds a fresh stream view from the current preferences and the
        // configureReticle field, so a new colour or feed takes effect by replacing the old view.
        viewFragment.initialize(this.context, getActivity(), resources, this.sharedPreferences, this, configureReticle);
        viewFragment.setRetainInstance(true);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.videoStreamFragmentContainer, viewFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Hides the buttons, then loads a stream view with the reticle flag forced to true without
     * changing the field, so a later onChangeStreamCallback or onPreferenceChanged rebuilds the
     * view with the field's value instead.
     */
    private void configureReticle () {
        getActivity().runOnUiThread (new Runnable() {
            @Override
            public void run() {
                settingBtn.setVisibility(View.GONE);
                feedsBtn.setVisibility(View.GONE);
                reticleSettingsBtn.setVisibility(View.GONE);
                paletteBtn.setVisibility(View.GONE);
                reticleBtn.setVisibility(View.GONE);
                filesBtn.setVisibility(View.GONE);
            }
        });

        ViewStreamFragment viewFragment = new ViewStreamFragment();
        viewFragment.initialize(this.context, getActivity(), resources, this.sharedPreferences, this, true);
        viewFragment.setRetainInstance(true);

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.videoStreamFragmentContainer, viewFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Settings go into parentFragmentContainer, taking the place of whatever that container holds,
     * with the reticle flag passed through.
     */
    private void showSettings () {
        NEOSPreferenceFragment moptPreferenceFragment = new NEOSPreferenceFragment();
        moptPreferenceFragment.initialize(this.context, this.resources, this.sharedPreferences, configureReticle);
        moptPreferenceFragment.setRetainInstance(true);

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.parentFragmentContainer, moptPreferenceFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Rebuilds the stream view using the current configureReticle field.
     */
    @Override
    public void onChangeStreamCallback() {
        showViewStreamFragment();
    }

    @Override
    public void onSensorSelected(String sensorIpAddress) {

    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onDestroy () {
        super.onDestroy();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public void onPause () {
        super.onPause();
    }

    public void onResume () {
        super.onResume();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "creating view");
        if (container != null)
            container.removeAllViews();

        this.view = inflater.inflate(resources.
                        getLayout(R.layout.parent_fragment_view),
                null);

        this.settingBtn = this.view.findViewById(R.id.settings);
        this.filesBtn = this.view.findViewById(R.id.filesButton);

        this.feedsBtn = this.view.findViewById(R.id.feedsButton);
        this.reticleSettingsBtn = this.view.findViewById(R.id.reticleSettingsButton);
        this.paletteBtn = this.view.findViewById(R.id.palletButton);
        this.reticleBtn = this.view.findViewById(R.id.reticleButton);
        this.feedsBtn.setOnClickListener(this);
        this.settingBtn.setOnClickListener(this);
        this.reticleSettingsBtn.setOnClickListener(this);
        this.paletteBtn.setOnClickListener(this);
        this.reticleBtn.setOnClickListener(this);
        this.filesBtn.setOnClickListener(this);

        // These six buttons are the same ones configureReticle hides, so a new button must be
        // added to both lists.
        if (configureReticle) {
            settingBtn.setVisibility(View.GONE);
            feedsBtn.setVisibility(View.GONE);
            reticleSettingsBtn.setVisibility(View.GONE);
            paletteBtn.setVisibility(View.GONE);
            reticleBtn.setVisibility(View.GONE);
            filesBtn.setVisibility(View.GONE);
        } else {
            settingBtn.setVisibility(View.VISIBLE);
            feedsBtn.setVisibility(View.VISIBLE);
            reticleSettingsBtn.setVisibility(View.VISIBLE);
            paletteBtn.setVisibility(View.VISIBLE);
            reticleBtn.setVisibility(View.VISIBLE);
            filesBtn.setVisibility(View.VISIBLE);
        }

        // Both keys must be present; an empty string still counts as present and takes the stream
        // branch.
        String cameraUrl = sharedPreferences.getString("neos_camera_url", null);
        String port = sharedPreferences.getString("neos_camera_port", null);

        if (cameraUrl != null && port != null) {
            showViewStreamFragment();
        } else {
            new IOnPreferenceChangedCallback() {
                @Override
                public void onPreferenceChanged() {
                    showViewStreamFragment();
                }
            };

            // This fragment is passed as the dialog's callback; both onPreferenceChanged and
            // onChangeStreamCallback load the stream view once a feed is chosen.
            NEOSDialogUtils.showNEOSFeeds(this.context, getActivity(), this.resources, this.sharedPreferences,
                    this);
        }

        Log.d(TAG, "View Created");
        return this.view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here, which this fragment never registers, fall through to the default
        // and do nothing.
        switch (v.getId()){
            case R.id.feedsButton:
                NEOSDialogUtils.showNEOSFeeds (this.context, getActivity(), this.resources, this.sharedPreferences, this);
                break;
            case R.id.palletButton:
                showColorPicker();
                break;
            case R.id.reticleButton:
                // The button stays disabled until releaseButton is called; this fragment is passed
                // for two callback parameters of the reticle dialog helper.
                reticleBtn.setEnabled(false);
                NEOSDialogUtils.showSelectReticleFileView (this.context, getActivity(), this.resources, this.sharedPreferences,
                        this, this);
                break;
            case R.id.settings:
                showSettings();
                break;
            case R.id.reticleSettingsButton:
                configureReticle();
                break;
            case R.id.filesButton:
                showFiles();
                break;
            default:
                break;
        }
    }

    /**
     * The start colour comes from the stored preference. Picking a colour only shows a toast, for
     * example Color.GREEN (0xFF00FF00) shows "Color Selected: 0xff00ff00". OK stores the colour
     * and rebuilds the stream view, and Cancel changes nothing.
     */
    private void showColorPicker() {
        // Show the color picker dialog
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            // The fallback, opaque green, must match the default the stream view reads.
            int initialColor = sharedPreferences.getInt("neos_selected_color", Color.GREEN);

            ColorPickerDialogBuilder
                    .with(context)
                    .setTitle("Choose color")
                    .initialColor(initialColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                    .density(12)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int selectedColor) {
                            Toast.makeText(context, "Color Selected: 0x" + Integer.toHexString(selectedColor),
                                    Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setPositiveButton("OK", new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            // commit writes synchronously on this thread, so the preference
                            // already holds the new colour when the next line rebuilds the stream
                            // view.
                            sharedPreferences.edit().putInt("neos_selected_color", selectedColor).commit();
                            showViewStreamFragment();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .build()
                    .show();
            }
        });
    }
    @Override
    public void onPreferenceChanged() {
        showViewStreamFragment();
    }

    @Override
    public void releaseButton() {
        // The check makes repeated calls harmless; only the reticle button is affected.
        if (!reticleBtn.isEnabled())
            reticleBtn.setEnabled(true);
    }
}
