package storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Where a downloaded series is stored: Downloads/DraroVio/series/<folder>.
 */
public final class SeriesFolders {
    // What a file name cannot hold.
    private static final Pattern UNSAFE = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

    private SeriesFolders() {
    }

    // The title with the characters a file name cannot hold replaced, then the id, for example
    // "Fiqh: part 1" and "s1" give "Fiqh_ part 1_s1". A blank title gives the id alone.
    public static String seriesDirName(String title, String seriesId) {
        String safeTitle = UNSAFE.matcher(title).replaceAll("_").trim();
        String safeId = UNSAFE.matcher(seriesId).replaceAll("_");
        return safeTitle.isEmpty() ? safeId : safeTitle + "_" + safeId;
    }

    public static File seriesDir(Context context, String seriesId, String title) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloads, "DraroVio/series/" + seriesDirName(title, seriesId));
    }
}
