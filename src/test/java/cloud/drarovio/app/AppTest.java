/*
 * Robolectric tests of the launcher screen, the application start and the JavaScript bridge that
 * the page reaches as AndroidApp. Each test builds a fresh MainActivity after Harness.reset clears
 * the recorded scripts, the back answer and the service controllers. It then drives the bridge
 * object taken from the shadow WebView and checks the intents, system services, preferences and
 * log file that result. The back and load-error tests act through the WebView client and
 * PageShadow, and Harness.runFor advances the main looper so that posted callbacks run.
 */
package cloud.drarovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import app.bridge.AppLog;
import app.bridge.CrashReportHandler;
import app.bridge.WebBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * PageShadow replaces the WebView shadow so that scripts sent to the page are recorded and the
 * back query is answered with a value the test sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.PageShadow.class)
public class AppTest {
    private MainActivity activity;
    private WebBridge bridge;

    /**
     * The reset comes before the build so that anything the activity's creation records lands in
     * cleared static state; the bridge is looked up under the name the page uses, and is null if
     * none was registered.
     */
    @Before
    public void start() {
        Harness.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (WebBridge) shadowOf(activity.binding.webView).getJavascriptInterface("AndroidApp");
    }

    /**
     * Application locales are process-wide, so they are emptied after every test; otherwise a
     * language applied by setLocale or by the saved preference would remain for the next test.
     */
    @After
    public void forgetLocales() {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
    }

    @Test
    public void launcherShowsThePageWithTheBridge() {
        // The application object must be the app's own subclass, because the crash test casts to
        // it.
        assertTrue(Harness.app() instanceof BudoorApp);
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.binding.webView).getLastLoadedUrl());
        assertTrue(bridge != null);
        assertEquals(View.GONE, activity.binding.errorPanel.getVisibility());
    }

    @Test
    public void appStartInstallsTheCrashHandlerChannelsAndSavedLanguage() {
        // These checks cover what the application's start did before the activity existed: the
        // default crash handler, the four named channels, and the first channel's name taken from
        // a string resource.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (String channel : List.of("default_channel_id", "daily_quote", "push", "downloads")) {
            assertTrue(channel, notifications.getNotificationChannel(channel) != null);
        }
        assertEquals(activity.getString(R.string.channel_playback_name), notifications.getNotificationChannel("default_channel_id").getName());
        // Saving a language tag and running onCreate again shows that the start reads the stored
        // tag back into the application locales.
        Harness.app().getSharedPreferences("budoor_prefs", 0).edit().putString("language", "fr").apply();
        Harness.app().onCreate();
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }

    @Test
    public void crashIsLoggedAsFatalThenHandedOn() throws Exception {
        // A one-slot array lets the lambda, passed as the handler to hand on to, record what it
        // receives, since a lambda cannot assign a local variable.
        Throwable[] handed = new Throwable[1];
        RuntimeException crash = new RuntimeException("boom");
        new CrashReportHandler((BudoorApp) Harness.app(), (thread, e) -> handed[0] = e).uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handed[0]);
        // The fatal line is read back through the bridge, so the crash handler and the bridge
        // share one log.
        assertTrue(bridge.getErrorLog().contains("FATAL: java.lang.RuntimeException: boom"));
    }

    @Test
    public void languageContinueListeningVersionAndNativeFlag() {
        // getLocale gives an empty string, not null, before any language is chosen; setLocale both
        // stores the tag and applies it as the application locale.
        assertEquals("", bridge.getLocale());
        bridge.setLocale("en");
        assertEquals("en", bridge.getLocale());
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());

        // Continue-listening state is an opaque string: it is stored as given, read back
        // unchanged, and cleared back to an empty string.
        assertEquals("", bridge.getContinueListening());
        bridge.setContinueListening("{\"jobId\":\"j1\"}");
        assertEquals("{\"jobId\":\"j1\"}", bridge.getContinueListening());
        bridge.clearContinueListening();
        assertEquals("", bridge.getContinueListening());

        assertEquals("1.6.2", bridge.getAppVersion());
        assertTrue(bridge.isNativeApp());
    }

    @Test
    public void shareCopyOpenAndVibrate() {
        // shareText wraps a send intent in a chooser and joins title and body with a newline; a
        // body of only spaces is dropped, which leaves just the title.
        bridge.shareText("A", "B");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("A\nB", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        bridge.shareText("A", "  ");
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("A", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        bridge.copyToClipboard("hello");
        assertEquals("hello", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        bridge.openExternal("https://example.org/p");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/p"), view.getData());

        // vibrate runs the default vibrator of the VibratorManager for 40 ms.
        bridge.vibrate();
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void errorLogWritesReadsClearsAndKeepsTheLast500Lines() throws Exception {
        // Each bridge-logged line gets a bracketed timestamp and the JS tag, and ends with a
        // newline; the pattern checks the shape of the line, not the time.
        bridge.logError("bad thing");
        assertTrue(bridge.getErrorLog().matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] JS: bad thing\n"));
        bridge.clearErrorLog();
        assertEquals("", bridge.getErrorLog());

        for (int i = 1; i <= 520; i++) {
            AppLog.INSTANCE.log(activity, "T", "line " + i);
        }
        List<String> lines = Files.readAllLines(new File(activity.getFilesDir(), "app_log.txt").toPath());
        assertEquals(500, lines.size());
        assertTrue(lines.get(0).endsWith("T: line 21"));
        assertTrue(lines.get(499).endsWith("T: line 520"));
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhileNotificationsAreOff() {
        // While notifications are enabled the request asks nothing; only after they are turned off
        // does the bridge request POST_NOTIFICATIONS.
        bridge.requestNotificationPermission();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        bridge.requestNotificationPermission();
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void backAsksThePageAndClosesTheScreenUnlessThePageWentBack() {
        // Back is resolved asynchronously: the activity sends the back query, PageShadow posts
        // backAnswer to the main looper, and runFor lets that callback run. An answer of true
        // means the page went back itself and the screen stays; false finishes it.
        Harness.PageShadow.backAnswer = "true";
        activity.getOnBackPressedDispatcher().onBackPressed();
        Harness.runFor(10);
        assertFalse(activity.isFinishing());
        Harness.PageShadow.backAnswer = "false";
        activity.getOnBackPressedDispatcher().onBackPressed();
        Harness.runFor(10);
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds a request for the index page that differs only in the main-frame flag, which
     * onReceivedError uses to decide whether the page itself failed.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("file:///android_asset/www/index.html"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void mainFrameLoadErrorShowsThePanelAndRetryReloads() {
        WebView web = activity.binding.webView;
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a subresource leaves the panel hidden; only a main-frame error shows it and
        // logs the URL and code. Retry then hides the panel and reloads exactly once.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), error);
        assertEquals(View.GONE, activity.binding.errorPanel.getVisibility());
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), error);
        assertEquals(View.VISIBLE, activity.binding.errorPanel.getVisibility());
        assertTrue(bridge.getErrorLog().contains("WebView: onReceivedError url=file:///android_asset/www/index.html code=-2"));

        activity.binding.retryButton.performClick();
        assertEquals(View.GONE, activity.binding.errorPanel.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }
}
