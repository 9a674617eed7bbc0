package cloud.drarovio.app;

import A0.c_2;

import M1.e_2;

import app.bridge.PlayerErrorListener;

import android.content.Intent;
import android.media.AudioTrack;
import android.media.Spatializer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import l0.b_2;
import l0.s_2;
import l0.v_2;

import l1.Q0_2;
import l1.e1_2;
import l1.v0_2;

import n0.j_2;
import n0.o_2;

import p0.E_2;
import p0.U_2;
import p0.d_2;
import p0.n_2;
import p0.p_2;
import p0.y_2;

import u2.G_2;
import u2.I_2;
import u2.c0_2;

import w0.m_2;

import z0.g;

// =====================================================================
//  PlaybackService — خدمة الاستماع الخلفي (Media3 MediaSession)
//
//  تحمل المشغّل وجلسة الوسائط، وتدير مؤقت النوم.
// =====================================================================

public final class PlaybackService extends Q0_2 {

    // النسخة الحيّة من الخدمة، تقرؤها الشاشة الرئيسية
    public static volatile PlaybackService instance;

    public y_2 player;
    public v0_2 mediaSession;

    // مؤقت النوم: نهاية مطلقة بالميلي ثانية، أو الإيقاف عند نهاية الدرس الحالي.
    public long sleepTimerEndMs = 0L;
    public boolean stopAtLessonEnd = false;
    private final Handler sleepHandler = new Handler(Looper.getMainLooper());

    public int retryCount = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy only while it still points to this instance. An older
        // instance being destroyed therefore never clears a newer one.
        instance = this;

        o_2 loadControl = new o_2();
        loadControl.p = 20000;
        loadControl.q = 20000;
        loadControl.r = true;

        e_2 mediaSourceFactory =
                new e_2(this, loadControl);

        p_2 playerBuilder = new p_2(this);
        m_2 robustFactory = new m_2(
                new e_2(this),
                new C0.m_2());
        robustFactory.b = mediaSourceFactory;
        c_2 delegateLoader = robustFactory.a;
        // The cached maps are cleared only when the factory really changes; the same factory keeps
        // them.
        if (mediaSourceFactory != (e_2) delegateLoader.e) {
            delegateLoader.e = mediaSourceFactory;
            ((HashMap) delegateLoader.c).clear();
            ((HashMap) delegateLoader.d).clear();
        }
        // v becomes true only after every setting is applied, so each check before that sees the
        // builder as unused.
        b_2.i(!playerBuilder.v);
        playerBuilder.d = new n_2(0, robustFactory);
        // سمات الصوت وتركيزه
        i0.e_2 audioAttributes = new i0.e_2(1, 0, 1, 1, 0);
        b_2.i(!playerBuilder.v);
        playerBuilder.i = audioAttributes;
        playerBuilder.j = true;
        b_2.i(!playerBuilder.v);
        playerBuilder.k = true;

        b_2.i(!playerBuilder.v);
        playerBuilder.v = true;
        y_2 builtPlayer = new y_2(playerBuilder);
        builtPlayer.l.a(new PlayerErrorListener(this));
        player = builtPlayer;

        // جلسة الوسائط حول المشغّل
        com.google.android.material.datepicker.c_2 sessionCallback = new com.google.android.material.datepicker.c_2(2);
        Bundle bundle = Bundle.EMPTY;
        G_2 emptyCommands = I_2.p;
        c0_2 customLayout = c0_2.s;
        e_2 bitmapLoader = new e_2(new j_2(this));
        mediaSession = new v0_2(this, builtPlayer, customLayout, sessionCallback, bundle, bundle, bitmapLoader);
    }

    @Override
    public void onDestroy() {
        // Pending retry and sleep-timer tasks are dropped first, so none of them runs against a
        // released player.
        mainHandler.removeCallbacksAndMessages(null);
        sleepHandler.removeCallbacksAndMessages(null);
        if (instance == this) instance = null;
        // تحرير موارد الجلسة والمشغّل
        v0_2 ms = this.mediaSession;
        if (ms != null) {
            y_2 p = (y_2) ms.a();
            p.getClass();
            StringBuilder append = new StringBuilder("Release ").append(Integer.toHexString(System.identityHashCode(p))).append(" [AndroidXMedia3/1.4.1] [").append(v_2.e).append("] [");
            HashSet registeredModules = i0.I_2.a;
            String str;
            synchronized (i0.I_2.class) {
                str = i0.I_2.b;
            }
            b_2.r("ExoPlayerImpl", append.append(str).append("]").toString());
            p.t0();
            int sdkInt = v_2.a_3;
            if (sdkInt < 21) {
                AudioTrack audioTrack = p.O;
                if (audioTrack != null) {
                    audioTrack.release();
                    p.O = null;
                }
            }
            p.A.e(false);
            p.C.getClass();
            p.D.getClass();
            d_2 focusManager = p.B;
            focusManager.c = null;
            focusManager.a();
            focusManager.c(0);
            E_2 internal = p.k;
            boolean released;
            synchronized (internal) {
                // Release is posted to the internal thread only if it has not been released yet
                // and that thread is alive; otherwise it counts as released.
                if (!internal.N && internal.x.getThread().isAlive()) {
                    internal.v.e(7);
                    internal.j0(new n_2(1, internal), internal.I);
                    released = internal.N;
                } else {
                    released = true;
                }
            }
            if (!released) {
                p.l.f(10, new e1_2(4));
            }
            p.l.d();
            p.i.a.removeCallbacksAndMessages(null);
            z0.d_2 bandwidthMeter = p.t;
            q0.d_2 analytics = p.r;
            CopyOnWriteArrayList listeners = (CopyOnWriteArrayList) ((g) bandwidthMeter).b.o_3;
            // A CopyOnWriteArrayList allows removal while it is being iterated.
            for (z0.c_2 entry : (CopyOnWriteArrayList<z0.c_2>) listeners) {
                if (entry.b == analytics) {
                    entry.c = true;
                    listeners.remove(entry);
                }
            }
            U_2 state = p.f0;
            if (state.p) {
                p.f0 = state.a();
            }
            U_2 idleState = p.f0.g(1);
            p.f0 = idleState;
            U_2 resetState = idleState.b(idleState.b);
            p.f0 = resetState;
            resetState.q = resetState.s;
            p.f0.r = 0L;
            q0.d_2 analyticsCollector = p.r;
            s_2 analyticsHandler = analyticsCollector.v;
            b_2.j(analyticsHandler);
            analyticsHandler.c(new A0.b_2(19, analyticsCollector));
            y0.o_2 selector = (y0.o_2) p.h;
            Object lock;
            lock = selector.c;
            synchronized (lock) {
                if (sdkInt >= 32) {
                    q1.e_2 spatializer = selector.h;
                    if (spatializer != null) {
                        y0.j_2 listener = (y0.j_2) spatializer.d;
                        if (listener != null && (Handler) spatializer.c != null) {
                            ((Spatializer) spatializer.b).removeOnSpatializerStateChangedListener(listener);
                            ((Handler) spatializer.c).removeCallbacksAndMessages(null);
                            spatializer.c = null;
                            spatializer.d = null;
                        }
                    }
                }
            }
            selector.a = null;
            selector.b = null;
            Surface surface = p.Q;
            if (surface != null) {
                surface.release();
                p.Q = null;
            }
            p.X = k0.c_2.c;
            p.b0 = true;
            // A failure while releasing the session is swallowed, so the fields below are still
            // cleared and super.onDestroy still runs.
            try {
                synchronized (v0_2.b) {
                    v0_2.c.remove(ms.a.i);
                }
                ms.a.q();
            } catch (Exception unused) {
            }
            this.mediaSession = null;
        }
        player = null;
        super.onDestroy();
    }

    // ─── مؤقت النوم ─────────────────────────────
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart under START_STICKY can deliver a null intent. The action is then null and the
        // timer stays untouched.
        if ("cloud.drarovio.app.action.SET_SLEEP_TIMER".equals(intent != null ? intent.getAction() : null)) {
            int minutes = intent.getIntExtra("minutes", 0);
            boolean toEnd = intent.getBooleanExtra("end_of_lesson", false);
            // Every timer request cancels the previous one first. With minutes 0 and no
            // end-of-lesson flag, the request only clears the timer.
            sleepHandler.removeCallbacksAndMessages(null);
            sleepTimerEndMs = 0L;
            stopAtLessonEnd = false;
            if (toEnd) {
                stopAtLessonEnd = true;
            } else if (minutes > 0) {
                // The long multiplication keeps large values from overflowing an int; for example,
                // 15 minutes gives 900000 ms.
                long ms = minutes * 60_000L;
                sleepTimerEndMs = System.currentTimeMillis() + ms;
                sleepHandler.postDelayed(new A0.b_2(5, this), ms);
            }
        }
        // The superclass is called for every intent, including the sleep-timer one.
        super.onStartCommand(intent, flags, startId);
        // START_STICKY: يعيد النظام إنشاء الخدمة بعد إنهائها.
        return android.app.Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // إيقاف الخدمة عند إزالة المهمة إن لم يكن هناك تشغيل جارٍ.
        y_2 current = player;
        if (current == null || !current.o() || current.p().o() == 0) stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
