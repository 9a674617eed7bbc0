/*
 * Appends timestamped entries to app_log.txt in the app's files directory, mirrors each one to
 * logcat at error level, and trims the file after every append so at most 500 lines remain.
 * logThrowable sends a full stack trace through the same path.
 */
package app.bridge;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.io.FilesKt;

/**
 * Tiny shared log writer. Persists entries to filesDir/app_log.txt and
 * mirrors to logcat.
 */
public final class AppLog {
    public static final AppLog INSTANCE = new AppLog();

    /**
     * Counts file lines, not entries, so a multi-line stack trace takes several lines, and a trim
     * can cut the oldest one partway.
     */
    private static final int MAX_LOG_LINES = 500;

    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Synchronized on the shared instance, so two callers' append-then-trim sequences cannot
     * interleave through this method.
     */
    public final synchronized void log(Context ctx, String tag, String msg) {
        String entry = "[" + dateFormat.format(new Date()) + "] " + tag + ": " + msg;
        Log.e(tag, msg);
        try {
            File file = new File(ctx.getFilesDir(), "app_log.txt");
            FilesKt.appendText(file, entry + "\n", StandardCharsets.UTF_8);
            // Runs after every append and rereads the whole file; an IOException here lands in the
            // catch below.
            trimLogFile(file);
        } catch (Throwable t) {
            // Logging must never throw.
            Log.e("AppLog", "failed to persist log entry", t);
        }
    }

    public final void logThrowable(Context ctx, String tag, Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        log(ctx, tag, sw.toString());
    }

    public static void trimLogFile(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        if (lines.size() <= MAX_LOG_LINES) return;
        // Drop oldest entries, keep most recent MAX_LOG_LINES.
        List<String> kept = lines.subList(lines.size() - MAX_LOG_LINES, lines.size());
        FilesKt.writeText(file, String.join("\n", kept) + "\n", StandardCharsets.UTF_8);
    }
}
