package cloud.torviria.sayedmetwally;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist with a {@link MediaPlayer}. Screens bind to it for its state and
 * send it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "cloud.torviria.sayedmetwally.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "cloud.torviria.sayedmetwally.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "cloud.torviria.sayedmetwally.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /**
     * Playlists loaded by the playlist manager, by playlistId, so a PLAY intent naming a playlist
     * can be served without a screen handing it over. Written from the manager's worker thread.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();

    /** Set by the screens; sent back in STATE_CHANGED. */
    public int playerType;
    /** Index of the current track in the playlist, -1 when there is none. */
    public int currentIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean useCache;
    private boolean prepared;
    private boolean streaming;
    private int seekOnPrepared;
    private MediaPlayer mediaPlayer;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Broadcasts the position once a second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** Registers a loaded playlist, replacing any earlier one with the same id. */
    public static void addPlaylist(Playlist playlist) {
        if (playlist != null && playlist.playlistId != null) {
            playlists.put(playlist.playlistId, playlist);
        }
    }

    /** Registers an expanded playlist in place of the copy it was expanded from. */
    public static void notifyPlaylistExpanded(Playlist playlist) {
        addPlaylist(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a playlist without touching playback. currentIndex is looked up again in the new list
     * from the current item, and is -1 when the list does not hold it. The list's selection and
     * player state are set to the service's, as a list loaded again may carry an older selection.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist == null || currentItem == null) {
            currentIndex = -1;
        } else if (!currentItem.isSame(playlist.getTrack(currentIndex))) {
            currentIndex = playlist.indexOfFile(currentItem.file);
        }
        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
            playlist.playerState = state;
        }
    }

    /** When on, PLAY uses a downloaded copy of a track if the audio cache has one. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** The playlist's shuffle mode, SEQUENTIAL without a playlist. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlayerState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the current track is prepared, until it is stopped or fails. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True while the source is the track's remote URL rather than a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The track the service is on, or {@link AudioItem#empty()} before there is one. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    /** Milliseconds, -1 when not prepared. */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when not prepared or unknown. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** Seeks in the prepared track; while preparing, the track starts there instead. */
    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
            broadcastPosition(ms);
        } else if (state == PlaybackState.Preparing) {
            seekOnPrepared = ms;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        if (seekOnPrepared > 0) {
            player.seekTo(seekOnPrepared);
        }
        player.start();
        setState(PlaybackState.Playing);
        startPositionUpdates();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail(currentItem);
        return true;
    }

    /**
     * Resumes when paused on the requested track, otherwise starts it. A PLAYLIST_ID other than
     * the current playlist's switches to the registered playlist of that id, if there is one.
     */
    private void handlePlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            final Playlist registered = playlists.get(playlistId);
            if (registered != null) {
                setPlaylist(registered);
            }
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1) {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        final AudioItem item = playlist.getTrack(index);
        if (item == null) {
            return;
        }
        if (state == PlaybackState.Paused && prepared && index == currentIndex && item.isSame(currentItem)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            startPositionUpdates();
        } else {
            play(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
        }
    }

    /** Starts the track at index from seekTo ms, from the cache when it holds the file. */
    private void play(int index, int seekTo) {
        final AudioItem item = playlist != null ? playlist.getTrack(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (currentItem != null && !currentItem.isSame(item)) {
            setCacheStatus(currentItem, PlaybackState.Stopped);
        }
        setCurrentTrack(index, item);
        handler.removeCallbacks(positionUpdater);
        mediaPlayer.reset();
        prepared = false;
        seekOnPrepared = seekTo;
        final String cachedPath = getCachedPath(item);
        streaming = cachedPath == null && item.isRemote();
        final String source = cachedPath != null ? cachedPath : item.file;
        if (source == null) {
            fail(item);
            return;
        }
        try {
            mediaPlayer.setDataSource(source);
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail(item);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            handler.removeCallbacks(positionUpdater);
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(positionUpdater);
        if (prepared) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        prepared = false;
        streaming = false;
        setState(PlaybackState.Stopped);
        broadcastPosition(0);
    }

    /** Moves the selection; plays the new track unless the player is stopped. */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        final boolean moved = forward ? playlist.next(Playlist.TrackAdvance.MANUAL) : playlist.previous();
        if (!moved) {
            return;
        }
        final int index = playlist.getCurrentIndex();
        if (state != PlaybackState.Stopped) {
            play(index, 0);
        } else {
            setCurrentTrack(index, playlist.getTrack(index));
        }
    }

    /** Resets the player, reports Stopped, then the error naming the track. */
    private void fail(AudioItem item) {
        handler.removeCallbacks(positionUpdater);
        mediaPlayer.reset();
        prepared = false;
        streaming = false;
        setState(PlaybackState.Stopped);
        String name = null;
        if (item != null) {
            name = item.title != null ? item.title : item.file;
        }
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, name != null ? name : ""));
        broadcastManager.sendBroadcast(intent);
    }

    /** The downloaded file for the item when the cache is in use and the file exists, else null. */
    private String getCachedPath(AudioItem item) {
        if (!useCache || item.file == null) {
            return null;
        }
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache == null || !cache.isDownloaded(item.file)) {
            return null;
        }
        final String path = cache.getFilePath(item.file);
        return path != null && new File(path).exists() ? path : null;
    }

    /** Sets the current track; TRACK_CHANGED goes out when the index changes. */
    private void setCurrentTrack(int index, AudioItem item) {
        currentItem = item;
        if (index != currentIndex) {
            currentIndex = index;
            final Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * With the cache in use, the track's cache entry follows the player, as the screens' menus and
     * their cache sync read it: STREAMING or PLAYING, PAUSED, STOPPED. Preparing leaves it.
     */
    private void setCacheStatus(AudioItem item, PlaybackState playbackState) {
        final AudioCacheMap cache = useCache ? AudioCacheService.getCache(CACHE_FILENAME) : null;
        if (cache == null || item == null || item.file == null || playbackState == PlaybackState.Preparing) {
            return;
        }
        cache.setStatus(item.file, playbackState == PlaybackState.Playing
                ? (streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
                : playbackState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
    }

    /** Records the state, in the playlist and the cache too, and broadcasts STATE_CHANGED. */
    private void setState(PlaybackState newState) {
        state = newState;
        setCacheStatus(currentItem, newState);
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void startPositionUpdates() {
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
    }

    private void broadcastPosition(int position) {
        final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.file : null);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
