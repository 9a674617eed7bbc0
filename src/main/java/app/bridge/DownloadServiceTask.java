package app.bridge;

import cloud.drarovio.app.SeriesDownloadService;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs later on the service's behalf. Action 0 stops the service only if no series is active at
 * run time, so a download added since scheduling keeps it alive. Other actions refresh download
 * progress.
 */
public final class DownloadServiceTask implements Runnable {
    public DownloadServiceTask(SeriesDownloadService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        SeriesDownloadService seriesDownloadService = this.service;
        switch (this.action) {
            case 0:
                SeriesDownloadService instance = SeriesDownloadService.instance;
                Intrinsics.checkNotNullParameter(seriesDownloadService, "this$0");
                if (seriesDownloadService.activeSeries.isEmpty()) {
                    seriesDownloadService.stopSelf();
                    return;
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(seriesDownloadService, "this$0");
                SeriesDownloadService instance2 = SeriesDownloadService.instance;
                seriesDownloadService.updateDownloadProgress();
                return;
        }
    }

    public final int action;
    public final SeriesDownloadService service;
}
