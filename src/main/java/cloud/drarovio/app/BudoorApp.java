package cloud.drarovio.app;

import A0.n_2;

import I.h_2;

import app.bridge.CrashReportHandler;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;

import j.m_2;

// =====================================================================
//  BudoorApp — كائن التطبيق
//
//  يثبّت معالج الأعطال وقنوات الإشعارات، ويستعيد لغة التطبيق المحفوظة.
// =====================================================================

public final class BudoorApp extends Application {
    /**
     * Runs once per process, before any activity or service, so the crash handler and channels
     * exist before anything else starts.
     */
    @Override public void onCreate() {
        super.onCreate();

        // معالج أعطال فوق المعالج الافتراضي، ويُمرَّر إليه المعالج السابق.
        Thread.UncaughtExceptionHandler fallback = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this, fallback));

        // Notification channels exist only from API 26, so older devices skip this whole block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);

            // إشعار لوحة التحكم بالوسائط
            n_2.p();
            NotificationChannel media = n_2.d(getString(R.string.channel_playback_name));
            media.setDescription(getString(R.string.channel_playback_desc));
            n_2.q(media);
            nm.createNotificationChannel(media);

            // قناة المعلومة اليومية
            n_2.p();
            NotificationChannel tip = n_2.B(getString(R.string.channel_daily_tip_name));
            tip.setDescription(getString(R.string.channel_daily_tip_desc));
            n_2.q(tip);
            nm.createNotificationChannel(tip);

            // قناة الإشعارات المرسلة
            n_2.p();
            NotificationChannel push = n_2.D(getString(R.string.channel_push_name));
            push.setDescription(getString(R.string.channel_push_desc));
            // Unlike the two channels above, this one is not passed to n_2.q.
            nm.createNotificationChannel(push);
        }

        // إرجاع لغة التطبيق المختارة بعد إعادة التشغيل
        SharedPreferences p = getSharedPreferences("budoor_prefs", MODE_PRIVATE);
        // Null when no language was ever saved; the system locale is then left unchanged.
        String saved = p.getString("language", null);
        if (saved != null) {
            m_2.k(h_2.a(saved));
        }
    }
}
