/*
 * Saves the daily-quote switch and starts or stops a once-a-day WorkManager job to match;
 * WebBridge.setDailyQuoteEnabled posts it to the UI thread.
 */
package app.bridge;

import kotlin.Unit;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import cloud.drarovio.app.DailyQuoteWorker;
import cloud.drarovio.app.MainActivity;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public final class DailyQuoteTask extends Lambda implements Function0 {
    public final WebBridge bridge;
    public final boolean enabled;

    public DailyQuoteTask(WebBridge bridge, boolean enabled) {
        super(0);
        this.bridge = bridge;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke() {
        PeriodicWorkRequest periodicWorkRequest;
        MainActivity mainActivity = this.bridge.activity;
        // The flag is saved before any scheduling, so BridgeTask case 7 reports the new value even
        // if the WorkManager calls below throw.
        mainActivity.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE).edit().putBoolean("daily_quote_enabled", this.enabled).apply();
        boolean enabled = this.enabled;
        if (enabled) {
            mainActivity.requestNotificationPermission();
            TimeUnit timeUnit = TimeUnit.DAYS;
            Intrinsics.checkNotNullParameter(timeUnit, "repeatIntervalTimeUnit");
            // One-day repeat interval for DailyQuoteWorker.
            periodicWorkRequest = new PeriodicWorkRequest.Builder(DailyQuoteWorker.class, 1L, timeUnit).build();
            WorkManager workManager = WorkManager.getInstance(mainActivity);
            // KEEP leaves an already scheduled daily_quote job untouched, so enabling twice keeps
            // the first job's timing instead of restarting its day.
            workManager.enqueueUniquePeriodicWork("daily_quote", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
        } else if (!enabled) {
            WorkManager workManager = WorkManager.getInstance(mainActivity);
            // Cancels by the same unique name used when enqueuing; does nothing when no such job
            // is scheduled.
            workManager.cancelUniqueWork("daily_quote");
        }
        return Unit.INSTANCE;
    }
}
