package cloud.torviria.sayedmetwally;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play times and download progress.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative counts as 0. */
    static String format(int ms) {
        return formatSeconds(ms / 1000);
    }

    /** Formats a duration in seconds like {@link #format(int)}. */
    static String formatDuration(int seconds) {
        return formatSeconds(seconds);
    }

    /** Fills format's two %s with the short sizes of progressBytes and totalBytes. */
    static String formatDownloadProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format,
                Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills format's %s with the short size of bytes. */
    static String formatDownloadBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Byte count in KiB, so file sizes fit a progress bar's int range. */
    static int scaleBytes(long bytes) {
        long kib = bytes / 1024;
        return kib > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) kib;
    }

    private static String formatSeconds(int totalSeconds) {
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        return hours > 0 ?
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds) :
                String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
