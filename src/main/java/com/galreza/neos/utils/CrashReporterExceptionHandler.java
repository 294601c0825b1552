/*
 * Records each uncaught exception's thread name, time and stack trace in a text file in the crash
 * folder that NEOSUtils gives, named after the time, then passes the exception on along the chain
 * of handlers.
 */
package com.galreza.neos.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes each uncaught exception to a file in Crash Logs, then hands it on to the handler that
 * was installed before this one.
 */
public class CrashReporterExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashReporter";

    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReporterExceptionHandler() {
        // Captures whatever default handler is set when this object is built; when that is null,
        // the exception stops here after being written.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String dateTime = NEOSUtils.getDateTime();
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(new File(NEOSUtils.getCrashDir(), dateTime + ".txt")));
            writer.println("Thread: " + thread.getName());
            writer.println("Time: " + dateTime);
            throwable.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception while writing the crash log: " + e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
