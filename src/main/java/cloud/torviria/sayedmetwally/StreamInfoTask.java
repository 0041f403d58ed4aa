package cloud.torviria.sayedmetwally;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its SHOUTcast v1 server page "/7.html".
 */
final class StreamInfoTask extends TrackInfoTask<String> {

    /** The page is one short line; anything longer is not a 7.html page. */
    private static final int MAX_BODY_BYTES = 16 * 1024;

    StreamInfoTask(Callback callback) {
        super(callback);
    }

    /** params[0] is the stream URL. Null when the page cannot be read or parsed. */
    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = open(page, "GET");
            if (connection == null) {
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
