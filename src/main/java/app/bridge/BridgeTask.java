/*
 * Runs one of fifteen argument-free bridge actions, chosen by index, each acting on the activity
 * held by the WebBridge passed in. WebBridge's value-returning methods invoke it directly on the
 * calling thread through runOrFallback, while its void methods post it to the UI thread. Getter
 * cases read the private budoor_prefs preferences or the app log file and turn them into strings
 * or booleans for the page; most catch their own failures, log them under the Playback tag and
 * return an empty value. Action cases drive the activity's MediaController, permission request or
 * vibrator and return Unit.
 */
package app.bridge;

import util.PreferenceStore;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.ResultKt;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.io.TextStreamsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.media3.session.MediaController;

import cloud.drarovio.app.MainActivity;
import cloud.drarovio.app.QuoteWidgetProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends Kotlin's Lambda so WebBridge can hand it to post or runOrFallback as a Function0; the
 * many calls share one class and differ only by index.
 */
public final class BridgeTask extends Lambda implements Function0 {
    // Selects which bridge call this task performs.
    public final int index;
    /**
     * Source of the activity every case works on; activity is read when invoke runs, not at
     * construction.
     */
    public final WebBridge bridge;

    public BridgeTask(WebBridge bridge, int index) {
        // Arity 0 matches Function0.invoke taking no arguments.
        super(0);
        this.index = index;
        this.bridge = bridge;
    }

    @Override
    public final Object invoke() {
        // Indexes 0 to 13 have their own cases; any other value, including the 14 that
        // WebBridge.vibrate passes, falls through to the default vibration branch.
        switch (this.index) {
            case 0: {
                Context context = this.bridge.activity;
                // Writes an empty string instead of removing the key, so case 1 returns "" either
                // way; apply() updates the in-memory preferences before returning, so later reads
                // in this process see the cleared value before the disk write ends.
                context.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE).edit().putString("continue_listening", "").apply();
                QuoteWidgetProvider.updateAllWidgets(context);
                return Unit.INSTANCE;
            }
            case 1: {
                Context context = this.bridge.activity;
                context.getClass();
                String result = "";
                try {
                    // getString can still give null when the key holds null, and result then stays
                    // ""; a non-string value throws ClassCastException, which the catch below also
                    // turns into "".
                    String stored = context.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE).getString("continue_listening", "");
                    if (stored != null) {
                        result = stored;
                    }
                } catch (Throwable th) {
                    AppLog.INSTANCE.logThrowable(context, "Playback", th);
                }
                return result;
            }
            case 2: {
                Context context = this.bridge.activity;
                context.getClass();
                String json;
                try {
                    Set emptySet = SetsKt.emptySet();
                    // Same downloaded_series key that case 3 and WebBridge.isSeriesDownloaded
                    // read; an absent key yields emptySet, and the null check below covers a null
                    // return.
                    Set<String> stringSet = context.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE).getStringSet("downloaded_series", emptySet);
                    // Example: a stored set {"a","b"} gives ["a","b"] in the set's iteration
                    // order, which is unspecified; an empty set gives [].
                    json = new JSONArray(CollectionsKt.toList(stringSet != null ? stringSet : emptySet)).toString();
                    Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                } catch (Throwable th) {
                    AppLog.INSTANCE.logThrowable(context, "Playback", th);
                    json = "[]";
                }
                return json;
            }
            case 3: {
                MainActivity mainActivity = this.bridge.activity;
                mainActivity.getClass();
                try {
                    // Titles come from a separate PreferenceStore map keyed by series id, read
                    // once before the loop.
                    Map<String, String> titles = new PreferenceStore(mainActivity).titles();
                    JSONArray array = new JSONArray();
                    SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE);
                    Set emptySet = SetsKt.emptySet();
                    Set<String> stringSet = sharedPreferences.getStringSet("downloaded_series", emptySet);
                    Iterator it = (stringSet != null ? stringSet : emptySet).iterator();
                    while (it.hasNext()) {
                        String seriesId = (String) it.next();
                        JSONObject object = new JSONObject();
                        object.put("seriesId", seriesId);
                        // A series with no stored title uses its id as the title, e.g. id s7 with
                        // no map entry becomes {"seriesId":"s7","title":"s7"}.
                        String title = titles.get(seriesId);
                        if (title == null) {
                            title = seriesId;
                        }
                        object.put("title", title);
                        array.put(object);
                    }
                    String json = array.toString();
                    Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                    return json;
                } catch (Throwable th) {
                    AppLog.INSTANCE.logThrowable(mainActivity, "Playback", th);
                    return "[]";
                }
            }
            case 4: {
                MainActivity mainActivity = this.bridge.activity;
                mainActivity.getClass();
                try {
                    // Only builds the absolute path of a fixed subfolder of the public Downloads
                    // directory; nothing here creates the folder or checks that it exists.
                    String absolutePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DraroVio").getAbsolutePath();
                    Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                    return absolutePath;
                } catch (Throwable th) {
                    AppLog.INSTANCE.logThrowable(mainActivity, "Playback", th);
                    return "";
                }
            }
            case 5: {
                AppLog appLog = AppLog.INSTANCE;
                Context context = this.bridge.activity;
                String log;
                // Holds the AppLog monitor for the whole read; WebBridge.clearErrorLog takes the
                // same monitor, so a clear cannot truncate the file partway through a read.
                synchronized (appLog) {
                    Intrinsics.checkNotNullParameter(context, "context");
                    Object result;
                    try {
                        File file = new File(context.getFilesDir(), "app_log.txt");
                        Charset charset = Charsets.UTF_8;
                        Intrinsics.checkNotNullParameter(charset, "charset");
                        // A missing log file throws FileNotFoundException here, which the outer
                        // catch turns into a Result failure and so an empty log.
                        InputStreamReader reader = new InputStreamReader(new FileInputStream(file), charset);
                        Throwable failure = null;
                        try {
                            result = TextStreamsKt.readText(reader);
                        } catch (Throwable e) {
                            failure = e;
                            throw e;
                        } finally {
                            // closeFinally closes the reader on both paths and attaches any close
                            // error to the read failure, so the file handle is released even when
                            // reading throws.
                            CloseableKt.closeFinally(reader, failure);
                        }
                    } catch (Throwable e) {
                        result = ResultKt.createFailure(e);
                    }
                    // A failed read yields an empty log.
                    log = (String) (result instanceof Result.Failure ? "" : result);
                }
                return log;
            }
            case 6:
                // No catch here: a throw from playbackStateJson reaches runOrFallback in
                // WebBridge.getPlaybackState, which returns {"active":false}.
                return this.bridge.activity.playbackStateJson();
            case 7: {
                MainActivity mainActivity = this.bridge.activity;
                mainActivity.getClass();
                try {
                    // A missing key reads as false, the same value returned on failure.
                    return Boolean.valueOf(mainActivity.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE).getBoolean("daily_quote_enabled", false));
                } catch (Throwable th) {
                    AppLog.INSTANCE.logThrowable(mainActivity, "Playback", th);
                    return Boolean.FALSE;
                }
            }
            case 8: {
                // When the activity has no controller, pausing does nothing and still returns
                // Unit.
                MediaController playbackController = this.bridge.activity.controller;
                if (playbackController != null) {
                    playbackController.pause();
                }
                return Unit.INSTANCE;
            }
            case 9:
                this.bridge.activity.requestNotificationPermission();
                return Unit.INSTANCE;
            case 10: {
                MainActivity mainActivity = this.bridge.activity;
                mainActivity.getClass();
                // Unlike cases 8, 11 and 12, this goes through withController instead of reading
                // controller directly; the 0 picks the PlayerPlayPauseAction variant used by
                // WebBridge.requestPlaybackStateSync.
                mainActivity.withController(new PlayerPlayPauseAction(mainActivity, 0));
                return Unit.INSTANCE;
            }
            case 11: {
                MediaController playbackController = this.bridge.activity.controller;
                // The hasNextMediaItem check makes a skip on the last item a no-op.
                if (playbackController != null && playbackController.hasNextMediaItem()) {
                    playbackController.seekToNext();
                }
                return Unit.INSTANCE;
            }
            case 12: {
                MediaController playbackController = this.bridge.activity.controller;
                // Steps back only when an earlier item exists; on the first item nothing happens.
                if (playbackController != null && playbackController.hasPreviousMediaItem()) {
                    playbackController.seekToPrevious();
                }
                return Unit.INSTANCE;
            }
            case 13: {
                MainActivity mainActivity = this.bridge.activity;
                mainActivity.getClass();
                // Variant 1 of PlayerPlayPauseAction, reached from WebBridge.togglePlay.
                mainActivity.withController(new PlayerPlayPauseAction(mainActivity, 1));
                return Unit.INSTANCE;
            }
            default: {
                Context context = this.bridge.activity;
                context.getClass();
                // A short tap at the device's default strength.
                VibrationEffect effect = VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE);
                // API 31 and later reach the vibrator through VibratorManager, while older
                // releases use the "vibrator" system service; either path does nothing when no
                // vibrator comes back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = context.getSystemService(VibratorManager.class);
                    if (vibratorManager != null) {
                        Vibrator defaultVibrator = vibratorManager.getDefaultVibrator();
                        if (defaultVibrator != null) {
                            defaultVibrator.vibrate(effect);
                        }
                    }
                } else {
                    Object systemService = context.getSystemService("vibrator");
                    Vibrator vibrator = systemService instanceof Vibrator ? (Vibrator) systemService : null;
                    if (vibrator != null) {
                        vibrator.vibrate(effect);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
