/*
 * Shows one podcast episode from the current playlist, with play and pause buttons, a seek bar,
 * time and cache-status text, and lets the user play, stream, download, cancel, delete, rewind,
 * stop or share it. onStart binds the playback service and the audio cache service and registers
 * three local broadcast receivers. onStop saves the cache, unbinds both services and unregisters
 * the receivers, so the service fields are only usable between those two calls. The displayed
 * track is held by playlist and trackIndex. loadTrack fills the views from that track, and
 * getCurrentFileName gives the file key that every receiver compares with broadcast extras to
 * ignore other tracks. Playback commands go out as service intents; cache actions call the bound
 * cache service directly, or send a service intent when it is not bound.
 */
package cloud.torviria.sayedmetwally;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast25887_Episode extends AndromoActivity
{
	/**
	 * When false, onCreateOptionsMenu removes the share item; no code in this class sets it to
	 * true.
	 */
	private boolean            shareEnabled = false;
	
	/**
	 * Receives the playback broadcasts registered in onStart and changes the controls only when a
	 * broadcast concerns the track shown on this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("cloud.torviria.sayedmetwally.broadcast.STATE_CHANGED".equals(action))
			{
				final String sPlaybackState = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.STATE");
				final int playerType        = intent.getIntExtra("cloud.torviria.sayedmetwally.extra.PLAYER_TYPE", 0);
				final AudioItem playingItem = intent.getParcelableExtra("cloud.torviria.sayedmetwally.extra.CURRENT_ITEM");
				// The new state is applied only when it comes from player type 2, the playing item
				// is this playlist's current track, and that track is the displayed one. Any other
				// state change, such as another track or player starting, resets the seek bar,
				// shows the play button and stops the blink.
				if ((playerType == 2) && (playlist != null) && (playingItem != null) && (playlist.getCurrentIndex() == trackIndex) && (playingItem.isSame(playlist.getCurrentTrack())))
				{
					// valueOf throws IllegalArgumentException for an extra that is not an exact
					// PlaybackState name, and NullPointerException when the extra is missing.
					setPlaybackState(AudioService.PlaybackState.valueOf(sPlaybackState));
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(sPlaybackState);
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						// Once playback starts, the "go to current track" item may need to appear
						// or disappear, so its visibility is checked again.
						updateGotoMenu();
					}
				}
				else
				{
					resetProgress();
					showPlayPause(false);
					stopBlink();
				}
			}
			else if ("cloud.torviria.sayedmetwally.broadcast.POSITION_CHANGED".equals(action))
			{
				final String filePath = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILE");
				// Positions for other files are ignored, and a null or empty path never matches.
				if (isCurrentFile(filePath))
				{
					final int currentPosition = intent.getIntExtra("cloud.torviria.sayedmetwally.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						// The position extra, default 0, goes straight into the seek bar. It must
						// be in the same unit as the bar's max, which comes from the service
						// duration or from the item duration times 1000 in loadTrack.
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					// Storing the position in the cache lets restoreProgress and setupSeekBar show
					// it again when the track is reopened while it is not playing.
					if (audioCache != null)
						audioCache.setPosition(filePath, currentPosition);
				}
			}
			else if ("cloud.torviria.sayedmetwally.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The now-playing text is not shown on this screen.
			}
			else if ("cloud.torviria.sayedmetwally.broadcast.TRACK_CHANGED".equals(action))
			{
				// A missing index arrives as -1. loadTrack only changes the view when the playlist
				// returns an item for the index it is given.
				final int newTrackIndex = intent.getIntExtra("cloud.torviria.sayedmetwally.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex)
					loadTrack(newTrackIndex);
			}
			else if ("cloud.torviria.sayedmetwally.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the playback service is bound.
				if (audioService != null)
				{
					setStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Plays the displayed track in the play mode that onStart reads from preferences.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View clickedView)
		{
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The pause takes effect only when the service is on the displayed track of this playlist; see
	 * pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View clickedView)
		{
			pausePlayback();
		}
	}

	/**
	 * Follows download progress, cancellation and errors for the displayed episode's file;
	 * broadcasts about other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("cloud.torviria.sayedmetwally.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String sFromUri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
				if ((sFromUri != null) && (sFromUri.length() > 0))
				{
					if (sFromUri.equals(getCurrentFileName()))
					{
						final long progressBytes = intent.getLongExtra("cloud.torviria.sayedmetwally.extra.PROGRESS_BYTES", 0);
						final long totalBytes    = intent.getLongExtra("cloud.torviria.sayedmetwally.extra.TOTAL_BYTES", 0);
						// A total of 0 means the size is unknown, so only the byte count is shown
						// and the progress bar is left as it is. With a known total of, say, 1000
						// bytes and 300 received, both the text and the bar are updated.
						if (totalBytes > 0)
						{
							setStatusText(TimeFormatter.formatDownloadProgress
							(
								context,
								progressBytes,
								totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)
							));
							// Both counts go through scaleBytes before reaching the ProgressBar,
							// which takes int values. updateDownloadProgress hides the bar once
							// progress reaches total.
							updateDownloadProgress(TimeFormatter.scaleBytes(progressBytes), TimeFormatter.scaleBytes(totalBytes));
						}
						else
						{
							setStatusText(TimeFormatter.formatDownloadBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						// Progress changes the cache state of the file, so the download, cancel
						// and delete menu items are checked again.
						updateCacheMenu();
					}
				}
			}
			else if ("cloud.torviria.sayedmetwally.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
				{
					setStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenu();
				}
			}
			else if ("cloud.torviria.sayedmetwally.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
				{
					final String errorMessage = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is shown in place of the generic
					// error status.
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenu();
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts about the displayed file, keeping status text, menu items
	 * and saved progress in step with the cache.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFilename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILENAME");
				// Only a load of one of the two cache files that this screen selects and merges
				// triggers a menu update.
				if ((cacheFilename != null) && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast25887_cache.dat")))
					updateCacheMenu();
			}
			else if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						updateCacheMenu();
					}
				}
			}
			else if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.torviria.sayedmetwally.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
				{
					// A finished download and a file already in cache are handled the same way:
					// the progress bar is hidden, the status becomes DOWNLOADED, and that status
					// is saved.
					hideDownloadProgress();
					updateCacheMenu();
					setStatus(CacheItem.CacheState.DOWNLOADED);
					// saveProgress stores the service's current position together with the status
					// when the playback service is bound, and only the status otherwise.
					saveProgress(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
			}
			else if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
				{
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// Show the "deleted" status briefly, then restore the regular status
						handler.postDelayed
						(
							new Runnable()
							{
								@Override
								public void run()
								{
									// Restores the status by priority: a playing service wins,
									// then a paused one, then whatever the cache reports for the
									// file. With neither service bound the "deleted" text stays.
									if (audioService != null)
									{
										if (audioService.isPlaying())
											setStatus(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatus(CacheItem.CacheState.PAUSED);
										else if (audioCache != null)
											setStatus(audioCache.getStatus(getCurrentFileName()));
									}
									else if (audioCache != null)
										setStatus(audioCache.getStatus(getCurrentFileName()));
									// The menu is checked again after the delay because delete no
									// longer applies to a removed file.
									updateCacheMenu();
								}
							},
							4500
						);
					}
					// The toast appears at once, independent of the delayed status restore.
					Toast.makeText(Podcast25887_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
				{
					setStatus(CacheItem.CacheState.CANCELLED);
					updateCacheMenu();
				}
			}
			else if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileName())))
				{
					final String errorMessage = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						setStatus(CacheItem.CacheState.ERROR);
					updateCacheMenu();
				}
			}
			else if ("cloud.torviria.sayedmetwally.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final String fileName = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName())))
				{
					final String sCacheState = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.STATUS");
					if (sCacheState != null)
					{
						// valueOf throws for a status extra that is not a CacheState name; a null
						// extra is skipped by the check above.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(sCacheState);
						setStatus(cacheState);
						updateCacheMenu();
					}
				}
			}
		}
	}

	/**
	 * Item ids for the episode context menu, matched in onContextItemSelected; they only need to
	 * be distinct from each other.
	 */
	private static final int		CONTEXTMENU_PLAY					= 15;
	private static final int		CONTEXTMENU_STREAM					= 14;
	private static final int		CONTEXTMENU_PAUSE					= 16;
	private static final int		CONTEXTMENU_STOP					= 17;
	private static final int		CONTEXTMENU_REWIND					= 18;
	private static final int		CONTEXTMENU_DOWNLOAD_AND_PLAY		= 11;
	private static final int		CONTEXTMENU_DOWNLOAD				= 12;
	private static final int		CONTEXTMENU_CANCEL_DOWNLOAD		= 13;
	private static final int		CONTEXTMENU_DELETE					= 19;
	/**
	 * Gates the download items in the context menu and the download, cancel and delete options in
	 * onPrepareOptionsMenu; no code here sets it to true.
	 */
	private static boolean			downloadsEnabled					= false;
	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
	 */
	private static final String	TRACK							= "Track";
	private LocalBroadcastManager localBroadcast;
	/**
	 * Playlist shown on this screen. audioConnection may replace it with the service's own
	 * instance when the two match.
	 */
	private Playlist	playlist;
	/**
	 * Options menu items captured in onCreateOptionsMenu and toggled later by updateGotoMenu,
	 * updateCacheMenu and onPrepareOptionsMenu; they are null until the menu is created.
	 */
	private MenuItem                gotoItem, downloadItem, cancelItem, deleteItem;
	/**
	 * Looked up lazily through getSeekBar or setupSeekBar. onStop clears it, which also ends the
	 * progressUpdater loop.
	 */
	private SeekBar					seekBar;
	/**
	 * Looked up lazily on first use. onStop clears statusText so that it is looked up again after
	 * a restart.
	 */
	private TextView				timeCurrent, timeTotal, statusText;
	private int toolbarColor;
	/**
	 * Defaults to STREAM and is overwritten from preferences on every onStart.
	 */
	private PlayMode 		playMode         = PlayMode.STREAM;
	/**
	 * binding is true from bindService until the connection arrives; bound is true once it has
	 * connected. Together they stop onStart from binding twice.
	 */
	private boolean                			serviceBinding, serviceBound;
	private boolean                			cacheBinding, cacheBound;
	/**
	 * -1 means no track is loaded. Only loadTrack sets it, and only when the playlist has an item
	 * at the index.
	 */
	private int trackIndex = -1;
	/**
	 * Created on the thread that constructs the activity, so the delayed status restore after a
	 * delete runs on that same thread.
	 */
	private final Handler			handler							= new Handler();
	private static ParentChecker	parentChecker					= new ParentChecker();
	/**
	 * Default color for control text and icons, used until applyToolbarColor takes one from the
	 * theme or the toolbar swatch.
	 */
	private int textColor							= 0xdfffffff;
	private ProgressBar				downloadProgress;
	private View                    buttonsView;
	/**
	 * The visibility that the next blinker tick applies to the current-time text.
	 */
	private boolean	blinkVisible;
	private ImageButton playButton, pauseButton;
	private AudioServiceReceiver         audioReceiver;
	private FileDownloaderReceiver     downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioService		audioService;
	private AudioCacheService	audioCache;
	private PlayClickListener playClick = new PlayClickListener();
	private PauseClickListener pauseClick = new PauseClickListener();
	
	/**
	 * Position of the parent podcast activity in activity_000_classes, or -1 when it is not found;
	 * computed once in onCreate.
	 */
	int parentIndex = -1;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast25887_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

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
	public void onBackPressed()
	{
		// finish runs before the default back handling, so the activity closes even if the base
		// class handles back in its own way.
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the items added in onCreateContextMenu. Every listed id returns true, so the event
	 * counts as consumed even when a guard skips the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case CONTEXTMENU_STREAM :
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case CONTEXTMENU_PLAY :
				playTrack(playMode);
				getActivityTitleForAnalytics();
				return true;
			case CONTEXTMENU_STOP :
				// Stop is sent whenever the service holds this screen's playlist, even when it is
				// on another track.
				if (isPlaylistPlaying())
				{
					Intent audioServiceIntent = new Intent("cloud.torviria.sayedmetwally.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioServiceIntent);
				}
				return true;
			case CONTEXTMENU_PAUSE :
				if (isPlayingCurrent())
				{
					pausePlayback();
				}
				return true;
			case CONTEXTMENU_REWIND :
				// Seeks the service to 0 and clears the stored position of the service's current
				// track, which may not be the displayed one. The seek bar is reset only when it is
				// the displayed track.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if ((audioCache != null) && (playlist != null))
					{
						final AudioItem audioItem = playlist.getCurrentTrack();
						if (audioItem != null)
							audioCache.setPosition(audioItem.file, 0);
					}
					if ((getSeekBar() != null) && isPlayingCurrent())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case CONTEXTMENU_DOWNLOAD_AND_PLAY :
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getTrack(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code keeps this PendingIntent distinct from others made
						// for the same component, so the system does not hand back an earlier one
						// with older extras.
						int requestCode    = RequestIdGenerator.next();
						PendingIntent pendingIntent = Podcast25887.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						// With the cache bound the download starts directly with autoplay.
						// Otherwise the same request goes to the cache service as a DOWNLOAD
						// intent with the AUTOPLAY extras.
						if (audioCache != null)
							audioCache.startDownload(getCurrentFileName(), false, true, pendingIntent);
						else
						{
							Intent cacheIntent = new Intent("cloud.torviria.sayedmetwally.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", getCurrentFileName());
							cacheIntent.putExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY", true);
							cacheIntent.putExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case CONTEXTMENU_DOWNLOAD :
				// Plain download without autoplay, sent directly or through a service intent, as
				// for download-and-play.
				if (audioCache != null)
					audioCache.download(getCurrentFileName(), false);
				else
				{
					final Intent intent = new Intent("cloud.torviria.sayedmetwally.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case CONTEXTMENU_CANCEL_DOWNLOAD :
				// Cancel works only while the cache service is bound; otherwise the selection is
				// ignored.
				if (audioCache != null)
					audioCache.cancelDownload(getCurrentFileName());
				return true;
			case CONTEXTMENU_DELETE :
				if (audioCache != null)
				{
					audioCache.deleteCachedFile(getCurrentFileName());
				}
				else
				{
					final Intent serviceIntent = new Intent("cloud.torviria.sayedmetwally.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", getCurrentFileName());
					startService(serviceIntent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the control stub, connects the buttons to the click listeners and the context menu,
	 * finds the parent's position, restores the saved track index and loads the banner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast25887_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated layout keeps the id of its own root.
			stub.setInflatedId(View.NO_ID);
			// If the stub inflates nothing, the placeholder is hidden.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		// Each view is looked up only when not already set, because showPlayPause fills the same
		// fields lazily.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClick);
			// A long press on either button, or on the button area, opens the episode context
			// menu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		if (parentIndex == -1)
		{
			// Find the position of the parent podcast activity in the class list
			int parentClassNamesKeys[] =
			{
				R.array.activity_000_classes
			};
			String parentClassName = "cloud.torviria.sayedmetwally.Podcast25887";
			int parentClassResource = -1;
			// Only one class-list array is searched, so the outer loop runs once, and the inner
			// loop stops at the first match. If the package is cloud.torviria.sayedmetwally and
			// entry 3 of the array is Podcast25887, parentIndex becomes 3.
			for (int i = 0; i <= 0; i++)
			{
				String classNames[] = getResources().getStringArray(parentClassNamesKeys[i]);
				for (int j = 0; (parentClassResource == -1) && (j < classNames.length); j++)
				{
					String fullClassName = getPackageName() + "." + classNames[j];
					if (parentClassName.equals(fullClassName))
						parentClassResource = j;
				}
			}
			parentIndex = parentClassResource;
		}
		// Restores the index saved by onSaveInstanceState. The views are filled here only when a
		// playlist is already present; otherwise onStart fills them.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt(TRACK);
			if ((playlist != null) && (trackIndex != -1))
				loadTrack(trackIndex);
		}
		// Falls back to the TRACK_INDEX extra of the launching intent, together with the playlist
		// manager's current playlist.
		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25887_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the menu from the current cache and playback state each time it opens. addMenuItem
	 * skips ids that are already present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
		{
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCache != null)
		{
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getTrack(trackIndex);
				// A remote track not yet in cache gets download, cancel and stream choices; a
				// local or cached track gets play.
				if ((audioItem != null) && audioItem.isRemote() && !audioCache.hasFile(getCurrentFileName()))
				{
					if (downloadsEnabled && canDownload(getCurrentFileName()))
					{
						addMenuItem(menu, CONTEXTMENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CONTEXTMENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFileName()))
						addMenuItem(menu, CONTEXTMENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					final String fileName = getCurrentFileName();
					boolean canStream = false;
					if (audioCache != null)
					{
						CacheItem.CacheState cacheState = audioCache.getStatus(fileName);
						// Streaming is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = (cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING) && (cacheState != CacheItem.CacheState.PAUSED);
					}
					if (canStream)
						addMenuItem(menu, CONTEXTMENU_STREAM, R.string.audio_context_menu_stream);
					// isPlayingCurrent is true only with a bound service, so audioService is
					// non-null when isPlaying is called.
					if (isPlayingCurrent() && audioService.isPlaying())
						addMenuItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
					if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
				}
				else
				{
					// isPlayingCurrent is false without a service, so in this branch the play item
					// is always added.
					if (audioService == null)
					{
						if (!isPlayingCurrent() || !audioService.isPlaying())
							addMenuItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
					}
					else
					{
						if (!isPlayingCurrent() || !audioService.isPlaying())
							addMenuItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
						if (isPlayingCurrent() && audioService.isPlaying())
							addMenuItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
						if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
							addMenuItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				// Rewind appears once the seek bar has moved past 0.
				if ((seekBar != null) && (seekBar.getProgress() > 0))
					addMenuItem(menu, CONTEXTMENU_REWIND, R.string.audio_context_menu_rewind);
				if (audioCache.hasFile(getCurrentFileName()))
					addMenuItem(menu, CONTEXTMENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the items that are toggled later without inflating the menu again. The
	 * share item is either pinned to the toolbar with its icon or removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Reuses this activity for a new episode. The manager's current playlist replaces the held one
	 * only when it is non-null, and a track is loaded only when the intent carries TRACK_INDEX.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist playlist = Podcast25887_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				loadTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			// Moves the view to the playlist's current track, or shows a toast when there is none
			// (-1) or no playlist.
			case R.id.goto_current_track :
				if (playlist != null)
				{
					final int currentIndex = playlist.getCurrentIndex();
					if (currentIndex == -1)
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					else
						loadTrack(currentIndex);
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences :
				final Intent intentPreferences = new Intent(this, PodcastPreferences.class);
				startActivity(intentPreferences);
				return true;
			case R.id.share :
				// Builds "title (author, subtitle, date) file", where each part appears only when
				// non-empty and a date that does not parse is dropped. For a title "Ep 1" with
				// author "A" and no subtitle or date, this gives "Ep 1 (A) " followed by the file.
				// Without a playlist the activity title is shared instead.
				String sharedText = "";
				String shareTitle = getTitle().toString();
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getTrack(trackIndex);
					if (audioItem != null)
					{
						final String itemTitle = audioItem.title;
						final String itemAuthor = audioItem.artist;
						final String itemSubTitle = audioItem.album;
						final String itemDate = audioItem.date;
						final boolean hasAuthor = (itemAuthor != null) && (itemAuthor.length() > 0);
						final boolean hasSubtitle = (itemSubTitle != null) && (itemSubTitle.length() > 0);
						final boolean hasDate = (itemDate != null) && (itemDate.length() > 0);
						sharedText = itemTitle;
						if (hasAuthor || hasSubtitle || hasDate)
						{
							sharedText += " (";
							if (hasAuthor)
							{
								sharedText += itemAuthor;
								if (hasSubtitle)
									sharedText += ", " + itemSubTitle;
								if (hasDate)
								{
									final Date itemParsedDate = DateParser.parse(itemDate);
									if (itemParsedDate != null)
									{
										// Shows the date with abbreviated names and no time,
										// formatted for the device locale.
										sharedText += ", " + DateUtils.formatDateTime(this, itemParsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasSubtitle)
							{
								sharedText += itemSubTitle;
								if (hasDate)
								{
									final Date itemParsedDate = DateParser.parse(itemDate);
									if (itemParsedDate != null)
									{
										sharedText += ", " + DateUtils.formatDateTime(this, itemParsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								final Date itemParsedDate = DateParser.parse(itemDate);
								if (itemParsedDate != null)
								{
									sharedText += DateUtils.formatDateTime(this, itemParsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							sharedText += ")";
						}
						sharedText += " ";
						sharedText += audioItem.file;
					}
					// With a playlist but no item at trackIndex, sharedText is still empty, so an
					// empty title is shared.
					shareTitle = sharedText;
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The composed text is inserted into the listening_to string resource, and the
				// system offers the apps that accept plain text.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
				startActivity(shareIntent);
				return true;
			// Same steps as the rewind item in the context menu.
			case R.id.rewind :
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if ((audioCache != null) && (playlist != null))
					{
						final AudioItem audioItem = playlist.getCurrentTrack();
						if (audioItem != null)
							audioCache.setPosition(audioItem.file, 0);
					}
					if ((getSeekBar() != null) && isPlayingCurrent())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Same as the context menu stop: sent whenever the service holds this playlist.
			case R.id.stop :
				if (isPlaylistPlaying())
				{
					final Intent serviceIntent = new Intent("cloud.torviria.sayedmetwally.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			case R.id.download :
				if (audioCache != null)
					audioCache.download(getCurrentFileName(), false);
				else
				{
					final Intent intent = new Intent("cloud.torviria.sayedmetwally.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download :
				if (audioCache != null)
					audioCache.cancelDownload(getCurrentFileName());
				return true;
			case R.id.delete :
				if (audioCache != null)
				{
					audioCache.deleteCachedFile(getCurrentFileName());
				}
				else
				{
					final Intent serviceIntent = new Intent("cloud.torviria.sayedmetwally.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", getCurrentFileName());
					startService(serviceIntent);
				}
				return true;
			default :
				return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Works out visibility again each time the menu is prepared. The goto item shows only when the
	 * service holds this playlist and the playlist's current index is a track other than the one
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean isCurrentList = playlist.matches(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoItem.setVisible(isCurrentList && (currentIndex != -1) && (currentIndex != trackIndex));
			}
			else
				gotoItem.setVisible(false);
		}
		// Download items need downloads enabled, a bound cache and a playlist; otherwise all three
		// are hidden. Delete shows for a remote track that is already in cache.
		if (downloadsEnabled && (audioCache != null) && (playlist != null))
		{
			String fileName = getCurrentFileName();
			final AudioItem audioItem = playlist.getTrack(trackIndex);
			final boolean remoteNotCached = (audioItem != null) && audioItem.isRemote() && !audioCache.hasFile(fileName);
			// Download shows when the file is remote, not cached, and not queued, downloading,
			// downloaded or playing. Cancel shows when it is queued or downloading.
			if (downloadItem != null)
				downloadItem.setVisible(remoteNotCached && canDownload(fileName));
			if (cancelItem != null)
				cancelItem.setVisible(remoteNotCached && isQueuedOrDownloading(fileName));
			if (deleteItem != null)
				deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && audioCache.hasFile(getCurrentFileName()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelItem != null)
				cancelItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the index so onCreate can reload it after the activity is recreated; -1 is saved
		// when nothing is loaded.
		outState.putInt(TRACK, trackIndex);
	}
	
	/**
	 * Resolves the playlist and track, reads the play mode, binds both services once and registers
	 * the receivers. onStop undoes the bindings and registrations.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (playlist == null)
			playlist = Podcast25887_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			int trackIndex;
			// A track already held, such as one restored in onCreate, takes priority over the
			// intent's extra.
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent("cloud.torviria.sayedmetwally.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The playback service is only bound here; it is started when playback begins, through
			// startPlaybackService or the service intents.
			serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			Intent serviceIntent = new Intent("cloud.torviria.sayedmetwally.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && (audioCache != null))
		{
			audioCache.selectFile("audio_cache.dat");
			audioCache.loadAndMerge("Podcast25887_cache.dat");
		}
		// Receivers are created once per start; onStop unregisters them and sets them to null.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("cloud.torviria.sayedmetwally.broadcast.STATE_CHANGED");
			intentFilter.addAction("cloud.torviria.sayedmetwally.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("cloud.torviria.sayedmetwally.broadcast.POSITION_CHANGED");
			intentFilter.addAction("cloud.torviria.sayedmetwally.broadcast.TRACK_CHANGED");
			intentFilter.addAction("cloud.torviria.sayedmetwally.broadcast.ERROR");
			// Intents with no category, or with only the default category, match this filter.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
		}
		if (downloaderReceiver == null)
		{
			// DOWNLOADED is part of the filter, but FileDownloaderReceiver has no branch for it. A
			// completed download reaches the screen through the cache receiver's DOWNLOADED
			// broadcast.
			IntentFilter intentFilter = new IntentFilter("cloud.torviria.sayedmetwally.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("cloud.torviria.sayedmetwally.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("cloud.torviria.sayedmetwally.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.sayedmetwally.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("cloud.torviria.sayedmetwally.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.DELETED");
			intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.ERROR");
			intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.LOADED");
			intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcast.registerReceiver(cacheReceiver, intentFilter);
		}
		// Sets up the seek bar now from the cached position. audioConnection sets it up again with
		// live values once the service connects.
		setupSeekBar();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// The save is requested while audioCache is still set; the field becomes null once the
		// service is unbound below.
		AudioCacheService.triggerSave(this, audioCache);
		if (serviceBound)
		{
			unbindService(audioConnection);
			// Clearing both flags lets the next onStart bind again.
			serviceBound = serviceBinding = false;
			audioService = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = cacheBinding = false;
			audioCache = null;
		}
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Dropping these view references makes the next access look them up again. A null seekBar
		// also stops progressUpdater from posting itself again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Finds the seek bar lazily. It returns null when the layout has none, so every caller checks
	 * before use.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns the cache status of the file, or defaultValue when the cache is unbound or reports
	 * NONE. For example, an unbound cache with default PLAYING gives PLAYING, while a cached
	 * DOWNLOADED file stays DOWNLOADED.
	 */
	private CacheItem.CacheState getCacheState(String fileName, CacheItem.CacheState defaultValue)
	{
		CacheItem.CacheState cacheState;
		if (audioCache != null)
			cacheState = audioCache.getStatus(fileName);
		else
			cacheState = CacheItem.CacheState.NONE;
		if (cacheState == CacheItem.CacheState.NONE)
			cacheState = defaultValue;
		return cacheState;
	}

	/**
	 * Maps a playback state from the service to the buttons, the blink, the seek bar and the
	 * status text. Playing and Stopped keep any non-NONE cache status; Paused always shows PAUSED.
	 * Preparing shows "buffering" only for a remote file not in cache, and any other state leaves
	 * the status unchanged.
	 */
	private void setPlaybackState(AudioService.PlaybackState playbackState)
	{
		showPlayPause(playbackState == AudioService.PlaybackState.Playing);
		CacheItem.CacheState cacheState;
		if (playbackState == AudioService.PlaybackState.Playing)
		{
			// Reads the duration and position again and starts the once-a-second progress updater.
			setupSeekBar();
			stopBlink();
			cacheState = getCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
		}
		else if (playbackState == AudioService.PlaybackState.Paused)
		{
			startBlink();
			cacheState = CacheItem.CacheState.PAUSED;
		}
		else if (playbackState == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			stopBlink();
			cacheState = getCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
		}
		else
		{
			if (playbackState == AudioService.PlaybackState.Preparing)
			{
				stopBlink();
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getTrack(trackIndex);
					if ((audioItem != null) && audioItem.isRemote() && ((audioCache == null) || !audioCache.hasFile(audioItem.file)))
						setStatusText(getString(R.string.buffering));
				}
			}
			return;
		}
		setStatus(cacheState);
	}

	/**
	 * Sets textColor and tints the play and pause icons and the time, status, track and date texts
	 * with it.
	 */
	private void applyToolbarColor(int color)
	{
		// -1 means: take the text color from the toolbar theme
		if (color == -1)
		{
			int toolbarThemeResId = ThemeUtil.resolveAttrResource(this, R.attr.toolbar_theme);
			// 0 means the theme attribute is missing, so textColor keeps its previous value.
			if (toolbarThemeResId != 0)
			{
				color = ThemeUtil.resolveColor(ThemeUtil.resolveTheme(this, toolbarThemeResId));
				textColor = color;
			}
		}
		else
			textColor = color;

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(textColor);
	}

	/**
	 * A title color other than -1 paints the control and header backgrounds. The body color is
	 * passed on even when it is -1, which makes applyToolbarColor fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor)
	{
		if (titleColor != -1)
		{
			toolbarColor = titleColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(bodyColor);
	}
	
	/**
	 * The seek position used as the start offset when playback begins; 0 when there is no seek
	 * bar.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}
	
	private void startBlink()
	{
		if (blinker != null)
			blinker.startBlinking();
	}
	
	/**
	 * Makes the time visible again, because the blinker may stop on an invisible tick. It does
	 * nothing until timeCurrent has been looked up.
	 */
	private void stopBlink()
	{
		if ((blinker != null) && (timeCurrent != null))
		{
			blinker.stopBlinking();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the service holds a playlist that matches this one, whatever its track and whether
	 * or not it is actually playing.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Compares against the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Like isPlaylistPlaying, but also requires the service's current index to be the displayed
	 * track.
	 */
	private boolean isPlayingCurrent()
	{
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
	}

	private boolean isCurrentFile(String filePath)
	{
		return (filePath != null) && (filePath.length() > 0) && filePath.equals(getCurrentFileName());
	}
	
	/**
	 * Uses the same guard as isPlayingCurrent. The cache status is set to PAUSED before the PAUSE
	 * intent is sent, so the file shows that state even before the service broadcasts.
	 */
	private void pausePlayback()
	{
		if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex))
		{
			if (audioCache != null)
				audioCache.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
			Intent serviceIntent = new Intent("cloud.torviria.sayedmetwally.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}
	
	/**
	 * STOPPED and READY clear the text; every other state shows its display text.
	 */
	private void setStatus(CacheItem.CacheState cacheState)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY))
				statusText.setText("");
			else
				statusText.setText(cacheState.getDisplayText(this));
		}
	}
	
	/**
	 * Returns the displayed track's file, or an empty string when there is no playlist or item.
	 * Receivers and isCurrentFile reject empty URIs, so no broadcast matches then.
	 */
	private String getCurrentFileName()
	{
		String currentFileName = "";
		if (playlist != null)
		{
			final AudioItem audioItem = playlist.getTrack(trackIndex);
			if (audioItem != null)
			{
				currentFileName = audioItem.file;
			}
		}
		return currentFileName;
	}
	
	/**
	 * Shows the bar while progress is below total and hides it when complete. For example, 30 of
	 * 100 shows it at 30%, and 100 of 100 hides it.
	 */
	private void updateDownloadProgress(int progress, int total)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility((progress < total)?View.VISIBLE:View.GONE);
		}
	}

	/**
	 * Does nothing without a bound cache, so the status text keeps its previous value.
	 */
	private void updateCacheState(String fileName)
	{
		if (audioCache != null)
			setStatus(audioCache.getStatus(fileName));
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Changes the item and rebuilds the menu only when its visibility really changes, so repeated
	 * broadcasts do not rebuild the menu each time.
	 */
	private void updateGotoMenu()
	{
		if (gotoItem != null)
		{
			boolean isVisible = gotoItem.isVisible();
			boolean showItem = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
			if (isVisible != showItem)
			{
				gotoItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Follows rules close to onPrepareOptionsMenu, but here cancel requires DOWNLOADING, not
	 * QUEUED, and downloadsEnabled is not consulted. The menu is rebuilt once at the end if any
	 * item changed.
	 */
	private void updateCacheMenu()
	{
		boolean invalidateOptions = false;
		if ((audioCache != null) && (playlist != null))
		{
			String fileName = getCurrentFileName();
			final AudioItem audioItem = playlist.getTrack(trackIndex);
			final boolean remoteNotCached = (audioItem != null) && audioItem.isRemote() && !audioCache.hasFile(fileName);
			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				boolean showItem = remoteNotCached && canDownload(fileName);
				if (isVisible != showItem)
				{
					downloadItem.setVisible(showItem);
					invalidateOptions = true;
				}
			}
			if (cancelItem != null)
			{
				boolean isVisible = cancelItem.isVisible();
				boolean showItem = remoteNotCached && isDownloading(fileName);
				if (isVisible != showItem)
				{
					cancelItem.setVisible(showItem);
					invalidateOptions = true;
				}
			}
			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean showItem = remoteNotCached && audioCache.hasFile(getCurrentFileName());
				if (isVisible != showItem)
				{
					deleteItem.setVisible(showItem);
					invalidateOptions = true;
				}
			}
		}
		else
		{
			if ((downloadItem != null) && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidateOptions = true;
			}
			if ((cancelItem != null) && cancelItem.isVisible())
			{
				cancelItem.setVisible(false);
				invalidateOptions = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidateOptions = true;
			}
		}
		if (invalidateOptions)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Exactly one of play and pause is visible, and a tap on the button area runs the action that
	 * matches the visible button.
	 */
	private void showPlayPause(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing?pauseClick:playClick);
		if (playButton != null)
			playButton.setVisibility(playing?View.GONE:View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing?View.VISIBLE:View.GONE);
	}
	
	/**
	 * False without a cache. True for any state other than QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING, such as NONE, PAUSED or ERROR.
	 */
	private boolean canDownload(final String filePath)
	{
		if (audioCache == null)
			return false;
		CacheItem.CacheState cacheState = audioCache.getStatus(filePath);
		return (cacheState != CacheItem.CacheState.QUEUED) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING);
	}
	
	private boolean isDownloading(final String filePath)
	{
		if (audioCache == null)
			return false;
		CacheItem.CacheState cacheState = audioCache.getStatus(filePath);
		return (cacheState == CacheItem.CacheState.DOWNLOADING);
	}
	
	/**
	 * Decides whether the context menu offers cancel; queued files count, unlike in isDownloading.
	 */
	private boolean isQueuedOrDownloading(final String filePath)
	{
		if (audioCache == null)
			return false;
		CacheItem.CacheState cacheState = audioCache.getStatus(filePath);
		return (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING);
	}
	
	/**
	 * Same as getCacheState without a fallback: it returns NONE when the cache is unbound.
	 */
	private CacheItem.CacheState getCacheStateOf(String filePath)
	{
		CacheItem.CacheState cacheState;
		if (audioCache != null)
			cacheState = audioCache.getStatus(filePath);
		else
			cacheState = CacheItem.CacheState.NONE;
		return cacheState;
	}

	/**
	 * Requires a path, a bound cache and a playlist. With the service unbound the position is -1,
	 * and only the status is stored.
	 */
	private void saveProgress(String filePath, CacheItem.CacheState cacheState)
	{
		if ((filePath != null) && (audioCache != null) && (playlist != null))
		{
			int position = (audioService != null)?audioService.getCurrentPosition():-1;
			if (position != -1)
				audioCache.setPositionAndStatus(filePath, position, cacheState);
			else
				audioCache.setStatus(filePath, cacheState);
		}
	}

	/**
	 * Only a positive saved position moves the seek bar; 0 or less leaves it as it is.
	 */
	private void restoreProgress(String filePath)
	{
		if (audioCache != null)
		{
			int position = audioCache.getCachePosition(filePath);
			if (position > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
		}
	}

	private void setCurrentTime(String time)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(time);
	}
	
	private void setTotalTime(String time)
	{
		if (timeTotal == null)
			timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(time);
	}
	
	/**
	 * Starts the displayed track by a route chosen from its kind. Local or resource files play at
	 * once, and live streams or items that are not remote are ignored. A cached remote file plays
	 * from cache; an uncached one streams in STREAM mode and is otherwise downloaded with
	 * autoplay. Each play intent carries the seek bar position as SEEK_TO, which is also stored in
	 * the cache.
	 */
	private void playTrack(PlayMode playMode)
	{
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			// The playlist goes to the bound service first, so the TRACK_INDEX in the intent
			// refers to this playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
			final AudioItem audioItem = playlist.getTrack(trackIndex);
			if (audioItem != null)
			{
				if (audioItem.isLocal() || audioItem.isResource())
				{
					Intent serviceIntent = new Intent("cloud.torviria.sayedmetwally.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekProgress();
					serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.SEEK_TO", seekPosition);
					if (audioCache != null)
						audioCache.setPosition(audioItem.file, seekPosition);
					setStatus(CacheItem.CacheState.PLAYING);
					startPlaybackService(serviceIntent);
					return;
				}
				else if (audioItem.streamType.isLiveStream() || !audioItem.isRemote())
				{
					return;
				}
				if (audioCache != null)
				{
					if (audioCache.hasFile(audioItem.file))
					{
						Intent serviceIntent = new Intent("cloud.torviria.sayedmetwally.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekProgress();
						serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.SEEK_TO", seekPosition);
						audioCache.setPosition(audioItem.file, seekPosition);
						// Shows STREAMING only when the service is already streaming this same
						// file, and PLAYING otherwise.
						setStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().file) && audioService.isStreaming()?CacheItem.CacheState.STREAMING:CacheItem.CacheState.PLAYING);
						startPlaybackService(serviceIntent);
					}
					else if (playMode == PlayMode.STREAM)
					{
						Intent serviceIntent = new Intent("cloud.torviria.sayedmetwally.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekProgress();
						serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.SEEK_TO", seekPosition);
						audioCache.setPosition(audioItem.file, seekPosition);
						// Shows PLAYING only when the service already plays this file without
						// streaming, and STREAMING otherwise.
						setStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().file) && !audioService.isStreaming()?CacheItem.CacheState.PLAYING:CacheItem.CacheState.STREAMING);
						startPlaybackService(serviceIntent);
					}
					else
					{
						// Outside STREAM mode, an uncached file is downloaded with the flag set to
						// true, whereas the plain download actions pass false. This needs a file
						// that is not queued, downloading, downloaded or playing, and storage that
						// is available.
						if (canDownload(audioItem.file))
						{
							String fromUri = audioItem.file;
							if (fromUri != null && fromUri.length() > 0)
							{
								if (ConnectivityChecker.isStorageAvailable())
								{
									int seekPosition = getSeekProgress();
									audioCache.setPosition(audioItem.file, seekPosition);
									// A false return means the download did not start, and a toast
									// says so.
									if (!audioCache.download(fromUri, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Switches the screen to the given index and fills the title, position, date, description and
	 * artist views, then the cache status, saved progress, duration and menus. An index with no
	 * item leaves everything, trackIndex included, unchanged.
	 */
	private void loadTrack(int track)
	{
		if (playlist != null)
		{
			final AudioItem audioItem = playlist.getTrack(track);
			if (audioItem != null)
			{
				trackIndex = track;
				final String title = (audioItem != null)?audioItem.title:"";
				final String description = (audioItem != null)?audioItem.description:"";
				String date = "";
				final String itemDate = (audioItem != null)?audioItem.date:null;
				if ((itemDate != null) && (itemDate.length() > 0))
				{
					Date parsedItemDate = DateParser.parse(itemDate);
					Date currentDate = new Date();
					if (parsedItemDate != null)
					{
						// Shows the date relative to now at minute resolution, with abbreviated
						// words. A date string that does not parse is shown as it is.
						date = DateUtils.getRelativeTimeSpanString(parsedItemDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
						date = itemDate;
				}
				// artist is always empty, so the artist heading, line and text are always hidden
				// below.
				final String artist = "";
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(title);
				textView = (TextView) findViewById(R.id.track_text);
				
				String trackText;
				if ((trackIndex != -1) && (playlist != null))
				{
					// The position is one-based: index 2 in a playlist of 10 tracks passes 3 and
					// 10 to the x_of_y string.
					trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.getTrackCount());
					if (textView != null)
					{
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0))
				{
					if (textView != null)
					{
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null)
					textView.setText((description != null)?description:getString(R.string.no_description));
				textView = (TextView) findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				if ((artist != null) && (artist.length() > 0))
				{
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				updateCacheState(audioItem.file);
				// The download bar stays only while the file is still downloading.
				if (getCacheStateOf(audioItem.file) != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();
				restoreProgress(audioItem.file);
				// The duration is multiplied by 1000 for the seek bar max, so 90 gives 90000. A
				// duration of 0 or less leaves the max and the total time as they were.
				if (audioItem.duration > 0)
				{
					setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}
				updateGotoMenu();
				updateCacheMenu();
				// Finally brings the buttons and status into line with the service's current
				// state.
				syncPlaybackState();
				getActivityTitleForAnalytics();
			}
		}
	}

	/**
	 * Puts the seek bar and the current-time text back to zero.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	private void setStatusText(String statusText)
	{
		if (this.statusText == null)
			this.statusText = (TextView) findViewById(R.id.status_text);
		if (this.statusText != null)
			this.statusText.setText(statusText);		
	}
	
	/**
	 * Always looks the seek bar up again. When the service is prepared on this track, it copies
	 * the duration and position and, while playing, schedules progressUpdater; otherwise it shows
	 * the cached position for the track. It then attaches the drag listener and shows play or
	 * pause.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			final boolean isCurrentList = (playlist != null) && (playlist.matches(audioService.getPlaylist()));
			final boolean isPlayingCurrent = isCurrentList && (audioService.currentIndex == trackIndex);
			if (audioService.isPrepared() && isPlayingCurrent)
			{
				seekBar.setMax(audioService.getDuration());
				final int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				setTotalTime((duration > 0)?TimeFormatter.format(duration):"0:00");
				// Each call may post one more updater; the updater posts itself again only while
				// playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				AudioItem audioItem = (playlist != null)?playlist.getTrack(trackIndex):null;
				if (audioCache != null && audioItem != null)
				{
					int currentPosition = audioCache.getCachePosition(audioItem.file);
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only user drags are acted on. setProgress calls from code also fire this
					// callback, with fromUser false.
					if (fromUser && (audioService != null))
					{
						final boolean isCurrentList = (playlist != null) && playlist.matches(audioService.getPlaylist());
						// Seeks the service only when it is playing this track. Otherwise only the
						// stored position changes, and playTrack later sends it as SEEK_TO.
						if (isCurrentList && (audioService.currentIndex == trackIndex))
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
						if (audioCache != null)
							audioCache.setPosition(getCurrentFileName(), progress);
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});
			// Pause shows only when the service is playing this very track of this playlist.
			final boolean isCurrentPlayback = isPlayingCurrent && audioService.isPlaying();
			showPlayPause(isCurrentPlayback);
		}
	}

	/**
	 * Same mapping as setPlaybackState, but the state is read directly from the service and play
	 * or pause is chosen from isPlaying. Nothing happens while unbound.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			showPlayPause(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getPlayerState();
			CacheItem.CacheState cacheState;
			if (playbackState == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				stopBlink();
				cacheState = getCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				startBlink();
				cacheState = CacheItem.CacheState.PAUSED;
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlink();
				cacheState = getCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
			}
			else
			{
				if (playbackState == AudioService.PlaybackState.Preparing)
				{
					stopBlink();
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getTrack(trackIndex);
						if ((audioItem != null) && audioItem.isRemote() && ((audioCache == null) || !audioCache.hasFile(audioItem.file)))
							setStatusText(getString(R.string.buffering));
					}
				}
				return;
			}
			setStatus(cacheState);
		}
	}

	// Updates the seek bar once a second while playing
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs only while the service is playing or paused, so a pause still gets one final
			// position update.
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
			{
				final boolean isCurrentList = (playlist != null) && playlist.matches(audioService.getPlaylist());
				if (isCurrentList && (audioService.currentIndex == trackIndex))
				{
					final int currentPosition = audioService.getCurrentPosition();
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// Posting itself again keeps a one-second loop, which ends once playback stops or
				// onStop clears seekBar.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Toggles the visibility of the current time, used while paused
	private Blinker blinker = new Blinker
	(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Flips visibility on each tick. blinkVisible is the state the next tick applies.
				if (timeCurrent != null)
				{
					timeCurrent.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * On connect, reconciles playlists. An empty service takes this playlist, and a matching
	 * service playlist replaces the local one. A different one is replaced only when the service
	 * is not preparing, playing or paused. Without a local playlist, the screen adopts the
	 * service's playlist if its player type is 2 and it belongs to this activity or its parent.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			// If the binder's reference yields no service, the connection is left unused.
			if (audioService == null)
				return;
			serviceBound = true;
			setupSeekBar();
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.getTrackCount() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else if ((servicePlaylist.playerState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playerState != AudioService.PlaybackState.Playing) && (servicePlaylist.playerState != AudioService.PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} 
				// The menu is rebuilt so the goto item reflects the new service state.
				supportInvalidateOptionsMenu();
				// If the service is paused on the displayed track, the blink starts to show that.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.getPlayerState() == AudioService.PlaybackState.Paused))
				{
					final AudioItem audioItem = playlist.getCurrentTrack();
					if (audioItem != null)
					{
						if (audioItem.isSame(audioService.getCurrentItem()))
							startBlink();
					}
				}
			}
			else
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.getTrackCount() > 0) && (audioService.getPlayerType() == 2))
				{
					final String activityClassName = getClass().getName();
					// Matches the exact class name, or a class name that contains the playlist's
					// parent name; for example, a parent name Podcast25887 is contained in this
					// class's name.
					if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.parentClassName))
					{
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the connection is lost; audioService becomes null, so every later check
			// treats the service as unbound.
			serviceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * On connect, selects audio_cache.dat and merges Podcast25887_cache.dat into it. It then shows
	 * the displayed file's status and restores its saved position, unless the service is on that
	 * track, in which case setupSeekBar uses the live position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder) service;
			audioCache = (AudioCacheService) binder.serviceReference.get();
			// cacheBound is set even when the reference is empty, so onStop still unbinds.
			cacheBound = true;
			if (audioCache != null)
			{
				audioCache.selectFile("audio_cache.dat");
				audioCache.loadAndMerge("Podcast25887_cache.dat");
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getTrack(trackIndex);
					if (audioItem != null)
					{
						updateCacheState(audioItem.file);
						if ((audioService == null) || !playlist.matches(audioService.getPlaylist()) || (audioService.currentIndex != trackIndex))
							restoreProgress(audioItem.file); 
					}
					updateCacheMenu();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Starts the service so it outlives this binding, then binds if not yet bound. When already
	 * bound it refreshes the seek bar at once; otherwise onServiceConnected does that.
	 */
	private void startPlaybackService(final Intent intent)
	{
        startService(intent);
        if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
			setupSeekBar();
	}
	/**
	 * Skips ids already in the menu, so overlapping branches in onCreateContextMenu cannot add an
	 * item twice.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int menuID, int stringID)
	{
		if (contextMenu.findItem(menuID) == null)
			contextMenu.add(Menu.NONE, menuID, Menu.NONE, stringID);
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
}
