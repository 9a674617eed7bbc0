/*
 * Records one series download: the series id and title, its notification id, the download ids and
 * file entries it tracks and the expected file count, plus progress counters that are changed in
 * place while the job runs.
 */
package app.bridge;

import hashing.Hashing;

import java.util.List;

/**
 * Equality and hashing cover only the six constructor fields. The mutable completed, finished and
 * percent fields are excluded, so updating a running job never changes its hash.
 */
public final class SeriesJob {
    public final String seriesId;
    public final String title;
    public final int notifId;
    public final List<Long> downloadIds;
    public final int total;
    /**
     * Compared element by element through List.equals, so the same entries in a different order
     * make two jobs unequal.
     */
    public final List<FileEntry> fileEntries;
    /**
     * completed, finished and percent are public and non-final so callers update progress
     * directly; nothing in this class changes them after construction.
     */
    public int completed;
    public boolean finished;
    public int percent;

    public SeriesJob(String seriesId, String title, int notifId, List<Long> downloadIds, int total, List<FileEntry> fileEntries) {
        this.seriesId = seriesId;
        this.title = title;
        this.notifId = notifId;
        this.downloadIds = downloadIds;
        this.total = total;
        this.fileEntries = fileEntries;
        // A new job starts with percent -1 until something updates it.
        this.percent = -1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SeriesJob)) {
            return false;
        }
        SeriesJob other = (SeriesJob) obj;
        String otherSeriesId = other.seriesId;
        if (!this.seriesId.equals(otherSeriesId) || !this.title.equals(other.title) || this.notifId != other.notifId || !this.downloadIds.equals(other.downloadIds) || this.total != other.total || !this.fileEntries.equals(other.fileEntries)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the same order that equals compares them, multiplying by 31 between
        // steps; the title step goes through Hashing.combine.
        int combined = Hashing.combine(this.seriesId.hashCode() * 31, 31, this.title);
        int withNotifId = (Integer.hashCode(this.notifId) + combined) * 31;
        int withDownloadIds = (this.downloadIds.hashCode() + withNotifId) * 31;
        int withTotal = (Integer.hashCode(this.total) + withDownloadIds) * 31;
        return this.fileEntries.hashCode() + withTotal;
    }

    @Override
    public final String toString() {
        String seriesId = this.seriesId;
        String title = this.title;
        int notifId = this.notifId;
        List<Long> downloadIds = this.downloadIds;
        int total = this.total;
        List<FileEntry> fileEntries = this.fileEntries;
        StringBuilder sb = new StringBuilder("SeriesJob(seriesId=");
        sb.append(seriesId);
        sb.append(", title=");
        sb.append(title);
        sb.append(", notifId=");
        sb.append(notifId);
        sb.append(", downloadIds=");
        sb.append(downloadIds);
        sb.append(", total=");
        sb.append(total);
        sb.append(", fileEntries=");
        sb.append(fileEntries);
        sb.append(")");
        return sb.toString();
    }
}
