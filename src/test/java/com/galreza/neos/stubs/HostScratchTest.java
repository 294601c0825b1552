package com.galreza.neos.stubs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galreza.neos.stubs.host.HostSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostScratchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void surface() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        SurfaceView sv = new SurfaceView(a);
        List<String> ev = new ArrayList<>();
        SurfaceHolder holder = sv.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder h) { ev.add("created " + h.isCreating() + " " + (h.getSurface() != null && h.getSurface().isValid())); }
            public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) { ev.add("changed " + w + "x" + hh + " " + h.getSurfaceFrame()); }
            public void surfaceDestroyed(SurfaceHolder h) { ev.add("destroyed"); }
        });
        assertNull(holder.lockCanvas());
        root.addView(sv, new FrameLayout.LayoutParams(200, 100));
        a.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(ev);
        assertEquals(2, ev.size());
        Thread t = new Thread(() -> {
            for (int i = 0; i < 10; i++) {
                Canvas c = holder.lockCanvas();
                c.drawColor(i == 9 ? Color.RED : Color.BLUE);
                holder.unlockCanvasAndPost(c);
            }
        });
        t.start(); t.join();
        assertEquals(10, HostSurfaceView.getFrameCount(sv));
        Bitmap f = HostSurfaceView.getFrame(sv);
        assertEquals(200, f.getWidth()); assertEquals(100, f.getHeight());
        assertEquals(Color.RED, f.getPixel(5, 5));
        // screen picture
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        int[] loc = new int[2]; sv.getLocationInWindow(loc);
        System.out.println("decor " + decor.getWidth() + "x" + decor.getHeight() + " sv at " + loc[0] + "," + loc[1] + " px " + Integer.toHexString(screen.getPixel(loc[0] + 10, loc[1] + 10)));
        assertEquals(Color.RED, screen.getPixel(loc[0] + 10, loc[1] + 10));
        try (FileOutputStream o = new FileOutputStream("/tmp/hostscratch/screen.png")) { screen.compress(Bitmap.CompressFormat.PNG, 100, o); }
        // resize
        sv.setLayoutParams(new FrameLayout.LayoutParams(300, 150));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(ev);
        Canvas c = holder.lockCanvas();
        assertEquals(300, c.getWidth());
        holder.unlockCanvasAndPost(c);
        holder.setFixedSize(360, 240);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println(ev);
        root.removeView(sv);
        System.out.println(ev);
        assertEquals("destroyed", ev.get(ev.size() - 1));
        assertNull(holder.lockCanvas());
    }

    private File mp4(int frames) throws Exception {
        File f = tmp.newFile("clip.mp4");
        SeekableByteChannel out = NIOUtils.writableFileChannel(f.getAbsolutePath());
        AndroidSequenceEncoder enc = new AndroidSequenceEncoder(out, Rational.R(30, 1));
        for (int i = 0; i < frames; i++) {
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(i == 0 ? Color.RED : Color.GREEN);
            enc.encodeImage(b);
        }
        enc.finish();
        NIOUtils.closeQuietly(out);
        return f;
    }

    @Test
    public void media() throws Exception {
        File f = mp4(45);
        java.nio.file.Files.copy(f.toPath(), new File("/tmp/hostscratch/clip.mp4").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        r.setDataSource(f.getAbsolutePath());
        assertEquals("1500", r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        Bitmap b = r.getFrameAtTime(0);
        int p = b.getPixel(32, 24);
        System.out.println("frame " + b.getWidth() + "x" + b.getHeight() + " " + Integer.toHexString(p));
        assertTrue(Color.red(p) > 200 && Color.green(p) < 60);
        r.release();

        MediaPlayer mp = new MediaPlayer();
        List<String> ev = new ArrayList<>();
        mp.setOnPreparedListener(m -> { ev.add("prepared"); m.start(); });
        mp.setOnCompletionListener(m -> ev.add("completed@" + m.getCurrentPosition()));
        mp.setDataSource(f.getAbsolutePath());
        mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(2f));
        assertEquals(2f, mp.getPlaybackParams().getSpeed(), 0);
        mp.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, mp.getDuration());
        assertTrue(mp.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(500, mp.getCurrentPosition());
        mp.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(500, mp.getCurrentPosition());
        mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(1f));   // paused -> starts
        assertTrue(mp.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1499, mp.getCurrentPosition());
        assertTrue(ev.toString(), ev.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        System.out.println(ev);
        assertFalse(mp.isPlaying());
        mp.seekTo(750);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(750, mp.getCurrentPosition());
        mp.release();

        File bad = tmp.newFile("part.mp4");
        try (FileOutputStream o = new FileOutputStream(bad)) { o.write(new byte[100]); }
        try { new MediaMetadataRetriever().setDataSource(bad.getAbsolutePath()); fail(); } catch (RuntimeException e) { System.out.println(e); }
        try { new MediaPlayer().setDataSource(bad.getAbsolutePath()); fail(); } catch (java.io.IOException e) { System.out.println(e); }
    }
    @Test
    public void appSequence() throws Exception {
        File f = mp4(60);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceView sv = new SurfaceView(a);
        SurfaceHolder holder = sv.getHolder();
        List<String> ev = new ArrayList<>();
        MediaPlayer[] mp = new MediaPlayer[1];
        holder.addCallback(new SurfaceHolder.Callback2() {
            public void surfaceRedrawNeeded(SurfaceHolder h) {}
            public void surfaceCreated(SurfaceHolder h) {
                try {
                    mp[0] = new MediaPlayer();
                    mp[0].setDisplay(holder);
                    mp[0].setOnPreparedListener(m -> { ev.add("prepared"); m.start(); });
                    mp[0].setOnCompletionListener(m -> { ev.add("completed@" + m.getCurrentPosition()); m.pause(); });
                    holder.setFixedSize(360, 240);
                    mp[0].setDataSource(f.getAbsolutePath());
                    mp[0].setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                    mp[0].setPlaybackParams(mp[0].getPlaybackParams().setSpeed(1.0f));
                    ev.add("speed " + mp[0].getPlaybackParams().getSpeed());
                    mp[0].prepareAsync();
                } catch (Exception e) { throw new RuntimeException(e); }
            }
            public void surfaceChanged(SurfaceHolder h, int fmt, int w, int hh) { ev.add("changed " + w + "x" + hh); }
            public void surfaceDestroyed(SurfaceHolder h) { ev.add("destroyed"); }
        });
        a.setContentView(sv);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(ev);
        assertTrue(mp[0].isPlaying());
        assertEquals(2000, mp[0].getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        System.out.println(ev + " playing " + mp[0].isPlaying() + " pos " + mp[0].getCurrentPosition());
        mp[0].start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println(ev + " playing " + mp[0].isPlaying() + " pos " + mp[0].getCurrentPosition());
        mp[0].seekTo(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(ev + " playing " + mp[0].isPlaying() + " pos " + mp[0].getCurrentPosition());
        mp[0].stop();
        mp[0].release();
    }
    @Test
    public void mjpegLoop() throws Exception {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < 20; i++) {
            Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            b.eraseColor(i == 19 ? Color.BLUE : Color.YELLOW);
            java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
            body.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.size() + "\r\n\r\n").getBytes());
            body.write(jpg.toByteArray());
            body.write("\r\n".getBytes());
        }
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceView sv = new SurfaceView(a);
        SurfaceHolder holder = sv.getHolder();
        com.galreza.neos.simplemjpegview.MjpegViewThread[] t = new com.galreza.neos.simplemjpegview.MjpegViewThread[1];
        holder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder h) {
                t[0] = new com.galreza.neos.simplemjpegview.MjpegViewThread(holder, sv, null, a.getSharedPreferences("p", 0));
                t[0].setInputStream(new com.galreza.neos.simplemjpegview.MjpegInputStream(new java.io.ByteArrayInputStream(body.toByteArray())));
                t[0].start();
            }
            public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) { if (t[0] != null) t[0].setViewSize(w, hh); }
            public void surfaceDestroyed(SurfaceHolder h) {}
        });
        a.setContentView(sv);
        shadowOf(Looper.getMainLooper()).idle();
        t[0].join(20000);
        System.out.println("frames " + HostSurfaceView.getFrameCount(sv) + " view " + sv.getWidth() + "x" + sv.getHeight());
        Bitmap f = HostSurfaceView.getFrame(sv);
        System.out.println(Integer.toHexString(f.getPixel(f.getWidth() / 2, f.getHeight() / 2)) + " corner " + Integer.toHexString(f.getPixel(1, 1)));
        try (FileOutputStream o = new FileOutputStream("/tmp/hostscratch/mjpeg.png")) { f.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
