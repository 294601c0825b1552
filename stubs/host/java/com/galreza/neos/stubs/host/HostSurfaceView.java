// Stand-in for what Robolectric's host lacks: a SurfaceView whose surface is created once the view is laid out in a window, drawn through bitmap canvases.
package com.galreza.neos.stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * As on a device, the surface is created at the first draw pass after the view is attached
 * (surfaceCreated, then surfaceChanged with its size), changes size with the view or setFixedSize,
 * and is destroyed when the view is detached. Each posted frame is kept and drawn where the view
 * is, as the compositor would show it.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    /** A copy of the frame last posted to the view's surface, or null before the first. */
    public static Bitmap getFrame(SurfaceView view) {
        Holder h = ((HostSurfaceView) Shadow.extract(view)).holder;
        synchronized (h.lock) {
            return h.front == null ? null : h.front.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** How many frames have been posted to the view's surface. */
    public static int getFrameCount(SurfaceView view) {
        Holder h = ((HostSurfaceView) Shadow.extract(view)).holder;
        synchronized (h.lock) {
            return h.frames;
        }
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        realView.getViewTreeObserver().addOnPreDrawListener(holder);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        realView.getViewTreeObserver().removeOnPreDrawListener(holder);
        holder.destroy();
        reflector(SurfaceViewReflector.class, realView).onDetachedFromWindow();
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        synchronized (holder.lock) {
            if (holder.front != null) {
                canvas.drawBitmap(holder.front, null, new Rect(0, 0, realView.getWidth(), realView.getHeight()), null);
            }
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }

    private class Holder extends FakeSurfaceHolder implements ViewTreeObserver.OnPreDrawListener {
        private final Object lock = new Object();
        private boolean created;
        private boolean creating;
        private int width;
        private int height;
        private int fixedWidth;
        private int fixedHeight;
        private final Surface surface = new Surface();
        private Bitmap back;
        private Bitmap front;
        private int frames;

        @Override
        public boolean onPreDraw() {
            int w = fixedWidth > 0 ? fixedWidth : realView.getWidth();
            int h = fixedHeight > 0 ? fixedHeight : realView.getHeight();
            boolean fresh = !created;
            if (!fresh && w == width && h == height) {
                return true;
            }
            synchronized (lock) {
                width = w;
                height = h;
                created = true;
            }
            if (fresh) {
                creating = true;
                for (Callback callback : new ArrayList<>(getCallbacks())) {
                    callback.surfaceCreated(this);
                }
            }
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceChanged(this, getRequestedFormat(), w, h);
            }
            creating = false;
            return true;
        }

        void destroy() {
            if (created) {
                for (Callback callback : new ArrayList<>(getCallbacks())) {
                    callback.surfaceDestroyed(this);
                }
                synchronized (lock) {
                    created = false;
                }
            }
        }

        @Override
        public boolean isCreating() {
            return creating;
        }

        @Override
        public void setFixedSize(int width, int height) {
            fixedWidth = width;
            fixedHeight = height;
            realView.requestLayout();
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        /** Null while there is no surface, as on a device. */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            synchronized (lock) {
                if (!created) {
                    return null;
                }
                int w = Math.max(1, width);
                int h = Math.max(1, height);
                if (back == null || back.getWidth() != w || back.getHeight() != h) {
                    back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(back);
                // Starts from the frame on screen, so a canvas posted without drawing keeps it.
                if (front != null && front.getWidth() == w && front.getHeight() == h) {
                    back.eraseColor(0);
                    canvas.drawBitmap(front, 0, 0, null);
                }
                // The dirty rect is only used as a clip and is never changed. Android's lockCanvas
                // may widen it to the region that really needs redrawing.
                if (dirty != null) {
                    canvas.clipRect(dirty);
                }
                return canvas;
            }
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (lock) {
                // Posts whatever was drawn last, even with a canvas that lockCanvas did not return
                // or with no lock at all. Android instead throws when the canvas is not the one
                // lockCanvas returned.
                Bitmap posted = back;
                back = front;
                front = posted;
                frames++;
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            synchronized (lock) {
                return new Rect(0, 0, width, height);
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
