package cloud.drarovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.session.MediaSessionService;

import app.bridge.BackPressHandler;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * What Robolectric lacks around the app, for the tests and the host run: the page's side of the
 * WebView, the system's delivery of started services and bound sessions, and a clock that runs.
 */
public final class Harness {
    private Harness() {
    }

    /** Records every script the app sends into the WebView; answers the back question as the page. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
        public static volatile String backAnswer = "false";

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (script.equals(BackPressHandler.QUERY)) {
                new android.os.Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(backAnswer));
            } else {
                SCRIPTS.add(script);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ServiceController<PlaybackService> playback;
    public static ServiceController<SeriesDownloadService> downloads;

    /** Creates PlaybackService and lets MediaControllers bind to its session, as the system would. */
    public static PlaybackService startPlaybackService() {
        playback = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), PlaybackService.class),
                playback.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        return playback.get();
    }

    /** The WebView telling the app's client that the page has finished loading. */
    public static void pageFinished(MainActivity activity) {
        WebView web = activity.binding.webView;
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    /** Delivers the intents that the app passed to startService to the services they name. */
    public static void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(PlaybackService.class.getName())) {
                if (playback == null) startPlaybackService();
                playback.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(SeriesDownloadService.class.getName())) {
                if (downloads == null || SeriesDownloadService.instance == null) {
                    downloads = Robolectric.buildService(SeriesDownloadService.class).create();
                }
                downloads.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Called after each test: Media3 keeps its session ids in a static map, so the service goes. */
    public static void finish() {
        if (PlaybackService.instance != null) {
            PlaybackService.instance.onDestroy();
        }
    }

    public static void reset() {
        PageShadow.SCRIPTS.clear();
        PageShadow.backAnswer = "false";
        playback = null;
        downloads = null;
    }

    /** Lets the clock run in small steps until the condition holds (at most thirty seconds). */
    public static void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            runFor(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    public static void runFor(long ms) {
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - done)));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Points the quote API, https://app.example, at a stand-in on this machine (base such as
     * http://127.0.0.1:8000). Other https hosts are not reached: this machine has no network.
     */
    public static void redirectQuoteApi(String base) {
        System.setProperty("quote.api", base);
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().equals("app.example")) throw new IOException("no network for " + url);
                    return new URL(System.getProperty("quote.api") + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // The JVM takes one factory; the one set reads the base from the property.
        }
    }

    /** A mono 16-bit PCM WAV file of the given length, a tone. */
    public static File wav(String name, int millis) throws IOException {
        int rate = 8000;
        int samples = rate * millis / 1000;
        File file = new File(app().getCacheDir(), name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(i * 0.3))));
            }
        }
        return file;
    }
}
