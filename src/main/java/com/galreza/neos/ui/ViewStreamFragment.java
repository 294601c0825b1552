/*
 * Displays a camera's MJPEG video stream on a SurfaceView with an adjustable reticle image laid
 * over it. In normal mode it offers snapshot and record buttons, and in configure mode it offers
 * buttons that move and scale the reticle instead. The host must call initialize before the view
 * is created, because onCreateView reads the preferences, resources and activity stored there.
 * Once the surface exists, videoStart builds a render thread and a StreamReadAsyncTask that opens
 * the HTTP stream and hands it to the thread. Each state change is posted by name to
 * mjpegViewHandler, which enables or disables the buttons. The reticle offset and scale live in
 * SharedPreferences as strings: working keys change live, and last_known keys are written on
 * confirm.
 */
package com.galreza.neos.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galreza.neos.R;
import com.galreza.neos.network.NetworkManager;
import com.galreza.neos.objects.IOnSensorMetaDataChanged;
import com.galreza.neos.objects.SensorMetaData;
import com.galreza.neos.objects.SensorMetaDataManager;
import com.galreza.neos.simplemjpegview.ISnapShotCallback;
import com.galreza.neos.simplemjpegview.IVideoRecordCallback;
import com.galreza.neos.simplemjpegview.MjpegCallback;
import com.galreza.neos.simplemjpegview.MjpegInputStream;
import com.galreza.neos.simplemjpegview.MjpegViewThread;
import com.galreza.neos.utils.NEOSUtils;
import com.galreza.neos.utils.ssh.SSHUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The fragment is handed to MjpegViewThread as the snapshot callback, to NetworkManager as the
 * record callback, and to SensorMetaDataManager as a sensor listener, so its callback methods can
 * run off the UI thread and post their UI work through the activity.
 */
public class ViewStreamFragment extends Fragment implements SurfaceHolder.Callback2, View.OnClickListener, ISnapShotCallback, IVideoRecordCallback, IOnSensorMetaDataChanged {
    private static final String TAG = "ViewStreamFragment";

    private Context context;
    private Activity activity;
    private Resources resources;
    private SharedPreferences sharedPreferences;
    /**
     * Called from onPostExecute when the render thread cannot be started, so the host can rebuild
     * the stream.
     */
    private IChangeStreamCallback changeStreamListener;
    /**
     * Set in initialize; when true onCreateView shows the reticle adjustment buttons and hides
     * snapshot and record, and when false it does the reverse.
     */
    private boolean configureReticle;

    /**
     * Matched against sensor UIDs in onSensorUpdated; keeps Unknown when no sensor was selected at
     * the time the view was created.
     */
    private String currentlySelectedUID = "Unknown";

    private TextView videoStatus;
    private ImageButton snapshotBtn;
    private ImageButton recordStopRecordBtn;
    /**
     * The four drawables are decoded once in onCreateView and swapped onto the two buttons as
     * their state changes.
     */
    private BitmapDrawable snapshot;
    private BitmapDrawable snapshotDisabled;
    private BitmapDrawable record;
    private BitmapDrawable recordStop;
    private ImageView reticleView;
    private int selectedColor;
    private View view;

    private ProgressBar progressBar;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Created lazily by setThread and set back to null by videoStop, so a later videoStart builds
     * a fresh thread rather than restarting one that has ended.
     */
    private MjpegViewThread mjpegViewThread = null;
    /**
     * Receives state names from alertState; it is only set by videoStart, so no state is posted
     * before the first start.
     */
    private Handler handler = null;
    /**
     * Opened by the reader task on success, and closed either by the CONNECTION_ERROR callback or
     * by videoStop.
     */
    private MjpegInputStream mjpegInputStream = null;
    private StreamReadAsyncTask streamReaderAsyncTask = null;
    /**
     * True from the moment the reader task begins until a connection succeeds or videoStop runs;
     * while it is true videoStart does nothing, which blocks a second connection attempt,
     * including one after a failed attempt.
     */
    private boolean suspending = false;
    /**
     * Written from the UI thread, the reader task's worker thread and the render thread's
     * callback; alertState sends whatever value it holds at that moment.
     */
    private State state;
    private static final int STREAM_STATE_STOPPED = 0;
    private static final int STREAM_STATE_PREPARED = 1;
    private static final int STREAM_STATE_PLAYING = 2;
    /**
     * Static, so every instance of this fragment shares it; it becomes playing on CONNECTED and
     * stopped on STOPPING_PROGRESS, and it decides whether the snapshot callbacks re-enable the
     * button.
     */
    private static int streamPlayState = STREAM_STATE_STOPPED;

    /**
     * Values for MjpegViewThread.displayMode; setThread selects SIZE_FIT for each new thread.
     */
    public static final int SIZE_FIT = 1;
    public static final int SIZE_FULL = 2;

    /**
     * Milliseconds a direction button must stay pressed before it switches from a one-pixel step
     * to repeating five-pixel steps.
     */
    private static final long LONG_PRESS_THRESHOLD = 500;
    private Runnable longPressRunnableUp;
    private Runnable longPressRunnableDown;
    private Runnable longPressRunnableLeft;
    private Runnable longPressRunnableRight;

    public enum RecorderState {
        RECORDING,
        NOTRECORDING
    }

    /**
     * Both ordinals and names matter. The render thread reports states as integers that
     * onStateChange maps with State.values(), so 3 means CONNECTION_ERROR. mjpegViewHandler
     * switches on the names, so reordering or renaming a constant breaks one path or the other.
     */
    public enum State {
        DISCONNECTED,
        CONNECTION_PROGRESS,
        CONNECTED,
        CONNECTION_ERROR,
        STOPPING_PROGRESS
    }

    /**
     * Tracked only in this fragment; toggleRecord flips it before contacting NetworkManager, and
     * onPause uses it to stop an active recording.
     */
    private RecorderState currentRecordState = RecorderState.NOTRECORDING;

    /**
     * Must run before the fragment's view is created; every preference, resource and UI-thread
     * access in this class goes through the references stored here.
     */
    public void initialize (Context context, Activity activity, Resources resources, SharedPreferences sharedPreferences, IChangeStreamCallback listener, boolean configureReticle) {
        this.context = context;
        this.activity = activity;
        this.resources = resources;
        this.sharedPreferences = sharedPreferences;
        this.changeStreamListener = listener;
        this.configureReticle = configureReticle;
    }

    public void reticleUp () {
        // Translation offsets are stored as integer strings. A press moves the reticle one pixel
        // up, so a stored 0 becomes -1, which is applied to the view and written back at once with
        // commit.
        String translationY = sharedPreferences.getString("neos_translation_y", "0");
        int currentTranslation = Integer.parseInt(translationY);

        currentTranslation--;

        reticleView.setTranslationY(currentTranslation);
        sharedPreferences.edit().putString("neos_translation_y", String.valueOf(currentTranslation)).commit();
    }

    public void reticleLongUp () {
        // Called every 10 ms while the up button is held past the threshold; each call moves five
        // pixels, so a stored -1 becomes -6.
        String translationY = sharedPreferences.getString("neos_translation_y", "0");
        int currentTranslation = Integer.parseInt(translationY);

        currentTranslation -= 5;

        reticleView.setTranslationY(currentTranslation);
        sharedPreferences.edit().putString("neos_translation_y", String.valueOf(currentTranslation)).commit();
    }

    /**
     * Runs the delayed long-press runnable on the looper of the thread that built this fragment,
     * normally the UI thread.
     */
    private final Handler upHandler = new Handler();
    /**
     * Set when the delayed runnable fires, so that releasing the button after a long press does
     * not also add a one-pixel step.
     */
    private boolean isLongPressUp = false;
    View.OnTouchListener upOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // DOWN schedules the long press. UP or CANCEL removes any pending or repeating
            // runnable and, if the threshold was never reached, performs the one-pixel step.
            // Returning true consumes the gesture, so the step here comes from this listener
            // rather than from onClick.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The runnable is kept in a field so that performLongPressActionUp can repost
                    // the same object and removeCallbacks can cancel it.
                    upHandler.postDelayed(longPressRunnableUp = new Runnable() {
                        @Override
                        public void run() {
                            isLongPressUp = true;
                            performLongPressActionUp();
                        }
                    }, LONG_PRESS_THRESHOLD);

                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    upHandler.removeCallbacks(longPressRunnableUp);

                    if (!isLongPressUp) {
                        performShortPressActionUp();
                    }

                    // Cleared for the next press, whichever path ran.
                    isLongPressUp = false;

                    return true;
            }
            return false;
        }
    };


    private void performLongPressActionUp() {
        // Moves the reticle, then reposts the same runnable 10 ms later, so the repeat continues
        // until UP or CANCEL removes it. One extra second of holding gives up to about 100 steps
        // of five pixels, fewer if the handler is delayed.
        reticleLongUp();
        upHandler.postDelayed(longPressRunnableUp, 10);
    }

    private void performShortPressActionUp() {
        reticleUp();
    }

    public void reticleDown () {
        // Mirror of reticleUp on the same key; a positive translation moves the view down, so a
        // stored 0 becomes 1.
        String translationY = sharedPreferences.getString("neos_translation_y", "0");
        int currentTranslation = Integer.parseInt(translationY);

        currentTranslation++;

        reticleView.setTranslationY(currentTranslation);
        sharedPreferences.edit().putString("neos_translation_y", String.valueOf(currentTranslation)).commit();
    }

    // Long Down Longpress
    public void reticleLongDown () {
        // Five pixels per call during a long press on the down button, so 1 becomes 6.
        String translationY = sharedPreferences.getString("neos_translation_y", "0");
        int currentTranslation = Integer.parseInt(translationY);

        currentTranslation += 5;

        reticleView.setTranslationY(currentTranslation);
        sharedPreferences.edit().putString("neos_translation_y", String.valueOf(currentTranslation)).commit();
    }

    /**
     * Each direction has its own handler, flag and runnable, so presses on different buttons do
     * not cancel each other's repeats.
     */
    private final Handler downHandler = new Handler();
    private boolean isLongPressDown = false;
    View.OnTouchListener downOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Same press logic as the up listener, driving the down actions instead.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downHandler.postDelayed(longPressRunnableDown = new Runnable() {
                        @Override
                        public void run() {
                            isLongPressDown = true;
                            performLongPressActionDown();
                        }
                    }, LONG_PRESS_THRESHOLD);

                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    downHandler.removeCallbacks(longPressRunnableDown);

                    if (!isLongPressDown) {
                        performShortPressActionDown();
                    }

                    isLongPressDown = false;

                    return true;
            }
            return false;
        }
    };

    private void performLongPressActionDown() {
        reticleLongDown();
        // Repeats every 10 ms until the touch ends and the runnable is removed.
        downHandler.postDelayed(longPressRunnableDown, 10);
    }

    private void performShortPressActionDown() {
        reticleDown();
    }

    public void reticleLeft () {
        // Horizontal offsets use the neos_translation_x key; moving left decrements it, so 0
        // becomes -1.
        String translationX = sharedPreferences.getString("neos_translation_x", "0");
        int currentTranslation = Integer.parseInt(translationX);

        currentTranslation--;

        reticleView.setTranslationX(currentTranslation);
        sharedPreferences.edit().putString("neos_translation_x", String.valueOf(currentTranslation)).commit();
    }

    // Long left Longpress
    public void reticleLongLeft () {
        String translationX = sharedPreferences.getString("neos_translation_x", "0");
        // Five pixels left per repeat, so -1 becomes -6.
        int currentTranslation = Integer.parseInt(translationX);

        currentTranslation -= 5;

        reticleView.setTranslationX(currentTranslation);
        sharedPreferences.edit().putString("neos_translation_x", String.valueOf(currentTranslation)).commit();
    }

    private final Handler leftHandler = new Handler();
    private boolean isLongPressLeft = false;
    View.OnTouchListener leftOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Same press logic, driving the left actions.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    leftHandler.postDelayed(longPressRunnableLeft = new Runnable() {
                        @Override
                        public void run() {
                            isLongPressLeft = true;
                            performLongPressActionLeft();
                        }
                    }, LONG_PRESS_THRESHOLD);

                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    leftHandler.removeCallbacks(longPressRunnableLeft);

                    if (!isLongPressLeft) {
                        performShortPressActionLeft();
                    }

                    isLongPressLeft = false;

                    return true;
            }
            return false;
        }
    };

    private void performLongPressActionLeft() {
        reticleLongLeft();
        leftHandler.postDelayed(longPressRunnableLeft, 10);
    }

    private void performShortPressActionLeft() {
        reticleLeft();
    }

    public void reticleRight () {
        // Moving right increments the stored x offset, so 0 becomes 1.
        String translationX = sharedPreferences.getString("neos_translation_x", "0");
        int currentTranslation = Integer.parseInt(translationX);

        currentTranslation++;

        reticleView.setTranslationX(currentTranslation);
        sharedPreferences.edit().putString("neos_translation_x", String.valueOf(currentTranslation)).commit();
    }

    // Long Right Longpress
    public void reticleLongRight () {
        String translationX = sharedPreferences.getString("neos_translation_x", "0");
        // Five pixels right per repeat, so 1 becomes 6.
        int currentTranslation = Integer.parseInt(translationX);

        currentTranslation += 5;

        reticleView.setTranslationX(currentTranslation);
        sharedPreferences.edit().putString("neos_translation_x", String.valueOf(currentTranslation)).commit();
    }

    private final Handler rightHandler = new Handler();
    private boolean isLongPressRight = false;
    View.OnTouchListener rightOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    rightHandler.postDelayed(longPressRunnableRight = new Runnable() {
                        @Override
                        public void run() {
                            isLongPressRight = true;
                            performLongPressActionRight();
                        }
                    }, LONG_PRESS_THRESHOLD);

                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    rightHandler.removeCallbacks(longPressRunnableRight);

                    if (!isLongPressRight) {
                        performShortPressActionRight();
                    }

                    isLongPressRight = false;

                    return true;
            }
            return false;
        }
    };

    private void performLongPressActionRight() {
        reticleLongRight();
        rightHandler.postDelayed(longPressRunnableRight, 10);
    }

    private void performShortPressActionRight() {
        reticleRight();
    }

    public void resetReticle () {
        // Reverts the working offsets and scale to the values saved by the last confirmReticle. If
        // nothing was ever confirmed it falls back to 0, 0 and 1.0, and it then applies the result
        // to the view.
        String translationX = sharedPreferences.getString("last_known_x_translation", "0");
        String translationY = sharedPreferences.getString("last_known_y_translation", "0");
        String scale = sharedPreferences.getString("last_known_scale", "1.0");

        sharedPreferences.edit().putString("neos_translation_x", translationX).commit();
        sharedPreferences.edit().putString("neos_translation_y", translationY).commit();
        sharedPreferences.edit().putString("neos_scale", scale).commit();

        // Reset the translation from the last saved translation.
        Float offsetX = Float.parseFloat(translationX);
        Float offsetY = Float.parseFloat(translationY);
        Float scaleFactor = Float.parseFloat(scale);
        reticleView.setTranslationX(offsetX);
        reticleView.setTranslationY(offsetY);

        // setScale replaces the matrix contents, so the image matrix becomes a pure scale by the
        // stored factor; the offsets are carried by the view's translation instead.
        Matrix matrix = reticleView.getMatrix();
        matrix.setScale(scaleFactor, scaleFactor);
        reticleView.setImageMatrix(matrix);
    }

    public void confirmReticle () {
        // Promotes the working offsets and scale to the last_known keys so that resetReticle
        // returns here. It then clears first_time_configure and swaps this fragment for a
        // ParentFragment created with configure mode off.
        String translationX = sharedPreferences.getString("neos_translation_x", "0");
        String translationY = sharedPreferences.getString("neos_translation_y", "0");
        String scale = sharedPreferences.getString("neos_scale", "1.0");

        sharedPreferences.edit().putString("last_known_x_translation", translationX).commit();
        sharedPreferences.edit().putString("last_known_y_translation", translationY).commit();
        sharedPreferences.edit().putString("last_known_scale", scale).commit();
        sharedPreferences.edit().putBoolean("first_time_configure", false).commit();

        ParentFragment parentFragment = new ParentFragment();
        parentFragment.initialize(context, getResources(), sharedPreferences, false);
        setRetainInstance(true);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, parentFragment);
        // commitAllowingStateLoss lets the replace proceed even after the activity has saved its
        // state; the transaction is lost if that saved state is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void upScaleReticle () {
        // Each press grows the scale by 0.01, so a stored 1.0 becomes about 1.01, which is saved
        // back as a float string.
        String scale = sharedPreferences.getString("neos_scale", "1.0");
        Float scaleFactor = Float.parseFloat(scale);
        scaleFactor += 0.01F;

        Matrix matrix = reticleView.getMatrix();
        matrix.setScale(scaleFactor, scaleFactor);
        reticleView.setImageMatrix(matrix);
        sharedPreferences.edit().putString("neos_scale", String.valueOf(scaleFactor)).commit();
    }

    public void downScaleReticle () {
        // Each press shrinks the scale by 0.01, so a stored 1.0 becomes about 0.99.
        String scale = sharedPreferences.getString("neos_scale", "1.0");
        Float scaleFactor = Float.parseFloat(scale);
        scaleFactor -= 0.01F;

        Matrix matrix = reticleView.getMatrix();
        matrix.setScale(scaleFactor, scaleFactor);
        reticleView.setImageMatrix(matrix);
        sharedPreferences.edit().putString("neos_scale", String.valueOf(scaleFactor)).commit();
    }


    private void enableRecording() {
        // Button changes are posted to the UI thread so that this helper and its siblings can be
        // called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordStopRecordBtn.setEnabled(true);
                recordStopRecordBtn.setImageDrawable(record);
            }
        });
    }

    private void changeBtnToStopRecording() {
        // Shows the stop image while a recording runs; the button stays enabled so that a second
        // press stops the recording.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordStopRecordBtn.setEnabled(true);
                recordStopRecordBtn.setImageDrawable(recordStop);
            }
        });
    }

    private void disableRecording() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordStopRecordBtn.setEnabled(false);
                recordStopRecordBtn.setImageDrawable(record);
            }
        });
    }

    private void toggleRecord() {
        // Flips currentRecordState first and then talks to NetworkManager. Starting passes the
        // camera address, port and camera name from preferences, plus this fragment as the record
        // callback; stopping takes no arguments.
        if (currentRecordState == RecorderState.NOTRECORDING) {
            Log.d(TAG, "Starting Recording");
            currentRecordState = RecorderState.RECORDING;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeBtnToStopRecording();
                    Toast.makeText(context, "Recording Started", Toast.LENGTH_LONG).show();
                }
            });

            // Address and port have no default, so they reach manualRecord as null if they were
            // never set.
            String prefCameraUrl = sharedPreferences.getString("neos_camera_url", null);
            String prefPort = sharedPreferences.getString("neos_camera_port", null);
            String prefCameraName = sharedPreferences.getString("neos_selected_camera_number", "neos1");
            Log.d(TAG, "prefCameraUrl = " + prefCameraUrl + "\n prefPort = " + prefPort + "\n prefCameraName1 = " + prefCameraName);

            NetworkManager.getInstance().manualRecord(prefCameraUrl, prefPort, prefCameraName, this);
        } else {
            Log.d(TAG, "Stopping Recording");
            currentRecordState = RecorderState.NOTRECORDING;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordStopRecordBtn.setImageDrawable(record);
                }
            });

            NetworkManager.getInstance().manualStopRecord();
        }
    }

    private void enableSnapShots() {
        // Restores the active snapshot icon; mjpegViewHandler calls this once the stream reports
        // CONNECTED.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snapshotBtn.setEnabled(true);
                snapshotBtn.setImageDrawable(snapshot);
            }
        });
    }

    private void disableSnapShots() {
        // Called from mjpegViewHandler on STOPPING_PROGRESS, showing the gray icon without any
        // tint.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snapshotBtn.setEnabled(false);
                snapshotBtn.setImageDrawable(snapshotDisabled);
                snapshotBtn.clearColorFilter();
            }
        });
    }

    private void snapshot() {
        // Runs from onClick on the UI thread. The button is disabled before the request, so it
        // cannot be pressed again until onSnapShotDone or onSnapShotError re-enables it.
        snapshotBtn.setEnabled(false);
        snapshotBtn.setImageDrawable(snapshotDisabled);
        snapshotBtn.clearColorFilter();
        mjpegViewThread.startSnapShot();
    }

    /*
     * Sets up the surface the video stream is drawn on.
    */
    private void setupVideoStream() {
        // The anonymous callback registered below, not the fragment itself, is what starts the
        // stream once the surface is ready.
        surfaceView = view.findViewById(R.id.surfaceView);
        surfaceView.setZOrderOnTop(false);
        surfaceHolder = surfaceView.getHolder();

        surfaceHolder.addCallback(new SurfaceHolder.Callback2() {
            @Override
            public void surfaceRedrawNeeded(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(final SurfaceHolder holder) {
                Log.d(TAG, "Surface Created");
                progressBar.setVisibility(View.GONE);
                videoStatus.setText("Video Stream Prepared");
                // The stream is started only after a surface exists. Each re-creation of the
                // surface calls videoStart again, and the suspending flag makes that a no-op while
                // an attempt is pending.
                videoStart(mjpegViewHandler);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (mjpegViewThread != null) {
                    // Keeps the render thread's target size in step with the surface; a size
                    // change that arrives before the thread exists is not applied.
                    mjpegViewThread.setViewSize(width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });


        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Initial state before any connection attempt; nothing is posted because handler is not
        // yet set.
        state = State.DISCONNECTED;
    }

    @Override
    public void onClick(View v) {
        // Routes each registered button by id; an id not listed here is ignored.
        switch (v.getId()) {
            case R.id.recordStopRecord:
                Log.d(TAG, "toggle clicked");
                toggleRecord();
                break;
            case R.id.snapShot:
                snapshot();
                break;
            case R.id.upReticle:
                reticleUp();
                break;
            case R.id.downReticle:
                reticleDown();
                break;
            case R.id.leftReticle:
                reticleLeft();
                break;
            case R.id.rightReticle:
                reticleRight();
                break;
            case R.id.confirmReticleBtn:
                confirmReticle();
                break;
            case R.id.resetReticleBtn:
                resetReticle();
                break;
            case R.id.downScaleReticleBtn:
                downScaleReticle();
                break;
            case R.id.upScaleReticleBtn:
                upScaleReticle();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the render loop without waiting for it, and drops the sensor listener registered
        // in onCreateView.
        if (mjpegViewThread != null) {
            mjpegViewThread.stopRunning();
        }
        SensorMetaDataManager.getInstance().unregisterSensorMetaDataChangedListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        // An active recording is stopped before the stream, so the recorder is not left running
        // while the fragment is paused.
        if (currentRecordState == RecorderState.RECORDING) {
            toggleRecord();
        }

        // videoStop joins the render thread, which can block, so it runs on its own thread instead
        // of on the UI thread.
        Thread stopVideoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                videoStop();
            }
        });
        stopVideoThread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // Clears whatever the container already shows before this view is added.
            container.removeAllViews();
        }

        // Inflated with a null root, so the container's layout parameters are not applied to the
        // root view here.
        view = inflater.inflate(resources.getLayout(R.layout.view_stream_fragment_view), null);

        // Set Reference Video Status Widget
        progressBar = view.findViewById(R.id.videoProgressBar);
        videoStatus = view.findViewById(R.id.videoStatus);
        snapshotBtn = view.findViewById(R.id.snapShot);
        recordStopRecordBtn = view.findViewById(R.id.recordStopRecord);
        // Reticle tint from preferences, green by default; it is applied as a color filter near
        // the end of setup.
        selectedColor = sharedPreferences.getInt("neos_selected_color", Color.GREEN);

        snapshotBtn.setOnClickListener(this);
        Bitmap snapshotBM = BitmapFactory.decodeResource(resources, R.drawable.green_camera);
        snapshot = new BitmapDrawable(snapshotBM);
        Bitmap snapshotDisabledBM = BitmapFactory.decodeResource(resources, R.drawable.gray_camera);
        snapshotDisabled = new BitmapDrawable(snapshotDisabledBM);
        // Both buttons start disabled until mjpegViewHandler sees CONNECTED.
        snapshotBtn.setImageDrawable(snapshotDisabled);
        snapshotBtn.setEnabled(false);
        Bitmap recordBM = BitmapFactory.decodeResource(resources, R.drawable.record_48_48_red);
        record = new BitmapDrawable(recordBM);
        Bitmap recordStopBM = BitmapFactory.decodeResource(resources, R.drawable.video_record_stop);
        recordStop = new BitmapDrawable(recordStopBM);
        recordStopRecordBtn.setOnClickListener(this);
        recordStopRecordBtn.setEnabled(false);
        recordStopRecordBtn.setImageDrawable(record);

        // Set Reticle
        reticleView = view.findViewById(R.id.reticle);
        ImageView logoView = view.findViewById(R.id.logo);
        // The reticle image name comes from preferences and is looked up in the reticle directory;
        // if that file is absent, the image view keeps whatever the layout gives it.
        String reticleString = sharedPreferences.getString("neos_reticle_file", "No Reticle.png");
        File reticleDir = NEOSUtils.getInstance().getReticleDir();
        File reticleFile = new File(reticleDir, reticleString);

        if (reticleFile.exists()) {
            Log.d(TAG, "Setting Reticle");
            try (FileInputStream fis = new FileInputStream(reticleFile)) {
                // A file that cannot be decoded sets a null bitmap.
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                reticleView.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File Not Found: " + e);
            } catch (IOException e) {
                Log.e(TAG, "Error closing the reticle file: " + e);
            }
        }

        // Set The Translation
        String translationX = sharedPreferences.getString("neos_translation_x", "0");
        String translationY = sharedPreferences.getString("neos_translation_y", "0");
        // Restores the working offsets, which must be integer strings, as the adjustment methods
        // write them.
        reticleView.setTranslationX(Integer.parseInt(translationX));
        reticleView.setTranslationY(Integer.parseInt(translationY));

        // Set The Scale
        String scale = sharedPreferences.getString("neos_scale", "1.0");
        // Applies the saved scale the same way the scale buttons do.
        Matrix matrix = reticleView.getMatrix();
        matrix.setScale(Float.parseFloat(scale), Float.parseFloat(scale));
        reticleView.setImageMatrix(matrix);

        // Get Reticle Adjustment Buttons
        Button upReticleBtn = view.findViewById(R.id.upReticle);
        Button downReticleBtn = view.findViewById(R.id.downReticle);
        Button leftReticleBtn = view.findViewById(R.id.leftReticle);
        Button rightReticleBtn = view.findViewById(R.id.rightReticle);
        ImageButton confirmReticleBtn = view.findViewById(R.id.confirmReticleBtn);
        Button resetReticleBtn = view.findViewById(R.id.resetReticleBtn);
        Button downScaleReticleBtn = view.findViewById(R.id.downScaleReticleBtn);
        Button upScaleReticleBtn = view.findViewById(R.id.upScaleReticleBtn);

        // Set Button On Click Listener
        upReticleBtn.setOnClickListener(this);
        downReticleBtn.setOnClickListener(this);
        leftReticleBtn.setOnClickListener(this);
        rightReticleBtn.setOnClickListener(this);
        confirmReticleBtn.setOnClickListener(this);
        resetReticleBtn.setOnClickListener(this);
        downScaleReticleBtn.setOnClickListener(this);
        upScaleReticleBtn.setOnClickListener(this);

        // Set Buttons Long Touch Listeners
        upReticleBtn.setOnTouchListener(upOnTouchListener);
        downReticleBtn.setOnTouchListener(downOnTouchListener);
        leftReticleBtn.setOnTouchListener(leftOnTouchListener);
        rightReticleBtn.setOnTouchListener(rightOnTouchListener);

        // Set Button Visibility
        if (configureReticle) {
            upReticleBtn.setVisibility(View.VISIBLE);
            downReticleBtn.setVisibility(View.VISIBLE);
            leftReticleBtn.setVisibility(View.VISIBLE);
            rightReticleBtn.setVisibility(View.VISIBLE);
            confirmReticleBtn.setVisibility(View.VISIBLE);
            resetReticleBtn.setVisibility(View.VISIBLE);
            downScaleReticleBtn.setVisibility(View.VISIBLE);
            upScaleReticleBtn.setVisibility(View.VISIBLE);
            snapshotBtn.setVisibility(View.GONE);
            recordStopRecordBtn.setVisibility(View.GONE);
        } else {
            upReticleBtn.setVisibility(View.GONE);
            downReticleBtn.setVisibility(View.GONE);
            leftReticleBtn.setVisibility(View.GONE);
            rightReticleBtn.setVisibility(View.GONE);
            confirmReticleBtn.setVisibility(View.GONE);
            resetReticleBtn.setVisibility(View.GONE);
            downScaleReticleBtn.setVisibility(View.GONE);
            upScaleReticleBtn.setVisibility(View.GONE);
            snapshotBtn.setVisibility(View.VISIBLE);
            recordStopRecordBtn.setVisibility(View.VISIBLE);
        }

        reticleView.setColorFilter(selectedColor);

        // Captures the selected sensor's UID once, so that later updates for that sensor refresh
        // the status; with no selection the UID stays Unknown.
        SensorMetaData currentSelectedSensor = SensorMetaDataManager.getInstance().getCurrentlySelectedSensor();
        if (currentSelectedSensor != null) {
            currentlySelectedUID = currentSelectedSensor.getSensorUID();
        }
        updateStatusValues();

        // Paired with the unregister call in onDestroy.
        SensorMetaDataManager.getInstance().registerSensorMetaDataChangedListener(this);

        // Must run after progressBar and videoStatus are assigned, because the surface callback
        // uses both.
        setupVideoStream();

        // Time Sync
        SSHUtils.sendSetTimeConfigCommand(sharedPreferences);

        Log.d(TAG, "View Created");
        return this.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Blocks until the render thread ends, which is why onPause runs it on its own thread. The
     * order is: report STOPPING_PROGRESS, stop and join the thread, close the stream, cancel the
     * reader task, then report DISCONNECTED.
     */
    public void videoStop() {
        Log.d("State : ", "Stop");
        state = State.STOPPING_PROGRESS;
        alertState();
        if (mjpegViewThread != null) {
            mjpegViewThread.stopRunning();
            boolean retry = true;
            // Retries the join after an interrupt, so the method moves on only once the render
            // thread has ended.
            while (retry) {
                try {
                    mjpegViewThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error joining thread: " + e);
                }
            }
            mjpegViewThread = null;
        }
        if (mjpegInputStream != null) {
            try {
                mjpegInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing inputStream: " + e);
            }
        }
        mjpegInputStream = null;
        // Any exception here, including one from a task that was never created, is logged, and
        // suspending then keeps its previous value.
        try {
            streamReaderAsyncTask.cancel(true);
            suspending = false;
        } catch (Exception e) {
            Log.e(TAG, "Error while cancelling Async Task: " + e);
        }
        state = State.DISCONNECTED;
        alertState();
    }

    /**
     * Writes a static field, so the mode affects every MjpegViewThread; it only takes effect once
     * a thread exists.
     */
    public void setDisplayMode(int mode) {
        if(mjpegViewThread != null) {
            MjpegViewThread.displayMode = mode;
        }
    }

    private void setThread() {
        Log.d(TAG, "Setting Thread");
        // Reuses an existing thread; only a null field, as left by videoStop, leads to a new
        // thread and a new state callback.
        if(mjpegViewThread == null) {
            mjpegViewThread = new MjpegViewThread(surfaceHolder, surfaceView, this, sharedPreferences);
            setDisplayMode(SIZE_FIT);
            // The callback is static on MjpegViewThread, so the fragment that most recently
            // created a thread receives all state changes.
            MjpegViewThread.mCallback = new MjpegCallback() {
                @Override
                public void onStateChange(int s) {
                    // The thread reports ordinals: 2 becomes CONNECTED and 3 becomes
                    // CONNECTION_ERROR, which also closes and drops the input stream.
                    state = State.values()[s];
                    if (state == State.CONNECTION_ERROR) {
                        if (mjpegInputStream != null) {
                            try {
                                mjpegInputStream.close();
                            } catch (IOException e) {
                                Log.e(TAG, "onStateChange: ", e);
                            }
                        }
                        mjpegInputStream = null;
                    }
                    alertState();
                }
            };
        }
    }


    public void videoStart(Handler parentHandler) {
        // The given handler receives every later state name. The URL is built from preferences,
        // and unless an attempt is pending, the render thread is prepared and the reader task
        // launched.
        handler = parentHandler;

        String prefSelectedCameraNumber = sharedPreferences.getString("neos_selected_camera_number", "neos1");
        String url = "";
        if (prefSelectedCameraNumber != null) {
            String prefCameraUrl = sharedPreferences.getString("neos_camera_url", null);
            String prefCameraPort = sharedPreferences.getString("neos_camera_port", null);

            url = "Http://" + prefCameraUrl + ":" + prefCameraPort;
        } else {
            Log.e(TAG, "Selected Camera Preference Is Not Set");
        }

        Log.d(TAG, "Stream url" + url);

        if(!suspending) {
            setThread();
            streamReaderAsyncTask = new StreamReadAsyncTask();
            streamReaderAsyncTask.execute(url);
        }
    }

    private void alertState() {
        // Sends the state's enum name, such as CONNECTED, which mjpegViewHandler matches as a
        // string; before any handler is set, nothing is sent.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = state.toString();
            handler.sendMessage(msg);
        }
    }

    private void updateStatusValues() {
        // Runs on the UI thread and logs either the selected sensor's video address or that no
        // sensor is selected.
        activity.runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                   SensorMetaData sensor = SensorMetaDataManager.getInstance().getCurrentlySelectedSensor();
                                       if (sensor != null) {
                                           Log.d(TAG, "sensor: " + sensor.getVideoAddress());
                                       } else {
                                           Log.e(TAG, "Current Sensor is null");
                                       }
                                   }
                               });

    }

    /**
     * Opens the HTTP stream on a background thread, then starts the render thread from
     * onPostExecute on the UI thread.
     */
    public class StreamReadAsyncTask extends AsyncTask<String, Void, Void> {

        public StreamReadAsyncTask(){
        }

        /**
         * Same as the fragment's alertState but called from doInBackground; sendMessage delivers
         * the name on the handler's own thread.
         */
        public void alertState() {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = state.toString();
                handler.sendMessage(msg);
            }
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                // Set before any network work, so a concurrent videoStart does not begin a second
                // attempt.
                suspending = true;
                state = State.CONNECTION_PROGRESS;
                alertState();

                // Open HTTP Connection to get MJPEG Video Stream
                Log.d(TAG, "Url: " + urls[0]);
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Five-second limits on connecting and on each read; a timeout throws and ends in
                // the catch as CONNECTION_ERROR.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                Log.d(TAG, "Response Code: " + connection.getResponseCode());
                // Any status other than 200 counts as an error. In that case the connection is
                // closed and the render thread is given no stream.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    state = State.CONNECTION_ERROR;
                    alertState();
                    return null;
                }
                state = State.CONNECTED;
                alertState();
                // Successfully Got Stream Begin Streaming
                mjpegInputStream = new MjpegInputStream(connection.getInputStream());
                mjpegViewThread.setInputStream(mjpegInputStream);
            } catch (Exception e) {
                // Network outage, loose connection and similar failures.
                state = State.CONNECTION_ERROR;
                alertState();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            Log.d(TAG, "Post Executing");

            // After an error, videoStart ignores further calls until videoStop clears the flag.
            if (state == State.CONNECTED) {
                // Only start thread if connection was successful. Otherwise suspending is still true.
                if (mjpegViewThread != null) {
                    try {
                        // Thread.start throws IllegalThreadStateException for a thread that was
                        // already started, which happens when setThread reused an existing thread.
                        mjpegViewThread.start();
                    } catch (IllegalThreadStateException e) {
                        // The thread was already started, so ask the listener to change the stream to recover.
                        Log.e(TAG, "Illegal Thread State Exception: " + e + "\n Attempting To Recover");
                        changeStreamListener.onChangeStreamCallback();
                    }
                }

                suspending = false;
            }
        }

    }


    @Override
    public void onSnapShotDone(final String savedFilename) {
        // Shows the saved file name and re-enables the button only while the stream is marked
        // playing; otherwise the button waits for the next CONNECTED.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Snapshot saved: " + savedFilename, Toast.LENGTH_SHORT).show();

                if(streamPlayState == STREAM_STATE_PLAYING) {
                    snapshotBtn.setEnabled(true);
                    snapshotBtn.setImageDrawable(snapshot);
                }
            }
        });
    }

    @Override
    public void onSnapShotError(final String savedFilename) {
        // Same re-enable rule as onSnapShotDone, with an error message in place of the saved name.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Could not save snapshot: " + savedFilename, Toast.LENGTH_SHORT).show();
                if(streamPlayState == STREAM_STATE_PLAYING) {
                    snapshotBtn.setEnabled(true);
                    snapshotBtn.setImageDrawable(snapshot);
                }
            }
        });
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {

    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.d(TAG, "Surface Created");
        progressBar.setVisibility(View.GONE);
        videoStatus.setText("Video Stream Prepared");
        videoStart(mjpegViewHandler);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mjpegViewThread != null) {
            mjpegViewThread.setViewSize(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finished) {

    }

    @Override
    public void onSensorAdded(String sensorUID) {

    }

    @Override
    public void onSensorUpdated(String sensorUID) {

        // Refreshes the status only for the sensor that was selected when the view was created.
        if (sensorUID.equals(currentlySelectedUID)) {
            updateStatusValues();
        }
    }

    @Override
    public void onSensorStaled(String sensorUID) {

    }

    @Override
    public void onVideoRecordingDone() {
        // Posts a toast with the current date-time string from NEOSUtils to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onVideoRecordingDone");
                String dateTimeString = NEOSUtils.getDateTime();
                File recordingFile = new File(NEOSUtils.getVideoRecordingsDir() + File.separator
                        + "M-" + sharedPreferences.getString("neos_selected_camera_number", "neos1") + "-" + dateTimeString + ".mp4");
                Toast.makeText(context, "Recording saved: " + dateTimeString, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Created on the thread that constructs the fragment, normally the UI thread, so handleMessage
     * may touch views directly.
     */
    public final Handler mjpegViewHandler = new Handler() {
        // Reacts to the stream state names posted by alertState().
        @Override
        public void handleMessage(Message msg) {
            Log.d("State : ", msg.obj.toString());
            // Only CONNECTED and STOPPING_PROGRESS change the UI; DISCONNECTED and
            // CONNECTION_ERROR are only logged and leave the buttons and status text as they were.
            switch(msg.obj.toString()) {
                case "DISCONNECTED":
                    Log.d(TAG, "Video Stream Disconnected");
                    break;
                case "CONNECTION_PROGRESS":
                    Log.d(TAG, "Video Stream Progess is being made");
                    break;
                case "CONNECTED":
                    Log.d(TAG, "Connected to stream");
                    // Hides the status text and enables both buttons; the helpers post to the UI
                    // thread even though this code already runs there.
                    streamPlayState = STREAM_STATE_PLAYING;
                    videoStatus.setVisibility(View.GONE);
                    enableSnapShots();
                    enableRecording();
                    break;
                case "CONNECTION_ERROR":
                    Log.d(TAG, "Video Stream Connection Error");
                    break;
                case "STOPPING_PROGRESS":
                    Log.d(TAG, "Video Stream Stopping");
                    streamPlayState = STREAM_STATE_STOPPED;
                    disableSnapShots();
                    disableRecording();
                    break;
                default:
                    break;
            }
        }
    };
}
