package cloud.torviria.sayedmetwally;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Checks a remote file and reads the icy-* headers a SHOUTcast-style server sends with it. Only
 * the response headers are read, not the file.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MS = 10000;

    ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    /**
     * params[0] is the file URL. HTTP 200 gives the icy-* info, or StreamInfo.empty() without
     * such headers. Any other outcome gives null.
     */
    @Override
    protected StreamInfo doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(params[0]).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                return null;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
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
