/*
 * Static helpers that build the app's AlertDialogs: playback speed, camera setup, reticle file
 * choice, feed deletion, the feed list and manual (hand jam) feed entry. Each dialog decodes the
 * white logo as its icon, inflates its own layout and is made non-cancelable, so only its buttons
 * or a list choice close it. Results go either to SharedPreferences or to SensorMetaDataManager,
 * and the caller then hears of them through a callback. The feed list and hand jam dialogs chain
 * together: Hand Jam opens the entry dialog, and a valid entry closes the list and opens a fresh
 * one.
 */
package com.galreza.neos.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galreza.neos.R;
import com.galreza.neos.adapters.FeedAdapter;
import com.galreza.neos.adapters.ISelectedReticleFile;
import com.galreza.neos.adapters.ReticleFilesAdapter;
import com.galreza.neos.objects.IOnFeedDataSetChanged;
import com.galreza.neos.objects.IOnPreferenceChangedCallback;
import com.galreza.neos.objects.SensorMetaData;
import com.galreza.neos.objects.SensorMetaDataManager;
import com.galreza.neos.ui.IChangeStreamCallback;
import com.galreza.neos.ui.IOnReleaseButton;

import java.io.File;

/**
 * Holds no state apart from TAG. Every method builds a new dialog on each call, so calling one
 * twice shows two dialogs.
 */
public class NEOSDialogUtils {
	
	private static final String TAG = "NEOSDialogUtils";
	
	/**
	 * Fills the field from the "playback_speed" preference and, on a valid Confirm, stores the
	 * text exactly as typed. Unlike most methods here, it creates and shows the dialog on the
	 * calling thread without runOnUiThread.
	 */
	public static void showPlayBackSpeedDialog(final Context context, final Activity activity, final Resources resources, 
			final SharedPreferences sharedPreferences, final IOnPreferenceChangedCallback callback){
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		
		View view = LayoutInflater.from(context).inflate(R.layout.change_playback_speed_dialog, null);
		final EditText playbackSpeedAmountET = view.findViewById(R.id.playbackSpeedAmount);
		// With a null default, a missing key leaves the field with whatever text the layout gives
		// it.
		String playbackSpeedAmount = sharedPreferences.getString("playback_speed", null);
		if(playbackSpeedAmount != null)
			playbackSpeedAmountET.setText(playbackSpeedAmount);
		
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
		
		alertDialog.setTitle("Playback Speed");
		alertDialog.setView(view);
		alertDialog.setIcon(bitmapDrawable);
		// With cancel disabled, the back key does nothing, so Cancel and a successful Confirm are
		// the only ways out.
		alertDialog.setCancelable(false);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The text given here creates the positive button. Its no-op listener is replaced in
		// onShow, where the button can first be fetched.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Replace the default click handler so the dialog stays open on invalid input
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {

		        // getButton only returns the view once the dialog is showing, which is why the
		        // rewiring happens inside onShow.
		        Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		        b.setText("Confirm");
		        b.setOnClickListener(new View.OnClickListener() {

		            @Override
		            public void onClick(View view) {
		            	// The empty check runs before parsing, so an empty field gets its own
		            	// message rather than the range message.
		            	if(playbackSpeedAmountET.getText().toString().length() <= 0){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "Enter a playback speed", Toast.LENGTH_SHORT).show();
								}
							});
		            		return;
		            	}
		            				            	
		            	// A non-numeric entry such as "." counts as out of range. The allowed range is
		            	// 0.1 to 5.0 inclusive, so "0.1" and "5" are accepted.
		            	double playbackSpeed;
		            	try {
		            		playbackSpeed = Double.parseDouble(playbackSpeedAmountET.getText().toString());
		            	} catch (NumberFormatException e) {
		            		playbackSpeed = -1;
		            	}
		            	// Tracing inputs: "0.05" gives 0.05, which is below 0.1 and rejected.
		            	// "5.01" is above 5 and rejected. "2" passes.
		            	if(playbackSpeed < .1 || playbackSpeed > 5){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "Enter a number between 0.1 - 5.0", Toast.LENGTH_SHORT).show();
								}
							});
		            		return;
		            	}
		            				            	
		            	alertDialog.dismiss();
		            	// The raw text is stored, not the parsed double, so "1.50" is saved as
		            	// "1.50" and readers must parse it themselves.
		            	final String newPlaybackSpeed = playbackSpeedAmountET.getText().toString();
		            	// commit() writes synchronously, so the callback on the next line can read
		            	// the new value back.
		            	sharedPreferences.edit().putString("playback_speed", newPlaybackSpeed).commit();	
		            	callback.onPreferenceChanged();
		            }
		        });
		    }
		});
		
		alertDialog.show();	
	}
	
	/**
	 * Wraps all dialog work in runOnUiThread, so it may be called from any thread. The fields are
	 * prefilled from the three neos_* keys, and the three keys are rewritten together on a valid
	 * Confirm.
	 */
	public static void showCameraSetupView(final Context context, final Activity activity, final Resources resources, 
			final SharedPreferences sharedPreferences, final IOnPreferenceChangedCallback callback){		
		
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				View view  = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.streams_settings_dialog), null);
				
				final EditText nameET = view.findViewById(R.id.camera1NameET);
				final EditText urlET = view.findViewById(R.id.url);
				final EditText portET = view.findViewById(R.id.port);
				
				// Because a default is given, a missing key prefills the name field with "neos1"
				// rather than leaving it empty.
				String prefCameraName = sharedPreferences.getString("neos_selected_camera_number", "neos1");
				String prefCameraUrl1 = sharedPreferences.getString("neos_camera_url", null);
				String prefPort = sharedPreferences.getString("neos_camera_port", null);
				
				if(prefCameraName != null){
					nameET.setText(prefCameraName);
				}
				if(prefCameraUrl1 != null){
					urlET.setText(prefCameraUrl1);
				}
				if(prefPort != null){
					portET.setText(prefPort);
				}
				
				
				alertDialog.setTitle("Camera Setup");
				alertDialog.setView(view);
				alertDialog.setIcon(bitmapDrawable);
				alertDialog.setCancelable(false);
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				    @Override public void onShow(DialogInterface dialog) {

				        Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				        b.setText("Confirm");
				        b.setOnClickListener(new View.OnClickListener() {

				            @Override
				            public void onClick(View view) {
				            	final String name = nameET.getText().toString();
				            	final String ipAddress = urlET.getText().toString();
				            	final String port = portET.getText().toString();

				            	
				            	// Checks run in a fixed order (name, IP, port), and each returns
				            	// on failure, so one click shows at most one message. For example,
				            	// an empty name together with a bad IP reports only the name.
				            	if(name.equals("")){
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "\"Name\" field must not be empty.", Toast.LENGTH_SHORT).show();
										}
									});
				            		return;
				            	}				            				            	
				            	
				            	// The empty-string test comes first and short-circuits, so the
				            	// validator is only called on non-empty text.
				            	if(ipAddress.equals("") || !NEOSUtils.getInstance().isValidIpAddress(ipAddress)){
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "Enter a valid IP Address.", Toast.LENGTH_SHORT).show();
										}
									});
				            		return;
				            	}
				            	
				            	if(port.equals("") || !NEOSUtils.getInstance().isValidPort(port)){
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "Enter a valid Port.", Toast.LENGTH_SHORT).show();
										}
									});
				            		return;
				            	}
				            	
				            	alertDialog.dismiss();
				            	// All three keys go into one editor and one commit, so they are
				            	// stored together before the callback fires.
				            	sharedPreferences.edit().putString("neos_selected_camera_number", name).putString("neos_camera_url", ipAddress)
				            	.putString("neos_camera_port", port).commit();	
				            	callback.onPreferenceChanged();
				            }
				        });
				    }
				});
				alertDialog.show();	
			}
		});
	}
	
	/**
	 * Same reticle picker as the overload below, but it also calls releaseButtonCallback on both
	 * exits, selecting a file and Cancel, so the caller is told whichever way the dialog closes.
	 */
	public static void showSelectReticleFileView(final Context context, final Activity activity, final Resources resources, 
			final SharedPreferences sharedPreferences, final IOnPreferenceChangedCallback callback, final IOnReleaseButton releaseButtonCallback){		
		
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				View view  = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.select_reticle_file_dialog), null);
				
				ListView reticleFiles = view.findViewById(R.id.reticleFilesLV);
				
				// The adapter receives this listener. When it reports a File, only the file name
				// is stored under "neos_reticle_file", not its path.
				ISelectedReticleFile selectedReticleFileListener = new ISelectedReticleFile() {
					
					@Override
					public void onReticleFileSelected(File reticleFile) {
						alertDialog.dismiss();
						sharedPreferences.edit().putString("neos_reticle_file", reticleFile.getName()).commit();
						callback.onPreferenceChanged();
						
						// Runs last, after the preference is committed and the change callback has
						// fired.
						releaseButtonCallback.releaseButton();
					}
				};				
				
				ReticleFilesAdapter reticleFilesAdapter = new ReticleFilesAdapter(LayoutInflater.from(context), sharedPreferences, resources, context, selectedReticleFileListener);
				reticleFiles.setAdapter(reticleFilesAdapter);
				
				alertDialog.setTitle("Select Reticle File");
				alertDialog.setView(view);
				alertDialog.setIcon(bitmapDrawable);
				alertDialog.setCancelable(false);
				// No positive button is added, because choosing a file from the list is the only
				// way to confirm.
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Since the dialog cannot be back-cancelled, this Cancel path and a file
						// selection are the two places the release call must happen.
						releaseButtonCallback.releaseButton();
					}
				});
				alertDialog.show();	
			}
		});
	}
	
	/**
	 * Overload without the release callback: a selection stores the file name and notifies, and
	 * Cancel just dismisses.
	 */
	public static void showSelectReticleFileView(final Context context, final Activity activity, final Resources resources, 
			final SharedPreferences sharedPreferences, final IOnPreferenceChangedCallback callback){		
		
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				View view  = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.select_reticle_file_dialog), null);
				
				ListView reticleFiles = view.findViewById(R.id.reticleFilesLV);
				
				ISelectedReticleFile selectedReticleFileListener = new ISelectedReticleFile() {
					
					@Override
					public void onReticleFileSelected(File reticleFile) {
						alertDialog.dismiss();
						sharedPreferences.edit().putString("neos_reticle_file", reticleFile.getName()).commit();
						callback.onPreferenceChanged();
					}
				};				
				
				ReticleFilesAdapter reticleFilesAdapter = new ReticleFilesAdapter(LayoutInflater.from(context), sharedPreferences, resources, context, selectedReticleFileListener);
				reticleFiles.setAdapter(reticleFilesAdapter);
				
				alertDialog.setTitle("Select Reticle File");
				alertDialog.setView(view);
				alertDialog.setIcon(bitmapDrawable);
				alertDialog.setCancelable(false);
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();	
			}
		});
	}
	
	/**
	 * Builds and shows the dialog on the calling thread. The message names the feed by callsign
	 * and video address, and only the Delete button touches the manager.
	 */
	public static void showNEOSFeedsDeleteDialog(final Context context, final Resources resources, 
			final SensorMetaData sensorToDelete){	
		
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
		
		alertDialog.setTitle("Delete NEOS Feed");
		alertDialog.setMessage("Are you sure you want to delete: " + sensorToDelete.getContactCallsign() + " (" + sensorToDelete.getVideoAddress() + ")?");
		alertDialog.setIcon(bitmapDrawable);
		alertDialog.setCancelable(false);
		// Cancel is placed on the positive slot and Delete on the negative slot, which sets where
		// each appears in the button row.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Delete", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The sensor is removed by its UID before the dialog closes.
				SensorMetaDataManager.getInstance().deleteSensorByUID(sensorToDelete.getSensorUID());
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
		
	}	
	
	/**
	 * Lists SensorMetaDataManager's current sensors through FeedAdapter. It keeps the list live
	 * through a registered data-set listener and swaps to a ProgressBar whenever the list is
	 * empty. Stream changes from the adapter are forwarded to the caller's callback.
	 */
	public static void showNEOSFeeds(final Context context, final Activity activity, final Resources resources, 
			final SharedPreferences sharedPreferences, final IChangeStreamCallback callback){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.alert_dialog_custom).create();
				Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				View view = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.feeds_dialog), null);
				
				final ListView feedsListView = view.findViewById(R.id.feedsLV);
				feedsListView.setDivider(context.getResources().getDrawable(R.drawable.item_divider));
				// Divider height is given in pixels.
				feedsListView.setDividerHeight(4);
				
				final ProgressBar noFeedsView = view.findViewById(R.id.noFeedsTV);	
				
				// Sets the initial visibility from the sensor list at the moment the dialog opens.
				// Later changes are handled by onFeedDataSetChanged below.
				if(SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty()){
					feedsListView.setVisibility(View.GONE);
					noFeedsView.setVisibility(View.VISIBLE);
				}else{
					feedsListView.setVisibility(View.VISIBLE);
					noFeedsView.setVisibility(View.GONE);
				}
								
				// Wraps the caller's callback. onSensorSelected is ignored here, and a stream
				// change is forwarded first and then closes the dialog, which also triggers the
				// dismiss listener's unregister.
				IChangeStreamCallback feedsCallback = new IChangeStreamCallback() {					
					
					@Override
					public void onSensorSelected(String sensorIpAddress) {
					}
					
					@Override
					public void onChangeStreamCallback() {
						callback.onChangeStreamCallback();	
						alertDialog.dismiss();
					}
				};
				
				final FeedAdapter feedAdapter = new FeedAdapter(LayoutInflater.from(context), context, resources, sharedPreferences, feedsCallback, SensorMetaDataManager.getInstance().getCurrentSensors());
				feedsListView.setAdapter(feedAdapter);
				
				final IOnFeedDataSetChanged onFeedDataSetChanged = new IOnFeedDataSetChanged() {
					
					@Override
					public void onFeedDataSetChanged() {
						// Posting to the UI thread means the adapter and views are updated there,
						// whatever thread raises the notification.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Log.d(TAG, "SensorListSize = " + SensorMetaDataManager.getInstance().getCurrentSensors().size());
								// The adapter is refreshed before the visibility swap, so the list
								// already shows the new rows when it becomes visible again.
								feedAdapter.notifyDataSetChanged();
								if(!SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty()){
									Log.d(TAG , "showing feeds view");
									feedsListView.setVisibility(View.VISIBLE);
									noFeedsView.setVisibility(View.GONE);
								}else{
									Log.d(TAG , "showing noFeedsView");
									feedsListView.setVisibility(View.GONE);
									noFeedsView.setVisibility(View.VISIBLE);
								}
							}
						});
					}
				};
				
				// The listener is unregistered when the dialog closes, whether through Cancel,
				// onChangeStreamCallback or Hand Jam.
				SensorMetaDataManager.getInstance().registerFeedDataSetChangedListener(onFeedDataSetChanged);
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						SensorMetaDataManager.getInstance().unregisterFeedDataSetChangedListener(onFeedDataSetChanged);
					}
				});
	
				
				alertDialog.setTitle("Select NEOS Feed");
				alertDialog.setView(view);
				alertDialog.setIcon(bitmapDrawable);
				alertDialog.setCancelable(false);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SensorMetaDataManager.getInstance().unregisterFeedDataSetChangedListener(onFeedDataSetChanged);
					}
				});
				
				// Registered with a no-op listener and rewired in onShow, so pressing Hand Jam
				// leaves the feed list open behind the entry dialog.
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Hand Jam", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				    @Override public void onShow(DialogInterface dialog) {
				        Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
				        b.setText("Hand Jam");
				        b.setOnClickListener(new View.OnClickListener() {

				            @Override
				            public void onClick(View view) {
				            	
				            	// Runs only after a valid hand jam entry: it closes this list,
				            	// which unregisters its listener, and opens a fresh list by
				            	// calling showNEOSFeeds again. Cancelling the entry dialog leaves
				            	// this list as it was.
				            	IOnPreferenceChangedCallback handJamCallback = new IOnPreferenceChangedCallback() {
									
									@Override
									public void onPreferenceChanged() {
										alertDialog.dismiss();
										showNEOSFeeds(context, activity, resources, sharedPreferences, callback);
									}
								};
								
								showHandJamNEOSFeedDialog(context, activity, resources, sharedPreferences, handJamCallback);	            	
				            }
				        });
				    }
				});
				
				alertDialog.show();		
				
			}
		});
			
	}
	
	/**
	 * Uses the same layout as camera setup but prefills nothing and never writes preferences. A
	 * valid entry becomes a new SensorMetaData handed to SensorMetaDataManager.addHandJam, and
	 * then the callback fires.
	 */
	public static void showHandJamNEOSFeedDialog(final Context context, final Activity activity, final Resources resources, 
			final SharedPreferences sharedPreferences, final IOnPreferenceChangedCallback callback){		
		
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				View view  = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.streams_settings_dialog), null);
				
				final EditText cameraNameET = view.findViewById(R.id.camera1NameET);
				final EditText urlET = view.findViewById(R.id.url);
				final EditText portET = view.findViewById(R.id.port);
				
				alertDialog.setTitle("Hand Jam Feed Setup");
				alertDialog.setView(view);
				alertDialog.setIcon(bitmapDrawable);
				alertDialog.setCancelable(false);
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				    @Override public void onShow(DialogInterface dialog) {

				        Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				        b.setText("Confirm");
				        b.setOnClickListener(new View.OnClickListener() {

				            @Override
				            public void onClick(View view) {
				            	final String name = cameraNameET.getText().toString();
				            	final String ipAddress = urlET.getText().toString();
				            	final String port = portET.getText().toString();
				            	
				            	// The validation order matches camera setup (name, then IP, then
				            	// port), and each failure shows a toast and returns while the
				            	// dialog stays open.
				            	if(name.equals("")){
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "Enter the name of the camera.", Toast.LENGTH_SHORT).show();
										}
									});
				            		return;
				            	}
				            	
				            	if(ipAddress.equals("") || !NEOSUtils.isValidIpAddress(ipAddress)){
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "Enter a valid IP Address.", Toast.LENGTH_SHORT).show();
										}
									});
				            		return;
				            	}
				            	
				            	if(port.equals("") || !NEOSUtils.isValidPort(port)){
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, "Enter a valid Port.", Toast.LENGTH_SHORT).show();
										}
									});
				            		return;
				            	}
				            	
				            	// The dialog closes before the feed is added, so a callback that
				            	// opens another dialog does not stack on top of this one.
				            	alertDialog.dismiss();
				            	
				            	// The timestamp is taken at the moment Confirm succeeds.
				            	SensorMetaData sensorMetaData = new SensorMetaData(name, ipAddress, port, System.currentTimeMillis());
				            	SensorMetaDataManager.getInstance().addHandJam(sensorMetaData);
				            	// Fires after addHandJam. From the feed list this closes the old
				            	// list and opens a new one that includes the entry.
				            	callback.onPreferenceChanged();
				            }
				        });
				    }
				});
				alertDialog.show();	
			}
		});
	}		
}
