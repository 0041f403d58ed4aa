package cloud.torviria.sayedmetwally;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks a remote file and reads the icy-* headers a SHOUTcast-style server sends with it. Only
 * the response headers are read, not the file.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    /**
     * params[0] is the file URL. HTTP 200 gives the icy-* info, or StreamInfo.empty() without
     * such headers. Any other outcome gives null.
     */
    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = open(new URL(params[0]), "HEAD");
            if (connection == null) {
                return null;
            }
            String name = connection.getHeaderField("icy-name");
            String bitrate = connection.getHeaderField("icy-br");
            if (name == null && bitrate == null) {
                return StreamInfo.empty();
            }
            StreamInfo info = new StreamInfo(name != null ? name.trim() : "");
            info.status = 1;
            info.bitrate = parseLeadingInt(bitrate);
            return info;
        } catch (IOException ex) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The number at the start of value, e.g. 128 for "128" or "128,128"; 0 when there is none. */
    private static int parseLeadingInt(String value) {
        if (value == null) {
            return 0;
        }
        String s = value.trim();
        int end = 0;
        while (end < s.length() && end < 9 && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end > 0 ? Integer.parseInt(s.substring(0, end)) : 0;
    }
}
