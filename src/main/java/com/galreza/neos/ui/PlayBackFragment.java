/*
 * Plays a list of video files on a SurfaceView through one MediaPlayer, with a play/pause toggle,
 * previous and next buttons that wrap around the list, a seekbar that works in percent, and a
 * speed button tied to the "playback_speed" preference. initialize must run before the view is
 * built, because onCreateView reads the preferences, resources, videoToPlay and videos.
 * onCreateView registers the surface callback, surfaceCreated builds the first player and calls
 * prepareAsync, and onPrepared marks it prepared and calls toggleMediaPlayer, so each prepared
 * video starts playing at once. The static mediaPlayerCurrentState decides what toggling, seeking,
 * speed changes and the seekbar loop do, and onDestroy resets it.
 */
package com.galreza.neos.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galreza.neos.R;
import com.galreza.neos.objects.IOnPreferenceChangedCallback;
import com.galreza.neos.objects.SelectableFile;
import com.galreza.neos.utils.NEOSDialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PlayBackFragment extends Fragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener,
        SurfaceHolder.Callback2 {
    /**
     * Values held by mediaPlayerCurrentState; STOPPED also covers a player that is still preparing
     * or failed to set up.
     */
    private static final int MEDIA_PLAYER_STATE_STOPPED  = 0;
    private static final int MEDIA_PLAYER_STATE_PREPARED = 1;
    private static final int MEDIA_PLAYER_STATE_PLAYING  = 2;
    private static final int MEDIA_PLAYER_STATE_PAUSED   = 3;

    private static final String TAG = "PlayBackFragment";

    private Button previous;
    private Button next;
    private Button speed;
    private TextView title;
    private TextView index;
    private TextView videoStatus;
    private ProgressBar progressBar;
    private ImageButton playStopPlayBtn;

    private SeekBar seekbar;
    /**
     * Length in milliseconds, read when playback starts in startSeekBarUpdateThread and used to
     * convert between player position and seekbar percent.
     */
    private double duration;
    private Handler seekbarHandler;

    private BitmapDrawable play;
    private BitmapDrawable stop;
    private BitmapDrawable playDisabled;

    private Context context;
    private Activity activity;
    private Resources resources;
    private SharedPreferences sharedPreferences;

    /**
     * Only used for the first title shown; playback always comes from videos.get(currentIndex).
     */
    private File videoToPlay;
    private ArrayList<SelectableFile> videos;
    /**
     * Position in videos of the current video; previousVideo and nextVideo wrap it at both ends.
     */
    private int currentIndex;
    private FilesFragment.TabState currentTab;

    /**
     * Method to initialize this fragment
     *
     * @param context Context
     * @param activity Activity
     * @param resources Resources
     * @param sharedPreferences SharedPreferences
     */
    public void initialize(Context context, Activity activity, Resources resources, SharedPreferences sharedPreferences,
                           File videoToPlay, ArrayList<SelectableFile> videos, int currentIndex, FilesFragment.TabState currentTab) {
        // Only stores references; onCreateView dereferences these, so a fragment shown without
        // this call fails there.
        this.context = context;
        this.resources = resources;
        this.activity = activity;
        this.sharedPreferences = sharedPreferences;
        this.videoToPlay = videoToPlay;
        this.videos = videos;
        this.currentIndex = currentIndex;
        this.currentTab = currentTab;
    }

    /**
     * This method switches the view to the file selection view.
     */
    private void showNewFilesView() {
        // Called directly to stop and release the player before the fragment is swapped out; if
        // onDestroy runs again, the null field means it only resets the state.
        onDestroy();
        FilesFragment nextFragment = new FilesFragment();
        nextFragment.initialize(context, activity, resources, sharedPreferences, currentTab);
        // Keeps the FilesFragment instance across configuration changes instead of rebuilding it.
        nextFragment.setRetainInstance(true);
        FragmentManager manager = getActivity().getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.playbackFragmentContainer, nextFragment);
        // Lets the commit go through even after the activity saved its state, accepting that this
        // change can be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Static, so the state is shared by every instance of this fragment. onDestroy sets it back to
     * STOPPED, so a new instance starts stopped.
     */
    private static int mediaPlayerCurrentState = MEDIA_PLAYER_STATE_STOPPED;
    private MediaPlayer mediaPlayer;

    /**
     * PREPARED or PAUSED starts playback and PLAYING pauses it; STOPPED is ignored, so taps during
     * preparation do nothing. The speed button is disabled while playing, so speed is only changed
     * while stopped, prepared or paused.
     */
    private void toggleMediaPlayer() {
        Log.d(TAG, "toggle button pressed");
        switch (mediaPlayerCurrentState) {
            case MEDIA_PLAYER_STATE_PREPARED:
            case MEDIA_PLAYER_STATE_PAUSED :
                mediaPlayer.start();
                mediaPlayerCurrentState = MEDIA_PLAYER_STATE_PLAYING;
                playStopPlayBtn.setImageDrawable(stop);
                videoStatus.setVisibility(View.GONE);
                surfaceViewContainer.setVisibility(View.VISIBLE);
                startSeekBarUpdateThread();
                speed.setEnabled(false);
                break;
            case MEDIA_PLAYER_STATE_PLAYING:
                mediaPlayer.pause();
                mediaPlayerCurrentState = MEDIA_PLAYER_STATE_PAUSED;
                playStopPlayBtn.setImageDrawable(play);
                speed.setEnabled(true);
                break;
            case MEDIA_PLAYER_STATE_STOPPED:
                break;
            default:
                break;
        }
    }

    /**
     * Snapshots the duration and polls every 500 ms while the state is PLAYING; pausing,
     * completion or onDestroy changes the state and the loop stops re-posting. Example: position
     * 45000 of 180000 ms gives 25.0, so the seekbar shows 25.
     */
    private void startSeekBarUpdateThread() {
        int maxValue = seekbar.getMax();
        Log.d(TAG, "Max Value: " + maxValue);
        duration = mediaPlayer.getDuration();
        Log.d(TAG, "Duration: " + duration);
        seekbarHandler = new Handler();
        seekbarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying() && duration > 0) {
                    // Seekbar changes are made on the UI thread.
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because onDestroy can null the player between
                                    // the outer check and this runnable.
                                    if (mediaPlayer != null) {
                                        double currentPosition = mediaPlayer.getCurrentPosition();
                                        Log.d(TAG, "Current Position: " + currentPosition);
                                        double percent = (currentPosition / duration) * 100;
                                        Log.d(TAG, "Percent " + percent);
                                        // A programmatic change reports fromUser as false, so
                                        // onProgressChanged ignores it and no seek follows.
                                        seekbar.setProgress((int) percent);
                                        Log.d(TAG, "Updating Seekbar "+ (int)percent);
                                    }
                                }
                            });
                }

                /**
                 * Update every 500 ms
                 * */
                if (mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PLAYING) {
                    seekbarHandler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    /**
     * The spinner is shown until onPrepared or a setup error hides it.
     */
    private void nextVideo() {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
        );
        // Wraps past the end: with 3 videos, index 2 goes to 0.
        if ((currentIndex + 1) > (videos.size() - 1)) {
            currentIndex = 0;
        } else {
            currentIndex = currentIndex + 1;
        }
        displayNewVideo();
    }

    private void previousVideo() {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
        );
        // Wraps before the start: with 5 videos, index 0 goes to 4.
        if ((currentIndex - 1) < 0) {
            currentIndex = videos.size() - 1;
        } else {
            currentIndex = currentIndex - 1;
        }
        displayNewVideo();
    }

    /**
     * The dialog writes the preference and then calls back; the stored string must parse as a
     * float or parseFloat throws.
     */
    private void changePlayBackSpeed() {
        IOnPreferenceChangedCallback preferenceChangedCallback = new IOnPreferenceChangedCallback() {
            @Override
            public void onPreferenceChanged() {
                String speedFactor = sharedPreferences.getString("playback_speed", "1.0");
                float playbackSpeed = Float.parseFloat(speedFactor);
                speed.setText(speedFactor);
                // On Android, setting a non-zero speed on a prepared or paused player starts
                // playback, so this branch moves to PLAYING and repeats toggleMediaPlayer's UI
                // changes without calling start. When stopped, only the label changes, and the
                // speed is applied by the next player set up.
                if (mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PREPARED || mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PAUSED) {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));
                    mediaPlayerCurrentState = MEDIA_PLAYER_STATE_PLAYING;
                    playStopPlayBtn.setImageDrawable(stop);
                    videoStatus.setVisibility(View.GONE);
                    surfaceViewContainer.setVisibility(View.VISIBLE);
                    startSeekBarUpdateThread();
                    speed.setEnabled(false);
                }
            }
        };

        NEOSDialogUtils.showPlayBackSpeedDialog(context, activity, resources, sharedPreferences, preferenceChangedCallback);
    }

    /**
     * Pauses through toggleMediaPlayer so the icon and speed button are reset, then replaces the
     * player with a fresh one set up like surfaceCreated's; onPrepared will start the new video.
     */
    private void displayNewVideo() {
        if (mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PLAYING) {
            toggleMediaPlayer();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Stopped until onPrepared, so taps and seeks leave the preparing player alone.
        mediaPlayerCurrentState = MEDIA_PLAYER_STATE_STOPPED;

        mediaPlayer = new MediaPlayer();
        String speedFactor = sharedPreferences.getString("playback_speed", "1.0");
        float playbackSpeed = Float.parseFloat(speedFactor);
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        File video = videos.get(currentIndex).getFile();

        try {
            // The surface buffer is fixed at 360 by 240 pixels and scaled to the view's size.
            surfaceHolder.setFixedSize(360, 240);
            mediaPlayer.setDataSource(video.getAbsolutePath());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));
            Log.d(TAG, "Speed: " + mediaPlayer.getPlaybackParams().getSpeed());
            // Returns at once; onPrepared runs when the source is ready. On a setup error the
            // state stays STOPPED, so the play button cannot start the broken player.
            mediaPlayer.prepareAsync();
            Log.d(TAG, "preparing");
        } catch (IllegalStateException e) {
            Log.e(TAG, "Illegal State setting up the video source: " + e);
            progressBar.setVisibility(View.GONE);
        } catch (IOException e) {
            Log.e(TAG, "Error setting up the video source: " + e);
            progressBar.setVisibility(View.GONE);
        }

        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Title and counter change even when setup failed, so they show the
                        // selected video.
                        title.setText(video.getName());
                        index.setText((currentIndex + 1) + " of " + videos.size());
                    }
                }
        );
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {

    }

    /**
     * The first player is built only once the surface exists, because setDisplay needs a live
     * holder. A recreated surface releases the player before it and plays videos.get(currentIndex).
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayerCurrentState = MEDIA_PLAYER_STATE_STOPPED;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        String speedFactor = sharedPreferences.getString("playback_speed", "1.0");
        float playbackSpeed = Float.parseFloat(speedFactor);
        // Failures are only logged; the state stays STOPPED and the play button keeps the disabled
        // state set in onCreateView.
        try {
            surfaceHolder.setFixedSize(360, 240);
            mediaPlayer.setDataSource(videos.get(currentIndex).getFile().getAbsolutePath());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));
            Log.d(TAG, "Speed: " + mediaPlayer.getPlaybackParams().getSpeed());
            mediaPlayer.prepareAsync();
            Log.d(TAG, "preparing");
        } catch (IllegalStateException e) {
            Log.e(TAG, "Illegal State setting up the video source: " + e);
        } catch (IOException e) {
            Log.e(TAG, "Error setting up the video source: " + e);
        }
    }

    private RelativeLayout surfaceViewContainer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Nothing is released here; the next surfaceCreated or onDestroy releases the player.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state must be PREPARED before the toggle, which then starts playback, sets PLAYING
        // and starts the seekbar loop.
        mediaPlayerCurrentState = MEDIA_PLAYER_STATE_PREPARED;
        progressBar.setVisibility(View.GONE);
        videoStatus.setVisibility(View.VISIBLE);
        videoStatus.setText("Video Playback Prepared");
        playStopPlayBtn.setImageDrawable(play);
        // The only place that enables the play button.
        playStopPlayBtn.setEnabled(true);
        seekbar.setProgress(0);
        toggleMediaPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "playback completed");
        // The 500 ms loop may stop short of the end, so the bar is set to full here.
        seekbar.setProgress(100);
        mediaPlayer.pause();
        // PAUSED lets the play button call start again, which on a completed player plays from the
        // beginning; leaving PLAYING also ends the seekbar loop.
        mediaPlayerCurrentState = MEDIA_PLAYER_STATE_PAUSED;
        playStopPlayBtn.setImageDrawable(play);
        speed.setEnabled(true);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d(TAG, "Progress changed: " + progress);
        if (!fromUser) {
            /**
             * We're not interested in programmatically generated changes to
             * the progress bar's position.
             */
            return;
        }

        // Seeks only on a prepared player. The percent is converted with the duration saved at
        // start: 40 on a 120000 ms video seeks to 48000 ms.
        if (mediaPlayer != null && (mediaPlayer.isPlaying() || (mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PREPARED || mediaPlayerCurrentState == MEDIA_PLAYER_STATE_PAUSED))) {
            Log.d(TAG, "Seeking");
            mediaPlayer.seekTo((int) (progress * (duration / 100.0)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "tracking started");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "tracking stopped");
    }

    @Override
    public void onClick(View view) {
        // Every button in the view routes through this one listener by id.
        switch (view.getId()) {
            case R.id.back:
                showNewFilesView();
                break;
            case R.id.previous:
                previousVideo();
                break;
            case R.id.next:
                nextVideo();
                break;
            case R.id.playbackSpeed:
                changePlayBackSpeed();
                break;
            case R.id.playStopPlay:
                toggleMediaPlayer();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stops and releases the player and nulls the field, so later callbacks and the seekbar loop
     * see no player; a player not yet prepared (STOPPED) is released without stop. The state goes
     * back to STOPPED, which ends the seekbar loop. showNewFilesView also calls this directly
     * before replacing the fragment.
     */
    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            if (mediaPlayerCurrentState != MEDIA_PLAYER_STATE_STOPPED) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayerCurrentState = MEDIA_PLAYER_STATE_STOPPED;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container held before, and the view is inflated without a parent, so
        // the framework attaches it.
        container.removeAllViews();
        View rootView = inflater.inflate(R.layout.playback_fragment_view, null);

        play = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.video_play));
        stop = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.video_stop));
        playDisabled = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.video_play_disabled));
        Button back = rootView.findViewById(R.id.back);
        previous = rootView.findViewById(R.id.previous);
        next = rootView.findViewById(R.id.next);
        speed = rootView.findViewById(R.id.playbackSpeed);
        String speedAmount = sharedPreferences.getString("playback_speed", "1.0");
        speed.setText(speedAmount);

        back.setOnClickListener(this);
        previous.setOnClickListener(this);
        next.setOnClickListener(this);
        speed.setOnClickListener(this);

        title = rootView.findViewById(R.id.title);
        index = rootView.findViewById(R.id.index);
        progressBar = rootView.findViewById(R.id.videoProgressBar);
        videoStatus = rootView.findViewById(R.id.videoStatus);
        seekbar = rootView.findViewById(R.id.videoSeek);
        seekbar.setOnSeekBarChangeListener(this);
        // The counter is shown 1-based, e.g. index 0 of 4 videos reads "1 of 4".
        title.setText(videoToPlay.getName());
        index.setText((currentIndex + 1) + " of " + videos.size());

        playStopPlayBtn = rootView.findViewById(R.id.playStopPlay);
        // Disabled until onPrepared, since toggling a player that is not prepared does nothing.
        playStopPlayBtn.setImageDrawable(playDisabled);
        playStopPlayBtn.setOnClickListener(this);
        playStopPlayBtn.setEnabled(false);

        surfaceViewContainer = rootView.findViewById(R.id.surfaceViewContainer);
        surfaceView = rootView.findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // Once the surface exists, surfaceCreated builds and prepares the first player.
        surfaceHolder.addCallback(this);
        // Draws the video surface above the window's other views.
        surfaceView.setZOrderOnTop(true);

        return rootView;
    }
}
