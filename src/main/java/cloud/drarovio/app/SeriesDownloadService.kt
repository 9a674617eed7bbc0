/*
 * Runs series downloads as a foreground service on top of the system DownloadManager. An
 * ACTION_START intent enqueues one request per file into a folder under the public Downloads
 * directory. It records a SeriesJob in activeSeries and saves it under pending_downloads, so
 * onCreate can restore it after the service is recreated. A main-thread poll every two seconds and
 * the DOWNLOAD_COMPLETE receiver both call updateDownloadProgress, which queries the download
 * rows, refreshes the notification and sends local progress broadcasts. When a job ends it is
 * removed from the saved list, audio paths and series records are stored, and the service leaves
 * the foreground once no job is unfinished.
 */
package cloud.drarovio.app

import util.PreferenceStore
import app.bridge.AppLog
import app.bridge.DownloadServiceTask
import app.bridge.FileEntry
import app.bridge.SeriesJob
import storage.SeriesFolders
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONObject

class SeriesDownloadService : Service() {

    companion object {
        const val ACTION_START = "cloud.drarovio.app.action.START_SERIES_DOWNLOAD"
        const val ACTION_CANCEL = "cloud.drarovio.app.action.CANCEL_SERIES_DOWNLOAD"
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_TITLE = "series_title"
        const val EXTRA_FILES_JSON = "files_json"
        const val BROADCAST_PROGRESS = "cloud.drarovio.app.DOWNLOAD_PROGRESS"
        private const val BASE_NOTIF_ID = 42_000
        private const val CHANNEL_ID = "downloads"

        @JvmField @Volatile var instance: SeriesDownloadService? = null
    }

    private lateinit var downloadManager: DownloadManager
    /**
     * Keyed by series id. Finished jobs can stay here until the cleanup at the end of
     * updateDownloadProgress, and isActive ignores them.
     */
    @JvmField val activeSeries = mutableMapOf<String, SeriesJob>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True while pollRunnable is queued on mainHandler. It is checked before each post, so only
     * one poll chain runs.
     */
    private var pollingScheduled = false

    /**
     * Runs on the main looper and reposts itself every 2000 ms while any job is unfinished. Once
     * none is left, it clears pollingScheduled so the next start posts a new chain.
     */
    private val pollRunnable: Runnable = Runnable {
        updateDownloadProgress()
        if (activeSeries.values.any { !it.finished }) {
            mainHandler.postDelayed(pollRunnable, 2000)
        } else {
            pollingScheduled = false
        }
    }

    /**
     * Any DOWNLOAD_COMPLETE broadcast triggers a full update between polls. The update queries
     * every job's ids, so the id carried by the broadcast is not read.
     */
    private val completionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateDownloadProgress()
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The download manager's broadcasts come from another process, so the receiver is exported.
            ContextCompat.registerReceiver(this, completionReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(completionReceiver, filter)
        }

        // Resume downloads that were still pending when the service last ran.
        val pendingPrefs = getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE)
        // A missing or unparsable stored value becomes an empty object, which ends restoration at
        // the next check.
        val pendingJson = runCatching {
            JSONObject(pendingPrefs.getString("pending_downloads", "{}") ?: "{}")
        }.getOrElse { JSONObject() }
        if (pendingJson.length() == 0) return

        var restored = false
        val keys = pendingJson.keys()
        for (seriesId in keys) {
            // A series already tracked in memory is kept as it is and not rebuilt from storage.
            if (activeSeries.containsKey(seriesId)) continue
            val jobObj = pendingJson.getJSONObject(seriesId)
            val title = jobObj.getString("title")
            val idsArr = jobObj.getJSONArray("downloadIds")
            val ids = (0 until idsArr.length()).map { idsArr.getLong(it) }
            val entriesArr = jobObj.getJSONArray("fileEntries")
            val fileEntries = (0 until entriesArr.length()).map {
                val entry = entriesArr.getJSONObject(it)
                FileEntry(
                    entry.getString("jobId"),
                    entry.getString("kind"),
                    entry.getString("lang"),
                    entry.getString("path")
                )
            }
            // Same formula as in startSeriesDownload, so a restored job reuses its notification
            // id; e.g. a hash whose low 16 bits are 0x2345 (9029) gives 51029.
            val notifId = (seriesId.hashCode() and 0xFFFF) + BASE_NOTIF_ID
            // The total is the number of stored download ids, which matches how it was set when
            // the job started.
            activeSeries[seriesId] = SeriesJob(seriesId, title, notifId, ids, ids.size, fileEntries)
            restored = true
        }
        if (!restored) return

        // Queries the download rows first, so jobs that ended while the service was not running
        // finish here. The foreground start below is then skipped when nothing is left.
        updateDownloadProgress()
        if (activeSeries.values.all { it.finished }) return
        // Only the first unfinished job's notification becomes the foreground one; other jobs
        // update their own ids through notify.
        val job = activeSeries.values.first { !it.finished }
        val notification = buildProgressNotification(job.title, job.completed, job.total, job.percent.coerceAtLeast(0))
        // The data-sync type is passed on Android Q and later; earlier releases get 0.
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, job.notifId, notification, serviceType)
        if (!pollingScheduled) {
            pollingScheduled = true
            mainHandler.post(pollRunnable)
        }
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so that failure is
        // swallowed.
        runCatching { unregisterReceiver(completionReceiver) }
        // Drops the queued pollRunnable and any delayed task posted by scheduleStopIfIdle.
        mainHandler.removeCallbacksAndMessages(null)
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Without an id or a file list the intent is ignored; a missing title falls back
                // to empty.
                val seriesId = intent.getStringExtra(EXTRA_SERIES_ID) ?: return START_NOT_STICKY
                val seriesTitle = intent.getStringExtra(EXTRA_SERIES_TITLE) ?: ""
                val filesJson = intent.getStringExtra(EXTRA_FILES_JSON) ?: return START_NOT_STICKY
                startSeriesDownload(seriesId, seriesTitle, filesJson)
            }
            ACTION_CANCEL -> {
                // A missing id becomes empty, and cancelSeries returns at once if no job is stored
                // under it.
                val seriesId = intent.getStringExtra(EXTRA_SERIES_ID) ?: ""
                cancelSeries(seriesId)
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Expects filesJson to be an array of objects with url and filename, and optionally title,
     * job_id, kind and lang. JSON errors from parsing or from getString reach the caller.
     */
    private fun startSeriesDownload(seriesId: String, title: String, filesJson: String) {
        // Only an unfinished job blocks a restart. A finished one still in the map is overwritten
        // below.
        if (isActive(seriesId)) return

        val filesArr = org.json.JSONArray(filesJson)
        // Ids starting with single_ name their own folder; all other ids get a name from
        // SeriesFolders.
        val dirName = if (seriesId.startsWith("single_")) seriesId else SeriesFolders.seriesDirName(title, seriesId)
        val subDir = "DraroVio/series/$dirName"
        val downloadsRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val seriesDir = java.io.File(downloadsRoot, subDir)
        // Returns before enqueueing anything if the folder resolves outside DraroVio/series, e.g.
        // through .. segments.
        if (!isWithin(java.io.File(downloadsRoot, "DraroVio/series"), seriesDir)) return

        val ids = mutableListOf<Long>()
        val fileEntries = mutableListOf<FileEntry>()
        for (i in 0 until filesArr.length()) {
            val file = filesArr.getJSONObject(i)
            val fileUrl = file.getString("url")
            val filename = file.getString("filename")
            // A filename that escapes the series folder is skipped, so it gets no download id and
            // is not counted in the job's total.
            if (!isWithin(seriesDir, java.io.File(downloadsRoot, "$subDir/$filename"))) continue
            // System notifications are hidden, so progress is shown only by this service's own
            // notification. Metered and roaming networks are allowed.
            val request = DownloadManager.Request(Uri.parse(fileUrl))
                .setTitle(title)
                .setDescription(file.optString("title", filename))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$subDir/$filename")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
            ids.add(downloadManager.enqueue(request))
            val jobId = file.optString("job_id", "")
            // Only files with a job_id get a FileEntry, so fileEntries can be shorter than ids.
            // These entries later supply the audio paths and the series folder.
            if (jobId.isNotBlank()) {
                val absPath = java.io.File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "$subDir/$filename"
                ).absolutePath
                fileEntries.add(FileEntry(jobId, file.optString("kind", ""), file.optString("lang", ""), absPath))
            }
        }

        val newNotifId = BASE_NOTIF_ID + (seriesId.hashCode() and 0xFFFF)
        val job = SeriesJob(seriesId, title, newNotifId, ids, ids.size, fileEntries)
        activeSeries[seriesId] = job

        // Saves the job's title, download ids and file entries under the series id in
        // pending_downloads, merged with what is already stored, so onCreate can rebuild it.
        val jobObj = org.json.JSONObject()
        jobObj.put("title", title)
        jobObj.put("downloadIds", org.json.JSONArray(ids))
        val fileEntriesArr = job.fileEntries.map {
            org.json.JSONObject().apply {
                put("jobId", it.jobId); put("kind", it.kind); put("lang", it.lang); put("path", it.path)
            }
        }
        jobObj.put("fileEntries", org.json.JSONArray(fileEntriesArr))
        val jobsPrefs = getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE)
        val jobsJson = runCatching {
            org.json.JSONObject(jobsPrefs.getString("pending_downloads", "{}") ?: "{}")
        }.getOrElse { org.json.JSONObject() }
        jobsJson.put(job.seriesId, jobObj)
        getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE).edit().putString("pending_downloads", jobsJson.toString()).apply()

        // The placeholder shows 0 of total until the first poll fills in real numbers.
        val placeholderNotif = buildProgressNotification(title, 0, job.total, 0)
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, newNotifId, placeholderNotif, serviceType)
        broadcastProgress(seriesId, 0, job.total, 0, false, false)

        // The first poll is posted at once, not after two seconds.
        if (!pollingScheduled) {
            pollingScheduled = true
            mainHandler.post(pollRunnable)
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments. The separator is appended so that a
     * sibling such as series2 does not pass as inside series; the base folder itself also fails
     * the test.
     */
    private fun isWithin(base: java.io.File, target: java.io.File): Boolean =
        target.canonicalPath.startsWith(base.canonicalPath + java.io.File.separator)

    private fun isActive(seriesId: String): Boolean {
        val job = activeSeries[seriesId] ?: return false
        return !job.finished
    }

    /**
     * Removes the system downloads only while the job is unfinished. It then drops the job from
     * memory and storage, clears its notification and broadcasts done with failed set.
     */
    private fun cancelSeries(seriesId: String) {
        val job = activeSeries[seriesId] ?: return
        // A finished job keeps the files it downloaded.
        if (!job.finished) for (id in job.downloadIds) {
            downloadManager.remove(id)
        }
        activeSeries.remove(seriesId)
        removePendingDownload(seriesId)
        ContextCompat.getSystemService(this, NotificationManager::class.java)!!.cancel(job.notifId)
        broadcastProgress(seriesId, 0, job.total, 0, done = true, failed = true)
        scheduleStopIfIdle()
    }

    /**
     * Counts each job's rows by status and sums their byte counts. The notification and the
     * broadcast are updated only when the percent changes. A job ends once successes plus failures
     * reach its total, and that end is handled once, because finished jobs are skipped on later
     * calls.
     */
    fun updateDownloadProgress() {
        for (job in activeSeries.values.toList()) {
            if (job.finished) continue

            val query = DownloadManager.Query().setFilterById(*job.downloadIds.toLongArray())
            val cursor = downloadManager.query(query)

            var totalBytes = 0L
            var downloadedBytes = 0L
            var completedCount = 0
            var failedCount = 0

            cursor?.use {
                while (it.moveToNext()) {
                    val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val downloaded = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    downloadedBytes += downloaded
                    // Sizes that are not yet known are not positive, so they are left out of the
                    // byte total.
                    if (total > 0) totalBytes += total
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> completedCount++
                        DownloadManager.STATUS_FAILED -> failedCount++
                    }
                }
                // A download removed from the system list outside the app has no row. It counts
                // as failed, so the series still ends.
                failedCount += job.downloadIds.size - it.count
            }

            // Bytes are used when any size is known: 50 MB of 200 MB gives 25. Otherwise the file
            // count is used: 1 done and 1 failed out of 4 gives 50. A job with no files gives 0.
            val calculatedPercent = if (totalBytes > 0) {
                (downloadedBytes * 100 / totalBytes).toInt()
            } else if (job.total > 0) {
                (completedCount + failedCount) * 100 / job.total
            } else 0

            job.completed = completedCount
            if (calculatedPercent != job.percent) {
                job.percent = calculatedPercent
                val nm = ContextCompat.getSystemService(this, NotificationManager::class.java)!!
                nm.notify(job.notifId, buildProgressNotification(job.title, job.completed, job.total, job.percent))
                broadcastProgress(job.seriesId, job.completed, job.total, job.percent, done = false, failed = false)
            }

            // A job with zero files meets this test on its first pass.
            if (completedCount + failedCount >= job.total) {
                // finished stops polling for this job and makes isActive false, so the series can
                // be started again.
                job.finished = true
                removePendingDownload(job.seriesId)
                // Any failure, including a missing row, makes the whole series count as failed.
                val allOk = failedCount == 0
                if (!allOk) AppLog.INSTANCE.log(this, "Download", "series '${job.title}' (${job.seriesId}): " +
                    "$failedCount of ${job.total} files failed")
                val nm = ContextCompat.getSystemService(this, NotificationManager::class.java)!!
                // Replaces the progress notification under the same id with one that is not
                // ongoing and is cleared on tap.
                val done = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_tv)
                    .setContentTitle(getString(if (allOk) R.string.download_complete else R.string.download_failed))
                    .setContentText(getString(if (allOk) R.string.download_complete_body else R.string.download_failed_body, job.title))
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build()
                nm.notify(job.notifId, done)

                if (allOk) {
                    // Each audio entry is stored under the key jobId|lang, e.g. j7|en, mapped to
                    // its absolute path and merged into local_audio_paths.
                    val foundAudio = job.fileEntries
                        .filter { it.kind == "audio" }
                        .map { "${it.jobId}|${it.lang}" to it.path }
                    if (foundAudio.isNotEmpty()) {
                        val localPrefs = getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE)
                        val localJson = runCatching {
                            org.json.JSONObject(localPrefs.getString("local_audio_paths", "{}") ?: "{}")
                        }.getOrElse { org.json.JSONObject() }
                        for ((key, path) in foundAudio) localJson.put(key, path)
                        localPrefs.edit().putString("local_audio_paths", localJson.toString()).apply()
                    }
                    if (!job.seriesId.startsWith("single_")) {
                        // The folder comes from the first entry's parent. If there are no entries,
                        // it falls back to SeriesFolders.seriesDir.
                        val firstPath = job.fileEntries.firstOrNull()?.let { java.io.File(it.path).parentFile?.absolutePath } ?: SeriesFolders.seriesDir(this, job.seriesId, job.title).absolutePath
                        val store = PreferenceStore(this)
                        // The set from getStringSet is copied before adding, because the returned
                        // instance must not be modified.
                        val ids = store.prefs.getStringSet("downloaded_series", emptySet())?.toMutableSet() ?: mutableSetOf()
                        ids.add(job.seriesId)
                        store.prefs.edit().putStringSet("downloaded_series", ids).apply()
                        // The titles and paths maps are merged with this series' entry and written
                        // back through PreferenceStore.
                        val titles = store.titles() + (job.seriesId to job.title)
                        store.saveTitles(titles)
                        val paths = store.paths() + (job.seriesId to firstPath)
                        store.savePaths(paths)
                    }
                }

                // The final broadcast always carries 100 and done, and failed reports the outcome.
                broadcastProgress(job.seriesId, job.completed, job.total, 100, done = true, failed = !allOk)
            }
        }

        // Only finished jobs that reached 100 are dropped. A finished job below 100 stays in the
        // map with finished set and is replaced by the next start of that series.
        activeSeries.entries.removeAll { it.value.finished && it.value.percent >= 100 }

        scheduleStopIfIdle()
    }

    /**
     * all is also true for an empty map. STOP_FOREGROUND_DETACH leaves the last notification on
     * screen, and a DownloadServiceTask for this service is posted to run after 4000 ms.
     */
    private fun scheduleStopIfIdle() {
        if (activeSeries.values.all { it.finished }) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
            mainHandler.postDelayed(DownloadServiceTask(this, 0), 4000)
        }
    }

    /**
     * Builds the ongoing, low-priority progress notification with a 0 to 100 bar. setOnlyAlertOnce
     * stops repeated notify calls on the same id from alerting again.
     */
    private fun buildProgressNotification(title: String, done: Int, total: Int, percent: Int): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_tv)
            .setContentTitle(getString(R.string.series_downloading))
            .setContentText("$title — ${getString(R.string.series_downloading_body, done, total, percent)}")
            .setProgress(100, percent, false)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    /**
     * Sends through LocalBroadcastManager, so only receivers in this app's process get it. The
     * extras are the series id plus completed, total, percent, done and failed.
     */
    private fun broadcastProgress(seriesId: String, completed: Int, total: Int, percent: Int, done: Boolean, failed: Boolean) {
        val intent = Intent(BROADCAST_PROGRESS).apply {
            putExtra(EXTRA_SERIES_ID, seriesId)
            putExtra("completed", completed)
            putExtra("total", total)
            putExtra("percent", percent)
            putExtra("done", done)
            putExtra("failed", failed)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Rewrites pending_downloads only when the series is present, so a call for an unknown id
     * writes nothing.
     */
    private fun removePendingDownload(seriesId: String) {
        val prefs = getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE)
        val json = runCatching {
            org.json.JSONObject(prefs.getString("pending_downloads", "{}") ?: "{}")
        }.getOrElse { org.json.JSONObject() }
        if (json.has(seriesId)) {
            json.remove(seriesId)
            getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE).edit().putString("pending_downloads", json.toString()).apply()
        }
    }
}
