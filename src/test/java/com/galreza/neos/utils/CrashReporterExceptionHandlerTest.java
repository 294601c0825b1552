/*
 * Checks the app's uncaught exception handler. A recording handler is installed before the app
 * starts, so it is the handler in place when the app's handler is installed. A thread then throws,
 * and the test expects exactly that exception to be handed on, plus one crash log naming the
 * thread and the exception. The finally block restores the handler saved at the start.
 */
package com.galreza.neos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.galreza.neos.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterExceptionHandlerTest {

    /** An uncaught exception lands in NEOS/Crash Logs and is handed on to the handler installed before. */
    @Test
    public void crashIsLoggedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            AppTestSupport.startApp();
            RuntimeException crash = new IllegalStateException("test crash");
            Thread thread = new Thread(() -> {
                throw crash;
            }, "crashing-thread");
            thread.start();
            // join waits for the thread to end, and with it the handler calls its uncaught throw
            // triggers.
            thread.join();

            assertEquals(List.of(crash), handedOn);
            File[] logs = new File(Environment.getExternalStorageDirectory(), "NEOS/Crash Logs").listFiles();
            // Exactly one file is expected, so the Crash Logs folder must hold no earlier logs.
            assertEquals(1, logs.length);
            String log = new String(Files.readAllBytes(logs[0].toPath()));
            assertTrue(log, log.contains("crashing-thread") && log.contains("IllegalStateException: test crash"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
