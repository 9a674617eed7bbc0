/*
 * Runnable run against SeriesDownloadService and chosen by action. Action 0 stops the service once
 * activeSeries is empty and otherwise does nothing; any other value refreshes the download
 * progress.
 */
package app.bridge;

import cloud.drarovio.app.SeriesDownloadService;

public final class DownloadServiceTask implements Runnable {
    public DownloadServiceTask(SeriesDownloadService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Checked when run, so a series added before then keeps the service alive.
                if (service.activeSeries.isEmpty()) {
                    service.stopSelf();
                    return;
                }
                return;
            default:
                service.updateDownloadProgress();
                return;
        }
    }

    public final int action;
    public final SeriesDownloadService service;
}
