/*
 * Hosts the app's web interface in a WebView and keeps it in step with the background playback
 * session. The page calls into native code through the AndroidApp bridge, and native code calls
 * back through callJs, which runs a named window function with a JSON argument. playbackStateJson
 * builds the snapshot that pushPlaybackState sends to the page. withController makes sure a
 * MediaController is connected before an action runs. onCreate builds the views, loads the page
 * and registers the download progress receiver, and onDestroy undoes that registration, stops the
 * ticker and releases the controller. These lifecycle methods and the callbacks all run on the
 * main thread.
 */
package cloud.drarovio.app;

import app.bridge.AppLog;
import app.bridge.BackPressHandler;
import app.bridge.ClickDispatcher;
import app.bridge.ControllerConnection;
import app.bridge.DownloadProgressReceiver;
import app.bridge.MainWebViewClient;
import app.bridge.PlaybackTicker;
import app.bridge.PlayerStateListener;
import app.bridge.WebBridge;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Timeline;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.viewbinding.ViewBindings;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;
import java.util.concurrent.Executor;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.json.JSONObject;

import shared.ActivityMainBinding;

// =====================================================================
//  MainActivity — الشاشة الرئيسية
//
//  تعرض واجهة www/index.html داخل WebView وتجسر بينها وبين جلسة التشغيل:
//
//    • الويب → الأصل : window.AndroidApp (WebBridge).
//    • الأصل → الويب : استدعاءات window.onNativePlaybackState و
//      window.handleDeepLink.
//    • تستقبل بثّ تقدّم التحميل المحلي، وتطلب من خدمة التحميل مزامنة
//      التحميلات عند الفتح.
// =====================================================================

public final class MainActivity extends AppCompatActivity {

    /**
     * Set once in onCreate; every later read checks it for null first, so a call made before
     * onCreate fails with an uninitialized-property error instead of a plain NullPointerException.
     */
    public ActivityMainBinding binding;

    // ─── الجلسة ───────────────────────────────────────────────
    public MediaController controller;

    // السلسلة المفتوحة حالياً
    public String seriesTitle;
    /**
     * Copied as is into the seriesId field of each playback state snapshot, and null when no
     * series has been set.
     */
    public String seriesId;

    // الرابط العميق الوارد مع نية الفتح
    public String pendingDeepLink;

    // ─── معرّفات الحلقات المحمّلة للاستماع دون اتصال ──────────
    public Set<String> offlineIds;

    // طلب إذن الإشعارات
    public final ActivityResultLauncher<String> permissionLauncher;

    // مستقبل بثّ تقدّم التحميل
    public final DownloadProgressReceiver downloadProgressReceiver;

    // مستمع المشغّل المسجَّل على الجلسة
    public final PlayerStateListener playerListener;

    /**
     * Bound to the main looper so that stateTicker runs on the UI thread; onDestroy removes the
     * ticker from it.
     */
    public final Handler handler;

    // مهمة مجدولة على المعالج الرئيسي، تُلغى في onDestroy
    public final PlaybackTicker stateTicker;

    /**
     * offlineIds starts as an empty set so that the offline lookup in playbackStateJson works
     * before any downloaded ids arrive.
     */
    public MainActivity() {
        offlineIds = SetsKt.emptySet();

        // تسجيل طالب إذن الإشعارات قبل أن تبلغ الشاشة حالة STARTED
        ActivityResultContracts.RequestPermission contract = new ActivityResultContracts.RequestPermission();
        // The answer needs no handling here: the system keeps it, and each notification is posted
        // only while notifications are enabled.
        ActivityResultCallback<Boolean> callback = granted -> { };
        // Registering at STARTED or later is rejected, so this code cannot move into onCreate or
        // onStart.
        // requestNotificationPermission looks up its request code through this registry and key.
        permissionLauncher = registerForActivityResult(contract, callback);

        // These helpers are built in the constructor and hold a reference to this activity;
        // onCreate and onDestroy register and unregister them.
        downloadProgressReceiver = new DownloadProgressReceiver(this);
        playerListener = new PlayerStateListener(this);
        handler = new Handler(Looper.getMainLooper());
        stateTicker = new PlaybackTicker(this);
    }

    // يرسل حالة التشغيل الحالية إلى window.onNativePlaybackState
    public static final void pushPlaybackState(MainActivity activity) {
        // getClass throws NullPointerException when activity is null, before any JavaScript runs.
        activity.getClass();
        Object result;
        try {
            // Any exception from building the state or calling the page is caught here. It is
            // logged under the "Playback" tag and not rethrown, so a failed push never crashes the
            // caller.
            activity.callJs("onNativePlaybackState", activity.playbackStateJson());
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // Only a Result.Failure holds an exception; a successful push leaves failure null and
        // nothing is logged.
        Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (failure != null) {
            AppLog.INSTANCE.logThrowable(activity, "Playback", failure);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // The splash screen has to be installed before super.onCreate, which applies the
        // activity's theme.
        SplashScreen.installSplashScreen(this);
        super.onCreate(bundle);
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.activity_main, null, false);
        // missingId always names the view being looked up at that moment. If error_message is
        // found but error_panel is not, the exception below reports error_panel.
        int missingId = R.id.error_message;
        if (ViewBindings.findChildViewById(view, R.id.error_message) != null) {
            missingId = R.id.error_panel;
            LinearLayout layout = ViewBindings.findChildViewById(view, R.id.error_panel);
            if (layout != null) {
                missingId = R.id.error_title;
                if (ViewBindings.findChildViewById(view, R.id.error_title) != null) {
                    missingId = R.id.retry_button;
                    Button button = ViewBindings.findChildViewById(view, R.id.retry_button);
                    if (button != null) {
                        missingId = R.id.web_view;
                        WebView webView = ViewBindings.findChildViewById(view, R.id.web_view);
                        if (webView != null) {
                            FrameLayout root = (FrameLayout) view;
                            binding = new ActivityMainBinding(root, layout, button, webView);
                            setContentView(root);
                            Intent intent = getIntent();
                            // Only the deep link from the launching intent is stored here. Links
                            // that arrive later go through onNewIntent instead.
                            pendingDeepLink = intent != null ? intent.getStringExtra("deep_link") : null;
                            ActivityMainBinding current = binding;
                            if (current == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                            WebView web = current.webView;
                            WebSettings settings = web.getSettings();
                            // The page relies on JavaScript and DOM storage, and it may start
                            // audio without a tap because setMediaPlaybackRequiresUserGesture is
                            // false.
                            settings.setJavaScriptEnabled(true);
                            settings.setDomStorageEnabled(true);
                            settings.setMediaPlaybackRequiresUserGesture(false);
                            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                            settings.setAllowFileAccess(true);
                            // The bridge object becomes window.AndroidApp inside the page. It has
                            // to be added before loadUrl so the page can see it from its first
                            // script.
                            web.addJavascriptInterface(new WebBridge(this), "AndroidApp");
                            web.setWebViewClient(new MainWebViewClient(this));
                            // Loads the packaged page from the app's assets folder.
                            web.loadUrl("file:///android_asset/www/index.html");
                            ActivityMainBinding currentBinding = binding;
                            if (currentBinding == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                            currentBinding.retryButton.setOnClickListener(new ClickDispatcher(0, this));
                            OnBackPressedDispatcher backDispatcher = getOnBackPressedDispatcher();
                            BackPressHandler onBack = new BackPressHandler(this);
                            Intrinsics.checkNotNullParameter(backDispatcher, "<this>");
                            // Tying the callback to this activity's lifecycle means it is only
                            // active while the activity is started and is removed when the
                            // activity is destroyed.
                            backDispatcher.addCallback(this, onBack);

                            // تسجيل مستقبل تقدّم التحميل في البثّ المحلي
                            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
                            DownloadProgressReceiver receiver = downloadProgressReceiver;
                            // The receiver is registered before the reconcile service is started,
                            // so progress broadcasts sent in response to that request can be
                            // received.
                            IntentFilter filter = new IntentFilter("cloud.drarovio.app.DOWNLOAD_PROGRESS");
                            broadcasts.registerReceiver(receiver, filter);
                            Intent reconcile = new Intent(this, SeriesDownloadService.class);
                            reconcile.setAction("cloud.drarovio.app.action.RECONCILE_DOWNLOADS");
                            // Each onCreate, including one after a configuration change, asks
                            // SeriesDownloadService to bring its downloads into line.
                            startService(reconcile);
                            return;
                        }
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        // Reached only when a view is missing from the layout; the message gives that view's
        // resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onDestroy() {
        // إلغاء تسجيل مستقبل تقدّم التحميل
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        DownloadProgressReceiver receiver = downloadProgressReceiver;
        broadcasts.unregisterReceiver(receiver);
        // Removing the ticker stops it from running against an activity that has been destroyed.
        handler.removeCallbacks(stateTicker);
        MediaController current = controller;
        if (current != null) {
            PlayerStateListener listener = playerListener;
            // The listener is removed before the release below so it gets no more callbacks.
            current.removeListener(listener);
        }
        MediaController toRelease = controller;
        if (toRelease != null) {
            toRelease.release();
        }
        // With controller cleared, later calls to playbackStateJson report {"active":false}, and
        // withController would connect again.
        controller = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        try {
            Intrinsics.checkNotNullParameter(intent, "intent");
            super.onNewIntent(intent);
            // setIntent makes getIntent return the newest intent rather than the one that first
            // launched the activity.
            setIntent(intent);
            String deepLink = intent.getStringExtra("deep_link");
            if (deepLink == null) {
                return;
            }
            // For the widget's extra "quotes", the payload is {"target":"quotes"}. An intent
            // without a deep_link extra changes nothing else.
            String payload = new JSONObject().put("target", deepLink).toString();
            Intrinsics.checkNotNullExpressionValue(payload, "toString(...)");
            callJs("handleDeepLink", payload);
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original exception unchanged, including a JSONException
            // from put, without declaring it.
            throw sneakyThrow(thrown);
        }
    }

    // يستدعي window.<function>(payload) في الواجهة إن كانت الدالة معرَّفة
    public final void callJs(String function, String payload) {
        Object result;
        try {
            // quote turns the payload into a JavaScript string literal, and JSON.parse in the page
            // turns it back into an object. For example, callJs("handleDeepLink",
            // "{\"target\":\"quotes\"}") runs window.handleDeepLink &&
            // window.handleDeepLink(JSON.parse("{\"target\":\"quotes\"}")).
            String quoted = JSONObject.quote(payload);
            ActivityMainBinding current = binding;
            if (current == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // The && guard skips the call when the page has not defined the function, for example
            // before it has loaded. No result callback is passed, so whatever the function returns
            // is dropped.
            current.webView.evaluateJavascript("window." + function + " && window." + function + "(JSON.parse(" + quoted + "));", null);
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // Failures are logged under the "WebView" tag and never reach the caller.
        Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (failure != null) {
            AppLog.INSTANCE.logThrowable(this, "WebView", failure);
        }
    }

    // حالة التشغيل الحالية بصيغة JSON للواجهة
    public final String playbackStateJson() {
        String json;
        try {
            long sleepRemainingMs = 0L;
            MediaController current = controller;
            JSONObject object = new JSONObject();
            // Without a controller, or with an empty playlist, only {"active":false} is sent.
            if (current != null && current.getMediaItemCount() != 0) {
                Timeline timeline = current.getCurrentTimeline();
                MediaItem item;
                if (timeline.isEmpty()) {
                    item = null;
                } else {
                    // The window at the current index provides the MediaItem; with an empty
                    // timeline, jobId, title and offline are all reported as missing or false.
                    item = timeline.getWindow(current.getCurrentMediaItemIndex(), new Timeline.Window(), 0L).mediaItem;
                }
                object.put("active", true);
                object.put("playing", current.isPlaying());
                object.put("seriesId", seriesId);
                object.put("seriesTitle", seriesTitle);
                object.put("jobId", item != null ? item.mediaId : null);
                MediaMetadata metadata;
                CharSequence title;
                if (item != null && (metadata = item.mediaMetadata) != null) {
                    title = metadata.title;
                } else {
                    title = null;
                }
                object.put("title", title);
                // An item without an id is never reported as offline.
                object.put("offline", item != null && item.mediaId != null && offlineIds.contains(item.mediaId));
                object.put("index", current.getCurrentMediaItemIndex());
                object.put("count", current.getMediaItemCount());
                object.put("positionMs", current.getCurrentPosition());
                // getDuration returns a negative unset value while the length is still unknown, so
                // it is clamped to 0.
                object.put("durationMs", RangesKt.coerceAtLeast(current.getDuration(), 0L));
                object.put("hasNext", current.hasNextMediaItem());
                object.put("hasPrevious", current.hasPreviousMediaItem());
                // -1 يعني الإيقاف عند نهاية الدرس
                PlaybackService service = PlaybackService.instance;
                // PlaybackService.instance is null when the service is not running; the sleep
                // value then stays 0.
                if (service != null) {
                    if (service.stopAtLessonEnd) {
                        sleepRemainingMs = -1L;
                    } else {
                        long endMs = service.sleepTimerEndMs;
                        // An end time of 0 means no timer, so sleepRemainingMs stays 0. A timer
                        // ending 90000 ms from now gives about 90000, passed through coerceAtLeast with 0.
                        if (endMs > 0L) {
                            sleepRemainingMs = RangesKt.coerceAtLeast(endMs - System.currentTimeMillis(), 0L);
                        }
                    }
                }
                // sleepRemainingMs has three meanings: -1 means stop at lesson end, 0 means no
                // timer, and a positive value is the number of milliseconds left.
                object.put("sleepRemainingMs", sleepRemainingMs);
                json = object.toString();
                Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
            } else {
                object.put("active", false);
                json = object.toString();
                Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
            }
        } catch (Throwable e) {
            // Any exception while reading the controller is logged, and the page is told that
            // nothing is active.
            AppLog.INSTANCE.logThrowable(this, "Playback", e);
            json = "{\"active\":false}";
        }
        return json;
    }

    // ينفّذ الإجراء فوراً إن كانت الجلسة متصلة، وإلا يتصل بخدمة التشغيل أولاً
    public final void withController(Function0 action) {
        // An action given while the controller is connected runs at once, on the caller's thread.
        if (controller != null) {
            action.invoke();
            return;
        }
        SessionToken token = new SessionToken(this, new ComponentName(this, PlaybackService.class));
        // buildAsync binds to PlaybackService and starts it if needed; the connection finishes
        // later through the future.
        ListenableFuture<MediaController> future = new MediaController.Builder(this, token).buildAsync();
        ControllerConnection onConnected = new ControllerConnection(this, action, future);
        Executor executor;
        // getMainExecutor is only available from API 28, so older devices post to a main-looper
        // Handler instead. Either way ControllerConnection runs on the UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            executor = getMainExecutor();
        } else {
            Handler mainHandler = new Handler(getMainLooper());
            executor = mainHandler::post;
        }
        future.addListener(onConnected, executor);
    }

    // يطلب إذن الإشعارات على أندرويد 13 فما بعد إن لم يكن ممنوحاً
    public final void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions nothing
        // is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // areNotificationsEnabled is false both when the permission is not yet granted and when
        // the user has turned notifications off; either case leads to a request.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    // يعيد رمي الاستثناء كما هو دون التصريح به
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast is never checked, so any Throwable, checked or not, is
        // thrown unchanged. The return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
