/*
 * Exposes the activity to JavaScript in its WebView through @JavascriptInterface methods. Methods
 * that return a value run their task at once on the calling thread through runOrFallback and give
 * a fixed fallback if it throws. Void methods wrap a task object in PostedTask and hand it to
 * runOnUiThread, so their work happens on the main thread and any result is discarded. The task
 * classes read the activity back through the public activity field, and many of them share the
 * budoor_prefs preferences and the AppLog file.
 */
package app.bridge;

import support.PostedTask;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ResultKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import cloud.drarovio.app.MainActivity;

import java.io.File;
import java.util.Set;

public final class WebBridge {
    /**
     * Read by every task class through the bridge; set once in the constructor and never replaced.
     */
    public final MainActivity activity;

    public WebBridge(MainActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    public final void post(Function0 task) {
        PostedTask postedTask = new PostedTask(task, this);
        // runOnUiThread runs the task at once when already on the UI thread and queues it
        // otherwise; JavaScript interface calls arrive on a WebView background thread, so these
        // methods normally return before their task runs.
        this.activity.runOnUiThread(postedTask);
    }

    // Runs the task on the calling thread; any failure is logged and the fallback returned.
    public final Object runOrFallback(Object fallback, Function0 task) {
        try {
            // On success the task's value replaces the fallback; each call site casts the result,
            // so each task must return the type its caller expects, String or Boolean.
            fallback = task.invoke();
        } catch (Throwable th) {
            AppLog.INSTANCE.logThrowable(this.activity, "Bridge", th);
        }
        return fallback;
    }

    @JavascriptInterface
    public final void cancelSeriesDownload(String seriesId) {
        Intrinsics.checkNotNullParameter(seriesId, "seriesId");
        // Index 0 of BridgeArgTask; each posting method below pairs a fixed index with its single
        // argument.
        post(new BridgeArgTask(this, 0, seriesId));
    }

    @JavascriptInterface
    public final void clearContinueListening() {
        post(new BridgeTask(this, 0));
    }

    @JavascriptInterface
    public final void clearErrorLog() {
        // Truncates app_log.txt to empty under the AppLog monitor that BridgeTask case 5 also
        // holds; failures are caught and dropped without logging, so the call always returns
        // normally.
        try {
            AppLog appLog = AppLog.INSTANCE;
            Context context = this.activity;
            synchronized (appLog) {
                Intrinsics.checkNotNullParameter(context, "context");
                try {
                    FilesKt.writeText(new File(context.getFilesDir(), "app_log.txt"), "", Charsets.UTF_8);
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    @JavascriptInterface
    public final void copyToClipboard(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        post(new BridgeArgTask(this, 1, text));
    }

    @JavascriptInterface
    public final void deleteSeriesDownload(String seriesId) {
        Intrinsics.checkNotNullParameter(seriesId, "seriesId");
        post(new BridgeArgTask(this, 2, seriesId));
    }

    @JavascriptInterface
    public final void downloadSeries(String manifestJson) {
        Intrinsics.checkNotNullParameter(manifestJson, "manifestJson");
        post(new BridgeArgTask(this, 3, manifestJson));
    }

    @JavascriptInterface
    public final String getAppVersion() {
        return "1.6.2";
    }

    @JavascriptInterface
    public final String getContinueListening() {
        return (String) runOrFallback("", new BridgeTask(this, 1));
    }

    @JavascriptInterface
    public final String getDownloadProgress(String seriesId) {
        Intrinsics.checkNotNullParameter(seriesId, "seriesId");
        // The fallback is the JSON literal null as a string, so the page can parse the reply on
        // both paths.
        return (String) runOrFallback("null", new BridgeArgTask(this, 4, seriesId));
    }

    @JavascriptInterface
    public final String getDownloadedSeriesIds() {
        return (String) runOrFallback("[]", new BridgeTask(this, 2));
    }

    @JavascriptInterface
    public final String getDownloadsList() {
        return (String) runOrFallback("[]", new BridgeTask(this, 3));
    }

    @JavascriptInterface
    public final String getDownloadsRootPath() {
        return (String) runOrFallback("", new BridgeTask(this, 4));
    }

    @JavascriptInterface
    public final String getErrorLog() {
        return (String) runOrFallback("", new BridgeTask(this, 5));
    }

    @JavascriptInterface
    public final String getLocale() {
        MainActivity mainActivity = this.activity;
        String locale = "";
        try {
            Intrinsics.checkNotNullParameter(mainActivity, "context");
            // Reads the preference directly instead of through a task; an unset language returns
            // "", and failures are logged under Bridge rather than Playback.
            String stored = mainActivity.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE).getString("language", null);
            if (stored != null) {
                locale = stored;
            }
        } catch (Throwable th) {
            AppLog.INSTANCE.logThrowable(mainActivity, "Bridge", th);
        }
        return locale;
    }

    @JavascriptInterface
    public final String getPlaybackState() {
        // BridgeTask case 6 has no catch of its own, so this fallback is what the page gets when
        // building the state throws.
        return (String) runOrFallback("{\"active\":false}", new BridgeTask(this, 6));
    }

    @JavascriptInterface
    public final boolean isDailyQuoteEnabled() {
        // Unboxing works because both case 7 and the fallback yield a Boolean.
        return (Boolean) runOrFallback(Boolean.FALSE, new BridgeTask(this, 7));
    }

    @JavascriptInterface
    public final boolean isNativeApp() {
        // Returns true unconditionally; a plain browser page has no such interface to call.
        return true;
    }

    @JavascriptInterface
    public final boolean isSeriesDownloaded(String seriesId) {
        Context context = this.activity;
        Intrinsics.checkNotNullParameter(seriesId, "seriesId");
        Boolean downloaded = Boolean.FALSE;
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            SharedPreferences sharedPreferences = context.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE);
            Set emptySet = SetsKt.emptySet();
            Set<String> stringSet = sharedPreferences.getStringSet("downloaded_series", emptySet);
            // Same downloaded_series set that getDownloadedSeriesIds returns, checked for an exact
            // id match.
            downloaded = (stringSet != null ? stringSet : emptySet).contains(seriesId);
        } catch (Throwable th) {
            AppLog.INSTANCE.logThrowable(context, "Bridge", th);
        }
        return downloaded;
    }

    @JavascriptInterface
    public final void logError(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        try {
            // Page messages are logged with the JS tag; any failure inside AppLog is caught, so
            // the page never sees an exception.
            AppLog.INSTANCE.log(this.activity, "JS", message);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    @JavascriptInterface
    public final void openExternal(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        post(new BridgeArgTask(this, 5, url));
    }

    @JavascriptInterface
    public final void pause() {
        post(new BridgeTask(this, 8));
    }

    @JavascriptInterface
    public final void playQueue(String payloadJson) {
        Intrinsics.checkNotNullParameter(payloadJson, "payloadJson");
        post(new BridgeArgTask(this, 6, payloadJson));
    }

    @JavascriptInterface
    public final void requestNotificationPermission() {
        post(new BridgeTask(this, 9));
    }

    @JavascriptInterface
    public final void requestPlaybackStateSync() {
        post(new BridgeTask(this, 10));
    }

    @JavascriptInterface
    public final void seekToPercent(double percent) {
        // The value is treated as a fraction from 0 to 1, not 0 to 100: 50 clamps to 1 and seeks
        // to the end.
        post(new PlaybackAdjustTask(this, percent, 0));
    }

    @JavascriptInterface
    public final void setContinueListening(String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        post(new BridgeArgTask(this, 7, json));
    }

    @JavascriptInterface
    public final void setDailyQuoteEnabled(boolean enabled) {
        // DailyQuoteTask saves the flag first and then schedules or cancels the daily job.
        post(new DailyQuoteTask(this, enabled));
    }

    @JavascriptInterface
    public final void setLocale(String lang) {
        Intrinsics.checkNotNullParameter(lang, "lang");
        post(new BridgeArgTask(this, 8, lang));
    }

    @JavascriptInterface
    public final void setPlaybackSpeed(double speed) {
        post(new PlaybackAdjustTask(this, speed, 1));
    }

    @JavascriptInterface
    public final void setSleepTimer(double minutes, boolean endOfLesson) {
        // SleepTimerTask truncates minutes to a whole number before sending it.
        post(new SleepTimerTask(this, minutes, endOfLesson));
    }

    @JavascriptInterface
    public final void shareText(String text, String url) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(url, "url");
        post(new ShareTextTask(this, text, url));
    }

    @JavascriptInterface
    public final void skipNext() {
        post(new BridgeTask(this, 11));
    }

    @JavascriptInterface
    public final void skipPrevious() {
        post(new BridgeTask(this, 12));
    }

    @JavascriptInterface
    public final void togglePlay() {
        post(new BridgeTask(this, 13));
    }

    @JavascriptInterface
    public final void vibrate() {
        // BridgeTask has no case 14, so this index lands in its default vibration branch.
        post(new BridgeTask(this, 14));
    }
}
