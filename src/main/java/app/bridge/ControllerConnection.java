package app.bridge;

import androidx.media3.session.MediaController;

import cloud.drarovio.app.MainActivity;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.functions.Function0;

/**
 * Runs when the MediaController that withController asked for has connected: keeps it as the
 * activity's controller, attaches the player listener, then runs the waiting action. A failed
 * connection is logged and the action dropped.
 */
public final class ControllerConnection implements Runnable {
    public final MainActivity activity;
    public final Function0 action;
    public final ListenableFuture<MediaController> future;

    public ControllerConnection(MainActivity activity, Function0 action, ListenableFuture<MediaController> future) {
        this.activity = activity;
        this.action = action;
        this.future = future;
    }

    @Override
    public final void run() {
        MediaController connected;
        try {
            connected = future.get();
        } catch (Exception e) {
            AppLog.INSTANCE.logThrowable(activity, "Playback", e);
            return;
        }
        activity.controller = connected;
        connected.addListener(activity.playerListener);
        action.invoke();
    }
}
