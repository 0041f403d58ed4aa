package cloud.torviria.sayedmetwally;

import android.os.AsyncTask;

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
}
