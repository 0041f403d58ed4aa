package cloud.torviria.sayedmetwally;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream's statistics from its SHOUTcast v1 server page "/7.html".
 */
final class StreamInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MS = 10000;
    /** The page is one short line; anything longer is not a 7.html page. */
    private static final int MAX_BODY_BYTES = 16 * 1024;

    StreamInfoTask(Callback callback) {
        super(callback);
    }

    /** params[0] is the stream URL. Null when the page cannot be read or parsed. */
    @Override
    protected StreamInfo doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            URLConnection urlConnection = page.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                return null;
            }
            connection = (HttpURLConnection) urlConnection;
            // SHOUTcast v1 sends the stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return StreamInfo.parse(readBody(connection));
        } catch (IOException ex) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (!isCancelled() && out.size() < MAX_BODY_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
