package com.galreza.neos.network;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.galreza.neos.simplemjpegview.ISnapShotCallback;
import com.galreza.neos.simplemjpegview.IVideoRecordCallback;
import com.galreza.neos.simplemjpegview.MjpegCallback;
import com.galreza.neos.simplemjpegview.MjpegInputStream;
import com.galreza.neos.utils.NEOSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

/**
 * 
 * Thread that reads frames from an MJPEG stream and can take snapshots of them
 * or record them to an MP4 file. A recording is finished by calling
 * timeToFinishRecording(); monitor the IVideoRecordCallback interface to know
 * when the video file has been finished.
 * 
 */
public class MjpegManualRecordThread extends Thread {
	
	private SharedPreferences sharedPreferences;
	private static final String TAG = "MjpegManualRecordThread";
	private volatile boolean snapShot = false;
	private volatile boolean record = false;
	private volatile boolean timeToFinishRecording = false; // Set from outside the thread, checked in the recordFrame method
	private int fpscounter = 0;
	private final int cameraNumber;
	private volatile boolean run = false;
	private Bitmap imgBack;
	private String streamIpAddress;
	private String streamLabel;
	private MjpegInputStream mjpegInputStream;
	public static MjpegCallback mCallback = null;
	private ISnapShotCallback snapShotCallback;
	private IVideoRecordCallback videoRecordCallback;
	private Bitmap snapShotBitmap;
	private AndroidSequenceEncoder encoder;
	private SeekableByteChannel out;

	public MjpegManualRecordThread(ISnapShotCallback snapShotCallback, IVideoRecordCallback videoRecordCallback, SharedPreferences sharedPreferences, int cameraNumber) {
		// mCallback is static, so creating a new thread clears the callback that every instance
		// shares.
		mCallback = null;
		this.snapShotCallback = snapShotCallback;
		this.videoRecordCallback = videoRecordCallback;
		this.sharedPreferences = sharedPreferences;
		this.cameraNumber = cameraNumber;
	}

	public void stopRunning() {
		this.run = false;
	}

	private void alertState(int s) {
		if (mCallback != null)
			mCallback.onStateChange(s);
	}

	public void setInputStream(MjpegInputStream mIn, String streamIpAddress, String streamLabel) {
		mjpegInputStream = mIn;
		this.streamIpAddress = streamIpAddress;
		this.streamLabel = streamLabel;
		// run becomes true only here, so this must be called before start(). Otherwise the loop
		// exits at once.
		run = true;
	}

	public String getStreamIpAddress() {
		return streamIpAddress;
	}

	public String getStreamLabel() {
		return streamLabel;
	}

	public void startSnapShot() {
		snapShot = true;
	}

	public void startRecording() {
		record = true;
	}

	/**
	 * Logs the frame counter once per second and resets it, for as long as
	 * the thread is running.
	 */
	public void startFPS() {
		// The Handler binds to the looper of the calling thread, so this method must be called
		// from a thread that has a looper, such as the main thread.
		final Handler fpsHandler = new Handler();
		fpsHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "FPS: " + fpscounter);
				fpscounter = 0;
				// The log is re-posted only while running. Once run is false, the next tick logs
				// one last time and stops.
				if (run) fpsHandler.postDelayed(this, 1000);
			}
		}, 1000);
	}
	
	private void snapShot() {
		final Bitmap snapShotBitmap = this.snapShotBitmap;
		Thread snapThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String timeStamp = NEOSUtils.getDateTime();
				
				String snapShotFormat = sharedPreferences.getString("snap_shot_format", null);
				String compressionAmount = sharedPreferences.getString("snap_shot_compression_amount", null);
				StringBuilder snapShotPath = new StringBuilder();
				snapShotPath.append(NEOSUtils.getSnapsShotDir());
				snapShotPath.append(File.separator).append("M-");
				String prefCameraName = sharedPreferences.getString("neos_selected_camera_number", "neos1");
				snapShotPath.append(prefCameraName);
				snapShotPath.append("-").append(timeStamp);
				// Make sure there's no chance that the extension is not the same as the format
				if (snapShotFormat == null || snapShotFormat.equals("jpg")) {
					snapShotPath.append(".jpg");
				}
				else if (snapShotFormat.equals("png")) {
					snapShotPath.append(".png");
				}
				// end snapshot format/extension
				try (FileOutputStream output = new FileOutputStream(snapShotPath.toString())) {
					if (snapShotFormat == null || snapShotFormat.equals("jpg")) {
						int compressQuality;
						if (compressionAmount == null) 
							compressQuality = 75;
						else 
							compressQuality = 100 - Integer.parseInt(compressionAmount);
						snapShotBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, output);
			        }
			        else if (snapShotFormat.equals("png")) {
			            snapShotBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			        }
					
					// Both callbacks run on the snapshot thread, not on the reader thread or the
					// UI thread.
					snapShotCallback.onSnapShotDone(timeStamp);
				} 
				catch (IOException e) {
					Log.e(TAG, "Error while saving snapshot: " + e);
					snapShotCallback.onSnapShotError(timeStamp);
				}
			}
		});
		
		snapThread.start();
	}

	/**
	 * Use the AndroidSequenceEncoder to setup a file and encoding instance based on the frame. This
	 * method will write a frame to the file. It will finish once the developer has set the 
	 * timeToFinishRecording flag to true.
	 * 
	 * Sets up the file and encoder if not already set up. Otherwise, it will write the frame.
	 * 
	 * When the developer has set the timeToFinishRecording to true, this method will call
	 * endRecording() to finish the recording. While the recording is being finished, the
	 * outer thread's run loop will be inhibited.
	 * 
	 * @param frame - Frame that will be written to the encoder
	 * @throws IOException
	 */
	private void recordFrame(Bitmap frame) throws IOException {
		// A null channel means no recording file is open, so the first recorded frame creates the
		// file and the encoder.
		if (out == null) {
			String timeStamp = NEOSUtils.getDateTime();
			StringBuilder recordingMp4File = new StringBuilder();
			recordingMp4File.append(NEOSUtils.getVideoRecordingsDir());
			recordingMp4File.append(File.separator).append("M-");
			String prefCameraName = sharedPreferences.getString("neos_selected_camera_number", "neos1");
			recordingMp4File.append(prefCameraName);
			recordingMp4File.append("-").append(timeStamp).append(".mp4");
			try {
				out = NIOUtils.writableFileChannel(recordingMp4File.toString());
				// Frames are stamped at a fixed 30 per second, whatever rate they arrive at. A
				// slower stream therefore plays back faster than real time.
				encoder = new AndroidSequenceEncoder(out, Rational.R(30, 1));
				Log.d(TAG, "Encoder setup");
			} catch (IOException e) {
				Log.e(TAG, "Exception while setting up encoder: " + e);
				// Close what was opened and end the thread as a stream failure does
				NIOUtils.closeQuietly(out);
				out = null;
				throw e;
			}
		}
		encoder.encodeImage(frame);
		if (timeToFinishRecording) {
			// Clear record before finishing, so the run loop stops calling recordFrame and cannot
			// reopen a file in the same pass.
			record = false;
			timeToFinishRecording = false;
			endRecording();
		}
	}
	
	/**
	 * Set the timeToFinishRecording flag. Calling this will cause the next recorded frame to end
	 * the recording and finish encoding the video file.
	 */
	public void timeToFinishRecording() {
		this.timeToFinishRecording = true;
	}
	
	/**
	 * Clean-up method for the encoder. Closes the file and the encoder, then notifies
	 * the callback by calling the onVideoRecordingDone() method.
	 * 
	 */
	private void endRecording() {
		Log.d(TAG, "Ending Recording");
		if (encoder != null) {
			try {
				encoder.finish();
			} 
			catch (IOException e) {
				Log.e(TAG, "Exception while finishing encoding: " + e);
			}
			catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException while finishing encoding: " + e);
			}
			finally {
				NIOUtils.closeQuietly(out);
				// Resetting out and encoder to null lets a later recording start a new file
				// through the null check in recordFrame.
				out = null;
				encoder = null;
			}
		}
		// The callback fires even when no encoder was open, so listeners always get a completion
		// signal.
		videoRecordCallback.onVideoRecordingDone();
	}
	
	/**
	 * Access this method if an error occurs that would force the MJPEG input stream
	 * to stop. This will clean-up the encoder and get the file ready for use.
	 */
	public void endRecordingOnError() {
		if (encoder != null) {
			try {
				encoder.finish();
			} 
			catch (IOException e) {
				Log.e(TAG, "Exception while finishing encoding on error: " + e);
			}
			catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException while finishing encoding on error: " + e);
			}
			finally {
				NIOUtils.closeQuietly(out);
				out = null;
				encoder = null;
			}
		}
		// Same cleanup as endRecording, but record is left unchanged and nothing is logged first.
		videoRecordCallback.onVideoRecordingDone();
	}

	@Override
	public void run() {
		while (run) {
			try {
				imgBack = mjpegInputStream.readMjpegFrame();
				fpscounter++;
				
				if (snapShot) {
					// The flag is cleared before the copy, so a request made meanwhile takes the
					// next frame instead of being lost.
					snapShot = false;
					// This needs to be processed on it's own thread
					snapShotBitmap = imgBack.copy(imgBack.getConfig(), false);
					snapShot();
				}
				
				if (record) {
					recordFrame(imgBack);
				}
				
			} catch (Exception e) {
				// The loop catches every exception, not only IOException, so any failure ends up
				// in the null-frame shutdown below.
				Log.e(TAG, "IOException while viewing or recording video: " + e);
				imgBack = null;
			}

			// A null frame, from the stream or from a caught exception, reports state 3 and ends
			// the loop.
			if (imgBack == null) {
				// Report the display error state and stop the loop
				alertState(3);
				run = false;
			}
		}
	}
}
