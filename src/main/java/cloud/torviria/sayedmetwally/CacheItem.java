package cloud.torviria.sayedmetwally;

import android.content.Context;

/**
 * One entry of the audio cache. The fields are read and written directly by AudioCacheMap,
 * which guards them with its own lock.
 */
public class CacheItem {

    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    /** File name inside the cache directory, or "" when none is assigned yet. */
    public String localFile = "";
    /** Playback position in milliseconds, -1 when none is stored. */
    public int position = -1;

    /**
     * A fresh item that belongs to no map, returned for uris without an entry.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        /** The localised status text; NONE gives an empty string. */
        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }
}
