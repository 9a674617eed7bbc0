/*
 * Robolectric tests for the daily-quote feature. They cover scheduling through WebBridge,
 * DailyQuoteWorker fetching, caching and notifying, the quote widget, and delivery of deep links
 * to the page. Before each test, start() resets Harness and brings up a loopback HTTP server. It
 * then passes that server's address to Harness.redirectQuoteApi, so worker fetches are answered
 * from the bodies map. Tests share that map, the request counter and the "budoor_prefs"
 * preferences, and each test seeds them before running the code under test.
 */
package cloud.drarovio.app;

import static cloud.drarovio.app.Harness.PageShadow.SCRIPTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.bridge.WebBridge;

import com.google.common.util.concurrent.ListenableFuture;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.PageShadow.class)
public class QuoteTest {
    /**
     * Bound to an ephemeral loopback port in start() and stopped in stop(), so each test gets its
     * own server.
     */
    private HttpServer server;
    /**
     * Maps a request path to the body served for it. It is concurrent because the server handler
     * reads it on the server's own thread while tests write it.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Counts every request, including those answered with 500, so a test can check that a disabled
     * run made no fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        Harness.reset();
        app = Harness.app();
        prefs = app.getSharedPreferences("budoor_prefs", 0);
        // Port 0 lets the OS pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String body = bodies.get(exchange.getRequestURI().getPath());
            // A path with no body gets "missing" with status 500, which the worker tests rely on
            // for the HTTP-failure case.
            byte[] bytes = (body == null ? "missing" : body).getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the character count, so multi-byte text
            // is framed correctly.
            exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The real port is read back from the bound address because 0 was requested.
        Harness.redirectQuoteApi("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        // A delay of 0 shuts the server down at once instead of waiting for open exchanges.
        server.stop(0);
    }

    // count quotes; quote i has author "a<i>", and source "s<i>" for even i, blank for odd i.
    private static String quotes(int count) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Odd entries get a single-space source, so the tests expect no source suffix: quote 1
            // yields author "a1", while quote 2 yields "a2 — s2".
            list.put(new JSONObject().put("text", "q" + i).put("author", "a" + i).put("source", i % 2 == 0 ? "s" + i : " "));
        }
        return new JSONObject().put("quotes", list).toString();
    }

    /**
     * Builds a fresh worker on each call and pumps the harness until its future completes, so
     * get() returns without blocking.
     */
    private ListenableWorker.Result runWorker() throws Exception {
        DailyQuoteWorker worker = TestListenableWorkerBuilder.from(app, DailyQuoteWorker.class).build();
        ListenableFuture<ListenableWorker.Result> result = worker.startWork();
        Harness.runUntil(result::isDone);
        return result.get();
    }

    /**
     * Reads the first WorkInfo of the unique "daily_quote" work. Checked exceptions become
     * AssertionError so the method can be called inside the runUntil lambda.
     */
    private WorkInfo.State dailyWorkState() {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_quote").get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void settingTheDailyQuoteSchedulesOrCancelsItsDailyWork() throws Exception {
        // Synchronous executors make WorkManager's bookkeeping finish inline, so the state checks
        // below see results immediately. This must happen before WebBridge touches WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build());
        WebBridge bridge = new WebBridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        bridge.setDailyQuoteEnabled(true);
        bridge.setDailyQuoteEnabled(true); // kept, not doubled
        assertTrue(bridge.isDailyQuoteEnabled());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_quote").get();
        // Enabling twice still leaves a single unique-work entry.
        assertEquals(1, work.size());
        // The test driver starts the first period at once; the worker runs on its own thread.
        Harness.runUntil(() -> dailyWorkState() == WorkInfo.State.ENQUEUED);
        // 24 × 3,600,000 ms = 86,400,000 ms, one day.
        assertEquals(24 * 3600_000L, work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());

        bridge.setDailyQuoteEnabled(false);
        assertEquals(false, bridge.isDailyQuoteEnabled());
        assertEquals(WorkInfo.State.CANCELLED, dailyWorkState());
    }

    @Test
    public void workerCachesNotifiesAndUpdatesTheWidgetWithTheQuoteOfTheDay() throws Exception {
        // No language is saved here, so the worker is expected to request the "ar" path.
        bodies.put("/api/v1/ar/quotes", quotes(1));
        prefs.edit().putBoolean("daily_quote_enabled", true).apply();
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(QuoteWidgetProvider.class, R.layout.widget_quote);

        assertEquals(ListenableWorker.Result.success(), runWorker());
        JSONObject cache = new JSONObject(prefs.getString("daily_quote_cache", ""));
        assertEquals("q0", cache.getString("text"));
        // Author and a non-blank source are joined with " — ".
        assertEquals("a0 — s0", cache.getString("author"));

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("daily_quote", notification.getChannelId());
        // Robolectric exposes the Intent wrapped in the notification's PendingIntent.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("quotes", opens.getStringExtra("deep_link"));

        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals("q0", text(view, R.id.widget_quote_text));
        assertEquals("a0 — s0", text(view, R.id.widget_quote_author));
    }

    @Test
    public void quoteOfTheDayRotatesByDayOfYearInTheSavedLanguage() throws Exception {
        // Only the "fr" path has a body, so a success proves the saved language picked the
        // endpoint.
        bodies.put("/api/v1/fr/quotes", quotes(7));
        prefs.edit().putString("language", "fr").apply();
        DailyQuoteWorker worker = TestListenableWorkerBuilder.from(app, DailyQuoteWorker.class).build();
        // The index is the day of year mod 7. For example, day 45 gives 3, so the quote is "q3"
        // with author "a3" (odd index, blank source). Day 100 gives 2, so the author is "a2 — s2".
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 7;
        Pair<String, String> quote = worker.fetchQuote();
        assertEquals("q" + day, quote.getFirst());
        assertEquals(day % 2 == 0 ? "a" + day + " — s" + day : "a" + day, quote.getSecond());
    }

    @Test
    public void failedFetchesAskForARetryAndADisabledRunFetchesNothing() throws Exception {
        // The enabled flag is unset, so the run succeeds without any request reaching the server.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(0, requests.get());

        prefs.edit().putBoolean("daily_quote_enabled", true).apply();
        // No body is registered yet, so the server answers 500.
        assertEquals(ListenableWorker.Result.retry(), runWorker()); // HTTP 500
        bodies.put("/api/v1/ar/quotes", "{not json");
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        bodies.put("/api/v1/ar/quotes", quotes(0));
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        // One request per enabled run: 500, malformed JSON, then an empty list.
        assertEquals(3, requests.get());
        // None of the failures wrote a cache entry.
        assertEquals("", prefs.getString("daily_quote_cache", ""));
    }

    @Test
    public void widgetShowsTheDefaultTextOpensQuotesAndRefreshesAfterClearContinueListening() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widget = shadowOf(manager).createWidget(QuoteWidgetProvider.class, R.layout.widget_quote);
        View view = shadowOf(manager).getViewFor(widget);
        // With no cache, the widget shows the widget_empty string and a blank author.
        assertEquals(app.getString(R.string.widget_empty), text(view, R.id.widget_quote_text));
        assertEquals("", text(view, R.id.widget_quote_author));
        view.findViewById(R.id.widget_root).performClick();
        Intent opened = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("quotes", opened.getStringExtra("deep_link"));

        // The cache is written directly, and clearContinueListening is expected to push it to the
        // widget.
        prefs.edit().putString("daily_quote_cache", "{\"text\":\"q\",\"author\":\"a\"}").apply();
        new WebBridge(Robolectric.buildActivity(MainActivity.class).setup().get()).clearContinueListening();
        view = shadowOf(manager).getViewFor(widget);
        assertEquals("q", text(view, R.id.widget_quote_text));
        assertEquals("a", text(view, R.id.widget_quote_author));
    }

    @Test
    public void deepLinkAtLaunchIsSentOnceAfterThePageLoadsAndANewIntentAtOnce() {
        Intent launch = new Intent(app, MainActivity.class).putExtra("deep_link", "quotes");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The target object is serialized to JSON and then embedded as an escaped JS string
        // literal passed to JSON.parse.
        String sent = "window.handleDeepLink && window.handleDeepLink(JSON.parse(\"{\\\"target\\\":\\\"quotes\\\"}\"));";
        Harness.pageFinished(screen.get());
        // Nothing is sent 1190 ms after the page loads, but it is by 1210 ms.
        Harness.runFor(1190);
        assertEquals(0, SCRIPTS.size());
        Harness.runFor(20);
        assertEquals(List.of(sent), SCRIPTS);
        // A second page load does not resend the launch deep link.
        Harness.pageFinished(screen.get());
        Harness.runFor(1300);
        assertEquals(1, SCRIPTS.size());

        // A new intent without a deep_link extra sends nothing, while one with the extra is sent
        // at once, with no page-load delay.
        screen.newIntent(new Intent(app, MainActivity.class));
        assertEquals(1, SCRIPTS.size());
        screen.newIntent(new Intent(app, MainActivity.class).putExtra("deep_link", "downloads"));
        assertEquals("window.handleDeepLink && window.handleDeepLink(JSON.parse(\"{\\\"target\\\":\\\"downloads\\\"}\"));", SCRIPTS.get(1));
    }
}
