/*
 * Lists recording (.mp4) and snapshot (.jpg or .png) files from two storage folders in two tabbed
 * lists, and lets the user delete, rename, play or view the picked file. initialize has to run
 * before the view is built, because onCreateView and both dialogs use the context, activity,
 * resources and tab it stores. The adapters report row taps through onVideoRecordingSelected and
 * onSnapshotSelected, which store the file and index and enable the action buttons. onClick then
 * sends each button to a dialog, a tab switch or a fragment replacement. currentTab decides which
 * adapter, folder and extension every later action uses.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galreza.neos.R;
import com.galreza.neos.adapters.ISelectedRecording;
import com.galreza.neos.adapters.ISelectedSnapshot;
import com.galreza.neos.adapters.RecordingsAdapter;
import com.galreza.neos.adapters.SnapshotsAdapter;
import com.galreza.neos.objects.SelectableFile;
import com.galreza.neos.utils.NEOSUtils;

import java.io.File;

public class FilesFragment extends Fragment implements View.OnClickListener, ISelectedRecording, ISelectedSnapshot{

	/**
	 * initialTab picks the tab shown when the view is built; currentTab follows the tab on screen
	 * and is changed by the two tab methods.
	 */
	public enum TabState {RECORDINGS1, SNAPSHOTS1};
	
	private static final String TAG = "FilesFragment";
	private Activity activity;
	private Context context;
	private Resources resources;
	private SharedPreferences sharedPreferences;
	private View view;
	private RecordingsAdapter videoAdapter;
	private SnapshotsAdapter snapshotsAdapter;
	private ListView videoRecordings, snapshots;
	private Button deleteBtn, renameBtn, playBtn, viewBtn, recordingsBtn, snapshotsBtn;
	private TabState currentTab, initialTab;
	/**
	 * Set only by the selection callbacks and read without a null check by delete, rename, play
	 * and view; tab switches, delete and rename disable those buttons again, so a new row must be
	 * picked first.
	 */
	private SelectableFile currentlySelectedFile;
	/**
	 * Position of the picked row, passed along with the adapter's whole list to the playback or
	 * snapshot screen.
	 */
	private int currentlySelectedFileIndex;
	
	/**
	 * With tab SNAPSHOTS1 the snapshot list is shown first; with any other value no tab method
	 * runs at build time, so the inflated layout's own visibility and button states apply.
	 */
	public void initialize(final Context context, final Activity activity, final Resources resources, final SharedPreferences sharedPreferences, final TabState tab) {
		this.context = context;
		this.resources = resources;
		this.activity = activity;
		this.sharedPreferences = sharedPreferences;
		initialTab = tab;
		currentTab = tab;
	}
	
	/**
	 * Replaces this screen with a new ParentFragment in the files container;
	 * commitAllowingStateLoss lets the replacement go through even after the activity has saved
	 * its state.
	 */
	private void back(){
		final ParentFragment parent = new ParentFragment();
		parent.initialize(context, resources, sharedPreferences, false);
		final FragmentManager fragmentManager = getActivity().getFragmentManager();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.filesFragmentContainer, parent);
		transaction.commitAllowingStateLoss();
	}
		
	/**
	 * Replaces the parent container with a PlayBackFragment that gets the picked file, the full
	 * recordings list, its index and the current tab; setRetainInstance keeps that fragment across
	 * activity re-creation.
	 */
	private void showPlaybackView(){
		final PlayBackFragment play = new PlayBackFragment();
		play.initialize(context, activity, resources, sharedPreferences, currentlySelectedFile.getFile(), videoAdapter.getVideos(), currentlySelectedFileIndex, currentTab);
		play.setRetainInstance(true);
		final FragmentManager fragmentManager = getActivity().getFragmentManager();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.parentFragmentContainer, play);
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Same flow as showPlaybackView, but for the snapshot list, using a ViewSnapshotFragment.
	 */
	private void showSnapShotView(){
		final ViewSnapshotFragment snap = new ViewSnapshotFragment();
		snap.initialize(context, activity, resources, sharedPreferences, currentlySelectedFile.getFile(), snapshotsAdapter.getSnapshots(), currentlySelectedFileIndex, currentTab);
		snap.setRetainInstance(true);
		final FragmentManager fragmentManager = getActivity().getFragmentManager();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.parentFragmentContainer, snap);
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * The pressed tab button is disabled and the other enabled, so only the hidden tab can be
	 * chosen next.
	 */
	private void showRecordings(){
		videoRecordings.setVisibility(View.VISIBLE);
		recordingsBtn.setEnabled(false);
		
		snapshots.setVisibility(View.GONE);
		snapshotsBtn.setEnabled(true);
		
		playBtn.setVisibility(View.VISIBLE);
		viewBtn.setVisibility(View.GONE);
		
		// Passes -1 to the adapter and disables the actions, so nothing acts on a file that was
		// picked on the other tab.
		videoAdapter.setSelectedPosition(-1);
		deleteBtn.setEnabled(false);
		renameBtn.setEnabled(false);
		playBtn.setEnabled(false);
		currentTab = TabState.RECORDINGS1;
	}
	
	private void showSnapShots(){
		videoRecordings.setVisibility(View.GONE);
		recordingsBtn.setEnabled(true);
		
		snapshots.setVisibility(View.VISIBLE);
		snapshotsBtn.setEnabled(false);
		
		playBtn.setVisibility(View.GONE);
		viewBtn.setVisibility(View.VISIBLE);
		
		snapshotsAdapter.setSelectedPosition(-1);
		deleteBtn.setEnabled(false);
		renameBtn.setEnabled(false);
		viewBtn.setEnabled(false);
		currentTab = TabState.SNAPSHOTS1;
	}

	
	/**
	 * Called by the snapshots adapter for a picked row; the stored file and index are what delete,
	 * rename and view act on.
	 */
	@Override
	public void onSnapshotSelected(SelectableFile file, int index) {
		deleteBtn.setEnabled(true);
		renameBtn.setEnabled(true);
		viewBtn.setEnabled(true);
		currentlySelectedFile = file;
		currentlySelectedFileIndex = index;
	}


	/**
	 * Called by the recordings adapter for a picked row; enables Play rather than View.
	 */
	@Override
	public void onVideoRecordingSelected(SelectableFile file, int index) {
		deleteBtn.setEnabled(true);
		renameBtn.setEnabled(true);
		playBtn.setEnabled(true);
		currentlySelectedFile = file;
		currentlySelectedFileIndex = index;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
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
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any views already held by the container are removed before the layout is inflated, so
		// this layout replaces them.
		container.removeAllViews();
		view = inflater.inflate(R.layout.files_fragment_view, null);
		deleteBtn = view.findViewById(R.id.delete);
		renameBtn = view.findViewById(R.id.rename);
		playBtn = view.findViewById(R.id.play);
		viewBtn = view.findViewById(R.id.view);
		recordingsBtn = view.findViewById(R.id.videoRecordingsBtn);
		snapshotsBtn = view.findViewById(R.id.snapShotBtn);
		final Button backBtn = view.findViewById(R.id.back);
		playBtn.setOnClickListener(this);
		viewBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		renameBtn.setOnClickListener(this);
		recordingsBtn.setOnClickListener(this);
		snapshotsBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		videoAdapter = new RecordingsAdapter(inflater, activity, resources, this);
		// gets all files from the videorecordings folder and adds the mp4 files to the videorecordings list
		if(NEOSUtils.getVideoRecordingsDir().listFiles() != null){
			for(File f : NEOSUtils.getVideoRecordingsDir().listFiles()){
				// endsWith is case-sensitive, so clip.mp4 is listed but clip.MP4 is not.
				if(f.getName().endsWith(".mp4")){
					videoAdapter.addVideoRecording(new SelectableFile(f));
				}
			}
		}
		videoRecordings = view.findViewById(R.id.neosRecordings);
		videoRecordings.setAdapter(videoAdapter);
		snapshotsAdapter = new SnapshotsAdapter(inflater, activity, resources, this);
		// gets all files from the snapshot folder and adds the jpg and png files to the snapshot list
		if(NEOSUtils.getSnapsShotDir().listFiles() != null){
			for(File f : NEOSUtils.getSnapsShotDir().listFiles()){
				// Same case-sensitive test: a.jpg and b.png are listed, c.JPEG is not.
				if(f.getName().endsWith(".jpg") || f.getName().endsWith(".png")){
					snapshotsAdapter.addSnapshot(new SelectableFile(f));
				}
			}
		}
		snapshots = view.findViewById(R.id.neosSnapShots);
		snapshots.setAdapter(snapshotsAdapter);
		// Only the snapshots start needs a call here, since showSnapShots also resets the
		// selection and disables the actions.
		if(initialTab == TabState.SNAPSHOTS1){
			showSnapShots();
		}
		Log.d(TAG, "View Created");
		return view;
	}
		
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; an id not listed here does nothing.
		switch(v.getId()){
		case R.id.back:
			back();
			break;
		case R.id.delete:
			showDeleteDialog();
			break;
		case R.id.rename:
			showRenameDialog();
			break;
		case R.id.play:
			showPlaybackView();
			break;
		case R.id.view:
			showSnapShotView();
			break;
		case R.id.videoRecordingsBtn:
			showRecordings();
			break;
		case R.id.snapShotBtn:
			showSnapShots();
			break;
		}
		
	}
	
	/**
	 * The dialog is not cancelable, so it closes only through No or Yes.
	 */
	private void showDeleteDialog(){
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		final BitmapDrawable logo = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));
		alertDialog.setTitle("Delete");
		alertDialog.setMessage("Are you sure you want to delete: " + currentlySelectedFile.getFile().getName() + "?");
		alertDialog.setIcon(logo);
		alertDialog.setCancelable(false);
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// delete the file from the storage
				dialog.dismiss();
				// The adapter of the tab on screen deletes its own selected item; all four action
				// buttons are then disabled.
				if(currentTab == TabState.RECORDINGS1){
					videoAdapter.deleteSelectedFile();
				}else{
					snapshotsAdapter.deleteSelectedFile();
				}
				deleteBtn.setEnabled(false);
				renameBtn.setEnabled(false);
				playBtn.setEnabled(false);
				viewBtn.setEnabled(false);
			}
		});
		alertDialog.show();
	}
	
	/**
	 * The user types only a base name; the extension label shows the suffix that will be kept.
	 */
	private void showRenameDialog(){
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		final BitmapDrawable logo = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));
		View renameDialog = LayoutInflater.from(context).inflate(resources.getLayout(R.layout.rename_dialog), null);
		final TextView message = renameDialog.findViewById(R.id.message);
		final TextView extension = renameDialog.findViewById(R.id.extension);
		final EditText renameET = renameDialog.findViewById(R.id.rename);
		message.setText("Rename " + currentlySelectedFile.getFile().getName());
		final File oldFile = currentlySelectedFile.getFile();
		// Recordings always show .mp4; a snapshot keeps its own suffix, so photo.png shows .png.
		if(currentTab == TabState.RECORDINGS1){
			extension.setText(".mp4");
		}else{
			if(oldFile.getName().endsWith(".jpg")){
				extension.setText(".jpg");
			}else if(oldFile.getName().endsWith(".png")){
				extension.setText(".png");
			}
		}
		alertDialog.setTitle("Rename");
		alertDialog.setView(renameDialog);
		alertDialog.setIcon(logo);
		alertDialog.setCancelable(false);
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// This empty handler is replaced in onShow. AlertDialog dismisses itself after its own
		// button handler runs, so a plain View listener on the button lets a bad name keep the
		// dialog open.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// getButton returns the button only once the dialog is shown, which is why the
				// listener is attached here.
				final Button b = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				b.setText("Confirm");
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String newFilesName = renameET.getText().toString();
						// For old photo.jpg and typed name holiday this becomes holiday.jpg, the
						// name checked for clashes below.
						String filesNameWithExtension = "error";
						if(currentTab == TabState.RECORDINGS1){
							filesNameWithExtension = newFilesName + ".mp4";
						}else{
							if(oldFile.getName().endsWith(".jpg")){
								filesNameWithExtension = newFilesName + ".jpg";
							}else if(oldFile.getName().endsWith(".png")){
								filesNameWithExtension = newFilesName + ".png";
							}
						}
						Log.d(TAG, "new files name: " + newFilesName);
						// An empty name, or one with a path separator that would move the file out
						// of its folder, shows a toast and leaves the dialog open for another try.
						if(newFilesName.length() <= 0 || newFilesName.contains(File.separator)){
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(context, "Enter a new file name", Toast.LENGTH_SHORT).show();
								}
							});
						}else{
							// Clash check against the current tab's folder; an exact,
							// case-sensitive match shows a toast and returns, leaving the dialog
							// open.
							if(currentTab == TabState.RECORDINGS1){
								for(File f : NEOSUtils.getVideoRecordingsDir().listFiles()){
									if(f.getName().equals(filesNameWithExtension)){
										activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												Toast.makeText(context, "Recording already exists with this name", Toast.LENGTH_SHORT).show();
											}
										});
										return;
									}
								}
							}else{
								for(File f : NEOSUtils.getSnapsShotDir().listFiles()){
									if(f.getName().equals(filesNameWithExtension)){
										activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												Toast.makeText(context, "Snapshot already exists with this name", Toast.LENGTH_SHORT).show();
											}
										});
										return;
									}
								}
							}
							// Dismissed only once the name has passed both checks; the list
							// changes only if the file system rename succeeded.
							alertDialog.dismiss();
							// The new file goes in the old file's folder; the adapter entry is
							// swapped only when renameTo succeeds, while notifyDataSetChanged runs
							// either way to redraw the list.
							if(currentTab == TabState.RECORDINGS1){
								final File f = new File(oldFile.getParentFile().getAbsoluteFile(), newFilesName + ".mp4");
								if(oldFile.renameTo(f)){
									videoAdapter.removeSelectedListItem();
									videoAdapter.addVideoRecording(new SelectableFile(f));
								}
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										videoAdapter.notifyDataSetChanged();
									}
								});
							}else{
								// Appends the suffix the same way as filesNameWithExtension, so
								// typed b with old a.png gives b.png.
								if(oldFile.getName().endsWith(".jpg")){
									newFilesName = newFilesName + ".jpg";
								}else if(oldFile.getName().endsWith(".png")){
									newFilesName = newFilesName + ".png";
								}
								final File f = new File(oldFile.getParentFile().getAbsoluteFile(), newFilesName);
								if(oldFile.renameTo(f)){
									snapshotsAdapter.removeSelectedListItem();
									snapshotsAdapter.addSnapshot(new SelectableFile(f));
								}
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										snapshotsAdapter.notifyDataSetChanged();
									}
								});
							}
							// Every path past the checks ends with all actions disabled, even when
							// renameTo failed, so a row must be picked again.
							deleteBtn.setEnabled(false);
							renameBtn.setEnabled(false);
							playBtn.setEnabled(false);
							viewBtn.setEnabled(false);
						}
					}
				});
			}
		});
		alertDialog.show();
	}
}
