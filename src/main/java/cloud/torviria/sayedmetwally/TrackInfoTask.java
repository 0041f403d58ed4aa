package cloud.torviria.sayedmetwally;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the info of one track in the background and reports it on the main thread. A null
 * result from doInBackground means the fetch failed. A cancelled task reports nothing.
 *
 * @param <P> what the task is given to find the track
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    /** Receives the outcome on the main thread. */
    interface Callback {

        /** The fetch worked. info is StreamInfo.empty() when the track has no stream info. */
        void onTrackInfo(StreamInfo info);

        /** The fetch failed. */
        void onTrackInfoFailed();
    }

    private static final int TIMEOUT_MS = 10000;

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (isCancelled()) {
            return;
        }
        if (info != null) {
            callback.onTrackInfo(info);
        } else {
            callback.onTrackInfoFailed();
        }
    }

    /**
     * Sends the request with a browser's User-Agent (SHOUTcast v1 sends other clients the stream
     * instead of the page). Null unless the answer is HTTP 200.
     */
    static HttpURLConnection open(URL url, String method) throws IOException {
        URLConnection urlConnection = url.openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return null;
        }
        return connection;
    }
}
