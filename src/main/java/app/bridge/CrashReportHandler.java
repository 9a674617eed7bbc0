package app.bridge;

import cloud.drarovio.app.BudoorApp;

/**
 * Uncaught-exception handler that writes the crash into the in-app log
 * before delegating to the previous handler.
 */
public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    public final BudoorApp app;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportHandler(BudoorApp app, Thread.UncaughtExceptionHandler defaultHandler) {
        this.app = app;
        this.defaultHandler = defaultHandler;
    }

    /**
     * Writes the crash to the app log first, then always hands off to the previous handler. A
     * throw from logging cannot skip that hand-off. With no previous handler, nothing further
     * happens.
     */
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // Logging must not throw.
        try {
            AppLog.INSTANCE.logThrowable(app, "FATAL", e);
        } catch (Throwable ignored) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
