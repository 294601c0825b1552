/*
 * Shows one image from a list with back, previous and next buttons, drag-to-pan and pinch-to-zoom.
 * initialize must run before the view is created, because onCreateView reads the file, list, index
 * and context it stores. onTouch and ScaleListener only change the shared offset and scale fields
 * and then invalidate. The custom ImageView's onDraw clamps those offsets and applies them at draw
 * time. Previous and next wrap around the list and reset that state through displayNewImage, while
 * back swaps this fragment for a new FilesFragment showing the stored tab.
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
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galreza.neos.R;
import com.galreza.neos.objects.SelectableFile;

import java.io.File;
import java.util.ArrayList;

public class ViewSnapshotFragment extends Fragment implements View.OnClickListener , View.OnTouchListener {

    private final static String TAG = "ViewSnapshotFragment";

    private SharedPreferences sharedPreferences;

    private ImageView imageView;

    private Activity activity;

    private Context context;

    private Resources resources;

    private File snapShotToView;

    private FilesFragment.TabState currentTab;

    private int currentIndex;

    private Bitmap bitmap;

    private RelativeLayout snapShotLayout;

    private ArrayList<SelectableFile> images;

    private TextView title;

    private TextView index;

    /**
     * Zoom applied around the view centre in onDraw; ScaleListener keeps it between 0.1 and 5.0,
     * and displayNewImage resets it to 1.
     */
    private float scaleFactor = 1.0f;

    /**
     * Position of the tracked pointer at the previous event; ACTION_MOVE pans by the difference
     * from it.
     */
    private float lastTouchX = 0.0f;
    private float lastTouchY = 0.0f;
    /**
     * Accumulated pan offset in pixels; onDraw writes the clamped value back, so dragging past a
     * limit adds no hidden offset.
     */
    private float currentPositionX = 0.0f;
    private float currentPositionY = 0.0f;

    /**
     * Id of the pointer that drives panning, INVALID_POINTER_ID while no finger is tracked.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Source of the horizontal pan limit; it is 0 until a posted runnable reads the laid-out
     * container width.
     */
    private int viewWidth = 0;
    /**
     * -1 marks the vertical limit as unknown; the next onDraw sets it to 60% of the canvas height,
     * so a 2000px canvas gives 1200.
     */
    private int viewHeight = -1;

    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Stores the references the rest of the class reads and creates the detector whose listener
     * updates scaleFactor.
     */
    public void initialize(Context context, Activity activity, Resources resources,
                           SharedPreferences sharedPreferences, File snapShot, ArrayList<SelectableFile> images, int currentIndex,
                           FilesFragment.TabState currentTab){

        this.context = context;
        this.resources = resources;
        this.activity = activity;
        this.sharedPreferences = sharedPreferences;
        this.snapShotToView = snapShot;
        this.images = images;
        this.currentIndex = currentIndex;
        this.currentTab = currentTab;
        this.scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Builds a FilesFragment for the same tab and replaces the contents of
     * viewSnapshotFragmentContainer with it; commitAllowingStateLoss lets the commit go through
     * even after the activity saved its state.
     */
    private void showNewFilesView(){
        FilesFragment filesFragment = new FilesFragment();
        filesFragment.initialize(context, activity, resources, sharedPreferences, currentTab);
        filesFragment.setRetainInstance(true);

        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.viewSnapshotFragmentContainer, filesFragment);
        ft.commitAllowingStateLoss();
    }

    // Keeps the horizontal offset within the layout width, leaving a 40px margin visible.
    private float boundXTranslation(float currentPositionX){
        float boundedPos = 0.0f;
        Log.d(TAG, "current X: "+currentPositionX);
        if(currentPositionX < 0){
            Log.d(TAG, "MAX: "+Math.max(currentPositionX, -(viewWidth -40)));
            // With viewWidth 1080 the limit is 1040, so -1500 becomes -1040 while 300 stays 300.
            boundedPos = Math.max(currentPositionX, -(viewWidth -40));
        } else {
            boundedPos = Math.min(currentPositionX, (viewWidth -40));
        }

        return boundedPos;
    }

    /**
     * Clamps the vertical offset into [-viewHeight, viewHeight]; with viewHeight 1200, an offset
     * of 1500 becomes 1200.
     */
    private float boundYTranslation(float currentPositionY){
        float boundedPos = 0.0f;
        if(currentPositionY < 0){
            boundedPos = Math.max(currentPositionY, -(viewHeight));
        } else {
            boundedPos = Math.min(currentPositionY, (viewHeight));
        }

        return boundedPos;
    }

    /**
     * Wraps to the start: with 5 images, index 4 moves to 0.
     */
    private void nextSnapShot(){
        if((currentIndex+1) > (images.size()-1)){
            currentIndex = 0;
        } else {
            currentIndex = (currentIndex + 1);
        }
        displayNewImage();
    }

    /**
     * Wraps to the end: with 5 images, index 0 moves to 4.
     */
    private void previousSnapShot(){
        if((currentIndex-1) < 0){
            currentIndex = (images.size()-1);
        } else {
            currentIndex = (currentIndex - 1);
        }
        displayNewImage();
    }

    /**
     * Resets pan, zoom and pointer tracking so each new image starts unscaled and unshifted;
     * viewHeight -1 makes the next onDraw recompute the vertical limit.
     */
    private void displayNewImage(){
        Log.d(TAG, "display new image");

        this.scaleFactor = 1.0f;
        this.lastTouchX = 0.0f;
        this.lastTouchY = 0.0f;
        this.currentPositionX = 0.0f;
        this.currentPositionY = 0.0f;

        this.activePointerId = MotionEvent.INVALID_POINTER_ID;
        this.viewWidth = 0;
        this.viewHeight = -1;

        // A fresh detector drops any half-finished pinch from the previous image.
        this.scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());

        final File image = images.get(currentIndex).getFile();
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and
        // setImageBitmap(null) then shows nothing.
        bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());

        // View updates are posted to the UI thread; decoding happens on the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                title.setText(image.getName());
                index.setText((currentIndex+1) + " of "+images.size());
                imageView.setImageBitmap(bitmap);
                imageView.invalidate();
                // viewWidth was zeroed above, so it is read again from the already laid-out
                // container.
                viewWidth = snapShotLayout.getWidth();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Dispatches by button id; clicks from any other view are ignored.
        switch (view.getId()){
            case R.id.back:
                showNewFilesView();
                break;
            case R.id.previous:
                previousSnapShot();
                break;
            case R.id.next:
                nextSnapShot();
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

        // Clears whatever the container held before this fragment's layout is added.
        container.removeAllViews();

        final View view = inflater.inflate(R.layout.view_snapshot_fragment_view, null);

        Button back = view.findViewById(R.id.back);
        Button previous = view.findViewById(R.id.previous);
        Button next = view.findViewById(R.id.next);

        back.setOnClickListener(this);
        previous.setOnClickListener(this);
        next.setOnClickListener(this);

        LinearLayout btnLayout = view.findViewById(R.id.btnContainer);

        title = view.findViewById(R.id.title);
        // Title and the first bitmap come from snapShotToView, while the counter uses
        // currentIndex, so both must refer to the same image; currentIndex 2 of 10 shows "3 of
        // 10".
        title.setText(snapShotToView.getName());

        index = view.findViewById(R.id.index);
        index.setText((currentIndex+1)+ " of "+images.size());

        // Subclassed so every draw applies the clamped pan and then the zoom on top of the normal
        // image drawing.
        imageView = new ImageView(context){
            @Override
            protected void onDraw(Canvas canvas) {
                // The vertical pan limit is taken from the first canvas drawn.
                if(viewHeight < 0){
                    Log.d(TAG, "Canvas Height:"+canvas.getHeight());
                    Log.d(TAG, "Canvas Width: "+canvas.getWidth());
                    viewHeight = (int)(canvas.getHeight() * 0.6);
                    Log.d(TAG, "initial view height: "+viewHeight);
                }
                // save and restore keep the translate and scale from leaking into later drawing on
                // the same canvas.
                canvas.save();
                Log.d(TAG, "Current X: "+currentPositionX + " Current Y: "+currentPositionY);
                float boundedX = boundXTranslation(currentPositionX);
                float boundedY = boundYTranslation(currentPositionY);
                canvas.translate(boundedX, boundedY);
                // Writing back the clamped values means reversing a drag past the edge moves the
                // image at once instead of first undoing the excess.
                currentPositionX = boundedX;
                currentPositionY = boundedY;
                // The zoom pivots on the view centre and is applied after the translation, so it
                // scales about the panned position.
                canvas.scale(scaleFactor, scaleFactor, imageView.getWidth()/2, imageView.getHeight()/2);
                super.onDraw(canvas);
                canvas.restore();
            }
        };

        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Places the image between the index text and the button bar.
        imageViewParams.addRule(RelativeLayout.ABOVE, btnLayout.getId());
        imageViewParams.addRule(RelativeLayout.BELOW, index.getId());

        bitmap = BitmapFactory.decodeFile(snapShotToView.getAbsolutePath());
        imageView.setImageBitmap(bitmap);
        imageView.setLayoutParams(imageViewParams);

        snapShotLayout = view.findViewById(R.id.viewSnapshotFragmentContainer);
        snapShotLayout.addView(imageView);

        // Runs after the layout pass, when the container has a real width for boundXTranslation.
        view.post(new Runnable() {
            @Override
            public void run() {
                viewWidth = snapShotLayout.getWidth();
                Log.d(TAG, " Measured View Width: "+view.getMeasuredWidth()+" Measured View Height: "+view.getMeasuredHeight());
                Log.d(TAG, " View Width: "+ view.getWidth()+" "+" View Height: "+view.getHeight());

                Log.d(TAG, " Measured ImageView Width: "+imageView.getMeasuredWidth()+" Measured Image View Height: "+imageView.getMeasuredHeight());
                Log.d(TAG, " ImageView Width: "+ imageView.getWidth()+" "+" Image View Height: "+imageView.getHeight());

                Log.d(TAG, " Measured Relative Width: "+snapShotLayout.getMeasuredWidth()+" Measured Relative View Height: "+snapShotLayout.getMeasuredHeight());
                Log.d(TAG, " Relative Width: "+ snapShotLayout.getWidth()+" "+" Relative View Height: "+snapShotLayout.getHeight());
            }
        });

        imageView.setOnTouchListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Every event reaches the scale detector first, so a two-finger gesture can pan and zoom
        // together.
        scaleGestureDetector.onTouchEvent(event);

        final int action = event.getActionMasked();

        switch (action){
            case MotionEvent.ACTION_DOWN:{
                // The first finger down becomes the tracked pointer, and its position is the
                // baseline for the first move.
                final int pointerIndex = event.getActionIndex();
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);
                Log.d(TAG, "Initial x: "+x);
                Log.d(TAG, "Initial y: "+y);
                lastTouchX = x;
                lastTouchY = y;
                activePointerId = event.getPointerId(pointerIndex);
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                // Only the tracked pointer's movement pans; other fingers are ignored here.
                final int pointerIndex = event.findPointerIndex(activePointerId);
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                final float dx = x - lastTouchX;
                final float dy = y - lastTouchY;

                currentPositionX += dx;
                currentPositionY += dy;

                // The redraw is where the new offsets are clamped and applied.
                imageView.invalidate();

                lastTouchX = x;
                lastTouchY = y;

                break;
            }

            case MotionEvent.ACTION_UP:{
                // Nothing is tracked until the next ACTION_DOWN.
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_CANCEL:{
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:{
                // If the tracked pointer lifted, continue panning with the remaining one.
                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);
                if(pointerId == activePointerId){
                    // With two fingers, lifting the one at index 0 hands tracking to index 1; the
                    // baseline is reset to that finger so the image does not jump.
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = event.getX(newPointerIndex);
                    lastTouchY = event.getY(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.d(TAG, "Scale Event");
            // Multiplies by the detector's step and clamps the result, so 4.0 times 1.5 gives 6.0,
            // which is capped at 5.0.
            scaleFactor *= detector.getScaleFactor();

            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
            imageView.invalidate();
            return true;
        }
    }
}
