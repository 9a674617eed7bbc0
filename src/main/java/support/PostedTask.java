package support;

import app.bridge.AppLog;
import app.bridge.WebBridge;

import kotlin.jvm.functions.Function0;

/**
 * A bridge call that WebBridge posts to the UI thread. A failure is written to the error log under
 * "Bridge", as runOrFallback does.
 */
public final class PostedTask implements Runnable {
    public final Function0 task;
    public final WebBridge bridge;

    public PostedTask(Function0 task, WebBridge bridge) {
        this.task = task;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        try {
            task.invoke();
        } catch (Throwable th) {
            AppLog.INSTANCE.logThrowable(bridge.activity, "Bridge", th);
        }
    }
}
