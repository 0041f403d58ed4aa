package cloud.torviria.sayedmetwally;

import java.util.Locale;

/**
 * Statistics of a SHOUTcast stream, as its server reports them, plus the current song title.
 */
final class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo("");

    /** Non-zero while the stream is on air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String summary;

    StreamInfo(String summary) {
        this.summary = summary != null ? summary : "";
    }

    /** The shared "no info" instance. Callers compare against it by identity. */
    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song title, "" when there is none. */
    String getSummary() {
        return summary;
    }

    /**
     * Parses a SHOUTcast v1 "7.html" body:
     * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
     * The title is everything after the sixth comma. Returns null when the body is not of that
     * form.
     */
    static StreamInfo parse(String html) {
        if (html == null) {
            return null;
        }
        String body = html;
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            body = html.substring(start + "<body>".length(), end >= 0 ? end : html.length());
        }
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            StreamInfo info = new StreamInfo(fields.length > 6 ? fields[6].trim() : "");
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
