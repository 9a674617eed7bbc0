/*
 * Holds the bridge, a branch index and the page's string, and invoke runs the branch that index
 * picks after reading budoor_prefs once. Branches either send SeriesDownloadService a start
 * command with an action and extras, write budoor_prefs, or call into the activity. Every branch
 * except progress returns Unit; progress returns a JSON string. A JSON error in any branch becomes
 * IllegalArgumentException, so a malformed payload fails the whole call.
 */
package app.bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import cloud.drarovio.app.MainActivity;
import cloud.drarovio.app.SeriesDownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.SeriesFolders;
import util.PreferenceStore;

/**
 * One task per bridge call that takes a string, selected by index: 0 cancelSeriesDownload, 1
 * copyToClipboard, 2 deleteSeriesDownload, 3 downloadSeries, 4 getDownloadProgress, 5 openExternal,
 * 6 playQueue, 7 setContinueListening, any other setLocale.
 */
public final class BridgeArgTask extends Lambda implements Function0 {
    public final WebBridge bridge;
    public final int index;
    public final String arg;

    public BridgeArgTask(WebBridge bridge, int index, String arg) {
        // Arity 0 matches the no-argument invoke of Function0.
        super(0);
        this.bridge = bridge;
        this.index = index;
        this.arg = arg;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.bridge.activity;
        // Read for every branch, though only the queue, continue-listening and locale branches use
        // it.
        SharedPreferences prefs = activity.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE);
        try {
            switch (this.index) {
                case 0: {
                    // Cancelling goes through the service's start command, not a direct call, with
                    // the series id as its only extra.
                    Intent intent = new Intent(activity, SeriesDownloadService.class);
                    intent.setAction(SeriesDownloadService.ACTION_CANCEL);
                    intent.putExtra(SeriesDownloadService.EXTRA_SERIES_ID, arg);
                    activity.startService(intent);
                    return Unit.INSTANCE;
                }
                case 1: {
                    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                    // "text" is the clip's label; arg is stored as plain text.
                    clipboard.setPrimaryClip(ClipData.newPlainText("text", arg));
                    return Unit.INSTANCE;
                }
                case 2:
                    deleteSeries(activity);
                    return Unit.INSTANCE;
                case 3:
                    startSeriesDownload(activity);
                    return Unit.INSTANCE;
                case 4: {
                    // Only a series still in work has progress; the page gets the JSON literal null
                    // for any other.
                    SeriesDownloadService service = SeriesDownloadService.instance;
                    // A null service instance or an unknown id gives no job, and so the result
                    // "null".
                    SeriesJob job = service != null ? service.activeSeries.get(arg) : null;
                    if (job == null || job.finished) {
                        return "null";
                    }
                    JSONObject progress = new JSONObject();
                    progress.put("seriesId", job.seriesId);
                    progress.put("completed", job.completed);
                    progress.put("total", job.total);
                    // A negative percent, such as -1, is sent as 0.
                    progress.put("percent", Math.max(job.percent, 0));
                    // Always false here, because finished jobs returned earlier.
                    progress.put("done", false);
                    return progress.toString();
                }
                case 5:
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
                    return Unit.INSTANCE;
                case 6:
                    playQueue(activity, prefs);
                    return Unit.INSTANCE;
                case 7:
                    // Stored exactly as given; the string is not parsed.
                    prefs.edit().putString("continue_listening", arg).apply();
                    return Unit.INSTANCE;
                default:
                    // The language is saved first and then applied to the whole app;
                    // LocaleListCompat reads a comma-separated tag list, so "ar" and "en,ar" both
                    // work.
                    prefs.edit().putString("language", arg).apply();
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(arg));
                    return Unit.INSTANCE;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The manifest: {"seriesId", "seriesTitle", "lang", "files": [{"url", "filename", "title",
     * "jobId", "kind", "lang"}]}. A file without a filename takes the last segment of its url, one
     * without a kind is "audio", and one without a lang takes the series' lang.
     */
    private void startSeriesDownload(MainActivity activity) throws JSONException {
        // A missing "files" or "seriesId" throws before startService, so no download starts.
        JSONObject manifest = new JSONObject(arg);
        JSONArray items = manifest.getJSONArray("files");
        JSONArray files = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String url = item.getString("url");
            String filename = item.optString("filename", Uri.parse(url).getLastPathSegment());
            JSONObject file = new JSONObject();
            file.put("url", url);
            file.put("filename", filename);
            // The title defaults to the resolved filename.
            file.put("title", item.optString("title", filename));
            // jobId is renamed to job_id here and defaults to an empty string.
            file.put("job_id", item.optString("jobId", ""));
            file.put("kind", item.optString("kind", "audio"));
            // lang falls back to the series' lang, then to an empty string.
            file.put("lang", item.optString("lang", manifest.optString("lang", "")));
            files.put(file);
        }
        Intent intent = new Intent(activity, SeriesDownloadService.class);
        intent.setAction(SeriesDownloadService.ACTION_START);
        intent.putExtra(SeriesDownloadService.EXTRA_SERIES_ID, manifest.getString("seriesId"));
        intent.putExtra(SeriesDownloadService.EXTRA_SERIES_TITLE, manifest.optString("seriesTitle", ""));
        // The normalized file list travels as a single JSON string extra.
        intent.putExtra(SeriesDownloadService.EXTRA_FILES_JSON, files.toString());
        activity.startService(intent);
    }

    // Removes the series' folder, its id, title and path, and the offline audio paths in its folder.
    private void deleteSeries(MainActivity activity) throws JSONException {
        PreferenceStore store = new PreferenceStore(activity);
        Map<String, String> titles = store.titles();
        Map<String, String> paths = store.paths();
        String title = titles.get(arg);
        String stored = paths.get(arg);
        // A stored path takes priority; otherwise the folder is worked out from the id and title,
        // and an empty title gives the folder named by the id alone.
        File folder = stored != null ? new File(stored) : SeriesFolders.seriesDir(activity, arg, title != null ? title : "");
        // The result is not checked, so the preferences are cleaned up even if some files remain.
        FilesKt.deleteRecursively(folder);

        // Copied into a new set, because the set that getStringSet returns must not be modified in
        // place.
        Set<String> ids = new LinkedHashSet<>(store.prefs.getStringSet("downloaded_series", SetsKt.emptySet()));
        ids.remove(arg);
        titles.remove(arg);
        paths.remove(arg);
        store.prefs.edit().putStringSet("downloaded_series", ids).apply();
        store.saveTitles(titles);
        store.savePaths(paths);

        JSONObject local = new JSONObject(store.prefs.getString("local_audio_paths", "{}"));
        ArrayList<String> inFolder = new ArrayList<>();
        // The trailing separator makes the prefix stop at the folder's boundary, so a folder whose
        // name merely starts the same, such as s10 for s1, is not covered.
        inFolder.add(folder.getAbsolutePath() + File.separator);
        KeywordMatchPredicate owned = new KeywordMatchPredicate(inFolder, local);
        // Keys are copied first, so that removing entries does not change the iterator being
        // walked.
        ArrayList<String> keys = new ArrayList<>();
        for (Iterator<String> it = local.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        for (String key : keys) {
            // invoke returns Object, so the result is cast and unboxed.
            if ((Boolean) owned.invoke(key)) {
                local.remove(key);
            }
        }
        store.prefs.edit().putString("local_audio_paths", local.toString()).apply();
    }

    /**
     * The payload: {"seriesId", "seriesTitle", "startIndex", "items": [{"jobId", "title", "url",
     * "lang"}]}. An item whose "jobId|lang" has a downloaded file in local_audio_paths plays from
     * that file and counts as offline.
     */
    private void playQueue(MainActivity activity, SharedPreferences prefs) throws JSONException {
        JSONObject payload = new JSONObject(arg);
        JSONObject local = new JSONObject(prefs.getString("local_audio_paths", "{}"));
        String seriesTitle = payload.optString("seriesTitle", "");
        JSONArray items = payload.getJSONArray("items");
        ArrayList<MediaItem> queue = new ArrayList<>();
        Set<String> offline = new LinkedHashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String jobId = item.getString("jobId");
            // The lookup key is jobId|lang, for example j7|ar; a missing entry gives an empty
            // path, which isFile rejects, so the item streams from its url.
            File file = new File(local.optString(jobId + "|" + item.optString("lang", ""), ""));
            Uri uri;
            if (file.isFile()) {
                uri = Uri.fromFile(file);
                offline.add(jobId);
            } else {
                uri = Uri.parse(item.getString("url"));
            }
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .setTitle(item.optString("title", ""))
                    .setArtist(seriesTitle)
                    .build();
            // The media id is the jobId, which ties each queue item back to the page's ids.
            queue.add(new MediaItem.Builder().setMediaId(jobId).setUri(uri).setMediaMetadata(metadata).build());
        }
        // These activity fields are set before the controller action is handed over, so they
        // describe this queue when it starts; startIndex defaults to 0.
        activity.seriesId = payload.optString("seriesId", "");
        activity.seriesTitle = seriesTitle;
        activity.offlineIds = offline;
        activity.withController(new PlaylistPlayAction(activity, queue, payload.optInt("startIndex", 0)));
    }
}
