package cloud.drarovio.app;

import B.u_2;

import B2.p_2;

import C0.l;

import D1.B_2;
import D1.E_2;

import K.b_2;

import K1.d_2;

import app.bridge.AppLog;
import app.bridge.ClickDispatcher;
import app.bridge.MainWebViewClient;
import app.bridge.PlayerStateListener;
import app.bridge.WebBridge;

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
import android.widget.TextView;

import androidx.lifecycle.m_2;

import b0.A_2;

import d.k;
import d.y_2;

import f.c_2;
import f.e_2;
import f.g;

import i0.H;
import i0.K_2;
import i0.h0_2;

import j.f_2;
import j.h_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Executor;

import l0.v_2;

import l1.K1_2;
import l1.z_2;

import n0.j_2;

import o.t_2;

import org.json.JSONObject;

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

public final class MainActivity extends h_2 {

    public u_2 binding;

    // ─── الجلسة ───────────────────────────────────────────────
    public z_2 controller;

    // السلسلة المفتوحة حالياً
    public String seriesTitle;
    public String seriesId;

    // الرابط العميق الوارد مع نية الفتح
    public String pendingDeepLink;

    // ─── معرّفات الحلقات المحمّلة للاستماع دون اتصال ──────────
    public Object offlineIds;

    // طلب إذن الإشعارات
    public final g permissionLauncher;

    // مستقبل بثّ تقدّم التحميل
    public final d_2 downloadProgressReceiver;

    // مستمع المشغّل المسجَّل على الجلسة
    public final PlayerStateListener playerListener;

    public final Handler handler;

    // مهمة مجدولة على المعالج الرئيسي، تُلغى في onDestroy
    public final E_2 stateTicker;

    /**
     * The permission launcher must be registered here, because registration throws once the
     * lifecycle has reached STARTED.
     */
    public MainActivity() {
        ((t_2) r.r).e("androidx:appcompat", new f_2(this));
        h(new j.g(this));
        offlineIds = p_2.o;

        // تسجيل طالب إذن الإشعارات قبل أن تبلغ الشاشة حالة STARTED
        b0.E_2 contract = new b0.E_2(2);
        l callback = new l(6);
        k registry = this.w;
        M2.h_2.e(registry, "registry");
        // Each registration gets a fresh key from the shared counter, for example "activity_rq#0"
        // for the first one.
        String key = "activity_rq#" + v.getAndIncrement();
        M2.h_2.e(key, "key");
        androidx.lifecycle.t_2 lifecycle = this.o_3;
        // Registering at STARTED or later is rejected, so this code cannot move into onCreate or
        // onStart.
        if (lifecycle.c.compareTo(m_2.STARTED) >= 0) {
            String message = "LifecycleOwner " + this + " is attempting to register while current state is " + lifecycle.c
                    + ". LifecycleOwners must call register before they are STARTED.";
            throw new IllegalStateException(message.toString());
        }
        registry.d(key);
        LinkedHashMap containers = registry.c;
        e_2 container = (e_2) containers.get(key);
        // An existing container for this key is reused; otherwise a new one is bound to this
        // activity's lifecycle.
        if (container == null) {
            container = new e_2(lifecycle);
        }
        c_2 observer = new c_2(registry, key, callback, contract);
        container.a.a(observer);
        container.b.add(observer);
        containers.put(key, container);
        // requestNotificationPermission looks up its request code through this registry and key.
        permissionLauncher = new g(registry, key, contract);

        downloadProgressReceiver = new d_2(1, this);
        playerListener = new PlayerStateListener(this);
        handler = new Handler(Looper.getMainLooper());
        stateTicker = new E_2(1, this);
    }

    // يرسل حالة التشغيل الحالية إلى window.onNativePlaybackState
    public static final void pushPlaybackState(MainActivity activity) {
        // Throws NullPointerException if activity is null, before anything is sent.
        activity.getClass();
        Object result;
        try {
            // Any failure here is logged under "Playback" and never propagates to the caller.
            activity.callJs("onNativePlaybackState", activity.playbackStateJson());
            result = A2.i_2.a;
        } catch (Throwable e) {
            result = M1.f_2.k(e);
        }
        Throwable failure = A2.e_2.a(result);
        if (failure != null) {
            AppLog.INSTANCE.error(activity, "Playback", failure);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        (Build.VERSION.SDK_INT >= 31 ? new b_2(this) : new A0.d_2(7, this)).v();
        super.onCreate(bundle);
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(2131427356, null, false);
        // missingId always names the view being looked up, so the exception below reports exactly
        // which required view was absent.
        int missingId = 2131231012;
        if ((TextView) B1.b_2.t(view, 2131231012) != null) {
            missingId = 2131231013;
            LinearLayout layout = (LinearLayout) B1.b_2.t(view, 2131231013);
            if (layout != null) {
                missingId = 2131231014;
                if ((TextView) B1.b_2.t(view, 2131231014) != null) {
                    missingId = 2131231053;
                    Button button = (Button) B1.b_2.t(view, 2131231053);
                    if (button != null) {
                        missingId = 2131231179;
                        WebView webView = (WebView) B1.b_2.t(view, 2131231179);
                        if (webView != null) {
                            FrameLayout root = (FrameLayout) view;
                            binding = new u_2(root, layout, button, webView);
                            setContentView(root);
                            Intent intent = getIntent();
                            // Null when the activity was started without a "deep_link" extra.
                            pendingDeepLink = intent != null ? intent.getStringExtra("deep_link") : null;
                            u_2 current = binding;
                            if (current == null) {
                                M2.h_2.g("binding");
                                throw null;
                            }
                            WebView web = (WebView) current.r;
                            WebSettings settings = web.getSettings();
                            settings.setJavaScriptEnabled(true);
                            settings.setDomStorageEnabled(true);
                            settings.setMediaPlaybackRequiresUserGesture(false);
                            settings.setCacheMode(-1);
                            settings.setAllowFileAccess(true);
                            // Registered before loadUrl so window.AndroidApp already exists when
                            // index.html first runs.
                            web.addJavascriptInterface(new WebBridge(this), "AndroidApp");
                            web.setWebViewClient(new MainWebViewClient(this));
                            web.loadUrl("file:///android_asset/www/index.html");
                            u_2 currentBinding = binding;
                            if (currentBinding == null) {
                                M2.h_2.g("binding");
                                throw null;
                            }
                            ((Button) currentBinding.q).setOnClickListener(new ClickDispatcher(0, this));
                            y_2 backDispatcher = i();
                            D1.m_2 onBack = new D1.m_2(2, this);
                            M2.h_2.e(backDispatcher, "<this>");
                            // The back callback is tied to this activity's lifecycle and starts
                            // out enabled.
                            backDispatcher.a(this, new A_2(true, onBack));

                            // تسجيل مستقبل تقدّم التحميل في البثّ المحلي
                            h0.c_2 broadcasts = h0.c_2.a(this);
                            d_2 receiver = downloadProgressReceiver;
                            IntentFilter filter = new IntentFilter("cloud.drarovio.app.DOWNLOAD_PROGRESS");
                            // The same record goes into both maps, by receiver and by action.
                            // onDestroy removes it from both under the same lock.
                            synchronized (broadcasts.b) {
                                h0.b_2 record = new h0.b_2(filter, receiver);
                                ArrayList records = (ArrayList) broadcasts.b.get(receiver);
                                if (records == null) {
                                    records = new ArrayList<>(1);
                                    broadcasts.b.put(receiver, records);
                                }
                                records.add(record);
                                for (int i = 0; i < filter.countActions(); i++) {
                                    String action = filter.getAction(i);
                                    ArrayList entries = (ArrayList) broadcasts.c.get(action);
                                    if (entries == null) {
                                        entries = new ArrayList<>(1);
                                        broadcasts.c.put(action, entries);
                                    }
                                    entries.add(record);
                                }
                            }
                            // Download reconciliation is requested on every onCreate, including
                            // each time the activity is recreated.
                            Intent reconcile = new Intent(this, SeriesDownloadService.class);
                            reconcile.setAction("cloud.drarovio.app.action.RECONCILE_DOWNLOADS");
                            startService(reconcile);
                            // This return skips the missing-view exception below.
                            return;
                        }
                    }
                }
            }
        }
        // Reached only when one of the required views is missing from the inflated layout.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onDestroy() {
        // إلغاء تسجيل مستقبل تقدّم التحميل
        h0.c_2 broadcasts = h0.c_2.a(this);
        d_2 receiver = downloadProgressReceiver;
        HashMap receivers;
        receivers = broadcasts.b;
        synchronized (receivers) {
            ArrayList records = (ArrayList) broadcasts.b.remove(receiver);
            if (records != null) {
                for (int r = records.size() - 1; r >= 0; r--) {
                    h0.b_2 record = (h0.b_2) records.get(r);
                    record.d = true;
                    for (int a = 0; a < record.a.countActions(); a++) {
                        String action = record.a.getAction(a);
                        ArrayList entries = (ArrayList) broadcasts.c.get(action);
                        if (entries != null) {
                            // Iterating backwards keeps remove(t) from shifting entries that have
                            // not been visited yet.
                            for (int t = entries.size() - 1; t >= 0; t--) {
                                h0.b_2 entry = (h0.b_2) entries.get(t);
                                if (entry.b == receiver) {
                                    entry.d = true;
                                    entries.remove(t);
                                }
                            }
                            // An action with no receivers left is dropped, so no empty lists stay
                            // in the map.
                            if (entries.size() <= 0) {
                                broadcasts.c.remove(action);
                            }
                        }
                    }
                }
            }
        }
        // The ticker is posted on the main looper, so pending runs must be cancelled or they would
        // outlive the activity.
        handler.removeCallbacks(stateTicker);
        z_2 current = controller;
        if (current != null) {
            PlayerStateListener listener = playerListener;
            current.I();
            l0.b_2.g(listener, "listener must not be null");
            // The listener is detached before the controller is released.
            current.c.J(listener);
        }
        z_2 toRelease = controller;
        if (toRelease != null) {
            toRelease.G();
        }
        // Clearing the field makes the next withController call connect again.
        controller = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        try {
            M2.h_2.e(intent, "intent");
            super.onNewIntent(intent);
            // Without this, getIntent would still return the intent the activity was first
            // launched with.
            setIntent(intent);
            String deepLink = intent.getStringExtra("deep_link");
            // An intent without a deep link changes only the stored intent and sends nothing to
            // the page.
            if (deepLink == null) {
                return;
            }
            // For a deep link "quotes" this builds {"target":"quotes"}.
            String payload = new JSONObject().put("target", deepLink).toString();
            M2.h_2.d(payload, "toString(...)");
            callJs("handleDeepLink", payload);
        } catch (Throwable thrown) {
            // Rethrows checked exceptions such as JSONException unchanged, without a throws
            // clause.
            throw sneakyThrow(thrown);
        }
    }

    // يستدعي window.<function>(payload) في الواجهة إن كانت الدالة معرَّفة
    public final void callJs(String function, String payload) {
        Object result;
        try {
            // The payload must be valid JSON. It is quoted into a JS string literal, so {"a":1}
            // becomes JSON.parse("{\"a\":1}") on the page.
            String quoted = JSONObject.quote(payload);
            u_2 current = binding;
            if (current == null) {
                M2.h_2.g("binding");
                throw null;
            }
            ((WebView) current.r).evaluateJavascript("window." + function + " && window." + function + "(JSON.parse(" + quoted + "));", null);
            result = A2.i_2.a;
        } catch (Throwable e) {
            result = M1.f_2.k(e);
        }
        Throwable failure = A2.e_2.a(result);
        if (failure != null) {
            AppLog.INSTANCE.error(this, "WebView", failure);
        }
    }

    // حالة التشغيل الحالية بصيغة JSON للواجهة
    public final String playbackStateJson() {
        String json;
        try {
            long sleepRemainingMs = 0L;
            z_2 current = controller;
            JSONObject object = new JSONObject();
            // With no controller or an empty timeline, the result is only {"active":false}.
            if (current != null && current.p().o() != 0) {
                h0_2 timeline = current.p();
                H item;
                if (timeline.p()) {
                    item = null;
                } else {
                    item = timeline.m(current.B(), current.a, 0L).c;
                }
                object.put("active", true);
                object.put("playing", current.l());
                object.put("seriesId", seriesId);
                object.put("seriesTitle", seriesTitle);
                object.put("jobId", item != null ? item.a : null);
                K_2 metadata;
                CharSequence title;
                if (item != null && (metadata = item.d) != null) {
                    title = metadata.a;
                } else {
                    title = null;
                }
                object.put("title", title);
                // offlineIds must hold a Set. An item without an id is never reported as offline.
                object.put("offline", item != null && item.a != null && ((Set) offlineIds).contains(item.a));
                object.put("index", current.B());
                object.put("count", current.p().o());
                object.put("positionMs", current.y());
                object.put("durationMs", B_2.m(current.d(), 0L));
                object.put("hasNext", current.u());
                object.put("hasPrevious", current.i());
                // -1 يعني الإيقاف عند نهاية الدرس
                PlaybackService service = PlaybackService.instance;
                if (service != null) {
                    if (service.stopAtLessonEnd) {
                        sleepRemainingMs = -1L;
                    } else {
                        long endMs = service.sleepTimerEndMs;
                        // An end time of 0 means no timer, so sleepRemainingMs stays 0. A timer
                        // ending 90000 ms from now gives about 90000, passed through B_2.m with 0.
                        if (endMs > 0L) {
                            sleepRemainingMs = B_2.m(endMs - System.currentTimeMillis(), 0L);
                        }
                    }
                }
                object.put("sleepRemainingMs", sleepRemainingMs);
                json = object.toString();
                M2.h_2.d(json, "toString(...)");
            } else {
                object.put("active", false);
                json = object.toString();
                M2.h_2.d(json, "toString(...)");
            }
        } catch (Throwable e) {
            AppLog.INSTANCE.error(this, "Playback", e);
            // Any failure still yields a valid inactive state for the page.
            json = "{\"active\":false}";
        }
        return json;
    }

    // ينفّذ الإجراء فوراً إن كانت الجلسة متصلة، وإلا يتصل بخدمة التشغيل أولاً
    public final void withController(L2.a_2 action) {
        // Once a controller is present the action runs synchronously on the caller's thread.
        if (controller != null) {
            action.b();
            return;
        }
        // While controller is still null, every call builds a new controller. The action runs in
        // onConnected once the future completes.
        K1_2 token = new K1_2(this, new ComponentName(this, PlaybackService.class));
        Bundle bundle = Bundle.EMPTY;
        com.google.android.material.datepicker.c_2 listener = new com.google.android.material.datepicker.c_2(1);
        Looper looper = v_2.p();
        l1.B_2 future = new l1.B_2(looper);
        M1.e_2 bitmapLoader = token.a.l() ? new M1.e_2(new j_2(this)) : null;
        z_2 created = new z_2(this, token, bundle, listener, looper, future, bitmapLoader);
        v_2.H(new Handler(looper), new l1.w_2(future, created, 0));
        E1.f_2 onConnected = new E1.f_2(this, action, future);
        Executor executor;
        if (Build.VERSION.SDK_INT >= 28) {
            executor = C.e_2.a(this);
        } else {
            // Below API 28 a Handler on the main looper serves as the executor.
            Handler mainHandler = new Handler(getMainLooper());
            executor = new I.d_2(0, mainHandler);
        }
        future.a(onConnected, executor);
    }

    // يطلب إذن الإشعارات على أندرويد 13 فما بعد إن لم يكن ممنوحاً
    public final void requestNotificationPermission() {
        // The notification permission is requested at runtime only from API 33, so older versions
        // return here.
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        if (!B.v_2.a(new B.A_2(this).b)) {
            g launcher = permissionLauncher;
            k registry = launcher.i;
            LinkedHashMap requestCodes = registry.b;
            String key = launcher.j;
            Object requestCode = requestCodes.get(key);
            b0.E_2 contract = launcher.k;
            // Throws if the launcher's key has no request code in the registry.
            if (requestCode == null) {
                String message = "Attempting to launch an unregistered ActivityResultLauncher with contract " + contract
                        + " and input android.permission.POST_NOTIFICATIONS. You must ensure the ActivityResultLauncher is registered before calling launch().";
                throw new IllegalStateException(message.toString());
            }
            int intValue = ((Number) requestCode).intValue();
            ArrayList launchedKeys = registry.d;
            // The key is recorded before launching and removed again if launching throws, so a
            // failed launch leaves no stale entry.
            launchedKeys.add(key);
            try {
                registry.b(intValue, contract);
            } catch (Exception e) {
                launchedKeys.remove(key);
                throw e;
            }
        }
    }

    // يعيد رمي الاستثناء كما هو دون التصريح به
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so any throwable passes through. The return
        // type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
