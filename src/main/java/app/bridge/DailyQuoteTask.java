package app.bridge;

import kotlin.Unit;
import work.CoreHelpers;
import work.PeriodicWorkRequest;
import work.PeriodicWorkRequestBuilder;
import work.WorkLogger;
import work.WorkRequestBuilder;
import workimpl.WorkContinuationImpl;
import workimpl.WorkManagerImpl;
import kotlin.jvm.functions.Function0;
import shared.WorkSpec;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import workutils.CancelWorkRunnable;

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
        // The preference is written before scheduling, so isDailyQuoteEnabled reflects the choice
        // even if scheduling later throws.
        mainActivity.getSharedPreferences("budoor_prefs", 0).edit().putBoolean("daily_quote_enabled", this.enabled).apply();
        boolean enabled = this.enabled;
        if (enabled) {
            mainActivity.requestNotificationPermission();
            DailyQuoteWorker.Companion.getClass();
            TimeUnit timeUnit = TimeUnit.DAYS;
            Intrinsics.checkNotNullParameter(timeUnit, "repeatIntervalTimeUnit");
            // The interval is 1 day, which is 86,400,000 ms. That is above the 900,000 minimum, so
            // none of the interval warnings fire.
            WorkRequestBuilder workRequestBuilder = new PeriodicWorkRequestBuilder(1, DailyQuoteWorker.class);
            WorkSpec workSpec = (WorkSpec) workRequestBuilder.workSpec;
            long millis = timeUnit.toMillis(1L);
            workSpec.getClass();
            String tag = WorkSpec.TAG;
            if (millis < 900000) {
                WorkLogger.get().warning(tag, "Interval duration lesser than minimum allowed value; Changed to 900000");
            }
            long interval = CoreHelpers.coerceAtLeast(millis, 900000L);
            // Flex starts equal to the interval, 86,400,000. It passes the 300,000 floor, and the
            // interval ceiling keeps it at 86,400,000.
            long flex = CoreHelpers.coerceAtLeast(millis, 900000L);
            if (interval < 900000) {
                WorkLogger.get().warning(tag, "Interval duration lesser than minimum allowed value; Changed to 900000");
            }
            workSpec.intervalDuration = CoreHelpers.coerceAtLeast(interval, 900000L);
            if (flex < 300000) {
                WorkLogger.get().warning(tag, "Flex duration lesser than minimum allowed value; Changed to 300000");
            }
            if (flex > workSpec.intervalDuration) {
                WorkLogger.get().warning(tag, "Flex duration greater than interval duration; Changed to " + interval);
            }
            long intervalDuration = workSpec.intervalDuration;
            // This cannot throw in practice, because the interval was already coerced to at least
            // 900,000.
            if (300000L > intervalDuration) {
                throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + intervalDuration + " is less than minimum 300000.");
            }
            if (flex < 300000L) {
                flex = 300000L;
            } else if (flex > intervalDuration) {
                flex = intervalDuration;
            }
            workSpec.flexDuration = flex;
            periodicWorkRequest = (PeriodicWorkRequest) workRequestBuilder.build();
            WorkManagerImpl workManager = WorkManagerImpl.getInstance(mainActivity);
            // The work is enqueued under the unique name "daily_quote", which is the name the
            // disable branch cancels.
            new WorkContinuationImpl(workManager, "daily_quote", 2, Collections.singletonList(periodicWorkRequest)).enqueue();
        } else if (!enabled) {
            DailyQuoteWorker.Companion.getClass();
            WorkManagerImpl workManager = WorkManagerImpl.getInstance(mainActivity);
            // Cancellation by unique name runs on WorkManager's task thread, so it finishes after
            // this method returns.
            CancelWorkRunnable cancelWorkRunnable = new CancelWorkRunnable(workManager, "daily_quote", true);
            workManager.workTaskExecutor.executeOnTaskThread(cancelWorkRunnable);
        }
        return Unit.INSTANCE;
    }
}
