/*
 * Fetches a daily quote in the background, when the user has enabled that setting, and shows it in
 * a notification. doWork downloads the quote list for the saved language on the IO dispatcher,
 * picks one by day of year and caches it as JSON in shared preferences. It then posts a
 * notification and refreshes the widgets. A failed fetch asks WorkManager to retry, while a
 * disabled setting ends as success with no network call.
 */
package cloud.drarovio.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class DailyQuoteWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        private const val NOTIF_ID = 43000
        private const val WORK_NAME = "daily_quote"
    }

    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE)
        // Returning success rather than failure keeps WorkManager from retrying while the feature
        // is off.
        if (!prefs.getBoolean("daily_quote_enabled", false)) return Result.success()

        val quote = withContext(Dispatchers.IO) {
            fetchQuote()
        }

        // Network, parse and empty-list failures all come back as null, so each of them leads to a
        // retry.
        if (quote == null) return Result.retry()

        prefs.edit().putString("daily_quote_cache", JSONObject().apply {
            put("text", quote.first); put("author", quote.second)
        }.toString()).apply()

        showNotification(quote.first, quote.second)
        QuoteWidgetProvider.updateAllWidgets(applicationContext)
        return Result.success()
    }

    private fun showNotification(text: String, author: String) {
        val notifications = NotificationManagerCompat.from(applicationContext)
        // Only the notification is skipped here; doWork still caches the quote and updates
        // widgets.
        if (!notifications.areNotificationsEnabled()) return
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("deep_link", "quotes")
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent gets its
        // extras replaced.
        val pending = PendingIntent.getActivity(applicationContext, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val notif = NotificationCompat.Builder(applicationContext, "daily_quote")
            .setSmallIcon(R.drawable.ic_nav_quotes)
            .setContentTitle(applicationContext.getString(R.string.label_daily_quote))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                if (!author.isBlank()) "$text\n— $author" else text))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Any exception from notify is swallowed, so the worker still reports success.
        runCatching { NotificationManagerCompat.from(applicationContext).notify(NOTIF_ID, notif) }
    }

    fun fetchQuote(): Pair<String, String>? = runCatching {
        val prefs = applicationContext.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE)
        // A missing or blank language falls back to "ar".
        val lang = prefs.getString("language", null)?.ifBlank { null } ?: "ar"
        val connection = URL("https://app.example/api/v1/$lang/quotes")
            .openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000; connection.readTimeout = 15_000; connection.requestMethod = "GET"
        val raw = try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }

        val quotes = JSONObject(raw).getJSONArray("quotes")
        if (quotes.length() == 0) return null
        // One quote per day, rotating through the list by day of year
        val quote = quotes.getJSONObject(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % quotes.length())
        // Blank parts are dropped, so only a source "X" gives "X", and neither gives "".
        val author = listOf(quote.optString("author", ""), quote.optString("source", "")).filter { it.isNotBlank() }.joinToString(" — ")
        Pair(quote.getString("text"), author)
    }.getOrNull()
}
