package cloud.torviria.sayedmetwally;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is a service class that handles loading and saving playlists. Clients send
 * {@link Intent}s to it to carry out all operations.
 * <p>
 * The current status of the manager is kept in the {@link android.content.SharedPreferences}
 * storage, so other components can query it.
 */
public class Podcast25887_PlaylistManager extends IntentService {
  /**
   * Shared by setStatus and readStatus so other components read the same file. Renaming it makes
   * readStatus report UNKNOWN until a new status is written.
   */
  private final static String PREFERENCES_FILENAME = "cloud.torviria.sayedmetwally" + ".Podcast25887.PlaylistManager";

  // Localbroadcast actions
  public final static String ACTION_PLAYLIST_LOADED = "cloud.torviria.sayedmetwally" +
          ".Podcast25887.PlaylistManager.broadcast" + ".PLAYLIST_LOADED";
  public final static String ACTION_PLAYLIST_NOT_LOADED = "cloud.torviria.sayedmetwally" +
          ".Podcast25887.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
  public final static String ACTION_PLAYLIST_EXPANDED = "cloud.torviria.sayedmetwally" +
          ".Podcast25887.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
  public final static String ACTION_PLAYLIST_SAVED = "cloud.torviria.sayedmetwally" +
          ".Podcast25887.PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
  public final static String ACTION_ERROR = "cloud.torviria.sayedmetwally" +
          ".Podcast25887.PlaylistManager" + ".broadcast.ERROR";
  public final static String EXTRA_STATUS = "cloud.torviria.sayedmetwally" +
          ".PlaylistManager.extra.STATUS";

  // Intents actions
  private final static String ACTION_PREFIX = "cloud.torviria.sayedmetwally" +
          ".Podcast25887.PlaylistManager.";

  // Intent extras
  private final static String EXTRA_FILENAME = "cloud.torviria.sayedmetwally.PlaylistManager" +
          ".extra" + ".FILENAME";
  private final static String EXTRA_MAX_AGE_MILLISECS = "cloud.torviria.sayedmetwally" +
          ".PlaylistManager.extra" + ".MAX_AGE_MILLISECS";
  private final static String EXTRA_FILES_RES_ID = "cloud.torviria.sayedmetwally" +
          ".PlaylistManager.extra" + ".FILES_RES_ID";
  public final static String EXTRA_PLAYLIST_ID = "cloud.torviria.sayedmetwally" +
          ".PlaylistManager.extra" + ".PLAYLIST_ID";
  private final static String EXTRA_TITLES_RES_ID = "cloud.torviria.sayedmetwally" +
          ".PlaylistManager.extra" + ".TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_RES_ID = "cloud.torviria.sayedmetwally" +
          ".PlaylistManager.extra" + ".DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID = "cloud.torviria.sayedmetwally" +
          ".PlaylistManager.extra" + ".TRACK_TYPES_RES_ID";
  private final static String EXTRA_SAVE_AFTER_EXPANDING = "cloud.torviria.sayedmetwally" +
          ".PlaylistManager.extra" + ".SAVE_AFTER_EXPANDING";

  // Preferences names
  private final static String PREFERENCE_STATUS = "STATUS";

  // Statuses
  private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
  /**
   * Set in onStartCommand on the main thread and read by the worker thread in onHandleIntent,
   * hence volatile. Nothing in this class clears it again.
   */
  private volatile boolean cancelled;

  // Keeps track of the currently loaded playlist.
  private static Playlist currentPlaylist;

  // Builder object that will load or generate the playlist
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Kept in a field so a CANCEL handled in onStartCommand, or onDestroy, can reach the builder
   * that is running.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Broadcast manager used to signal other application components about the status of
   * load/expand/save operations.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Constructor. Names the worker thread after this class.
   */
  public Podcast25887_PlaylistManager() {
    super(Podcast25887_PlaylistManager.class.getSimpleName());
  }

  /**
   * Handles the load, expand, save and cancel requests.
   *
   * @param intent An Intent instance specifying the action to perform. May be null.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    // IntentService may deliver a null intent when the service is restarted, so a null intent does
    // nothing.
    if (intent != null) {
      final String action = intent.getAction();

      if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
        // Let this app component know where the load operation is currently at.
        setStatus(PlaylistLoadStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. createLoadIntent always
        // passes 0, which turns the age check off.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

        // A missing or empty filename fails without touching storage. With a null filename the
        // error broadcast has no filename extra.
        if ((filename == null) || "".equals(filename)) {
          // Let this app component know where the load operation is currently at.
          setStatus(PlaylistLoadStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // Checked after the load because a CANCEL can arrive while it runs. A playlist loaded in
          // the meantime is dropped, though loadPlaylist may already have added it to
          // AudioService.
          if (cancelled || ((loader != null) && loader.isCancelled())
                  || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            // This also makes it the current playlist.
            broadcastPlaylistLoaded(playlist, filename);
          } else {
            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcastPlaylistNotLoaded(filename);
          }
        }
      } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
        setStatus(PlaylistLoadStatus.EXPANDING);

        // Grab the current playlist
        final Playlist playlist = currentPlaylist;

        // EXPAND works on the playlist made current by an earlier load or setCurrentPlaylist. With
        // none, it reports ERROR_EXPANDING with no ids.
        if (playlist != null) {
          final String playlistId = playlist.playlistId;
          // A missing extra yields 0, and getStringArray then throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename is excluded here. A null filename reaches savePlaylist, which
          // rejects it with ERROR_SAVING.
          final boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                  false);

          // Expand the playlist
          final Playlist completePlaylist;
          if (cancelled) {
            setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.playlistId);
            completePlaylist = null;
          } else if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
              // Stored in the field before the tracks are added, so a CANCEL arriving meanwhile
              // can call cancel() on it.
              expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.title);
              if (expander != null) {
                // Read the string array resources
                final String filesResources[] = res.getStringArray(filesResId);
                final String titleResources[] = res.getStringArray(titlesResId);
                final String descriptionResources[] = res.getStringArray(descriptionsResId);
                final String trackTypesResources[] = res.getStringArray(trackTypesResId);

                // Copy the playlist details into the builder
                final Playlist.PlaylistBuilder builder = expander;
                builder.artist = playlist.artist;
                builder.imageUrl = playlist.imageUrl;
                builder.description = playlist.description;
                builder.link = playlist.link;

                // Expand playlist
                completePlaylist = builder
                        .addTracks(filesResources, titleResources,
                                descriptionResources, trackTypesResources).build();
              } else {
                completePlaylist = null;
              }
            } else {
              completePlaylist = null;
            }
          } else {
            completePlaylist = null;
          }

          // Check whether we were cancelled.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.playlistId);
          } else {
            // Was it successfully loaded?
            if (completePlaylist != null) {
              setStatus(PlaylistLoadStatus.EXPANDED);

              // AudioService is handed the expanded playlist before broadcastPlaylistExpanded makes
              // it the current one.
              AudioService.notifyPlaylistExpanded(completePlaylist);

              // Set it as the current playlist:
              if (completePlaylist != null) {
                broadcastPlaylistExpanded(completePlaylist);
              }

              // The save runs after the EXPANDED broadcast, so listeners see that first. The
              // status then moves on to SAVING and then SAVED or ERROR_SAVING.
              if (saveAfter) {
                savePlaylist(completePlaylist, filename);
              }
            } else {
              setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

        // Save the current playlist...
      } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
        setStatus(PlaylistLoadStatus.SAVING);
        // Saves whatever is current. A null playlist or filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Cancels the operation if the action was "CANCEL".
   *
   * @param intent An Intent instance specifying the action to perform. May be null.
   * @param flags  An integer that represents any additional information about the service request.
   * @param startId A unique integer ID that represents this specific request to start.
   *
   * @return As the return value, we pass our parent's return value.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // CANCEL must be caught here. IntentService runs queued intents one at a time on its worker
    // thread, so seen in onHandleIntent it would only run after the job it is meant to stop. The
    // intent is still queued by super and is ignored there.
    if ((intent != null) && ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stops the whole service, so requests queued behind the cancelled one end with it.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Called by the system to notify a Service that it is no longer used and is being removed.
   */
  @Override
  public void onDestroy() {
    // A loader used for saving is left alone while the status is SAVING. Only a pending or running
    // load is cancelled.
    if ((status != PlaylistLoadStatus.SAVING)
            && ((loader != null) && ((loader.state == Playlist.PlaylistLoader.LoadState.PENDING) ||
            (loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)))) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if ((expander != null) && ((expander.buildStatus == Playlist.PlaylistBuilder.BuildStatus.PENDING) ||
            (expander.buildStatus == Playlist.PlaylistBuilder.BuildStatus.RUNNING))) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Obtains the local broadcast manager used to report the operations' results.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    // Must be set before any broadcast, because every broadcast helper uses it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Creates the intent with which clients can request a particular playlist to be loaded.
   *
   * @param context     the application context
   * @param filename    the filename of the internal file storing the playlist
   *
   * @return The created intent
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
            Podcast25887_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 disables the staleness check, so any stored copy counts as fresh.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Helper method for {@link #onHandleIntent(Intent)}
   *
   * @param filename        the filename of the internal file storing the playlist
   * @param maxAgeMillisecs time that the playlist should be considered fresh
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before reading, so the time spent loading does not count towards the age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.LoadState.FAILED)) {
          // For example, now = 1,000,000 and timestamp = 400,000 give an age of 600,000 ms. A
          // negative age means the stored timestamp is in the future.
          final long age = now - loader.timestamp;

          // A maxAge of 0 or less skips the check. Otherwise a negative age or one above the limit
          // marks the playlist STALE and returns null.
          if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
            setStatus(PlaylistLoadStatus.STALE);
          } else {
            playlist = new Playlist(loader, this);
            setStatus(PlaylistLoadStatus.FRESH);

            //Add new created playlist to the AudioService
            AudioService.addPlaylist(playlist);
          }
        } else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
          setStatus(PlaylistLoadStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first.
        setStatus(PlaylistLoadStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistLoadStatus.ERROR_LOADING);
      }
    }
    // Null when the playlist is stale, not found, failed, cancelled or hit an I/O error.
    return playlist;
  }

  /**
   * Reads and returns the current playlist manager status from the preferences.
   *
   * @param c Any {@link ContextWrapper} instance, like {@link android.app.Activity} or
   *          {@link android.app.Service} classes. Needed to access the {@link SharedPreferences}
   *          manager.
   *
   * @return A {@link PlaylistLoadStatus} value indicating the current status of the playlist
   * manager.
   */
  static PlaylistLoadStatus readStatus(final ContextWrapper c) {
    PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    final SharedPreferences preferences = c.getSharedPreferences(PREFERENCES_FILENAME, Context
            .MODE_PRIVATE);
    // valueOf throws if the stored name is not a PlaylistLoadStatus constant. Stored names survive
    // restarts, so renaming constants breaks this.
    if ((preferences != null) && preferences.contains(PREFERENCE_STATUS)) {
      status = PlaylistLoadStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
              PlaylistLoadStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Saves the current status of the playlist manager to the storage preferences.
   *
   * @param newStatus The new status value to set.
   */
  private void setStatus(final PlaylistLoadStatus newStatus) {
    // The field is set first so that broadcasts built afterwards carry the new status name.
    status = newStatus;
    saveStatusPreference(PREFERENCE_STATUS, newStatus);
  }

  /**
   * @return The string prefix used for actions emitted by this class
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Sets the specified playlist as the current one.
   *
   * @param playlist Playlist to set
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    boolean success = true;

    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      success = false;
    } else {
      setStatus(PlaylistLoadStatus.SAVING);
      // Replaces the loader field. onDestroy skips cancelling it because the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);

          // Let this app component know that the save operation was successful.
          setStatus(PlaylistLoadStatus.SAVED);

          // Announce the playlist was saved successfully.
          broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
          success = false;
          e.printStackTrace();
        }
      }
    }

    // Was there a problem persisting the playlist to the internal storage?
    if (!success) {
      setStatus(PlaylistLoadStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Broadcasts signals informing listeners that the program finished saving the playlist.
   *
   * @param filename name of the file the playlist was saved to
   */
  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts signals informing listeners that the playlist could not be loaded.
   *
   * @param filename name of the file the playlist was to be loaded from
   */
  private void broadcastPlaylistNotLoaded(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts signals informing listeners that the program finished loading the playlist.
   *
   * @param playlist The playlist that was loaded
   */
  private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Make it the current playlist
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

    // Sent after currentPlaylist is updated, so receivers calling getCurrentPlaylist() get this
    // playlist.
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts signals informing listeners that the program finished expanding the playlist.
   *
   * @param playlist The playlist that was expanded
   */
  private void broadcastPlaylistExpanded(final Playlist playlist) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Make it the current playlist
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

    // Sent after currentPlaylist is updated, so receivers calling getCurrentPlaylist() get the
    // expanded playlist.
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts an error carrying the current status.
   *
   * @param filename name of file, or null
   * @param playlistId id of the playlist, or null
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // The status name is always included. The filename and playlist id are added only when they
    // are not null.
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * @return The currently loaded playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Tells whether the stored playlist manager status is {@link PlaylistLoadStatus#EXPANDING}.
   *
   * @param c Any {@link ContextWrapper} instance, like {@link android.app.Activity} or
   *          {@link android.app.Service} classes. Needed to access the {@link SharedPreferences}
   *          manager.
   *
   * @return true if the playlist manager is expanding a playlist.
   */
  static boolean isExpanding(final ContextWrapper c) {
    return readStatus(c) == PlaylistLoadStatus.EXPANDING;
  }

  /**
   * Reads the persisted status, so it still reflects the last status written even after the
   * service has stopped.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper c) {
    final PlaylistLoadStatus currentStatus = readStatus(c);
    return (currentStatus == PlaylistLoadStatus.LOADING)
            || (currentStatus == PlaylistLoadStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper c) {
    final PlaylistLoadStatus currentStatus = readStatus(c);
    return (currentStatus == PlaylistLoadStatus.SAVING)
            || (currentStatus == PlaylistLoadStatus.EXPANDING);
  }

  /**
   * Helper method. Saves the status value to the storage preferences.
   *
   * @param key    preference key to store the status under
   * @param status status value to store
   */
  private void saveStatusPreference(final String key, final PlaylistLoadStatus status) {
    final SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME,
            Context.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously. setStatus is only reached from onHandleIntent, so this
        // blocks the worker thread, not the main thread.
        editor.commit();
      }
    }
  }
}
