/*
 * Runs a single JUnit test, session, from main, so the Robolectric runner builds the app before
 * any command is read. session sets up WorkManager, the launcher activity, the playback service
 * and a widget, then passes each input line to run, which dispatches on the first word and treats
 * any other word as a bridge call. After every command, report prints only what is new:
 * printedScripts is a cursor into the page's script list, and shownNotifications holds the
 * previous round's notification texts. Each action is followed by settle, so posted work and
 * started services are delivered before the report.
 */
package cloud.drarovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Starts the app in its host, Robolectric, the way Android does (BudoorApp, then the launcher
 * activity of the manifest, created and resumed), and lets a person drive it from standard input,
 * one command a line (see README). It plays what Robolectric lacks: the page's script (it calls the
 * bridge and prints what the app sends into the WebView) and the phone around the app (home-screen
 * widget, WorkManager's run, the download manager's fetches). android/host.sh starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.PageShadow.class)
public class Host {
    /**
     * Every line is printed through this reference, which is taken once when the class loads, not
     * through System.out at each call.
     */
    private static final PrintStream OUT = System.out;
    /**
     * Matches scripts of the form window.name && window.name(JSON.parse("...")); the backreference
     * \1 requires the same name twice, and group 2 keeps the quoted JSON string literal, which
     * report unquotes.
     */
    private static final Pattern CALL = Pattern.compile("window\\.(\\w+) && window\\.\\1\\(JSON\\.parse\\((\".*\")\\)\\);");

    /**
     * Kept so that deeplink can deliver a new intent to the same activity instance.
     */
    private ActivityController<? extends Activity> screen;
    private MainActivity activity;
    /**
     * Id of the widget created in session; the widget command updates and reads only this id.
     */
    private int widget;
    /**
     * How many entries of the page's script list have been printed; it only grows, so each script
     * prints once.
     */
    private int printedScripts;
    /**
     * Notification texts printed in the last report; it is replaced each round, so a notification
     * that disappears and comes back prints again.
     */
    private Set<String> shownNotifications = new HashSet<>();

    public static void main(String[] args) {
        // The first failure prints its trace and exits with 1, so any later failures are not
        // printed.
        for (Failure failure : new JUnitCore().run(Host.class).getFailures()) {
            System.err.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0); // the player's and WorkManager's threads would keep the JVM alive
    }

    @Test
    public void session() throws Exception {
        Harness.reset();
        Harness.redirectQuoteApi(System.getProperty("quote.api"));
        // Synchronous executors run enqueued work on the calling thread, so runDailyQuote can read
        // the state change directly; this setup comes before the activity is built, so work the
        // app schedules at start goes to this test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(Harness.app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build());
        // The launcher activity is found from the manifest rather than by naming a class; setup
        // then creates, starts and resumes it.
        Intent launch = Harness.app().getPackageManager().getLaunchIntentForPackage(Harness.app().getPackageName());
        screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        // The cast requires the launcher activity to be MainActivity; any other class throws
        // ClassCastException here.
        activity = (MainActivity) screen.get();
        Harness.startPlaybackService(); // the system creates it when the controller binds
        Harness.pageFinished(activity);
        widget = shadowOf(AppWidgetManager.getInstance(activity)).createWidget(QuoteWidgetProvider.class, R.layout.widget_quote);
        // 100 ms runs as two 50 ms steps of settle.
        settle(100);
        OUT.println("ready: " + activity.getClass().getSimpleName() + " shows " + shadowOf(activity.binding.webView).getLastLoadedUrl());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // readLine returns null at the end of input, which ends the session the same way quit
        // does.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            try {
                run(line);
            } catch (Exception | AssertionError e) {
                OUT.println("error: " + e);
            }
        }
        // Reached on quit or at the end of input.
        Harness.finish();
    }

    private void run(String line) throws Exception {
        // The line is split into at most two parts, the command word and the rest unchanged; for
        // example "setLocale   ar" gives "setLocale" and "ar".
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "back":
                // Sets the answer the page shadow gives to the back query; with no argument it is
                // "false", so the page does not claim the back press and it goes on to the system.
                Harness.PageShadow.backAnswer = rest.isEmpty() ? "false" : rest;
                activity.getOnBackPressedDispatcher().onBackPressed();
                settle(50);
                // isFinishing shows whether the back press reached the system and closed the
                // activity.
                OUT.println("screen " + (activity.isFinishing() ? "closed" : "stays"));
                break;
            case "deeplink":
                // newIntent delivers the intent to the running activity, as a second launch would;
                // the link travels in the extra deep_link.
                screen.newIntent(new Intent(activity, MainActivity.class).putExtra("deep_link", rest));
                settle(50);
                break;
            case "widget":
                AppWidgetManager manager = AppWidgetManager.getInstance(activity);
                // The update broadcast is addressed explicitly to the provider and carries only
                // this widget's id.
                activity.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(new ComponentName(activity, QuoteWidgetProvider.class))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
                settle(50);
                // The views last set for the widget are read back, and their quote text and author
                // are printed.
                android.view.View view = shadowOf(manager).getViewFor(widget);
                OUT.println("widget: " + ((TextView) view.findViewById(R.id.widget_quote_text)).getText()
                        + " | " + ((TextView) view.findViewById(R.id.widget_quote_author)).getText());
                break;
            case "dailyquote":
                runDailyQuote();
                break;
            case "downloads":
                completeDownloads();
                break;
            case "wait":
                // parseLong throws on a missing or non-numeric argument, which the session loop
                // prints as an error.
                settle(Long.parseLong(rest));
                break;
            default:
                callBridge(words[0], rest);
        }
        // report runs after every command, including wait and unknown bridge names.
        report();
    }

    // Calls the @JavascriptInterface method of that name on window.AndroidApp, as the page would;
    // the arguments are JSON values, apart by spaces or commas.
    private void callBridge(String name, String args) throws Exception {
        // Reads JSON values one at a time: nextClean skips whitespace and returns 0 at the end, a
        // comma is dropped, and anything else is pushed back and read as a whole value; for
        // example "s1", true gives ["s1", true].
        JSONArray values = new JSONArray();
        JSONTokener tokens = new JSONTokener(args);
        for (char next = tokens.nextClean(); next != 0; next = tokens.nextClean()) {
            if (next != ',') {
                tokens.back();
                values.put(tokens.nextValue());
            }
        }
        // The object the app registered on the WebView under the name AndroidApp.
        Object bridge = shadowOf(activity.binding.webView).getJavascriptInterface("AndroidApp");
        // Overloads are told apart only by argument count; the first public method that matches
        // name, annotation and count is called.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == values.length()) {
                // Each value is converted to its parameter's type: double and boolean through
                // JSON, anything else as a string, so the number 3 passed to a String parameter
                // arrives as "3".
                Object[] params = new Object[values.length()];
                for (int i = 0; i < params.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    params[i] = type == double.class ? values.getDouble(i) : type == boolean.class ? values.getBoolean(i) : values.getString(i);
                }
                Object result = method.invoke(bridge, params);
                // 200 ms lets work the bridge posted to the UI thread run before the result is
                // printed.
                settle(200);
                // Only methods that return a value print a line; string results are quoted and
                // escaped.
                if (method.getReturnType() != void.class) {
                    OUT.println("= " + (result instanceof String ? quoted((String) result) : result));
                }
                return;
            }
        }
        OUT.println("no bridge method " + name + " taking " + values.length() + " arguments");
    }

    // Runs the unique work "daily_quote" that the app scheduled, as WorkManager does when its period
    // is due (it runs a new periodic work once at once when it is enqueued).
    private void runDailyQuote() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("daily_quote").get();
        // Only the first work under the unique name is checked; a finished one, whether succeeded,
        // failed or cancelled, counts as not scheduled.
        if (infos.isEmpty() || infos.get(0).getState().isFinished()) {
            OUT.println("daily_quote: not scheduled");
            return;
        }
        UUID id = infos.get(0).getId();
        // A run already in progress must end before the period is marked as met; the second wait
        // then covers the run this triggers.
        waitWhileRunning(id);
        WorkManagerTestInitHelper.getTestDriver(activity).setPeriodDelayMet(id);
        WorkInfo after = waitWhileRunning(id);
        // A run attempt count above zero after the run is read as a pending retry.
        OUT.println("daily_quote: ran, " + (after.getRunAttemptCount() > 0 ? "to be retried" : "done") + ", now " + after.getState());
    }

    private WorkInfo waitWhileRunning(UUID id) throws Exception {
        WorkManager work = WorkManager.getInstance(activity);
        // The condition turns true once the work leaves RUNNING; a failed lookup is rethrown
        // unchecked because the lambda cannot throw checked exceptions.
        Harness.runUntil(() -> {
            try {
                return work.getWorkInfoById(id).get().getState() != WorkInfo.State.RUNNING;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The info is read again after waiting, so the returned state is current.
        return work.getWorkInfoById(id).get();
    }

    // Fetches each enqueued download from its URL to its destination, as the download manager would,
    // then sends the completion broadcast.
    private void completeDownloads() throws Exception {
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager downloads = shadowOf(manager);
        // An empty query matches every download; try-with-resources closes the cursor.
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
                int status = request.getStatus();
                // Downloads already marked successful or failed are skipped, so running the
                // command twice fetches only new ones.
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) continue;
                File target = new File(request.getDestination().getPath());
                String outcome;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                    // Any status other than 200 counts as a failure; the exception is caught below
                    // and this download is marked failed.
                    if (connection.getResponseCode() != 200) throw new IllegalStateException("HTTP " + connection.getResponseCode());
                    // Parent folders are created before copying, and REPLACE_EXISTING overwrites a
                    // file left by an earlier fetch.
                    target.getParentFile().mkdirs();
                    try (InputStream body = connection.getInputStream()) {
                        Files.copy(body, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    // Total size and bytes so far are both set to the saved length, so the
                    // download reads as fully fetched.
                    request.setTotalSize(target.length());
                    request.setBytesSoFar(target.length());
                    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                    outcome = "saved " + target + " (" + target.length() + " bytes)";
                } catch (Exception e) {
                    request.setStatus(DownloadManager.STATUS_FAILED);
                    outcome = "failed: " + e.getMessage();
                }
                OUT.println("download " + id + " " + request.getUri() + ": " + outcome);
                // The completion broadcast with the id goes out for both outcomes.
                activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
        settle(50);
    }

    private static String quoted(String text) {
        // Backslashes are escaped first, so the backslashes added for quotes and newlines are not
        // doubled; for example a"b becomes "a\"b".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    // Lets the clock run, delivering what the app started meanwhile, as Android would.
    private void settle(long ms) {
        // Runs in steps of at most 50 ms and delivers started services after each; for example 120
        // ms runs 50, 50 and 20.
        for (long done = 0; done < ms; done += 50) {
            Harness.runFor(Math.min(50, ms - done));
            Harness.deliverStartedServices();
        }
    }

    // Prints what the app sent into the page, the activities it started and its notifications.
    private void report() throws Exception {
        List<String> scripts = Harness.PageShadow.SCRIPTS;
        // Starts at printedScripts, so only scripts added since the last report are printed.
        for (; printedScripts < scripts.size(); printedScripts++) {
            Matcher call = CALL.matcher(scripts.get(printedScripts));
            // A matching script prints as a call with its argument: group 2 is wrapped in brackets
            // and parsed as JSON to undo the string quoting, so window.f(JSON.parse("{\"a\":1}"))
            // prints window.f({"a":1}); any other script prints raw.
            OUT.println("js: " + (call.matches()
                    ? "window." + call.group(1) + "(" + new JSONArray("[" + call.group(2) + "]").getString(0) + ")"
                    : scripts.get(printedScripts)));
        }
        Intent started;
        // getNextStartedActivity removes each intent from the queue, so each started activity
        // prints once.
        while ((started = shadowOf(Harness.app()).getNextStartedActivity()) != null) {
            // An intent that wraps another in EXTRA_INTENT prints the inner intent's text;
            // otherwise the outer intent's data URI is printed.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            OUT.println("activity: " + started.getAction() + (inner != null ? " " + quoted(inner.getStringExtra(Intent.EXTRA_TEXT)) : " " + started.getDataString()));
        }
        // shown collects this round's texts, folding identical notifications into one, and a text
        // prints only if the previous round lacked it.
        Set<String> shown = new HashSet<>();
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            Bundle extras = n.extras;
            String text = "[" + n.getChannelId() + "] " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown.add(text) && !shownNotifications.contains(text)) OUT.println("notification: " + text);
        }
        shownNotifications = shown;
    }
}
