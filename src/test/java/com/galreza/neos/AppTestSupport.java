package com.galreza.neos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.galreza.neos.objects.SensorMetaDataManager;
import com.galreza.neos.stubs.board.NeosBoard;
import com.galreza.neos.utils.NEOSUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the job tests: the board stand-in (one per test JVM) and the app started as a user starts it. */
public final class AppTestSupport {
    private static NeosBoard board;

    private AppTestSupport() {
    }

    /** The board stand-in on 127.0.0.1:22 (the test JVM has a network namespace of its own). */
    public static synchronized NeosBoard board() throws Exception {
        // One board per JVM. synchronized stops two tests from starting two of them.
        if (board == null) {
            board = new NeosBoard();
            board.start(new File(System.getProperty("build.dir", "target"), "board-test"), 22, 0, 8089, 1000);
        }
        return board;
    }

    /** Grants what a user grants at the prompt, then creates, starts and resumes MainActivity. */
    public static ActivityController<MainActivity> startApp() {
        // NEOSUtils keeps its folders in statics; each test has fresh external storage. Views of an
        // earlier test's activity stay registered with the feed manager, which outlives activities.
        try {
            // Only fields of exact type File are reset. Null makes NEOSUtils set its folders again
            // under this test's storage.
            for (Field field : NEOSUtils.class.getDeclaredFields()) {
                if (field.getType() == File.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
            // Fields are looked up by name. A rename makes this throw NoSuchFieldException, which
            // is rethrown as IllegalStateException.
            for (String name : new String[]{"listeners", "observers"}) {
                Field field = SensorMetaDataManager.class.getDeclaredField(name);
                field.setAccessible(true);
                ((List<?>) field.get(SensorMetaDataManager.getInstance())).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, so the activity finds the permissions already held and no prompt
        // is needed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work that startup posted, so the first dialog is up when this returns.
        idle();
        return controller;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // Milliseconds to nanoseconds, for example 30000 ms is 30,000,000,000 ns.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                // fail throws AssertionError, which is what ends the loop on timeout.
                fail("timed out waiting for " + what);
            }
            // The looper clock is moved by the same 50 ms that is slept, so the two clocks stay
            // close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The wait goes on until the condition holds or time
                // runs out.
                Thread.currentThread().interrupt();
            }
        }
    }
}
