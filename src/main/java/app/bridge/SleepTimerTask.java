/*
 * Forwards a sleep-timer request to PlaybackService as an intent carrying whole minutes and an
 * end-of-lesson flag; how the timer behaves is decided by the service.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.content.Context;
import android.content.Intent;

import cloud.drarovio.app.PlaybackService;

public final class SleepTimerTask extends Lambda implements Function0 {
    public final boolean endOfLesson;
    public final double minutes;
    public final WebBridge bridge;

    public SleepTimerTask(WebBridge bridge, double minutes, boolean endOfLesson) {
        super(0);
        this.bridge = bridge;
        this.minutes = minutes;
        this.endOfLesson = endOfLesson;
    }

    @Override
    public final Object invoke() {
        Context context = this.bridge.activity;
        // The cast truncates toward zero, so 12.9 becomes 12 and 0.5 becomes 0.
        int wholeMinutes = (int) this.minutes;
        context.getClass();
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("cloud.drarovio.app.action.SET_SLEEP_TIMER");
        intent.putExtra("minutes", wholeMinutes);
        intent.putExtra("end_of_lesson", this.endOfLesson);
        // startService delivers the action to the service whether it is already running or must be
        // started.
        context.startService(intent);
        return Unit.INSTANCE;
    }
}
