/*
 * Keeps a plain-text event log in the app's private file "log.txt" and can copy it to another
 * stream. logEvent opens the file in append mode on every call and writes one line made of a
 * timestamp, the padded source and the description. dumpLog streams the whole file to the caller's
 * stream. The two methods share only the file name, and logEvent drops any IOException silently.
 */
package com.raldanor.simplysnap.commissioning;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    private static final String LOG_FILENAME = "log.txt";
    private static final int SOURCE_SIZE = 25;  // time stamp source field length

    public static void logEvent(Context context, String source, String description) {
        try {
            FileOutputStream fos = context.openFileOutput(LOG_FILENAME, Context.MODE_APPEND);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String timestamp = sdf.format(new Date());
            // Expand source field to requested width
            String padded_src = new String(source);
            // Pads to SOURCE_SIZE + 1 characters: a source of "Main" (4 characters) gets 22 spaces
            // and becomes 26 characters long. A source longer than 25 characters is left as it is,
            // not truncated.
            for (int i = padded_src.length(); i <= SOURCE_SIZE; i++) {
                padded_src += " ";
            }
            String entry = new String(timestamp + " " + padded_src + " " + description + "\n");
            fos.write(entry.getBytes(Charset.forName("UTF-8")));
            fos.close();
        } catch (IOException e) {

        }
    }

    public static boolean dumpLog(Context context, FileOutputStream dump) {
        int readCount = 0;
        byte[] buffer = new byte[4096];

        // try-with-resources closes the log file, but the dump stream stays open and belongs to
        // the caller. If no event has been logged yet, opening the file throws
        // FileNotFoundException, which is an IOException, so the method returns false.
        try (FileInputStream log = context.openFileInput(LOG_FILENAME)) {
            do {
                readCount = log.read(buffer);
                if (readCount != -1) {
                    dump.write(buffer, 0, readCount);
                }
            } while (readCount != -1);
        } catch (IOException e){
            return false;
        }
        return true;
    }
}
