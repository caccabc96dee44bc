/*
 * Appends log lines to a ring of up to 60 files named Logs-<n>.txt under a logs folder in the
 * app's files directory. Each file rolls over once it reaches 256 KB. A static index, shared by
 * all instances and the static helpers, points at the file being written. The constructor resumes
 * from the most recently modified non-empty file. When the current file is full, the index
 * advances, wrapping from 59 to 0, and the next file is deleted if non-empty before reuse.
 * getMergedLogFile joins all non-empty files, oldest first, into one cache file, and deleteLogs
 * removes them and resets the index.
 */
package ch.newvoice.mobicall.log;

import android.content.Context;
import android.util.Log;

import ch.newvoice.mobicall.util.FastDateFormat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FileLogger {
    /**
     * The pattern has day, month and time but no year.
     */
    public final static FastDateFormat logTimeFormatter = FastDateFormat.getInstance("dd.MM. HH:mm:ss");
    /**
     * Roll-over threshold: 256 * 1024 = 262144 bytes, checked in getCurrentLogFile before each
     * write.
     */
    private final static int MAX_LOG_FILE_SIZE_KB = 256;
    /**
     * Valid indices are 0 to 59; the startup scan, getLogFiles and the wrap-around all use this
     * bound.
     */
    private final static int MAX_FILES = 60;
    /**
     * Static, so it is shared by every FileLogger; a new instance may overwrite it in
     * chooseInitialFileIndex.
     */
    private static int currentFileIndex = 0;
    private final Context context;

    public FileLogger(Context c) {
        context = c;
        chooseInitialFileIndex();
    }

    /**
     * Picks the non-empty file with the latest modification time. Because of >=, a tie goes to the
     * higher index: files 3 and 7 with equal times select 7. If every file is missing or empty,
     * the index keeps its prior value (0 on first use).
     */
    private void chooseInitialFileIndex() {
        long mostRecentModifiedDate = 0;

        for (int i = 0; i < MAX_FILES; ++i) {
            File file = getLogFileForIndex(context, i);
            if (!file.exists() || file.length() < 1)
                continue;

            long lastModified = file.lastModified();

            if (lastModified >= mostRecentModifiedDate) {
                mostRecentModifiedDate = lastModified;
                currentFileIndex = i;
            }
        }

        Log.d(L.DEFAULT_TAG, "Continuing logging with log file " + currentFileIndex);
    }

    /**
     * Synchronized on the instance, so concurrent L calls write whole lines one after another.
     * Newlines become spaces so each entry stays on one line. getCurrentLogFile runs first and may
     * roll over. If the file can't be created, the message is dropped after printing the stack
     * trace.
     */
    synchronized void logToFile(L.LogLevel level, String message) {
        message = message.replace('\n', ' ');
        final File file = getCurrentLogFile(context);
        if (!file.exists()) {
            try {
                if (!file.createNewFile())
                    return;
            } catch (IOException e) {

                e.printStackTrace();
                return;
            }
        }

        BufferedWriter bw = null;
        try {
            // Opens in append mode and closes after every message, so nothing stays buffered
            // between calls.
            bw = new BufferedWriter(new FileWriter(file, true));
            // Writes timestamp, level letter and message, ended by CRLF; the tag is not written.
            // %1s, %2s and %3s are minimum widths, not positions, so the fields simply appear in
            // order, separated by spaces.
            bw.write(String.format("%1s %2s %3s\r\n", getDateTimeStamp(), level.name(), message));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String getDateTimeStamp() {
        final Calendar c = Calendar.getInstance();
        final Date date = c.getTime();
        return logTimeFormatter.format(date);
    }

    /**
     * Sorts by last-modified time, oldest first. The comparator returns the sign of the long
     * difference instead of casting it to int.
     */
    public File getMergedLogFile() {
        List<File> logFiles = getLogFiles(context);
        Collections.sort(logFiles, (file, t1) -> {
            long diff = file.lastModified() - t1.lastModified();
            if (diff < 0) {
                return -1;
            }
            return (diff == 0) ? 0 : 1;
        });

        // The merged output goes to the cache dir, apart from the ring under the files dir, so
        // merging leaves the source logs untouched.
        File logPath = new File(context.getCacheDir(), "logs");

        boolean logPathExists = logPath.exists();
        if (!logPathExists && !logPath.mkdir()) {
            System.err.println("Couldn't create cache logs dir.");
        }

        File file = new File(logPath, "Logs.txt");
        // If the previous merge can't be deleted, that stale file is returned as it is.
        if (file.exists() && !file.delete()) {
            System.err.println("Couldn't delete previously create merged log file.");
            return file;
        }

        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            if (!file.exists() && file.createNewFile()) {
                System.err.println("Couldn't create merged log file.");
                return file;
            }

            // Each line is re-terminated with \n, so CRLF from the sources becomes LF. An
            // IOException on any file stops the merge, and the partly written file is returned.
            for (File inFile : logFiles) {
                String currentLine;
                try (BufferedReader inputReader = new BufferedReader(new FileReader(inFile))) {
                    while ((currentLine = inputReader.readLine()) != null) {
                        out.write(currentLine + "\n");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Returns existing non-empty files in index order, not time order; missing and empty files are
     * skipped.
     */
    private static List<File> getLogFiles(Context context) {
        List<File> result = new ArrayList<>();

        for (int i = 0; i < MAX_FILES; ++i) {
            File file = getLogFileForIndex(context, i);
            if (file.exists() && file.length() > 0)
                result.add(file);
        }

        return result;
    }

    /**
     * Rolls over once the current file reaches 256 KB; for example, a full index 59 moves to index
     * 0, and a non-empty Logs-0.txt is deleted so the entry starts a fresh file. A missing file
     * has length 0, so it is returned as is and created by the caller.
     */
    private static File getCurrentLogFile(Context context) {
        File file = getLogFileForIndex(context, currentFileIndex);

        if (file.length() < MAX_LOG_FILE_SIZE_KB * 1024) {
            return file;
        }

        currentFileIndex++;
        if (currentFileIndex >= MAX_FILES) {
            currentFileIndex = 0;
        }

        file = getLogFileForIndex(context, currentFileIndex);
        if (file.exists() && file.length() > 0) {
            file.delete();
        }

        return file;
    }

    /**
     * Deletes only non-empty files and resets the shared index, so the next write goes to
     * Logs-0.txt.
     */
    public static void deleteLogs(Context context) {
        for (File logFile : getLogFiles(context)) {
            logFile.delete();
        }
        currentFileIndex = 0;
    }

    /**
     * Creates the logs directory on demand; every file lookup, including the startup scan, passes
     * through here.
     */
    private static File getLogFileForIndex(Context context, int index) {
        File path = new File(context.getFilesDir(), "logs");
        if (!path.exists()) {
            path.mkdir();
        }

        return new File(path, "Logs-" + index + ".txt");
    }
}
