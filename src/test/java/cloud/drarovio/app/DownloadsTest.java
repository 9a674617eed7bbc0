/*
 * Robolectric tests of series downloads. The bridge's downloadSeries call starts
 * SeriesDownloadService, which enqueues DownloadManager requests, tracks their progress, pushes
 * progress into the page and records finished series in the app's preferences.
 * Harness.deliverStartedServices delivers the started intents to the service as the system would,
 * and report sets what the shadow download manager answers for one request before sending the
 * completion broadcast. Progress reaches the page as scripts recorded by PageShadow and read back
 * by lastProgress, and time-based steps such as polling and the delayed stop are driven with
 * Harness.runFor.
 */
package cloud.drarovio.app;

import static cloud.drarovio.app.Harness.PageShadow.SCRIPTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import app.bridge.WebBridge;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.PageShadow.class)
public class DownloadsTest {
    private MainActivity activity;
    private WebBridge bridge;
    private ShadowDownloadManager downloads;
    private SharedPreferences prefs;

    @Before
    public void start() {
        Harness.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (WebBridge) shadowOf(activity.binding.webView).getJavascriptInterface("AndroidApp");
        downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // budoor_prefs holds the pending series, the offline paths and the downloaded lists, which
        // the tests read directly.
        prefs = activity.getSharedPreferences("budoor_prefs", 0);
        Harness.deliverStartedServices(); // the reconcile start of onCreate
    }

    /**
     * Builds the downloadSeries JSON with file i at a URL ending in i.mp3 and job id j(i+1). For
     * example, download("s1", "1.mp3", "2.mp3") gives the URLs ending 0.mp3 and 1.mp3 with job ids
     * j1 and j2. It then delivers the service start and runs the looper so that enqueueing
     * finishes. Filenames are inserted without escaping, so they must contain no quote or
     * backslash.
     */
    private void download(String seriesId, String... filenames) {
        StringBuilder files = new StringBuilder();
        for (int i = 0; i < filenames.length; i++) {
            files.append(i == 0 ? "" : ",").append("{\"url\":\"https://app.example/m/").append(i)
                    .append(".mp3\",\"filename\":\"").append(filenames[i]).append("\",\"jobId\":\"j").append(i + 1).append("\"}");
        }
        bridge.downloadSeries("{\"seriesId\":\"" + seriesId + "\",\"seriesTitle\":\"Series\",\"lang\":\"ar\",\"files\":[" + files + "]}");
        Harness.deliverStartedServices();
        Harness.runFor(10);
    }

    // Sets what the download manager reports for file index of a series, then sends its completion
    // broadcast.
    private void report(String seriesId, int index, int status, long bytes, long total) {
        // The series must still be active in the running service; once it ends, get returns null
        // and this line throws a NullPointerException.
        long id = SeriesDownloadService.instance.activeSeries.get(seriesId).downloadIds.get(index);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
        request.setStatus(status);
        request.setBytesSoFar(bytes);
        request.setTotalSize(total);
        // The broadcast carries no download id extra, so the test relies on the service checking
        // its own requests; runFor lets that work run.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Harness.runFor(10);
    }

    private SeriesDownloadService service() {
        return SeriesDownloadService.instance;
    }

    /**
     * Keeps only the progress scripts and returns the newest, or an empty string when none was
     * sent. Callers search it for escaped fields because the progress JSON is embedded in the
     * script as a quoted string.
     */
    private String lastProgress() {
        List<String> progress = SCRIPTS.stream().filter(s -> s.startsWith("window.onNativeDownloadProgress")).toList();
        return progress.isEmpty() ? "" : progress.get(progress.size() - 1);
    }

    @Test
    public void downloadSeriesEnqueuesTheFilesInItsFolderInTheForeground() throws Exception {
        // A filename containing parent-directory steps is refused, so three names yield two
        // requests, yet the series is still recorded as pending.
        download("s1", "1.mp3", "2.mp3", "../../../escape.mp3");
        assertEquals(2, downloads.getRequestCount()); // the escaping name is skipped
        assertTrue(new JSONObject(prefs.getString("pending_downloads", "{}")).has("s1"));

        Notification foreground = shadowOf(service()).getLastForegroundNotification();
        assertEquals("downloads", foreground.getChannelId());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("downloads"));
        // getDownloadProgress returns live counts as JSON while a series runs, and the literal
        // string null for a series the service does not track.
        assertTrue(lastProgress().contains("\\\"seriesId\\\":\\\"s1\\\""));
        JSONObject progress = new JSONObject(bridge.getDownloadProgress("s1"));
        assertEquals(2, progress.getInt("total"));
        assertEquals("null", bridge.getDownloadProgress("other"));
    }

    @Test
    public void completedSeriesIsRecordedForOfflineUseAndTheServiceStops() throws Exception {
        download("s1", "1.mp3", "2.mp3");
        SeriesDownloadService running = service();
        // After both files succeed, each path is recorded under the key of job id, a bar and the
        // language, inside a folder named from the title and the series id.
        report("s1", 0, DownloadManager.STATUS_SUCCESSFUL, 1000, 1000);
        report("s1", 1, DownloadManager.STATUS_SUCCESSFUL, 3000, 3000);

        File folder = new File(bridge.getDownloadsRootPath(), "series/Series_s1");
        JSONObject local = new JSONObject(prefs.getString("local_audio_paths", "{}"));
        assertEquals(new File(folder, "1.mp3").getAbsolutePath(), local.getString("j1|ar"));
        assertEquals(new File(folder, "2.mp3").getAbsolutePath(), local.getString("j2|ar"));
        assertEquals("[\"s1\"]", bridge.getDownloadedSeriesIds());
        assertEquals("[{\"seriesId\":\"s1\",\"title\":\"Series\"}]", bridge.getDownloadsList());
        assertTrue(bridge.isSeriesDownloaded("s1"));
        assertFalse(new JSONObject(prefs.getString("pending_downloads", "{}")).has("s1"));
        // The final push reports 100 percent and not failed, the completion notification is
        // posted, and the live progress entry is dropped.
        assertTrue(lastProgress().contains("\\\"percent\\\":100") && lastProgress().contains("\\\"failed\\\":false"));
        Notification done = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.download_complete), shadowOf(done).getContentTitle());
        assertEquals("null", bridge.getDownloadProgress("s1"));

        // The service stops itself after a delay once its last series ends: it is still running
        // 3900 ms after the last report and stopped by 4100 ms, so the delay lies between the two.
        Harness.runFor(3900);
        assertFalse(shadowOf(running).isStoppedBySelf());
        Harness.runFor(200);
        assertTrue(shadowOf(running).isStoppedBySelf());
    }

    @Test
    public void cancelRemovesTheDownloadsAndReportsFailure() throws Exception {
        download("s1", "1.mp3", "2.mp3");
        // Cancel arrives as another service start, so it is delivered and the looper is run before
        // checking that the requests are gone, the pending entry is cleared, a done-and-failed
        // push was sent and no notification remains.
        bridge.cancelSeriesDownload("s1");
        Harness.deliverStartedServices();
        Harness.runFor(10);
        assertEquals(0, downloads.getRequestCount());
        assertFalse(new JSONObject(prefs.getString("pending_downloads", "{}")).has("s1"));
        assertTrue(lastProgress().contains("\\\"done\\\":true") && lastProgress().contains("\\\"failed\\\":true"));
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
        assertEquals("null", bridge.getDownloadProgress("s1"));
    }

    @Test
    public void reopeningTheAppResumesPendingDownloads() throws Exception {
        download("s1", "1.mp3", "2.mp3");
        // Destroying the service clears its static instance. A new activity then starts the
        // service again, which rebuilds s1 with its two files from pending_downloads, and the
        // reports finish it as usual.
        Harness.downloads.destroy(); // the process died with the downloads still running
        assertNull(SeriesDownloadService.instance);

        Robolectric.buildActivity(MainActivity.class).setup();
        Harness.deliverStartedServices();
        assertEquals(2, service().activeSeries.get("s1").total);
        assertNotNull(shadowOf(service()).getLastForegroundNotification());
        report("s1", 0, DownloadManager.STATUS_SUCCESSFUL, 10, 10);
        report("s1", 1, DownloadManager.STATUS_SUCCESSFUL, 10, 10);
        assertTrue(bridge.isSeriesDownloaded("s1"));
    }

    @Test
    public void deleteRemovesTheFolderTheEntriesAndItsOfflinePaths() throws Exception {
        download("s1", "1.mp3");
        report("s1", 0, DownloadManager.STATUS_SUCCESSFUL, 10, 10);
        // The test creates the folder and the file itself so that the delete has something on disk
        // to remove; the non-short-circuit or accepts a folder that already exists.
        File folder = new File(bridge.getDownloadsRootPath(), "series/Series_s1");
        assertTrue(folder.mkdirs() | folder.isDirectory());
        assertTrue(new File(folder, "1.mp3").createNewFile());
        // An offline path belonging to another job is added so the delete can be seen removing
        // only this series' entries.
        JSONObject local = new JSONObject(prefs.getString("local_audio_paths", "{}")).put("x|ar", "/elsewhere/x.mp3");
        prefs.edit().putString("local_audio_paths", local.toString()).apply();

        bridge.deleteSeriesDownload("s1");
        assertFalse(folder.exists());
        assertEquals("[]", bridge.getDownloadedSeriesIds());
        assertEquals("[]", bridge.getDownloadsList());
        assertFalse(bridge.isSeriesDownloaded("s1"));
        // JSONObject escapes slashes when it serialises, which is why the kept path appears with
        // backslashes.
        assertEquals("{\"x|ar\":\"\\/elsewhere\\/x.mp3\"}", prefs.getString("local_audio_paths", ""));
        assertEquals("{}", prefs.getString("downloaded_titles", ""));
        assertEquals("{}", prefs.getString("downloaded_paths", ""));
    }

    @Test
    public void percentCountsBytesWhenKnownElseFinishedFiles() throws Exception {
        // With both totals known, percent is bytes over total bytes: (1000 + 0) / (1000 + 3000) =
        // 25. For s2, the first file reports an unknown total of -1, so percent falls back to
        // finished files: 1 of 2 = 50.
        download("s1", "1.mp3", "2.mp3");
        report("s1", 0, DownloadManager.STATUS_SUCCESSFUL, 1000, 1000);
        report("s1", 1, DownloadManager.STATUS_RUNNING, 0, 3000);
        assertEquals(25, new JSONObject(bridge.getDownloadProgress("s1")).getInt("percent"));

        download("s2", "1.mp3", "2.mp3");
        report("s2", 0, DownloadManager.STATUS_SUCCESSFUL, 0, -1);
        JSONObject progress = new JSONObject(bridge.getDownloadProgress("s2"));
        assertEquals(50, progress.getInt("percent"));
        assertEquals(1, progress.getInt("completed"));
    }

    @Test
    public void failedFilesEndTheSeriesAsFailedAndItCanStartAgain() throws Exception {
        download("s1", "1.mp3", "2.mp3");
        report("s1", 0, DownloadManager.STATUS_SUCCESSFUL, 1000, 1000);
        // One failed file ends the whole series as done and failed. Nothing is written to the
        // offline paths, the log names the title, the id and the count, and the notification uses
        // the failure title.
        report("s1", 1, DownloadManager.STATUS_FAILED, 0, 1000);
        assertTrue(lastProgress().contains("\\\"done\\\":true") && lastProgress().contains("\\\"failed\\\":true"));
        assertFalse(bridge.isSeriesDownloaded("s1"));
        assertEquals("{}", prefs.getString("local_audio_paths", "{}"));
        assertTrue(bridge.getErrorLog().contains("series 'Series' (s1): 1 of 2 files failed"));
        Notification failed = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.download_failed), shadowOf(failed).getContentTitle());

        // The same series can start again after failing: two new requests join the earlier two, 4
        // in all.
        download("s1", "1.mp3", "2.mp3");
        assertEquals(4, downloads.getRequestCount());
    }

    @Test
    public void aDownloadRemovedOutsideTheAppEndsTheSeriesAsFailed() throws Exception {
        download("s1", "1.mp3", "2.mp3");
        report("s1", 0, DownloadManager.STATUS_SUCCESSFUL, 1000, 1000);
        // Removing a request outside the service sends no broadcast, so only the periodic poll,
        // within 2000 ms, notices that it is gone and ends the series as failed.
        activity.getSystemService(DownloadManager.class).remove(service().activeSeries.get("s1").downloadIds.get(1));
        Harness.runFor(2000); // the next poll
        assertTrue(lastProgress().contains("\\\"done\\\":true") && lastProgress().contains("\\\"failed\\\":true"));
        assertEquals("null", bridge.getDownloadProgress("s1"));
    }

    @Test
    public void aSeriesStartedBeforeTheDelayedStopKeepsTheServiceRunning() throws Exception {
        // s1 ends, so a delayed stop is pending; s2 starts 2000 ms later. At 4500 ms, past the
        // stop delay, the same service instance still runs, so starting a series within the delay
        // keeps the service alive.
        download("s1", "1.mp3");
        report("s1", 0, DownloadManager.STATUS_SUCCESSFUL, 10, 10);
        SeriesDownloadService running = service();
        Harness.runFor(2000);
        download("s2", "1.mp3");
        Harness.runFor(2500);
        assertFalse(shadowOf(running).isStoppedBySelf());
        assertEquals(running, service());
    }
}
