/*
 * Turns the extras of each received intent into one JSON object and passes it to the activity's
 * callJs under onNativeDownloadProgress.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cloud.drarovio.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands each download progress broadcast of SeriesDownloadService to the page as
 * window.onNativeDownloadProgress({seriesId, completed, total, percent, done, failed}).
 */
public final class DownloadProgressReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public DownloadProgressReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            JSONObject progress = new JSONObject();
            // Missing numbers read as 0 and missing flags as false; a missing series_id leaves the
            // seriesId key out, because put with null removes it.
            progress.put("seriesId", intent.getStringExtra("series_id"));
            progress.put("completed", intent.getIntExtra("completed", 0));
            progress.put("total", intent.getIntExtra("total", 0));
            progress.put("percent", intent.getIntExtra("percent", 0));
            progress.put("done", intent.getBooleanExtra("done", false));
            progress.put("failed", intent.getBooleanExtra("failed", false));
            activity.callJs("onNativeDownloadProgress", progress.toString());
        } catch (JSONException e) {
            // On a JSON error the page gets nothing for this broadcast.
            AppLog.INSTANCE.logThrowable(activity, "Download", e);
        }
    }
}
