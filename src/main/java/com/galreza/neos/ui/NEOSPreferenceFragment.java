/*
 * Runs the settings screen: it inflates a preference layout, fills it from SharedPreferences
 * (snapshot format, JPEG compression amount, reticle file name), and writes defaults for format
 * and compression when they are missing. Every button in the layout routes through the single
 * onClick switch, which opens a dialog or swaps in another fragment. initialize must run before
 * the view is created, because onCreateView and every dialog read the context, resources and
 * sharedPreferences fields it sets. The format radio group and the compression dialog share
 * compressionAmountBtn, which is enabled only while jpg is chosen. Board configuration takes two
 * steps: a warning dialog kept in configurationAlertDialog, whose continue button comes back
 * through onClick to showBoardConfiguration, which closes it.
 */
package com.galreza.neos.ui;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galreza.neos.R;
import com.galreza.neos.objects.IOnPreferenceChangedCallback;
import com.galreza.neos.utils.NEOSDialogUtils;
import com.galreza.neos.utils.NEOSUtils;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class NEOSPreferenceFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Set in onCreateView, then read by onCheckedChanged and the compression dialog, so both need
     * the view to exist first.
     */
    private Button compressionAmountBtn;
    /**
     * Assigned by showConfirmBoardConfigurationDialog and dismissed by showBoardConfiguration. The
     * continue button that triggers the dismiss only exists inside this dialog, so the field is
     * set by the time it is used.
     */
    private AlertDialog configurationAlertDialog;
    /**
     * context, resources and sharedPreferences stay null until initialize is called, and no method
     * here checks for that.
     */
    private Context context;
    private Resources resources;
    private SharedPreferences sharedPreferences;
    /**
     * Passed on to the ParentFragment built by the back button and to SetupFragment.
     * showReticleConfigureView ignores it and passes true.
     */
    private boolean configureReticle;
    /**
     * Updated again by the reticle file callback after a new file is chosen.
     */
    private TextView reticleFileTV;
    private static final String TAG = "NEOSPrefFragment";


    /**
     * Stores the dependencies without copying or validating them; call it right after construction
     * and before the fragment is attached.
     */
    public void initialize(Context context, Resources resources, SharedPreferences sharedPreferences, boolean configureReticle) {
        this.context = context;
        this.resources = resources;
        this.sharedPreferences = sharedPreferences;
        this.configureReticle = configureReticle;
    }

    /**
     * Opens the shared camera setup view with a callback that does nothing, so nothing on this
     * screen is redrawn afterwards.
     */
    private void showCameraSetup() {
        IOnPreferenceChangedCallback preferenceChangedCallback = new IOnPreferenceChangedCallback() {
            @Override
            public void onPreferenceChanged() {

            }
        };
        NEOSDialogUtils.showCameraSetupView(context, getActivity(), resources, sharedPreferences, preferenceChangedCallback);
    }
    /**
     * Replaces whatever R.id.fragmentContainer holds with a fresh ParentFragment that carries the
     * same configureReticle flag. It passes the fragment's own getResources() rather than the
     * stored resources field. setRetainInstance applies to this fragment, not the new one.
     * commitAllowingStateLoss lets the swap run even after the activity state has been saved, but
     * then the swap can be lost if that state is restored.
     */
    private void showParentFragment() {
        ParentFragment parentFragment = new ParentFragment();
        parentFragment.initialize(context, getResources(), sharedPreferences, configureReticle);
        setRetainInstance(true);

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.replace(R.id.fragmentContainer, parentFragment);
        transaction.commitAllowingStateLoss();
    }
    /**
     * Same swap as showParentFragment, except the new ParentFragment is always told to configure
     * the reticle.
     */
    private void showReticleConfigureView() {
        ParentFragment parentFragment = new ParentFragment();
        parentFragment.initialize(context, getResources(), sharedPreferences, true);
        setRetainInstance(true);

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.replace(R.id.fragmentContainer, parentFragment);
        transaction.commitAllowingStateLoss();

    }

    /**
     * The warning dialog is dismissed first so it does not stay over the new fragment. The setup
     * fragment goes into R.id.preferencesContainer through the activity's fragment manager, not
     * into fragmentContainer like the back navigation, and the new fragment is the one retained
     * across configuration changes.
     */
    private void showBoardConfiguration() {

        configurationAlertDialog.dismiss();

        SetupFragment configureBoardFragment = new SetupFragment();
        configureBoardFragment.initialize(context, getActivity(), resources, sharedPreferences, configureReticle);
        configureBoardFragment.setRetainInstance(true);

        FragmentManager manager = getActivity().getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.replace(R.id.preferencesContainer, configureBoardFragment);
        transaction.commitAllowingStateLoss();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Clears the container before returning the new view, so views left there by an earlier
        // fragment do not stack under this one.
        container.removeAllViews();
        // Inflated with a null root, so the container's layout params are not applied here; the
        // fragment system attaches the view later.
        View view = inflater.inflate(resources.getLayout(R.layout.preference_view), null);
        reticleFileTV = view.findViewById(R.id.reticleFileValue);
        Button about = view.findViewById(R.id.about);
        about.setOnClickListener(this);
        Button configureBoard = view.findViewById(R.id.boardConfigBtn);
        configureBoard.setOnClickListener(this);
        Button cameraSetupBtn = view.findViewById(R.id.cameraSetupBtn);
        cameraSetupBtn.setOnClickListener(this);
        Button userGuideBtn = view.findViewById(R.id.pdfButton);
        userGuideBtn.setOnClickListener(this);
        Button setupGuideBtn = view.findViewById(R.id.pdfSetupButton);
        setupGuideBtn.setOnClickListener(this);
        RadioGroup format = view.findViewById(R.id.format_options);
        format.setOnCheckedChangeListener(this);
        // The two radio buttons get no listeners of their own; checking either one reaches
        // onCheckedChanged through the group listener set just above.
        RadioButton jpg = view.findViewById(R.id.jpg);
        RadioButton png = view.findViewById(R.id.png);
        Button reticleFileBtn = view.findViewById(R.id.reticleFileBtn);
        reticleFileBtn.setOnClickListener(this);
        Button reticleConfigBtn = view.findViewById(R.id.reticleConfigBtn);
        reticleConfigBtn.setOnClickListener(this);
        Button colorButton = view.findViewById(R.id.colorConfigBtn);
        colorButton.setOnClickListener(this);
        Button back = view.findViewById(R.id.back);
        back.setOnClickListener(this);
        compressionAmountBtn = view.findViewById(R.id.compressionButton);
        compressionAmountBtn.setOnClickListener(this);
        // Format and compression default to null so the branches below can tell a missing key and
        // write a default. The reticle file instead defaults to a display name.
        String snapShotFormat = sharedPreferences.getString("snap_shot_format", null);
        String compressionAmount = sharedPreferences.getString("snap_shot_compression_amount", null);
        String reticleFile = sharedPreferences.getString("neos_reticle_file", "No Reticle.png");

        // The group listener is already attached, so checking jpg here also runs onCheckedChanged,
        // which writes "jpg" again and enables compressionAmountBtn. A stored value that is
        // neither "jpg" nor "png" leaves no radio checked and the button in its layout state.
        if(snapShotFormat == null) {
            Log.d(TAG, "Format is null");
            sharedPreferences.edit().putString("snap_shot_format", "jpg").commit();
            jpg.setChecked(true);
        } else {
            Log.d(TAG, "Format: " + snapShotFormat);
            if(snapShotFormat.equals("jpg")) {
                jpg.setChecked(true);
                compressionAmountBtn.setEnabled(true);
            } else if(snapShotFormat.equals("png")) {
                png.setChecked(true);
                compressionAmountBtn.setEnabled(false);
            }
        }

        // A missing amount is stored as "25". A stored "80" is shown as "Amount: 80%". commit
        // writes synchronously, so later reads in this fragment see the default.
        if(compressionAmount == null) {
            Log.d(TAG, "compression is null");
            sharedPreferences.edit().putString("snap_shot_compression_amount", "25").commit();
            String text = "Amount: 25%";
            compressionAmountBtn.setText(text);
        } else {
            Log.d(TAG, "compression: "+compressionAmount);
            String text = "Amount: " + compressionAmount + "%";
            compressionAmountBtn.setText(text);
        }

        if(reticleFile == null) {
            Log.d(TAG, "Reticle File is null");
            sharedPreferences.edit().putString("neos_reticle_file", "No Reticle.png").commit();
            reticleFileTV.setText("No Reticle.png");

        } else {
            reticleFileTV.setText(reticleFile);
        }



        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Dispatches on the clicked view's id. continueButton is not part of preference_view; it lives
     * in the warning dialog layout, which registers this fragment as its listener. Ids not listed
     * are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about:
                showAboutDialog();
                break;
            case R.id.back:
                showParentFragment();
                break;
            case R.id.boardConfigBtn:
                showConfirmBoardConfigurationDialog();
                break;
            case R.id.cameraSetupBtn:
                showCameraSetup();
                break;
            case R.id.colorConfigBtn:
                showColorPicker();
                break;
            case R.id.compressionButton:
                showCompressionAmountDialog();
                break;
            case R.id.continueButton:
                showBoardConfiguration();
                break;
            case R.id.pdfButton:
                // The stored context inflates the PDF layout and the activity hosts the dialog.
                showPDF(context, getActivity());
                break;
            case R.id.pdfSetupButton:
                showSetupPDF(context, getActivity());
                break;
            case R.id.reticleConfigBtn:
                showReticleConfigureView();
                break;
            case R.id.reticleFileBtn:
                showSelectReticleFileDialog();
                break;
        }
    }

    /**
     * Each change is written at once with a synchronous commit. jpg enables the compression button
     * and png disables it, keeping the button in step with the saved format.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.jpg: {
                sharedPreferences.edit().putString("snap_shot_format", "jpg").commit();
                compressionAmountBtn.setEnabled(true);
                break;
            }
            case R.id.png: {
                sharedPreferences.edit().putString("snap_shot_format", "png").commit();
                compressionAmountBtn.setEnabled(false);
                break;
            }
        }
    }

    /**
     * The dialog is built inside runOnUiThread on the activity. It opens on the stored color, or
     * Color.GREEN when none is stored.
     */
    private void showColorPicker() {
       getActivity().runOnUiThread(new Runnable() {
           @Override
           public void run() {
               final int selectedColor = sharedPreferences.getInt("neos_selected_color", Color.GREEN);
               ColorPickerDialogBuilder
                    .with(context)
                    .setTitle("Choose color")
                    .initialColor(selectedColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                    .density(12)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int selectedColor) {
                            Toast.makeText(context, "Color Selected: 0x"+Integer.toHexString(selectedColor), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setPositiveButton("ok", new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            sharedPreferences.edit().putInt("neos_selected_color", selectedColor).commit();
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .build()
                    .show();
           }
       });

    }

    private void showSelectReticleFileDialog() {
        // Runs after the shared reticle view changes the preference. It reads the key again and
        // refreshes the file name label, so the label matches what was saved.
        IOnPreferenceChangedCallback preferenceChangedCallback = new IOnPreferenceChangedCallback() {
            @Override
            public void onPreferenceChanged() {
                String reticleFile = sharedPreferences.getString("neos_reticle_file", "No Reticle.png");
                if (reticleFile != null) {
                    reticleFileTV.setText(reticleFile);
                }
            }
        };
        NEOSDialogUtils.showSelectReticleFileView(context, getActivity(), resources, sharedPreferences, preferenceChangedCallback);
    }

    private void showCompressionAmountDialog() {

        // The dialog is not cancelable, so only Cancel or a valid Confirm closes it.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.change_jpg_compression_dialog), null);
        EditText compressionAmountET = view.findViewById(R.id.compressionAmount);
        // A stored amount pre-fills the field; with none stored the field keeps its layout
        // default.
        String compressionAmount = sharedPreferences.getString("snap_shot_compression_amount", null);

        if(compressionAmount != null) {
            compressionAmountET.setText(compressionAmount);
        }

        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));

        alertDialog.setTitle("Compression Amount");
        alertDialog.setView(view);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        // Set a cancel button for the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss the dialog if the cancel button is clicked.
                dialog.dismiss();
            }
        });


        // Set a confirm button for the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // getButton only returns the button once the dialog is showing, which is why the
                // handler is swapped inside onShow and not before show.
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setText("Confirm");
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An empty field shows a toast and keeps the dialog open.
                        if(compressionAmountET.getText().toString().length() <= 0) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Enter a compression amount", Toast.LENGTH_SHORT).show();
                                }
                            });

                        } else {
                            // Both ends are inclusive: "0" and "100" are accepted, "101" shows the
                            // range toast and keeps the dialog open, as does a number too long for
                            // an int.
                            int amount;
                            try {
                                amount = Integer.parseInt(compressionAmountET.getText().toString());
                            } catch (NumberFormatException e) {
                                amount = -1;
                            }
                            if(amount >= 0 && amount <= 100) {
                                alertDialog.dismiss();
                                // The raw text is stored, not the parsed number, so "007" passes
                                // the range check and is saved and shown as "Amount: 007%".
                                String newCompressionAmount = compressionAmountET.getText().toString();
                                sharedPreferences.edit().putString("snap_shot_compression_amount", newCompressionAmount).commit();
                                String text = "Amount: " + newCompressionAmount + "%";
                                compressionAmountBtn.setText(text);
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "Enter a number between 0 - 100", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }
                    }
                });
            }
        });

        alertDialog.show();

    }

    /**
     * Builds the message from the about string resource plus a fixed build line. It is not
     * cancelable, so only Close dismisses it.
     */
    private void showAboutDialog() {

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));

        StringBuilder builder = new StringBuilder();
        builder.append(resources.getString(R.string.about_string));
        builder.append("\n\n");
        builder.append("Build Number: ");
        builder.append("1.0-B:202410202331.debug");

        alertDialog.setTitle("About");
        alertDialog.setMessage(builder.toString());
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        // Set a close button for the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss the dialog if the close button is clicked.
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }

    /**
     * Builds a new warning dialog on each call and keeps it in the field, replacing any earlier
     * one.
     */
    private void showConfirmBoardConfigurationDialog() {

        configurationAlertDialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.board_configure_warning_dialog), null);
        ToggleButton switch1 = view.findViewById(R.id.switch1);
        ToggleButton switch2 = view.findViewById(R.id.switch2);
        Button continueBtn = view.findViewById(R.id.continueButton);
        // Clicks on continue go to this fragment's onClick, which calls showBoardConfiguration.
        continueBtn.setOnClickListener(this);
        // Shared by both toggles, and each change checks both states. With switch1 on and switch2
        // off, continue is hidden; turning both on shows it; turning either one off again hides
        // it.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(switch1.isChecked() && switch2.isChecked()) {
                    continueBtn.setVisibility(View.VISIBLE);
                } else {
                    continueBtn.setVisibility(View.GONE);
                }
            }
        };
        switch1.setOnCheckedChangeListener(checkedChangeListener);
        switch2.setOnCheckedChangeListener(checkedChangeListener);

        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));

        configurationAlertDialog.setTitle("Warning");
        configurationAlertDialog.setView(view);
        configurationAlertDialog.setIcon(drawable);
        configurationAlertDialog.setCancelable(false);

        // Set a cancel button for the dialog.
        configurationAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss the dialog if the cancel button is clicked.
                dialog.dismiss();
            }
        });

        configurationAlertDialog.show();

    }

    /**
     * The layout is inflated with layoutContext so its resources can be found, and the dialog is
     * built with dialogContext so it opens in that window.
     */
    public static void showPDF(Context layoutContext, Context dialogContext) {

        // Only the parentFragmentContainer subview becomes the dialog content; the PDFView found
        // inside it carries the document.
        View view = LayoutInflater.from(layoutContext).inflate(R.layout.pdf_view, null);
        View layout = view.findViewById(R.id.parentFragmentContainer);
        PDFView pdfView = view.findViewById(R.id.pdfView);


        // The file name is fixed, inside the directory given by NEOSUtils.getPdfFilesDir().
        File pdfFile = new File(NEOSUtils.getPdfFilesDir(), "NEOS_Standalone_User_Guide.pdf");

        // Loading starts before the dialog is shown, so the view renders once it is attached.
        pdfView.fromFile(pdfFile).load();

        final AlertDialog alertDialog = new AlertDialog.Builder(dialogContext).create();
        alertDialog.setTitle("User Guide");
        alertDialog.setView(layout);
        // Not cancelable, so the Close button is the only way out.
        alertDialog.setCancelable(false);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        alertDialog.show();
    }

    /**
     * Same as showPDF except for the file name and the title. Both take the layout context and the
     * dialog context separately, and onClick passes them in the same order.
     */
    public static void showSetupPDF(Context layoutContext, Context dialogContext) {

        View view = LayoutInflater.from(layoutContext).inflate(R.layout.pdf_view, null);
        View layout = view.findViewById(R.id.parentFragmentContainer);
        PDFView pdfView = view.findViewById(R.id.pdfView);


        File pdfFile = new File(NEOSUtils.getPdfFilesDir(), "neos_setup_mil.pdf");

        pdfView.fromFile(pdfFile).load();

        final AlertDialog alertDialog = new AlertDialog.Builder(dialogContext).create();
        alertDialog.setTitle("Setup Guide");
        alertDialog.setView(layout);
        alertDialog.setCancelable(false);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }
}
