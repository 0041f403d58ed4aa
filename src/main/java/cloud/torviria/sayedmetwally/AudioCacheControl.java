package cloud.torviria.sayedmetwally;

/**
 * Read access to the audio cache, for views that show a status or a resume position per uri.
 */
public interface AudioCacheControl {

    CacheItem.CacheState getStatus(String uri);

    /** The stored position in milliseconds, or -1 when none is stored. */
    int getCachePosition(String uri);

    interface StatusListener {
        /** Called only when the status of the uri really changed. */
        void onStatusChanged(String uri, CacheItem.CacheState newStatus);
    }
}
