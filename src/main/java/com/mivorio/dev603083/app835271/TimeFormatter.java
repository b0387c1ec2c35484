/*
 * Formats playback times as colon-separated clock strings, download progress with the platform's
 * file-size formatter, and byte counts in 1024-byte units.
 */
package com.mivorio.dev603083.app835271;

import android.content.Context;
import android.text.format.Formatter;

public class TimeFormatter {
    /** Keeps byte counts of files up to hundreds of gigabytes within int range. */
    private static final int BYTES_PER_UNIT = 1024;

    public static String formatPosition(int millis) {
        // Truncates to whole seconds, so 61999 ms shows as "1:01".
        return formatDuration(millis / 1000);
    }

    /**
     * Hours appear only when non-zero: 3725 gives "1:02:05" and 125 gives "2:05". Once hours are
     * shown, minutes are taken modulo 60.
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }

    /**
     * The format needs two string placeholders, filled with the formatted current and total sizes;
     * the overload below takes only one.
     */
    public static String formatDownloadProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, total));
    }

    public static String formatDownloadProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    public static int scaleBytes(long bytes) {
        // Integer division drops the remainder, so 3000000 bytes gives 2929.
        return (int) (bytes / BYTES_PER_UNIT);
    }
}
