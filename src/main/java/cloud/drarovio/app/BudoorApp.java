package cloud.drarovio.app;

import app.bridge.CrashReportHandler;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.media3.session.DefaultMediaNotificationProvider;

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
            // Media3's notification provider posts on this id and leaves an existing channel as it is.
            NotificationChannel media = new NotificationChannel(DefaultMediaNotificationProvider.DEFAULT_CHANNEL_ID, getString(R.string.channel_playback_name), NotificationManager.IMPORTANCE_LOW);
            media.setDescription(getString(R.string.channel_playback_desc));
            media.setShowBadge(false);
            nm.createNotificationChannel(media);

            // قناة المعلومة اليومية
            NotificationChannel tip = new NotificationChannel("daily_quote", getString(R.string.channel_daily_tip_name), NotificationManager.IMPORTANCE_DEFAULT);
            tip.setDescription(getString(R.string.channel_daily_tip_desc));
            tip.setShowBadge(false);
            nm.createNotificationChannel(tip);

            // قناة الإشعارات المرسلة
            NotificationChannel push = new NotificationChannel("push", getString(R.string.channel_push_name), NotificationManager.IMPORTANCE_HIGH);
            push.setDescription(getString(R.string.channel_push_desc));
            // Unlike the two channels above, this one shows a badge.
            nm.createNotificationChannel(push);

            // قناة تقدّم تحميل السلاسل (SeriesDownloadService)
            NotificationChannel downloads = new NotificationChannel("downloads", getString(R.string.series_downloading), NotificationManager.IMPORTANCE_LOW);
            downloads.setShowBadge(false);
            nm.createNotificationChannel(downloads);
        }

        // إرجاع لغة التطبيق المختارة بعد إعادة التشغيل
        SharedPreferences prefs = getSharedPreferences("budoor_prefs", MODE_PRIVATE);
        // Null when no language was ever saved; the system locale is then left unchanged.
        String saved = prefs.getString("language", null);
        if (saved != null) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(saved));
        }
    }
}
