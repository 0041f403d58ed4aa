package cloud.torviria.sayedmetwally;

/**
 * Where the playlist manager's last operation stands. The names are stored in preferences and sent
 * in broadcasts.
 */
public enum PlaylistLoadStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
