/*
 * Lists a podcast's episodes in a RecyclerView and drives their playback, downloads, track-info
 * dialogs and use as ringtone, notification or alarm sound. The playlist is either built at once
 * from four parallel string-array resources or, when it is expandable, loaded or expanded by
 * Podcast25887_PlaylistManager and handed back through a local broadcast. onStart binds
 * AudioService and AudioCacheService and registers four local receivers; onStop saves state,
 * unbinds the services and unregisters the receivers, so code that uses either service tests it
 * for null first. The playlist, both services and the pending sound request are shared by the
 * menus, dialogs, receivers and CacheSyncTask, which matches cache records against files on disk
 * and the player's state.
 */
package cloud.torviria.sayedmetwally;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens to its own player buttons and to the rows of the EpisodeAdapter it creates in
 * refreshEpisodes, where it passes itself as the first three constructor arguments.
 */
public class Podcast25887
        extends AndromoActivity
        implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeMenuListener

{
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate. All four receivers are registered through it in onStart and removed
     * through it in onStop, so they hear only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Taken from the LocalBinder in audioConnection and cleared in onDestroy. It stays null until
     * the bind completes, which is why context-menu, options-menu and button handlers test it
     * before sending commands.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The list shown in the RecyclerView. onCreate builds it, PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED broadcasts replace it, and audioConnection swaps in the service's own
     * object when the two lists match, so both sides then share one instance.
     */
    private Playlist playlist;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Sound type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm. -1 means no
     * request is pending. The same number is used as the permission request code, which is how
     * onRequestPermissionsResult knows which sound to apply.
     */
    private int pendingType = -1;
    /**
     * Track index that goes with pendingType; -1 when no request is pending. Neither field is
     * written to the saved instance state, so both are -1 again after the activity is recreated.
     */
    private int pendingTrack = -1;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set by cacheConnection and cleared in onStop. While it is null, download, delete and
     * cache-position work falls back to intents sent to AudioCacheService, or is skipped.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheControl cacheControl;
    /**
     * Static, so the setting is shared by every instance. When it is false, the episode context
     * menu offers no download entries.
     */
    private static boolean downloadEnabled;
    /**
     * cacheBound turns true only once cacheConnection receives the service. cacheBinding turns
     * true as soon as bindService is called. onStart binds only when both are false, so a bind
     * that is still in flight is not repeated.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The reconciliation task currently running. startCacheSync cancels the previous task before
     * replacing it, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it in, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved and restored across recreation and reset
     * to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The strings the track-info dialog displays. They go into the saved state and are read back
     * in onCreate, so an open dialog can be refilled after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. onSaveInstanceState stores it only while a
     * fetch runs, which lets onCreate detect that a fetch was interrupted. It is cleared when the
     * info arrives, when the fetch fails and when the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. The progress dialog's cancel listener cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a live stream's file against this value; a stream whose file equals it
     * gets empty stream info and is not queried. Volatile, so a write made on another thread is
     * visible to the main thread. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The options-menu refresh entry. It is null until the menu is built and stays null when the
     * menu has no refresh action. startRefreshing expands its action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Last text given to setTrackTitle. It is saved and restored so that, for example, a player
     * error message survives recreation.
     */
    private String statusText;
    /**
     * Set when refreshing starts before refreshItem exists; onCreateOptionsMenu then starts the
     * progress display once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists, which can be
     * reloaded, and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes through the playlist manager (load, expand, save) rather than
     * straight from the resource arrays.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Looked up lazily by setTrackTitle. Nulling it in playTrack and onStop forces a fresh lookup.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * True while the track-info dialog is open. Its OK button and its cancel listener clear it,
     * and onCreate reads it back to decide the load age.
     */
    boolean showingTrackInfo;
    /**
     * A single Toast reused by setRepeatMode and setShuffleMode, so repeated taps update the
     * message on screen instead of queueing new toasts.
     */
    private Toast toast = null;
    private int pendingSeekX = -536870913;
    private int pendingSeekY = -536870913;
    /**
     * Last toolbar swatch colour reported by the base class; a report of -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * When true, refreshEpisodes or audioConnection plays track 0 once both the playlist and the
     * service are available, and then clears the flag. onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;


    /**
     * serviceBinding is raised when bindService is called and serviceBound when audioConnection
     * connects. onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the matching context-menu actions. canShare also decides whether
     * onEpisodeContextMenu adds a share entry at all.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible icon; otherwise it
     * removes the item.
     */
    private boolean showShareAction = false;

    /**
     * Visibility to apply on the next blink. It flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Each run of this runnable shows or hides the current-time text and then flips blinkVisible,
     * so successive runs make the time blink. Before the view has been looked up, a run does
     * nothing.
     */
    private Blinker blinker = new Blinker(new Runnable() { public void run() {
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }});

    /**
     * Constructed with no arguments while the activity is created on the main thread, so it posts
     * to the UI thread. showTrackInfo and the error reporters use it to get from a worker callback
     * back to the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; it stays -1 when no default display is available.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when the extra is absent.
     * It is played once both the service and the playlist are ready, then reset to -1 so the track
     * plays only once.
     */
    private int autoPlayTrack = -1;


    /**
     * Defers to the shared parent checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast25887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * -1 means the theme colour has not been looked up. The share actions pass it to
     * ThemeUtil.getLabel when they have no better text.
     */
    int themeColor = -1;
    /**
     * Sets up the list, restores dialog and status state after a recreation, and obtains the
     * playlist. If the playlist manager is idle, an expandable list is requested from it and a
     * fixed list is built here from resources. If the manager is busy, only flags and the refresh
     * spinner are set and PlaylistManagerReceiver supplies the list later. Both services are bound
     * in onStart, so audioService is still null throughout this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast25887_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes don't change its own size, so it can skip
        // re-measuring itself on each update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Always true here, since the field starts at -1 for every new instance; the theme colour
        // is looked up once per instance.
        if (themeColor == -1)
        {
            themeColor = ThemeUtil.getColor(this);
        }

        Intent intent;
        boolean restoringTrackInfo = false;
        // After a recreation, reads back what onSaveInstanceState wrote. The keys must match the
        // ones written there, including "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means an info fetch was still running when the state was
            // saved.
            restoringTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle puts a saved status such as an error message back on screen and stores
            // it in statusText again.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // An intent without the "AutoPlayTrack" extra yields -1, which means no automatic
        // playback.
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Idle manager: onCreate decides the playlist now. Busy manager: a load or expansion is
        // already on its way, so the result is left to arrive as a broadcast and is not requested
        // twice.
        if (!Podcast25887_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // An expandable list can be refreshed, so the options menu keeps its refresh
                // entry.
                needRefreshAction = true;
                // The age limit is one day. While track info is being shown or restored, the
                // manager is asked with an age of 0 instead.
                loadPlaylist(restoringTrackInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // The fixed list comes from four resource arrays that must line up by index: the
                // file, title, description and type name at index t together make track t.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.title = "Podcast25887/podcast_playlist_0";
                builder.buildStatus = Playlist.PlaylistBuilder.BuildStatus.UNEXPANDED;

                final Resources resources = getResources();
                final String[] files = resources.getStringArray(R.array.Podcast25887_track_files);
                final String[] titles = resources.getStringArray(R.array.Podcast25887_track_titles);
                final String[] descriptions = resources.getStringArray(R.array.Podcast25887_track_descriptions);
                final String[] typeStrings = resources.getStringArray(R.array.Podcast25887_track_types);
                // tracks stays null unless the arrays pass the check below. In that case the
                // playlist is still built and marked COMPLETE, only without a track list.
                builder.tracks = null;
                builder.buildStatus = Playlist.PlaylistBuilder.BuildStatus.UNEXPANDED;

                // A break out of this label skips the timestamp and the COMPLETE status set at its
                // end.
                build:
                {
                    // All four arrays must exist and have the same length. For example, three
                    // files with two titles produce no tracks at all rather than a partial list.
                    if (files != null && titles != null && descriptions != null && typeStrings != null &&
                            files.length == titles.length && files.length == descriptions.length &&
                            files.length == typeStrings.length)
                    {
                        builder.tracks = new ArrayList<>(files.length);
                        for (int t = 0, count = files.length; t < count; ++t)
                        {
                            if (builder.buildStatus == Playlist.PlaylistBuilder.BuildStatus.CANCELLED)
                                break build;

                            String file = files[t];
                            // Each type string must be the exact name of an AudioItem.ItemKind
                            // constant, because valueOf throws IllegalArgumentException for any
                            // other text.
                            AudioItem.ItemKind kind = AudioItem.ItemKind.valueOf(typeStrings[t]);
                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.file = file;
                            itemBuilder.title = titles[t];
                            itemBuilder.description = descriptions[t];
                            itemBuilder.kind = kind;
                            AudioItem item = itemBuilder.build();
                            builder.tracks.add(item);
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.buildStatus = Playlist.PlaylistBuilder.BuildStatus.COMPLETE;
                }

                // The title, source, modes and id set here are the same ones expandPlaylist sets,
                // so a list built here and one expanded by the manager carry the same identity
                // fields.
                builder.source = Playlist.PlaylistSource.MANUAL;
                // Neither playlist nor audioService is set yet in onCreate, so getShuffleMode
                // gives SEQUENTIAL here.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.playlistId = "cloud.torviria.sayedmetwally.Podcast25887_Episode";
                playlist = builder.build();

                // Creates the adapter for the new list. audioService is still null, so the
                // auto-play part of refreshEpisodes does not run yet.
                refreshEpisodes();
            }
        }
        else
        {
            // Expandability is read here only on a fresh start; after a recreation the saved flags
            // are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the spinner starts now and is stopped by the
            // PLAYLIST_EXPANDED or ERROR broadcast.
            if (Podcast25887_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // While this screen is in front, the hardware volume keys change the music stream that
        // playback uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time; without a default display it stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Wraps createPlayIntent in a PendingIntent that starts the service. PendingIntents that
     * differ only in extras count as the same, and with flags 0 an existing one keeps its old
     * extras. Callers therefore pass a fresh request code, such as RequestIdGenerator.next(), for
     * every distinct track.
     */
    static PendingIntent createPlayPendingIntent(
            Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY command for AudioService with the track index, player type 2, the playlist
     * id when a list is given, the manager's action prefix and the title if it is non-empty. It
     * also attaches, under PLAYLIST_LOAD_INTENT, a PendingIntent that loads
     * Podcast25887_playlist.json through the manager.
     */
    private static Intent createPlayIntent(
            Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent(
                "cloud.torviria.sayedmetwally.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        intent.putExtra("cloud.torviria.sayedmetwally.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("cloud.torviria.sayedmetwally.extra.PLAYLIST_ID", playlist.playlistId);

        intent.putExtra(
                "cloud.torviria.sayedmetwally.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast25887_PlaylistManager.getActionPrefix());

        // A null or empty title leaves the TITLE extra out rather than sending an empty string.
        if (title != null && !title.isEmpty())
            intent.putExtra("cloud.torviria.sayedmetwally.extra.TITLE", title);

        Intent loadIntent = Podcast25887_PlaylistManager.createLoadIntent(
                context,
                "Podcast25887_playlist.json");

        // A fresh request code keeps this load PendingIntent from being merged with one made
        // earlier.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context,
                RequestIdGenerator.next(),
                loadIntent,
                0);

        intent.putExtra("cloud.torviria.sayedmetwally.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * "Podcast" lowercased plus "_event" gives "podcast_event".
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * True only when the service is bound, this screen has a playlist and that playlist matches
     * the one the service holds. Broadcast handling and the previous and next buttons depend on
     * it.
     */
    private boolean isPlayingThisPodcast()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the share text for an item inside the listening_to string. A titled item becomes
     * "title (details) file", where details joins artist, album and a short date, using whichever
     * are present and separating them with ", ". For example, title "Ep 1" with album "S1" and no
     * artist or date gives "Ep 1 (S1) " followed by the file. An untitled item gives only its
     * file, and a null item gives an empty description.
     */
    private String describeItem(AudioItem item)
    {
        String trackDescription = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasArtist || hasAlbum || hasDate)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasDate)
                            details += ", " +
                                    DateUtils.formatDateTime(
                                            this,
                                            DateParser.parse(date).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasDate)
                            details += ", " +
                                    DateUtils.formatDateTime(
                                            this,
                                            DateParser.parse(date).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else // hasDate must be true
                    {
                        details += DateUtils.formatDateTime(
                                this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = details + ")";
                }

                // title is non-empty at this point, so a space always separates it from the file.
                trackDescription = (title.length() > 0 ? title + " " : title) + item.file;
            }
            else
            {
                String file = item.file;
                if (file != null && file.length() > 0)
                {
                    trackDescription = item.file;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Records the request as pending, then applies it at once if write-external-storage is already
     * granted. Otherwise it requests the permission, first through a rationale dialog when Android
     * asks for one, and uses the type as the request code so onRequestPermissionsResult can finish
     * the job. The pending pair is cleared once the sound has been applied and also on any
     * refusal, but is kept while a permission request is outstanding.
     */
    private void setAsSound(int type, int track)
    {
        pendingType = type;
        pendingTrack = track;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType (1, 2 or 3) becomes the request code so that
                                        // the result handler can map it back to a sound type.
                                        ActivityCompat.requestPermissions(
                                                Podcast25887.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
                return;
            }
        }

        // 1, 2 and 3 map to the ringtone, notification and alarm types. Any other type applies
        // nothing, yet still clears the pending pair.
        switch (type)
        {

            case 1:
                applySound(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                applySound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                applySound(track, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Explains why the write-settings permission is needed. On OK it opens the system screen that
     * grants that permission to this package, using request code 50; onActivityResult then
     * continues with the pending pair. The cancel button and dismissing the dialog both clear the
     * pair.
     */
    private void setAsWriteSettings(int type, int track)
    {
        pendingType = type;
        pendingTrack = track;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // write-settings switch.
                                intent.setData(Uri.parse("package:cloud.torviria.sayedmetwally"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Builds an OK/Cancel dialog. Both buttons share one listener, which tells them apart by the
     * button argument; a back press or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from setAsSound and stand for the three sound types. On a grant,
     * the pending track is applied with the matching RingtoneManager type. The pending pair is
     * cleared afterwards whatever the outcome, even for codes handed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {

            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Code 50 comes back from the write-settings screen. The permission is read again rather than
     * taken from resultCode; if it is now allowed, the request resumes through setAsSound, which
     * may still ask for storage access. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) // returned from the write settings screen
        {
            if (canWriteSettings())
            {
                // Both values must still be set. After a recreation they are back at -1, since
                // they are not saved, and nothing happens.
                if (pendingType != -1 && pendingTrack != -1)
                {
                    setAsSound(pendingType, pendingTrack);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The screen uses the audio_main layout, which must contain the recycler, contentAdLayout,
     * track_title and time_current views looked up in this class.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * After the base class's delayed ad load, the banner is loaded again into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch so its completion code does not act on a destroyed screen,
     * and drops the item and service references.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Opens the episode screen for the tapped row. The playlist travels through the manager's
     * static current-playlist slot rather than in the intent, and the launch is wrapped in an
     * IntentLauncher passed to the interstitial ad manager. Negative positions, such as
     * RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onEpisodeClick(int position)
    {
        if (position < 0)
            return;

        final Intent intent = new Intent(this, Podcast25887_Episode.class);

        // If an episode screen is already in the back stack, the activities above it are cleared
        // instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast25887_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.showInterstitial(
                this,
                new IntentLauncher(this, intent));
    }

    /**
     * Builds a row's context menu. Every entry uses the track position as its item id and an
     * action constant as its group id, which is how onContextItemSelected decodes the choice.
     * Without a bound cache service only the share entry can appear. With one, tracks that need a
     * download get download, stream and cancel choices, and the rest get play, pause, stop, rewind
     * and delete.
     */
    @Override
    public void onEpisodeContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getTrack(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                // A track plays without a download when there is no item, the item is not remote,
                // it is local, or it is already cached. Those tracks get play, pause, stop, rewind
                // and delete. Other remote tracks get the download and stream choices.
                boolean playableWithoutDownload = item == null ||
                        !item.isRemote() ||
                        item.isLocal() ||
                        audioCacheService.hasFile(item.file);

                // Remote tracks that are not yet cached get choices based on their download state
                // in the cache service.
                if (!playableWithoutDownload)
                {
                    if (downloadEnabled)
                    {
                        // Download is offered only when the track is not queued, downloading,
                        // downloaded or playing, and "download and play" is also withheld while it
                        // streams.
                        CacheItem.CacheState downloadState = audioCacheService.getStatus(item.file);
                        boolean downloadable = downloadState != CacheItem.CacheState.QUEUED &&
                                downloadState != CacheItem.CacheState.DOWNLOADING &&
                                downloadState != CacheItem.CacheState.DOWNLOADED &&
                                downloadState != CacheItem.CacheState.PLAYING;
                        if (downloadable)
                        {
                            if (audioCacheService.getStatus(item.file) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(
                                        CONTEXT_DOWNLOAD_AND_PLAY_CATEGORY,
                                        position,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(
                                    CONTEXT_DOWNLOAD_CATEGORY,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancelling is offered only during an active download.
                    if (audioCacheService.getStatus(item.file) == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(
                                CONTEXT_CANCEL_DOWNLOAD_CATEGORY,
                                position,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming stays available while a download is only queued, but not while it
                    // streams, downloads, is downloaded or plays.
                    CacheItem.CacheState streamState = audioCacheService.getStatus(item.file);
                    boolean streamable = streamState != CacheItem.CacheState.STREAMING &&
                            streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED &&
                            streamState != CacheItem.CacheState.PLAYING;
                    if (streamable)
                    {
                        menu.add(
                                CONTEXT_STREAM_CATEGORY,
                                position,
                                0,
                                R.string.audio_context_menu_stream);
                    }

                    // The row is the current track only if the service holds this list and the
                    // list marks this position as current.
                    boolean isCurrentTrack = audioService != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(position);

                    if (isCurrentTrack && audioService.isPlaying())
                    {
                        menu.add(
                                CONTEXT_PAUSE_CATEGORY,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack &&
                            (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(
                                CONTEXT_STOP_CATEGORY,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
                        // Rewind is offered when playback is past the start. For a track that is
                        // not current, it is offered when the cache holds a saved resume position
                        // above 0; playTrack seeks to that position.
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(
                                    CONTEXT_RESTART_CATEGORY,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCachePosition(item.file) > 0)
                    {
                        menu.add(
                                CONTEXT_RESTART_CATEGORY,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Here the play state comes from playlist.playerState, which syncPlaylist
                    // copies from the service, rather than from the service itself.
                    boolean isPlaying = audioService != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(position);
                    AudioService.PlaybackState playerState = playlist.playerState;
                    // Play is offered unless this exact row is the current track and is already
                    // playing.
                    if (!isPlaying || playerState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(
                                CONTEXT_PLAY_CATEGORY,
                                position,
                                0,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlaying)
                    {
                        if (playerState == AudioService.PlaybackState.Playing ||
                                playerState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(
                                    CONTEXT_PAUSE_CATEGORY,
                                    position,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(
                                    CONTEXT_STOP_CATEGORY,
                                    position,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(
                                    CONTEXT_RESTART_CATEGORY,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCachePosition(item.file) > 0)
                    {
                        menu.add(
                                CONTEXT_RESTART_CATEGORY,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache actually holds a file for the track.
                    if (item != null && audioCacheService.hasFile(item.file))
                    {
                        menu.add(
                                CONTEXT_DELETE_CATEGORY,
                                position,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on the cache service, so it can be the only entry when that
            // service is not bound.
            if (canShare)
            {
                menu.add(
                        CONTEXT_SHARE_CATEGORY,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for context-menu entries; the item id carries the track position. The ringtone,
     * notification and alarm groups have the values 1, 2 and 3, the same as the sound type codes
     * used by setAsSound and the permission request codes.
     */
    private static final int CONTEXT_RINGTONE_CATEGORY = 1;
    private static final int CONTEXT_NOTIFICATION_CATEGORY = 2;
    private static final int CONTEXT_ALARM_CATEGORY = 3;
    private static final int CONTEXT_SHARE_CATEGORY = 4;

    private static final int CONTEXT_TRACK_INFO_CATEGORY = 6;

    private static final int CONTEXT_DOWNLOAD_AND_PLAY_CATEGORY = 11;
    private static final int CONTEXT_DOWNLOAD_CATEGORY = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_CATEGORY = 13;
    private static final int CONTEXT_STREAM_CATEGORY = 14;
    private static final int CONTEXT_PLAY_CATEGORY = 15;
    private static final int CONTEXT_PAUSE_CATEGORY = 16;
    private static final int CONTEXT_STOP_CATEGORY = 17;
    private static final int CONTEXT_RESTART_CATEGORY = 18;
    private static final int CONTEXT_DELETE_CATEGORY = 19;

    /**
     * Decodes a context-menu choice: the item id is the track position and the group id is the
     * action. Item id -1 and unknown groups go to the base class. Every known group returns true
     * even when its guard stops it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            String message;
            switch (item.getGroupId())
            {

                // With the write-settings permission, the request goes straight to setAsSound;
                // without it, the user is first sent to grant that permission. The notification
                // and alarm cases follow the same pattern.
                case CONTEXT_RINGTONE_CATEGORY:
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            setAsSound(1, position);
                        }
                        else
                        {
                            setAsWriteSettings(1, position);
                        }
                    }
                    break;

                case CONTEXT_NOTIFICATION_CATEGORY:
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            setAsSound(2, position);
                        }
                        else
                        {
                            setAsWriteSettings(2, position);
                        }
                    }
                    break;

                case CONTEXT_ALARM_CATEGORY:
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            setAsSound(3, position);
                        }
                        else
                        {
                            setAsWriteSettings(3, position);
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3. onPrepareDialog for that dialog
                // starts the actual fetch.
                case CONTEXT_TRACK_INFO_CATEGORY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null)
                        {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case CONTEXT_SHARE_CATEGORY:
                    if (canShare)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getTrack(position);
                            if (audioItem != null)
                            {
                                // describeItem wraps the text in listening_to. If the result is
                                // still empty, the label for the theme colour is used.
                                message = describeItem(audioItem);

                                if (message.length() == 0)
                                {
                                    message = getString(
                                            R.string.listening_to,
                                            ThemeUtil.getLabel(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Only remote, non-live tracks can be downloaded. A PendingIntent carrying the
                // PLAY command goes with the download, with the autoplay flag set. When the cache
                // service is not bound, the same request is sent to it as a DOWNLOAD intent with
                // FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras.
                case CONTEXT_DOWNLOAD_AND_PLAY_CATEGORY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null &&
                                audioItem.isRemote() &&
                                !audioItem.streamType.isLiveStream())
                        {
                            // A new request code per download keeps each track's play
                            // PendingIntent separate, as explained at createPlayPendingIntent.
                            int requestCode = RequestIdGenerator.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(
                                    this,
                                    playlist,
                                    position,
                                    audioItem.title,
                                    requestCode);
                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(
                                            audioItem.file,
                                            false,
                                            true,
                                            pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "cloud.torviria.sayedmetwally.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "cloud.torviria.sayedmetwally.extra.FROM_URI",
                                            audioItem.file);
                                    intent.putExtra(
                                            "cloud.torviria.sayedmetwally.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "cloud.torviria.sayedmetwally.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Same remote, non-live rule as above, but with autoplay off. A DOWNLOAD intent is
                // used when the cache service is not bound, and a direct call when it is.
                case CONTEXT_DOWNLOAD_CATEGORY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null &&
                                audioItem.isRemote() &&
                                !audioItem.streamType.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent(
                                        "cloud.torviria.sayedmetwally.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "cloud.torviria.sayedmetwally.extra.FROM_URI",
                                        audioItem.file);
                                intent.putExtra(
                                        "cloud.torviria.sayedmetwally.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.download(audioItem.file, false);
                            }
                        }
                    }
                    break;
                }

                // Play and stream both go through playTrack, which turns on cache use in the
                // service and resumes from the cached position when there is one.
                case CONTEXT_PLAY_CATEGORY:
                case CONTEXT_STREAM_CATEGORY:
                {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause is sent only when this row is the service's current track; for any other
                // row the choice does nothing.
                case CONTEXT_PAUSE_CATEGORY:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrent(position);
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Stop follows the same current-track rule as pause.
                case CONTEXT_STOP_CATEGORY:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrent(position);
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // For the current track, the service seeks to 0. For any track, the cache's saved
                // resume position is reset to 0 so a later playTrack starts from the beginning.
                // The list is then redrawn to show the reset.
                case CONTEXT_RESTART_CATEGORY:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrent(position);

                        boolean updateList = false;
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getFile(position), 0);
                            updateList = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getFile(position), 0);
                            updateList = true;
                        }

                        if (updateList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Needs both a playlist and a bound cache service; otherwise the choice does
                // nothing.
                case CONTEXT_CANCEL_DOWNLOAD_CATEGORY:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.file);
                        }
                    }
                    break;
                }

                // Removes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound. The DELETED broadcast then shows a toast.
                case CONTEXT_DELETE_CATEGORY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent(
                                        "cloud.torviria.sayedmetwally.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "cloud.torviria.sayedmetwally.extra.FROM_URI",
                                        audioItem.file);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(audioItem.file);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Marks the position as current, then starts playback only if the adapter has an item there
     * and audioService is set. The service receives this playlist, player type 2 and cache use,
     * plus a PLAY intent with the track index. When the cache knows a saved position (0 or more)
     * for the file, a SEEK_TO extra is added so playback resumes there.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(
                    "cloud.torviria.sayedmetwally.extra.TRACK_INDEX",
                    position);

            if (audioCacheService != null)
            {
                int cachePosition = audioCacheService.getCachePosition(audioItem.file);
                if (cachePosition >= 0)
                {
                    intent.putExtra("cloud.torviria.sayedmetwally.extra.SEEK_TO", cachePosition);
                }
            }

            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // If serviceBound is false at this point, the service is bound again using the same
            // PLAY intent.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the track is not a live stream, and that a ringtone is only set on a device
     * with a phone. Each failed check shows a toast and stops. If all pass, the item, the playlist
     * folder and the RingtoneManager type go to SetRingtoneService, which reports back through the
     * broadcasts SetRingtoneReceiver listens for.
     */
    private void applySound(int trackIndex, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getTrack(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.streamType.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                            "cloud.torviria.sayedmetwally.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    setRingtoneIntent.putExtra(
                            "cloud.torviria.sayedmetwally.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra(
                            "cloud.torviria.sayedmetwally.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setRingtoneIntent);
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; applySound, its only caller here, passes only the three supported
     * types.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        final String soundType;
        switch (ringtoneType)
        {

            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundType;
    }

    /**
     * Returns true when no TelephonyManager is available, so a missing service does not block
     * ringtones. Returns false only when the device reports PHONE_TYPE_NONE.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to load the saved Podcast25887_playlist.json, subject to the given age
     * limit. The answer arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast25887_PlaylistManager.class);
        intent.putExtra("cloud.torviria.sayedmetwally.PlaylistManager.extra.FILENAME", "Podcast25887_playlist.json");
        intent.putExtra("cloud.torviria.sayedmetwally.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Places an empty playlist with this screen's identity fields in the manager's static slot,
     * then asks the manager to expand it from the four resource arrays and save it afterwards. The
     * spinner starts here and is stopped by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast25887_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.title = "Podcast25887/podcast_playlist_0";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = "cloud.torviria.sayedmetwally.Podcast25887_Episode";
        Podcast25887_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("cloud.torviria.sayedmetwally.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25887_track_files);
        intent.putExtra("cloud.torviria.sayedmetwally.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25887_track_titles);
        intent.putExtra("cloud.torviria.sayedmetwally.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25887_track_descriptions);
        intent.putExtra("cloud.torviria.sayedmetwally.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25887_track_types);
        intent.putExtra("cloud.torviria.sayedmetwally.PlaylistManager.extra.FILENAME", "Podcast25887_playlist.json");
        intent.putExtra("cloud.torviria.sayedmetwally.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on the first call; on later calls it gives the existing adapter the new
     * playlist and, if bound, the cache service. It then restores the saved scroll position and
     * handles auto-play. A requested track plays only if the service is stopped, or paused on
     * another list, and the request is dropped either way. The pending track-0 play works the same
     * way. Nothing happens until both the playlist and the service exist.
     */
    private void refreshEpisodes()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new EpisodeAdapter(this, this, this, playlist, audioCacheService));
        }
        else
        {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheControl(audioCacheService);
                }

            }
        }

        restoreScroll();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending request, auto-play ends here; autoPlayPending is already false,
                // so skipping the reset below changes nothing.
                if (!autoPlayPending)
                    return;

                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentList))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * The playlist's mode wins, then the service's, and SEQUENTIAL applies when neither exists. A
     * playlist whose mode is null makes this return null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row index saved by saveScroll in this activity's private preferences; row 0
     * is used when nothing was saved.
     */
    private void restoreScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible. Alongside it, the
     * playlist's player state name and current index are saved. commit writes synchronously, so
     * the values are on disk before onPause returns.
     */
    private void saveScroll()
    {
        if (layoutManager != null)
        {
            int firstCompletelyVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION)
            {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null)
                    {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the answer is true. From
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving the scroll position here lets restoreScroll return to the same row the next time
        // the list is filled.
        saveScroll();

        retainingInstance = false;
    }

    /**
     * Looks the current-time view up on first use. If the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }
    /**
     * Shows the service's position on seekBar and in the time text, then posts itself again one
     * second later while playback continues. The loop therefore ends on its own when playback
     * stops, or when seekBar or the service is missing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() { public void run()
    {
        if (audioService != null)
        {
            if (seekBar != null)
            {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    }};

    /**
     * Dialog 2 is filled from the trackInfo fields: a missing title shows track_has_no_title, and
     * each other section's heading, divider and text are visible only when the value is non-empty
     * and GONE otherwise. Dialog 3 starts the fetch for trackInfoItem, choosing the task by the
     * kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // 2 is the track info dialog, 3 the progress dialog while the info is fetched
        if (id == 2)
        {
            // The fields are filled only while showingTrackInfo is set and the view exists;
            // otherwise the dialog keeps its previous content.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String label = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleTextView.setText(label);
                }

                // artist
                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeaderView != null)
                    {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeaderView != null)
                    {
                        artistHeaderView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // album
                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeaderView != null)
                    {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeaderView != null)
                    {
                        albumHeaderView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // year
                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeaderView != null)
                    {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeaderView != null)
                    {
                        yearHeaderView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // shoutcast info
                View shoutCastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutCastHeaderView != null)
                    {
                        shoutCastHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (shoutCastLineView != null)
                    {
                        shoutCastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutCastTextView != null)
                    {
                        shoutCastTextView.setText(trackInfoShoutcast);
                        shoutCastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutCastHeaderView != null)
                    {
                        shoutCastHeaderView.setVisibility(View.GONE);
                    }

                    if (shoutCastLineView != null)
                    {
                        shoutCastLineView.setVisibility(View.GONE);
                    }

                    if (shoutCastTextView != null)
                    {
                        shoutCastTextView.setVisibility(View.GONE);
                    }
                }

                // description
                View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeaderView != null)
                    {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // which restores the saved trackInfoScrollY in a view that is tall enough.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable() { public void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }});
                        }
                    }
                }
                else
                {
                    if (descriptionHeaderView != null)
                    {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Live streams are asked for stream statistics, unless their file equals lastBadHtml,
            // in which case empty info is shown at once. Asset files are read through a descriptor
            // from the app's assets. Other files are read from their location by
            // ShoutcastInfoTask.
            AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.streamType.isLiveStream())
                {
                    if (isNewHtml(item.file))
                    {
                        trackInfoItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.file);
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    FileInfoCallback callback = new FileInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try
                        {
                            String file = item.file;
                            String folder = playlist.folder;
                            // The asset path puts the playlist folder in front of the file when
                            // the folder is non-empty: folder "audio" with file "a.mp3" gives
                            // "audio/a.mp3", and a null or empty folder gives "a.mp3".
                            String filename = folder != null && !"".equals(folder) ?
                                    folder + "/" + file :
                                    file;
                            assetInfoTask.execute(getAssets().openFd(filename));
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new AssetOpenErrorReporter(this, item));
                            }
                        }
                    }
                    else
                    {
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(callback);
                        infoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.file);
                    }
                }
            }
            else
            {
                // With no item to describe, an error reporter is posted instead of starting a
                // task.
                if (handler != null)
                {
                    handler.post(new NoTrackErrorReporter(this));
                }
            }
        }
    }

    /**
     * Called when the info is ready. The fetch state is cleared at once. The dialog work is posted
     * to the handler so that it runs on the UI thread wherever the call comes from: the progress
     * dialog is removed, the fields are filled, the scroll is reset to the top and the info dialog
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() { public void run()
            {
                // Dismisses the progress dialog and forgets it, so the next fetch builds a fresh
                // one.
                removeDialog(3);
                setTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.file);
            }});

        }
    }

    // Fills the track info fields from the item and, for live streams, the server statistics.
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        // Real stream info, meaning anything other than the StreamInfo.empty() instance, adds its
        // summary below the title after a blank line and lists status, current and unique
        // listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
        // cleared, so onPrepareDialog hides those sections for every item.
        String shoutcastText;
        if (info != null && info != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSummary().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSummary() :
                    item.title;
            // A status of 0 reads as offline; any other value reads as online.
            shoutcastText = getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True when the file is non-null and differs from lastBadHtml; a null file counts as not new.
     */
    private boolean isNewHtml(String file)
    {
        return file != null && !file.equals(lastBadHtml);
    }

    /**
     * Builds the managed dialogs, which are kept and reused until removeDialog is called. Dialog 2
     * holds the inflated info view, and its OK and cancel handlers clear showingTrackInfo so the
     * dialog is not reopened after a recreation. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {

            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only while a fetch task exists; the task is cancelled
                        // with interruption and the dialog is removed.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Accepts only read-write mounted storage, which setting a sound requires. CacheSyncTask also
     * accepts read-only mounts, since it only checks whether files exist.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view is expanded now. If not, progressWhenReady makes
     * onCreateOptionsMenu start the display once the item has been created.
     */
    private void startRefreshing()
    {
        boolean needProgressWhenReady = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            needProgressWhenReady = false;
        }
        progressWhenReady = needProgressWhenReady;
    }

    /**
     * Collapses the refresh action view if the item exists and cancels any deferred start.
     */
    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Records that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Writes the state that onCreate reads back. trackInfoItem is written only while a fetch runs,
     * so its presence tells onCreate that a fetch was interrupted. The scroll offset is read from
     * the live view only while the info dialog is open; when the key is absent, onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }
    /**
     * Reads the default play mode, binds AudioService with a START intent and binds
     * AudioCacheService, or, if the cache service is still bound, reloads its files. It then
     * registers the four local receivers for cache, player, ringtone and playlist-manager
     * broadcasts. The null checks on the receivers keep a second onStart from registering them
     * twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        Intent intent;
        // Skipped while bound or while a bind is in flight.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            intent = new Intent(
                    "cloud.torviria.sayedmetwally.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("cloud.torviria.sayedmetwally.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            intent = new Intent(
                    "cloud.torviria.sayedmetwally.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // The same file selection and merge as in cacheConnection. Their LOADED broadcasts,
            // for either file, trigger startCacheSync.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast25887_cache.dat");
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("cloud.torviria.sayedmetwally.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("cloud.torviria.sayedmetwally.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.sayedmetwally.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.sayedmetwally.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.sayedmetwally.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.sayedmetwally.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("cloud.torviria.sayedmetwally.SetRingtoneService.RINGTONE_SET");
            filter.addAction("cloud.torviria.sayedmetwally.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Overridden with an empty body, so the base class's handling of this callback does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Releases everything onStart set up. An expandable playlist is saved unless the manager is
     * already saving or expanding, the sync task is cancelled, the audio service is unbound, and
     * the adapter loses the cache service before it is unbound. A cache save is triggered, all
     * four receivers are removed, view references are dropped and the spinner stops.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
                !Podcast25887_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter stops using the cache service before the reference is cleared below.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheControl(null);
        }

        AudioCacheService.triggerSave(this, audioCacheService);
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * The manager reads the list to save from its static current-playlist slot, so that slot is
     * set just before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast25887_PlaylistManager.class);
        saveIntent.putExtra("cloud.torviria.sayedmetwally.PlaylistManager.extra.FILENAME", "Podcast25887_playlist.json");
        Podcast25887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Inflates the options menu. The share item is kept as an always-visible icon only when
     * showShareAction is set. The refresh item is kept only when needRefreshAction is set, is
     * stored in refreshItem, and starts a deferred progress display now that it exists. The base
     * class's three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem shareItem;

        if (showShareAction)
        {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The "go to current track" entry is visible only when the service holds this list and the
     * list has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (samePlaylist && currentTrack != -1)
                {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu: shuffle and repeat modes, stop, refresh, jump to the current
     * track, share and preferences. Handled ids return true; the repeat entries return true only
     * when a playlist exists, and unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = false;
        switch (item.getItemId())
        {

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = true;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, so the list returns to the same row after the
                // refreshed playlist arrives.
                saveScroll();

                expandPlaylist();
                success = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The jump opens the episode screen, with the list passed through the manager slot,
            // only when the service holds this list and a track is current; otherwise it shows
            // no_current_track.
            case R.id.goto_current_track:
            {
                int currentTrack = -1;
                boolean samePlaylist = false;
                if (playlist != null && audioService != null)
                {
                    samePlaylist = playlist.matches(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }
                if (samePlaylist && currentTrack != -1)
                {
                    Intent intent = new Intent(this, Podcast25887_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast25887_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                success = true;
                break;
            }

            // Share text comes from the service's current track title, unless it is the no_track
            // placeholder, followed by the file. Without a service track it describes the
            // playlist's current track, and as a last resort it uses the theme label.
            case R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.file;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeItem(playlist.getCurrentTrack());
                }

                if (message.length() == 0)
                {
                    message = getString(
                            R.string.listening_to,
                            ThemeUtil.getLabel(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                success = true;
                break;
            }

            case R.id.preferences:
            {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                success = true;
                break;
            }
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and to this list, stores its enum name under REPEAT_MODE in
     * the preferences file named "cloud.torviria.sayedmetwally.SoundBoardActivity", and shows the
     * reused toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "cloud.torviria.sayedmetwally.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The service's playlist and this screen's take the new mode; a message is shown in the reused
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The service's list is changed in place. Unlike the repeat mode, shuffle is not written
        // to preferences.
        if (audioService != null && audioService.getPlaylist() != null)
        {
            audioService.getPlaylist().shuffleMode = shuffleMode;
        }
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Handles the player buttons. Play hands this list to the service and starts the current
     * index, or 0 when there is no playlist. Pause and stop send the service's actions. Previous
     * and next move the service while it plays this podcast; otherwise they only move the list's
     * selection and redraw it. The indicators toggle shuffle and cycle the repeat mode, showing a
     * toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("cloud.torviria.sayedmetwally.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("cloud.torviria.sayedmetwally.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPodcast())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPodcast())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.TrackAdvance.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // SEQUENTIAL turns shuffle on; any other value, including null, turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing playlist
                // or a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * A swatch colour of -1 leaves toolbarColor unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int darkColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
        }
    }

    /*
      Brings the given playlist in line with the one held by the audio service
      and hands it to the service.
    */
    private void syncPlaylist(Playlist playerList)
    {
        // Does nothing without a bound service or a list. If the service holds a list that is
        // neither equal to nor matching playerList, the method returns and the service keeps its
        // own list. Otherwise the service receives playerList, with the current index and play
        // state taken from the service when it had a list.
        if (audioService != null && playerList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // The lists count as equal when they are the same object, or when every listed
                // field matches, with ObjectsCompat.equals treating two nulls as equal. A null
                // playlist field is never equal.
                boolean equalLists = playlist == servicePlaylist;
                // A null playlist field leaves equalLists false unless the service's list is null
                // too, and that case never reaches this point.
                if (!equalLists && playlist != null)
                {
                    equalLists = ObjectsCompat.equals(servicePlaylist.link, playlist.link) &&
                            ObjectsCompat.equals(servicePlaylist.playlistId, playlist.playlistId) &&
                            ObjectsCompat.equals(servicePlaylist.source, playlist.source) &&
                            ObjectsCompat.equals(servicePlaylist.folder, playlist.folder) &&
                            ObjectsCompat.equals(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
                            ObjectsCompat.equals(servicePlaylist.updated, playlist.updated) &&
                            ObjectsCompat.equals(servicePlaylist.repeatMode, playlist.repeatMode) &&
                            ObjectsCompat.equals(servicePlaylist.imageUrl, playlist.imageUrl) &&
                            ObjectsCompat.equals(servicePlaylist.tracks, playlist.tracks) &&
                            ObjectsCompat.equals(servicePlaylist.title, playlist.title);
                }

                if (!equalLists)
                {
                    // A list that doesn't match the service's is left untouched, so the service
                    // keeps playing what it has.
                    if (!servicePlaylist.matches(playerList))
                    {
                        return;
                    }

                    int selected = servicePlaylist.getCurrentIndex();

                    // if the selected item differs from the track being played, select the played track
                    if (selected == -1 ||
                            !AudioItem.areSame(servicePlaylist.getTrack(selected), audioService.getCurrentItem()))
                    {
                        // The playing item is looked for in playerList, first by equals and then
                        // by file. For example, if the service's index is 2 but the item now sits
                        // at index 4 of the new list, selected becomes 4. If it is not found,
                        // selected stays -1 and the current index is left as it was.
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null)
                        {
                            selected = -1;
                            if (playerList.tracks != null && trackItem != null)
                            {
                                int size = playerList.tracks.size();
                                for (int t = 0; t < size; t++)
                                {
                                    if (trackItem.equals(playerList.tracks.get(t)))
                                    {
                                        selected = t;
                                        break;
                                    }
                                }
                            }
                            if (selected == -1)
                            {
                                selected = playerList.indexOfFile(trackItem.file);
                            }
                        }
                        else
                        {
                            selected = -1;
                        }
                    }
                    if (playerList.isValidIndex(selected))
                    {
                        playerList.setCurrentIndex(selected);
                    }
                }

                // sync status as well
                playerList.playerState = audioService.getPlayerState();
            }

            // The service gets playerList even when it had no playlist before.
            audioService.setPlaylist(playerList);
            audioService.playerType = 2;
        }
    }

    /**
     * Only expandable playlists reload on restart. EXPANDED re-expands from the resource arrays.
     * SAVED reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        // Reads the manager's last recorded status and reloads only when it is EXPANDED or SAVED;
        // any other status leaves the current list in place.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistLoadStatus loadStatus =
                    Podcast25887_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistLoadStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (loadStatus == PlaylistLoadStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Reacts to cache broadcasts. LocalBroadcastManager delivers them on the main thread, so the
     * adapter can be redrawn directly. A status change redraws the list, a deletion of a file in
     * this playlist shows a toast, a load of either cache file starts a sync and a redraw, and an
     * error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "cloud.torviria.sayedmetwally.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "cloud.torviria.sayedmetwally.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                        playlist.indexOfFile(fromUri);
                }
            }
            else if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOfFile(fromUri);
                        if (index != -1)
                        {
                            Toast.makeText(
                                    Podcast25887.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(
                        "cloud.torviria.sayedmetwally.extra.FILENAME");
                if (filename != null)
                {
                    // Only the two cache files this screen uses trigger a sync. Loads of other
                    // files are ignored.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast25887_cache.dat"))
                    {
                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast25887.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs in the background and corrects the cache records for each track in the playlist. A
     * downloaded flag whose file is gone is cleared, a DOWNLOADED status is confirmed or reset to
     * NONE, and while the service is bound, queued downloads restart when online and play states
     * follow the player. It returns whether any record changed, and onPostExecute redraws the list
     * on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask() {}

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean needNotify = false;
            if (playlist != null && audioCacheService != null)
            {
                // Read-only storage counts as mounted here, because only the existence of files is
                // checked.
                boolean storageMounted = false;
                String status = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status))
                {
                    storageMounted = true;
                }

                boolean connected = ConnectivityChecker.isConnected();
                if (audioService != null)
                {
                    boolean playingThis = playlist.matches(audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is what each track is
                    // compared against for currentTrack.
                    AudioItem audioItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();

                    needNotify = false;
                    int trackCount = playlist.getTrackCount();
                    for (int t = 0; t < trackCount && !isCancelled(); ++t)
                    {
                        AudioItem item = playlist.getTrack(t);
                        if (item != null)
                        {
                            String file = item.file;
                            boolean currentTrack = item.isSame(audioItem);
                            if (audioCacheService.hasEntry(file))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(file);
                                // A flag claiming a download is cleared if storage is unmounted or
                                // the file is missing.
                                if (cacheItem.downloaded)
                                {
                                    if (!storageMounted || !isCached(file))
                                    {
                                        audioCacheService.setDownloaded(file, false);
                                        needNotify = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageMounted && isCached(file))
                                    {
                                        // it's on disk
                                        audioCacheService.setDownloaded(file, true);
                                    }
                                    else // it should be but isn't
                                    {
                                        audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    needNotify = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.status;
                                // Queued downloads of remote, non-live tracks restart only while
                                // connected. A PLAYING or STREAMING state left on a track the
                                // service is not playing becomes STOPPED.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.streamType.isLiveStream())
                                    {
                                        audioCacheService.download(item.file, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThis || !currentTrack))
                                {
                                    audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                    needNotify = true;
                                }
                            }

                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. When the player is neither, the
                            // record is left as it is.
                            if (playingThis && currentTrack)
                            {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(file, playState);
                                needNotify = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the download records are reconciled, and
                    // needNotify is set only for entries that actually changed.
                    needNotify = false;
                    int trackCount = playlist.getTrackCount();
                    for (int t = 0; t < trackCount && !isCancelled(); ++t)
                    {
                        AudioItem item = playlist.getTrack(t);
                        if (item != null)
                        {
                            String file = item.file;
                            if (audioCacheService.hasEntry(file))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(file);
                                if (cacheItem.downloaded)
                                {
                                    if (storageMounted && isCached(file))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(file, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageMounted && isCached(file))
                                    {
                                        // it's on disk
                                        audioCacheService.setDownloaded(file, true);
                                    }
                                    else // it should be but isn't
                                    {
                                        audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                }
                                needNotify = true;
                            }
                        }
                    }
                }
            }

            return needNotify;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The Boolean returned by doInBackground. A task cancelled after it finished redraws
            // nothing.
            Boolean needNotify = (Boolean) result;
            if (!isCancelled() && needNotify && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty and a
     * file exists at the path the service gives for it.
     */
    private boolean isCached(String file)
    {
        return audioCacheService != null &&
                file != null && file.length() > 0 &&
                new File(audioCacheService.getFilePath(file)).exists();
    }

    /**
     * Ignores every player broadcast unless the service is playing this podcast's list. A state
     * change redraws the rows, a position change updates the seek bar and time text, and an error
     * message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPodcast())
                return;

            if ("cloud.torviria.sayedmetwally.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("cloud.torviria.sayedmetwally.extra.STATE");
                intent.getIntExtra("cloud.torviria.sayedmetwally.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("cloud.torviria.sayedmetwally.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("cloud.torviria.sayedmetwally.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("cloud.torviria.sayedmetwally.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("cloud.torviria.sayedmetwally.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("cloud.torviria.sayedmetwally.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Storing the text in statusText lets onCreate show it again after a recreation. The view is
     * looked up on first use, and the text is only stored when the layout lacks that view.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("cloud.torviria.sayedmetwally.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("cloud.torviria.sayedmetwally.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Installs playlists delivered by the manager. Both the shuffle mode and whether the service
     * was on the old list are read before the field is replaced, so the old list's shuffle mode
     * carries over while repeat is reset to OFF. A loaded list is synced, shown and saved again;
     * an expanded one is synced and shown and the spinner stops. A failed load starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isCurrentList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local variable shadows the field, which is why the writes below go through
                // Podcast25887.this.
                Playlist playlist = Podcast25887_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Podcast25887.this.playlist = playlist;
                    Podcast25887.this.playlist.repeatMode = repeatMode;
                    Podcast25887.this.playlist.shuffleMode = shuffleMode;

                    // syncPlaylist has to run before refreshEpisodes so that the new list already
                    // carries the service's current index and player state when it is drawn.
                    syncPlaylist(Podcast25887.this.playlist);
                    refreshEpisodes();
                    savePlaylist();
                    if (isCurrentList)
                    {
                        audioService.setPlaylist(Podcast25887.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Because the expand request set SAVE_AFTER_EXPANDING, no savePlaylist call is
                // made here, unlike in the loaded case.
                Playlist playlist = Podcast25887_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Podcast25887.this.playlist = playlist;
                    Podcast25887.this.playlist.repeatMode = repeatMode;
                    Podcast25887.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Podcast25887.this.playlist);

                    refreshEpisodes();
                    if (isCurrentList)
                    {
                        audioService.setPlaylist(Podcast25887.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshing();
            }
            else if ("cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("cloud.torviria.sayedmetwally.Podcast25887.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("cloud.torviria.sayedmetwally.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status string that is not a PlaylistLoadStatus name.
                    // Only ERROR_EXPANDING stops the spinner.
                    PlaylistLoadStatus loadStatus = PlaylistLoadStatus.valueOf(status);
                    switch (loadStatus)
                    {

                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connect, gets the service through the LocalBinder. A service with no tracks is given this
     * list. A matching one has its list adopted, so this screen and the service share one object
     * with its current index and state. A cache sync then runs and any requested auto-play starts.
     * Unlike refreshEpisodes, auto-play here does not check whether the service is stopped.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Without a playlist yet, the auto-play and sync wait for refreshEpisodes or the
            // playlist broadcasts.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                else
                {
                    boolean equalLists = playlist.matches(servicePlaylist);
                    if (equalLists)
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                startCacheSync();
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Each call cancels the task of the call before and starts a new one, kept in cacheSyncTask,
     * which onStop cancels. AsyncTask.execute runs tasks one after another on its serial executor.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute();
        }
    }

    /**
     * When the cache service connects, it selects and merges the two cache files, turns on cache
     * use if the player holds this list, hands itself to the adapter and triggers a sync. On
     * disconnect the bound flag is cleared and the adapter is detached from it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast25887_cache.dat");

            if (audioService != null &&
                    playlist != null && playlist.matches(audioService.getPlaylist()))
            {
                audioService.setUseCache(true);
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheControl(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheControl = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheControl(null);
            }
        }
    };
}
