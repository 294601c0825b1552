/*
 * Reads MJPEG frames from an input stream in a loop and draws each one onto a SurfaceHolder's
 * canvas, scaled according to displayMode. setInputStream supplies the stream and sets the run
 * flag the loop checks, so a thread started before that call ends at once; stopRunning clears the
 * flag. Snapshot and recording requests are volatile flags set from other threads and acted on by
 * the loop at the next frame read. Snapshots copy the frame and save it on a separate thread, and
 * recordings feed frames to an MP4 encoder until timeToFinishRecording. A failed frame read
 * reports state 3 through the static callback and stops the loop.
 */
package com.galreza.neos.simplemjpegview;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.galreza.neos.utils.NEOSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

public class MjpegViewThread extends Thread {
    private final static String TAG = "MjpegViewThread";

    private final SurfaceHolder mSurfaceHolder;

    /**
     * Static, so it is shared by every instance, and each constructor resets it to 1. Mode 1 fits
     * the whole frame inside the view; any other value crops the frame to fill the view.
     */
    public static int displayMode;
    private volatile boolean run;

    /**
     * Static and reset to null by the constructor, so a new thread starts with no listener until
     * one is assigned.
     */
    public static MjpegCallback mCallback = null;

    private ISnapShotCallback snapShotCallback;

    //Scaling factors
    private int dispWidth;
    private int dispHeight;
    /**
     * These hold the values used by the last updateDestRect call, so the loop recomputes the
     * layout only when something changed.
     */
    private int prevdispWidth;
    private int prevdispHeight;
    private int prevdisplayMode;
    private int imgBackWidth = 0;
    private int imgBackHeight = 0;
    /**
     * These start at 0, so the first frame's real size always differs and triggers the first
     * layout.
     */
    private int previmgBackWidth = 0;
    private int previmgBackHeight = 0;

    // Add/Remove/Move off/on screen positioning variables
    private Rect destRect;
    /**
     * A null source rectangle makes drawBitmap draw the whole bitmap.
     */
    private Rect destSrc;

    //Draw to different threads canvas
    private Canvas canvas = null;

    //Video feed
    private Bitmap imgBack;
    private Bitmap snapShotBitmap;
    private Paint bgColor;

    //Actual feed reader
    private MjpegInputStream mjpegInputStream;

    //Saving options
    private SharedPreferences sharedPreferences;

    //Snapshot options
    private volatile boolean snapShot = false;

    //Recording Options
    private volatile boolean record = false;
    /**
     * These are non-null only while a recording is open; a null out tells recordFrame to open a
     * new file on the next recorded frame.
     */
    private AndroidSequenceEncoder encoder;
    private SeekableByteChannel out;
    private volatile boolean timeToFinishRecording = false;

    //Log debug feed quality
    private int fpscounter = 0;

    /**
     * The view size is read once here and is 0x0 if the view has not been laid out yet;
     * setViewSize updates it later.
     */
    public MjpegViewThread(SurfaceHolder surfaceHolder, View parentView, ISnapShotCallback snapShotCallback, SharedPreferences sharedPreferences) {
        this.mSurfaceHolder = surfaceHolder;
        this.run = false;
        mCallback = null;
        this.snapShotCallback = snapShotCallback;
        this.dispWidth = parentView.getWidth();
        this.dispHeight = parentView.getHeight();
        this.prevdispWidth = this.dispWidth;
        this.prevdispHeight = this.dispHeight;
        this.destRect = new Rect(0, 0, dispWidth, dispHeight);
        this.destSrc = null;

        displayMode = 1;
        this.prevdisplayMode = 1;

        this.bgColor = new Paint();
        this.bgColor.setStyle(Paint.Style.FILL);
        this.bgColor.setARGB(255, 0, 0, 0);

        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Stops a currently playing MjpegPlayer.
     */
    public void stopRunning() {
        run = false;
    }

    public void setViewSize(int width, int height) {
        // Uses the same lock as the draw block in run, so a size change cannot land in the middle
        // of a draw.
        synchronized (mSurfaceHolder) {
            dispWidth = width;
            dispHeight = height;
        }
    }

    /**
     * Example: a 640x480 frame on a 1080x1920 view. Mode 1 gives an aspect of 1.333, and
     * 1080/1.333 = 810 <= 1920, so the frame becomes 1080x810 and destRect is (0,555,1080,1365).
     * In the other mode, dispRatio = 0.5625 and 640/0.5625 = 1137 is not below 480, so h = 480, w
     * = 270, diffX = 185 and destSrc is (185,0,455,480), a centred crop.
     */
    private void updateDestRect(int bmw, int bmh) {
        if (displayMode == 1) {

            // scale such that both width and height fit within dispWidth
            // and dispHeight and such that aspect ratio stays the same
            float bmasp = (float) bmw / (float) bmh;
            int tempx;
            int tempy;
            // This is the height the frame would take if scaled to the full display width; if it
            // fits, width is the limit, otherwise height is.
            if ((int) (dispWidth / bmasp) <= dispHeight) {
                tempx = dispWidth;
                tempy = (int) (dispWidth / bmasp);
            } else {
                tempx = (int) (dispHeight * bmasp);
                tempy = dispHeight;
            }

            int tempxmargin = dispWidth / 2 - tempx / 2;
            int tempymargin = dispHeight / 2 - tempy / 2;
            destRect = new Rect(tempxmargin, tempymargin, tempx + tempxmargin, tempy + tempymargin);
            destSrc = null;
        } else {
            float dispRatio = (float) dispWidth / (float) dispHeight;
            float h = bmh;
            // The frame is taller than the display's aspect, so the crop trims top and bottom;
            // otherwise the full height is kept and the sides are trimmed.
            if (bmh > bmw / dispRatio) {
                h = bmw / dispRatio;
            }

            float w = dispRatio * h;
            float diffX = 0;
            float diffY = 0;
            if (bmh > bmw / dispRatio) {
                diffY = (bmh - h) / 2;
            } else {
                diffX = (bmw - w) / 2;
            }

            destRect = new Rect(0, 0, dispWidth, dispHeight);
            destSrc = new Rect((int) diffX, (int) diffY, (int) (diffX + w), (int) (diffY + h));
        }
    }

    // Method that passes our current state up the chain for logging / recording
    private void alertState(int s) {
        if (mCallback != null) {
            mCallback.onStateChange(s);
        }
    }

    public void setInputStream(MjpegInputStream mIn) {
        this.mjpegInputStream = mIn;
        // Setting run here is what lets the loop in run execute at all.
        this.run = true;
    }

    public void startSnapShot() {
        // Only consumed at the next successful frame read, which clears the flag again.
        this.snapShot = true;
    }

    public void startRecording() {
        this.record = true;
    }

    /**
     * The next recorded frame then finishes the MP4 and closes its file.
     */
    public void timeToFinishRecording() {
        // If this flag is set while no recording is active, it stays set, and the next recording
        // finishes after its first frame.
        this.timeToFinishRecording = true;
    }

    public void startFPS() {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. The count is logged and reset every second and stops rescheduling once run
        // is false.
        final Handler fpsHandler = new Handler();
        fpsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "FPS: " + fpscounter);
                fpscounter = 0;
                if (run) fpsHandler.postDelayed(this, 1000);
            }
        }, 1000); // 1 second
    }

    private void snapShot() {
        // Encoding runs off the draw loop so saving a file does not stall frames; it works on
        // this request's copy, which the loop's next request does not replace.
        final Bitmap snapShotBitmap = this.snapShotBitmap;
        Thread snapThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss_SSS", Locale.getDefault());
                String currentDateAndTime = sdf.format(new Date());
                String snapShotFormat = sharedPreferences.getString("snap_shot_format", null);
                String compressionAmount = sharedPreferences.getString("snap_shot_compression_amount", null);

                StringBuilder path = new StringBuilder();
                path.append(NEOSUtils.getSnapsShotDir());
                path.append(File.separator).append("M-").append(sharedPreferences.getString("neos_selected_camera_number", "neos1"));
                path.append("-").append(currentDateAndTime);

                // A missing format preference is treated as jpg.
                if (snapShotFormat == null || snapShotFormat.equals("jpg")) {
                    path.append(".jpg");
                } else if (snapShotFormat.equals("png")) {
                    path.append(".png");
                }

                try (FileOutputStream fileOut = new FileOutputStream(path.toString())) {
                    if (snapShotFormat == null || snapShotFormat.equals("jpg")) {
                        int compressQuality;
                        if (compressionAmount == null) {
                            compressQuality = 75;
                        } else {
                            // The preference is a compression amount, so it is turned into a
                            // quality value: "25" gives 75.
                            compressQuality = 100 - Integer.parseInt(compressionAmount);
                        }

                        snapShotBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fileOut);
                    } else if (snapShotFormat.equals("png")) {
                        snapShotBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
                    }
                    // This callback runs on the snapshot thread, not on the draw loop or the UI
                    // thread.
                    snapShotCallback.onSnapShotDone(currentDateAndTime);
                } catch (IOException e) {
                    Log.e(TAG, "Error while saving snapshot: " + e);
                    snapShotCallback.onSnapShotError(currentDateAndTime);
                }
            }
        });
        snapThread.start();
    }

    private void recordFrame(Bitmap bitmap) throws IOException {

        // The encoder is created on a recording's first frame and reused until it is finished;
        // frames are tagged at 30 fps whatever the stream rate.
        if (out == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss_SSS", Locale.getDefault());
            String currentDateAndTime = sdf.format(new Date());
            StringBuilder path = new StringBuilder();
            path.append(NEOSUtils.getVideoRecordingsDir());
            path.append(File.separator).append("M-").append(sharedPreferences.getString("neos_selected_camera_number", "neos1"));
            path.append("-").append(currentDateAndTime).append(".mp4");

            try {
                // The file name is the camera number plus a timestamp, so each recording gets its
                // own file.
                out = NIOUtils.writableFileChannel(path.toString());
                encoder = new AndroidSequenceEncoder(out, Rational.R(30, 1));
                Log.d(TAG, "Encoder setup");
            } catch (IOException e) {
                Log.e(TAG, "Exception while setting up encoder: " + e);
                // The recording is dropped; the stream keeps playing
                NIOUtils.closeQuietly(out);
                out = null;
                record = false;
                return;
            }
        }
        encoder.encodeImage(bitmap);

        // The current frame is encoded first, so it is included in the file. Resetting every field
        // lets the next startRecording open a fresh file.
        if (timeToFinishRecording) {
            record = false;
            timeToFinishRecording = false;
            encoder.finish();
            NIOUtils.closeQuietly(out);
            out = null;
            encoder = null;
        }
    }

    public void run() {

        while (run) {

            this.canvas = null;

            //Set to the backBitmap when a new frame has been completely read
            try {
                this.imgBack = mjpegInputStream.readMjpegFrame();
                fpscounter++;
                if (snapShot) {
                    // An immutable copy is handed to the snapshot thread, so replacing imgBack on
                    // later frames does not change the image being saved. The flag is cleared only
                    // after the save thread has started.
                    this.snapShotBitmap = imgBack.copy(imgBack.getConfig(), false);
                    snapShot();
                    snapShot = false;
                }

                if (record) {
                    recordFrame(imgBack);
                }

                this.imgBackWidth = imgBack.getWidth();
                this.imgBackHeight = imgBack.getHeight();
                if (imgBack != null) {
                    // At most one branch runs per frame. When the frame size changes, the saved
                    // display values are not updated, so a display change in the same frame
                    // recomputes the layout once more on the next frame.
                    if (imgBackWidth != previmgBackWidth || imgBackHeight != previmgBackHeight) {
                        this.updateDestRect(imgBack.getWidth(), imgBack.getHeight());
                        previmgBackHeight = imgBackHeight;
                        previmgBackWidth = imgBackWidth;
                    } else if (dispWidth != prevdispWidth || dispHeight != prevdispHeight) {
                        this.updateDestRect(imgBack.getWidth(), imgBack.getHeight());
                        prevdispHeight = dispHeight;
                        prevdispWidth = dispWidth;
                    } else if (displayMode != prevdisplayMode) {
                        this.updateDestRect(imgBack.getWidth(), imgBack.getHeight());
                        prevdisplayMode = displayMode;
                    }
                }
            } catch (Exception e) {
                // Any failure, including a recording error, drops this frame and ends playback
                // through the null check below.
                Log.e(TAG, "IOException while viewing or recording video: " + e);
                imgBack = null;
            }
            if (imgBack == null) {
                // The value 3 is the state passed to the MjpegCallback listener when frames stop.
                this.alertState(3);
                this.run = false;
            }
            try {
                // lockCanvas can return null when the surface is not available, in which case
                // nothing is drawn.
                this.canvas = mSurfaceHolder.lockCanvas();

                //Lock the mSurfaceHolder
                // Then draw everything necessary on screen
                synchronized (mSurfaceHolder) {
                    if (canvas != null && imgBack != null) {
                        // The view is cleared to black first, so in mode 1 the margins around the
                        // letterboxed frame are black.
                        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), bgColor);
                        canvas.drawBitmap(imgBack, destSrc, destRect, null);
                    }
                }
            } finally {
                // While running, post errors are only logged so the loop keeps going to the next
                // frame.
                if (canvas != null && mSurfaceHolder != null && run) {
                    try {
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "IllegalStateException: " + e);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "IllegalArgumentException: " + e);
                        Log.d(TAG, "Ignoring, Prevented Crash");
                    }
                } else if (mSurfaceHolder != null && canvas != null) {
                    // Stopped while a canvas was locked: post it and end the thread
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                    Log.d(TAG, "We prevented a crash from MjpegViewThread newly implemented else if");
                    return;
                } else {
                    // No canvas to post: end the loop
                    Log.d(TAG, "We prevented a crash");
                    // A null canvas ends the thread even when run is still true.
                    break;
                }
            }
        }
    }
}
