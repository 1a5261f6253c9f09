/*
 * Logs an uncaught exception, then dumps the logcat buffer to a timestamped file in the public
 * Downloads folder after pruning older dumps. It then hands the exception to the handler that was
 * installed before any instance of this class. exportLogcat is static and can also be called on
 * its own.
 */
package com.welritor.IntellusControl.debug;

import android.content.Context;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

/**
 *
 * This class catches exceptions that cause an activity to terminate, and writes the logcat output
 * to a log file.  It deletes old logs, keeping the last NUMBER_OF_LOGS_TO_RETAIN log files.
 *
 */

public class PercivalUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final String LOG_FILE_PREFIX = "IntellusControl_";
    private static final int NUMBER_OF_LOGS_TO_RETAIN = 10;

    private Context context;
    /**
     * Never points at another instance of this class, so creating several instances never builds a
     * chain of them.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;

    public PercivalUncaughtExceptionHandler(Context context)
    {
        this.context = context;
        // Each screen installs a new handler; the one it replaces hands on to the handler that
        // was there before any of them.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // If the current default is already one of these handlers, its saved predecessor is taken
        // instead, so the original handler stays at the end.
        this.previousHandler = current instanceof PercivalUncaughtExceptionHandler
                ? ((PercivalUncaughtExceptionHandler) current).previousHandler : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // The export sits inside try so that, even if it throws, the finally block still reaches
        // the previous handler.
        try {
            Log.e("UncaughtExceptionHandler", "Uncaught Exception: ", ex);
            exportLogcat();
        } finally {
            // The runtime's own handler ends the process.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    }

    public static void exportLogcat()
    {
        Log.i("BaseActivity", "exportLogcat: beginning export");
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith(LOG_FILE_PREFIX))
                {
                    return true;
                }
                return false;
            }
        });

        // Pruning happens before the new file is written: with 13 matching files the three oldest
        // are deleted, leaving 10, and the new dump then makes 11.
        if (files != null && files.length > NUMBER_OF_LOGS_TO_RETAIN)
        {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File first, File second) {
                    // Ascending by modification time, so the oldest files come first and are the
                    // ones deleted below.
                    return Long.valueOf(first.lastModified()).compareTo(second.lastModified());
                }
            });
            for (int i = 0; (files.length - i) > NUMBER_OF_LOGS_TO_RETAIN; i++) {
                files[i].delete();
            }
        }

        Time currentTime = new Time();
        currentTime.setToNow();
        // Gives names of the form
        // IntellusControl_<year>-<month>-<day>_<hour>-<minute>-<second>.log; two exports in the
        // same second get the same name and the later one overwrites.
        String format = currentTime.format("%Y-%m-%d_%H-%M-%S");
        String filename = LOG_FILE_PREFIX + format + ".log";
        File output = new File(directory, filename);
        Process process;
        try {
            // -d dumps the current buffer and exits rather than following it, so the copy loop
            // ends at end of stream; -v long adds a header with time, process and tag to each
            // entry.
            process = Runtime.getRuntime().exec("logcat -d -v long");
            BufferedReader bis = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedWriter bos = new BufferedWriter(new FileWriter(output));
            try {
                for (int c = bis.read(); c != -1; c = bis.read()) {
                    bos.write(c);
                }
                // Makes the file readable by everyone, not just the owner.
                output.setReadable(true, false);
            } finally {
                bis.close();
                bos.close();
            }
        } catch (IOException e) {
            // I/O failures are only logged, so uncaughtException still goes on to the previous
            // handler.
            Log.e("BaseActivity", "exportLogcat " + e.getMessage());
        }
    }
}
