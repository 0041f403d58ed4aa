/*
 * Keeps a per-uri record of downloaded audio (status, position, file path) in an AudioCacheMap and
 * runs the helper services FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * by intent. Their results come back as local broadcasts to four inner receivers, which update the
 * map, a pending-uri set and a download counter, and re-broadcast AudioCache events. Maps are
 * handed between components by cache filename through a static map, so they outlive any one
 * service instance. currentFilename, saveFilename and loaderFilename tie each result to the file
 * it belongs to and drop duplicate requests. lastChangeTime against lastSavedTime decides whether
 * a save is needed, and onCreate must run before any request, since it attaches the listener and
 * registers the receivers.
 */
package cloud.torviria.sayedmetwally;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients drive it either by binding (onBind hands back this instance for direct calls) or by
 * start intents whose action onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Passed as the first constructor argument of every AudioCacheMap this class creates, and
     * exposed to the package through getCacheCapacity.
     */
    private static final int CACHE_CAPACITY = 1024;
    /**
     * Process-wide maps keyed by cache filename. It is created lazily by the first putCache, so
     * getCache returns null before that. ConcurrentHashMap lets different threads put and get
     * without extra locking.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An empty string means no cache file is selected yet; selectFile then keeps the current
     * entries under the first name chosen. New downloads are tagged with this value.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or "" when idle. startSaver drops a repeat request for the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String saveFilename;
    /**
     * Name of the plain load in flight, or "" when idle. loadFile uses it to drop duplicate
     * requests, and the loader receiver uses it to match CANCELLED, FILE_NOT_FOUND and ERROR
     * results.
     */
    private String loaderFilename;
    /**
     * A filename to load once the running save ends. Each saver outcome loads it and then clears
     * it.
     */
    private String pendingFilename = "";
    /**
     * Uris whose download was started here or reported as DOWNLOADING. The set is put back to null
     * whenever its last uri is removed, so isPending tests for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * One count per startForegroundNotification call. Each finished, cancelled or failed pending
     * download subtracts one, and the count is clamped at zero. Reaching zero triggers a
     * save-if-changed and leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * Stamped by every status change and every applied load. A save is needed while this is later
     * than lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Set when a save starts and copied to lastSavedTime on SAVED. Example: a change at 1000, a
     * save starting at 1500 and another change at 1700 give lastSavedTime 1500 < 1700, so a save
     * is still pending.
     */
    private long saveStartTime;
    private AudioCacheControl.StatusListener statusListener;
    static int getCacheCapacity() {
        return CACHE_CAPACITY;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each call counts one more active download. The notification id never changes, so repeated
     * calls replace one notification instead of stacking several.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance, the change check runs directly. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED and no filename is sent, so onStartCommand falls back to currentFilename. A
     * freshly created instance has both times at zero and an empty currentFilename, so it saves
     * nothing.
     */
    static void triggerSave(Context ctx, AudioCacheService cacheService) {
        if (cacheService != null) {
            cacheService.saveIfChanged();
        }
        else {
            Intent intent = new Intent("cloud.torviria.sayedmetwally.AudioCache.action.SAVE_CACHE",
                    null, ctx.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("cloud.torviria.sayedmetwally.extra.ONLY_IF_CHANGED", true);
            ctx.startService(intent);
        }
    }

    /**
     * Empty or null names are ignored. A null item removes the entry for that name, and any other
     * item replaces it.
     */
    public static void putCache(String cacheFilename, AudioCacheMap item) {
        if (cacheFilename!=null && cacheFilename.length()>0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (item!=null) {
                    cacheMaps.put(cacheFilename, item);
                }
                else {
                    cacheMaps.remove(cacheFilename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or when nothing has been put yet.
     */
    public static AudioCacheMap getCache(String cacheFilename) {
        if (cacheFilename!=null && cacheFilename.length()>0) {
            if (cacheMaps != null) {
                return cacheMaps.get(cacheFilename);
            }
        }
        return null;
    }

    /**
     * Sets a "notfound_<name>" flag in private preferences named after this class. loadAndMerge
     * reads it and skips the loader for that file, and this class only ever sets it to true.
     * apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if (cacheFilename!=null && cacheFilename.length()>0) {
            SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName()
                    , Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses. Low importance with no lights, vibration or badge keeps
        // progress updates quiet, and the channel is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("audio_cache"
                    , getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map; it is replaced only when it was cleared
        // or is the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
        }
        // Attaching the listener is what makes status changes stamp lastChangeTime and go out as
        // STATUS_CHANGE broadcasts.
        cache.statusListener = cacheListener;

        // Registers for the five FileDownloader results. The null checks ensure each receiver is
        // registered at most once, and onDestroy unregisters them and nulls them again.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.torviria.sayedmetwally.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.torviria.sayedmetwally.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("cloud.torviria.sayedmetwally.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("cloud.torviria.sayedmetwally.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("cloud.torviria.sayedmetwally.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.torviria.sayedmetwally.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starts with no save in flight, so the first startSaver for any name goes through.
            saveFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.torviria.sayedmetwally.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loaderFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.torviria.sayedmetwally.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("cloud.torviria.sayedmetwally.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives in-process clients direct access to this instance, so they call the public methods
        // below instead of sending intents.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Unknown actions fall through to START_NOT_STICKY, so the system does not recreate the
        // service after killing it unless new intents arrive.
        String action = intent.getAction();
        if (action.equals("cloud.torviria.sayedmetwally.AudioCache.action.START")) {
            // only starts the service
        }
        else if (action.equals("cloud.torviria.sayedmetwally.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILENAME");
            // A missing or empty FILENAME falls back to the selected file. If both are empty,
            // saveFile gets "" and startSaver does nothing. Example: no extra while
            // currentFilename is "a" saves "a".
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
            // completed save started.
            if (intent.getBooleanExtra("cloud.torviria.sayedmetwally.extra.ONLY_IF_CHANGED", false)) {
                if (hasPendingChanges()) {
                    saveFile(filename);
                }
            }
            else {
                saveFile(filename);
            }
        }
        else if (action.equals("cloud.torviria.sayedmetwally.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("cloud.torviria.sayedmetwally.AudioCache.action.DOWNLOAD")) {
            // The extras map one-to-one onto startDownload's parameters; OVERWRITE and AUTOPLAY
            // default to false when absent.
            startDownload(intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI")
                    , intent.getBooleanExtra("cloud.torviria.sayedmetwally.extra.OVERWRITE", false)
                    , intent.getBooleanExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY", false)
                    , intent.getParcelableExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("cloud.torviria.sayedmetwally.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Built once and reused: PROGRESS updates mutate this same builder and re-post it under the
     * same id. setOnlyAlertOnce keeps those updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Always writes the current map, even when the name given is not currentFilename.
     */
    private void saveFile(String cacheFilename) {
        startSaver(cacheFilename, cache);
    }

    /**
     * The map is stored under the name first, so getCache(name) returns it while the saver runs.
     * Only the filename travels in the intent. A request for a different name replaces
     * saveFilename, so a later SAVED for the earlier name is ignored and lastSavedTime is not
     * advanced by it.
     */
    private void startSaver(String cacheFilename, AudioCacheMap saveCache) {
        if (cacheFilename!=null && cacheFilename.length()>0) {
            if (saveCache!=null) {
                if (!cacheFilename.equals(saveFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(cacheFilename, saveCache);
                    intent.putExtra("cloud.torviria.sayedmetwally.extra.FILENAME", cacheFilename);
                    saveFilename = cacheFilename;
                    saveStartTime = System.currentTimeMillis();
                    // Started as a foreground service, which newer Android versions require for
                    // starts that may come while the app is in the background.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Results arrive at AudioCacheLoaderReceiver. loaderFilename is cleared again on CANCELLED, on
     * FILE_NOT_FOUND or ERROR without merge, or when LOADED is applied to the current file.
     */
    final void loadFile(String cacheFilename) {
        if (cacheFilename!=null && cacheFilename.length()>0 && !cacheFilename.equals(loaderFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("cloud.torviria.sayedmetwally.extra.FILENAME", cacheFilename);
            loaderFilename = cacheFilename;
            startService(intent);
            if (cacheFilename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Shorthand for a normal download: an existing file is reused and no autoplay intent is sent.
     */
    public final boolean download(String uri, boolean autoplay) {
        return startDownload(uri, false, autoplay, null);
    }

    /**
     * Returns true if the uri is already pending, the file is already on disk, or a download was
     * started. Returns false when there is no map, the uri is empty, or there is no connection.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }

        if (cache != null) {
            if (uri != null && uri.length() > 0) {

                // The on-disk check comes before the connectivity check, so cached files still
                // succeed offline. If the entry claims a file that no longer exists, control falls
                // through to a new download.
                if (!overwrite && cache.isDownloaded(uri)) {
                    String path = cache.getFilePath(uri);
                    if (new File(path).exists()) {
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, path);
                        return true;
                    }
                }

                // The notification is started first, so the download is counted before any
                // downloader result can decrement the count.
                if (ConnectivityChecker.isConnected()) {
                    {
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        startForegroundNotification(notification);
                    }
                    cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                    // The target directory is created on each start because the downloader is
                    // given a full path inside it.
                    new File(cache.getDirectory()).mkdirs();
                    String fileName = cache.makeFileName(uri);
                    cache.setFileName(uri, fileName);
                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", uri);
                    serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.TO_PATH", cache.getFilePath(uri));
                    serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY", autoplay);
                    // Tags the download with the file selected now, so FileDownloaderReceiver can
                    // tell later whether the result belongs to the map that is current by then.
                    serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The overwrite parameter only bypasses the already-downloaded shortcut above;
                    // the downloader always receives OVERWRITE false.
                    serviceIntent.putExtra("cloud.torviria.sayedmetwally.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    serviceIntent.putStringArrayListExtra("cloud.torviria.sayedmetwally.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(serviceIntent);
                    addPending(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Strictly later: a change stamped in the same millisecond a save started counts as saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Tells listeners the file was already present, so they can use the path without waiting for a
     * download.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", uri);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", uri);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is an empty string here, meaning the error is not tied to a uri; broadcastErrorFor puts
     * the uri in both FILE and FROM_URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.FILE", uri);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", uri);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves under currentFilename; with no file selected, startSaver ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so results arriving during or after teardown are no
        // longer applied to this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing saveFilename here means the save below cannot be dropped by startSaver's
            // same-name guard, even if a save of that file is still running.
            saveFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save puts the map into cacheMaps before the field is nulled, so the saver can still
        // reach it there.
        saveIfChanged();

        // Detaching the listeners keeps a map that stays in cacheMaps from calling back into this
        // destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again to
        // this running instance.
        return true;
    }

    /**
     * These delegates do nothing after onDestroy has nulled the map. The getters then return
     * neutral values: an empty item, NONE, -1, false or "".
     */
    public final void setPosition(String uri, int position) {
        if (cache != null) {
            cache.setPosition(uri, position);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState newStatus) {
        if (cache != null) {
            cache.setStatus(uri, newStatus);
        }
    }

    public final void setPositionAndStatus(String uri, int position, CacheItem.CacheState newStatus) {
        if (cache != null) {
            cache.setPositionAndStatus(uri, position, newStatus);
        }
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final int getCachePosition(String uri) {
        if (cache != null) {
            return cache.getPosition(uri);
        }
        return -1;
    }

    public final boolean hasEntry(String uri) {
        if (cache != null) {
            return cache.hasEntry(uri);
        }
        return false;
    }

    public final boolean hasFile(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Called by the map with the key and file path after a deletion it performed. Success is
     * broadcast as DELETED; failure as ERROR with a formatted message naming the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String key, final String file, boolean success) {
            if (success) {
                broadcastDeleted(key, file);
            }
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Declared after deleteListener because field initializers run in textual order; placed
     * earlier, it would receive a null listener. switchToFile and the loader receiver replace it,
     * and onDestroy nulls it.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);

    /**
     * Every status change marks the map as changed, so hasPendingChanges turns true. It then
     * broadcasts the enum name and uri, and finally forwards to the optional external listener.
     */
    private AudioCacheControl.StatusListener cacheListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState newStatus) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("cloud.torviria.sayedmetwally.extra.STATUS", newStatus.name());
            intent.putExtra("cloud.torviria.sayedmetwally.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, newStatus);
            }
        }
    };

    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finished for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.sayedmetwally.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String toPath = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.PATH");
                    // A cancelled PendingIntent throws CanceledException on send; the exception is
                    // swallowed, so autoplay is just skipped.
                    if (intent.getBooleanExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // The pending check ensures only downloads counted here are counted off. A
                    // non-pending uri still gets its DOWNLOADED broadcast.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);

                        // Clamped at zero so extra results cannot drive the count negative. At
                        // zero, unsaved changes are saved and the notification is removed with the
                        // foreground state.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            }
            else if ("cloud.torviria.sayedmetwally.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updater writes only count off a pending download; nothing
                // is broadcast for them.
                final String uri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("cloud.torviria.sayedmetwally.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.AUDIO_CACHE_FILENAME");
            // Each download carries the cache filename that was current when it started. A result
            // for another file is only applied here if this map already has the uri. DOWNLOADED
            // results for another file are also passed on to the updater; a pending download that
            // is cancelled or fails is counted off either way.
            final boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("cloud.torviria.sayedmetwally.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
                // Results for another file are applied only if this map already has the uri, so
                // they never add new entries.
                if (uri != null && uri.length() > 0 && (isCurrent || cache.hasEntry(uri))) {
                    String toPath = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // The uri may already be pending from startDownload; the set ignores the
                    // duplicate.
                    addPending(uri);
                    {
                        Intent i = new Intent();
                        i.setAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", uri);
                        i.putExtra("cloud.torviria.sayedmetwally.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ("cloud.torviria.sayedmetwally.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.hasEntry(uri)) {
                        String toPath = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.TO_PATH");
                        // The downloaded flag is set before the status change, in the same order
                        // deleteCachedFile uses when it clears them.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the uri is removed from the pending set, because removal
                        // would make isPending false and the download would never be counted off.
                        boolean decrement = isCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the branch above also applied the result because this
                    // map holds the uri, so the other file records it as well.
                    if (!isCurrent) {
                        // downloaded for another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && uri != null && !uri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            final Intent updaterIntent = new Intent("cloud.torviria.sayedmetwally.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                                // included, and then sets the three keys the updater needs.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("cloud.torviria.sayedmetwally.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("cloud.torviria.sayedmetwally.extra.KEY", uri);
                            updaterIntent.putExtra("cloud.torviria.sayedmetwally.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("cloud.torviria.sayedmetwally.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.hasEntry(uri))) {
                    long progress = intent.getLongExtra("cloud.torviria.sayedmetwally.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("cloud.torviria.sayedmetwally.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.TO_PATH");
                    // Keeps the text after the last '/' or, failing that, the last '\'. Example:
                    // "/data/x/a.mp3" gives "a.mp3"; a path with neither separator is shown whole.
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        int i = fileName.lastIndexOf('/');
                        if (i < 0) {
                            i = fileName.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            fileName = fileName.substring(i + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Re-posting under the foreground notification's id updates that notification
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("cloud.torviria.sayedmetwally.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
                // A pending uri is handled even when it is neither current nor in the map, so it
                // is still counted off. Example: a uri from another file missing from this map
                // only lowers the counter.
                if (uri != null && uri.length() > 0 && (isCurrent || cache.hasEntry(uri) || isPending(uri))) {
                    if (isCurrent || cache.hasEntry(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    }
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("cloud.torviria.sayedmetwally.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.hasEntry(uri) || isPending(uri))) {
                    if (isCurrent || cache.hasEntry(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    }
                    // An error with a message is re-broadcast carrying that message; one without a
                    // message gets the generic ERROR with an empty FILE.
                    final String message = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("cloud.torviria.sayedmetwally.extra.ERROR_MESSAGE", message);
                        i.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", uri);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.sayedmetwally.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILENAME");
                // Broadcasts for a save this instance did not start, or for an earlier one, are
                // ignored. lastSavedTime takes the time the save started, so a change stamped
                // while the saver was writing still counts as unsaved.
                if (cacheFilename != null && cacheFilename.equals(saveFilename)) {
                    lastSavedTime = saveStartTime;
                    broadcastSaved(cacheFilename);
                    saveFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("cloud.torviria.sayedmetwally.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(saveFilename)) {
                    broadcastCancelled(cacheFilename);
                    saveFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("cloud.torviria.sayedmetwally.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String cacheFilename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.sayedmetwally.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    // Set only by loadAndMerge: the loaded file's entries are folded into the
                    // current map and the file is then retired.
                    if (intent.getBooleanExtra("cloud.torviria.sayedmetwally.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the file that is already current is ignored.
                        if (cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(currentFilename)) {
                            AudioCacheMap  loadCache = AudioCacheService.getCache(cacheFilename);
                            if (loadCache != null) {
                                loadCache.deleteListener = deleteListener;
                                loadCache.statusListener = cacheListener;
                                // The current entries are merged into the loaded map, and the
                                // loaded map becomes the current one, stored under
                                // currentFilename. If no file is selected, putCache ignores the
                                // empty name.
                                if (loadCache != cache && cache != null) {
                                    loadCache.merge(cache);
                                }
                                cache = loadCache;
                                AudioCacheService.putCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is deleted.
                                File mergedFile = getFileStreamPath(cacheFilename);
                                String mergedFilePath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    // the merged file is removed; the result is not used
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(mergedFilePath);
                                }
                                // Flagged as not found so later loadAndMerge calls skip it. It is
                                // also removed from cacheMaps, because its entries now live in the
                                // current map.
                                AudioCacheService.markNotFound(AudioCacheService.this, cacheFilename);

                                if (cacheFilename != null && cacheFilename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(cacheFilename);
                                    }
                                }
                                // Marks the merged map as changed so the next save writes it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(cacheFilename);
                            }
                        }
                    }
                    else {
                        // A load for a file that is no longer selected is not applied.
                        if (cacheFilename.equals(currentFilename)) {
                            // If a map is now held under the name, the entries made while loading
                            // are merged into it. loaderFilename is cleared only afterwards, so if
                            // no map is held, the loadFile inside switchToFile sees a load in
                            // flight and does not start the loader again.
                            switchToFile(cacheFilename, true);
                            if (cacheFilename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFilename);
                            loaderFilename = "";
                        }
                    }
                }
            } else if ("cloud.torviria.sayedmetwally.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILENAME");
                // As in the saver receiver, only the load this instance started is acted on.
                if (cacheFilename != null && cacheFilename.equals(loaderFilename)) {
                    broadcastCancelled(cacheFilename);
                    loaderFilename = "";
                }
            } else if ("cloud.torviria.sayedmetwally.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String cacheFilename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILENAME");
                // A missing merge source is only flagged, so loadAndMerge stops asking for it; no
                // error is broadcast.
                if (intent.getBooleanExtra("cloud.torviria.sayedmetwally.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheFilename);
                }
                else {
                    if (cacheFilename != null && cacheFilename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("cloud.torviria.sayedmetwally.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String cacheFilename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILENAME");
                // Errors during a merge load are dropped silently; only a plain load reports
                // ERROR.
                if (!intent.getBooleanExtra("cloud.torviria.sayedmetwally.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFilename != null && cacheFilename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    final void broadcastSaved(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.sayedmetwally.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is held for the file, an empty one (with merge, the current one) becomes current
     * at once and the loader is started to fill it. Otherwise the held map is reused, optionally
     * taking in the entries of the current map. currentFilename is updated in both cases.
     */
    private void switchToFile(String cacheFilename, boolean merge) {
        AudioCacheMap  toCache = AudioCacheService.getCache(cacheFilename);
        if (toCache == null) {
            // With merge, the current map is kept and filed under the new name. Without merge, a
            // fresh empty map is used until the loader fills it.
            cache = merge && cache != null ? cache : new AudioCacheMap(CACHE_CAPACITY, deleteListener);
            cache.statusListener = cacheListener;
            putCache(cacheFilename, cache);
            loadFile(cacheFilename);
        }
        else {
            toCache.deleteListener = deleteListener;
            toCache.statusListener = cacheListener;
            if (merge && cache != null && toCache != cache) {
                toCache.merge(cache);
            }
            cache = toCache;
        }
        currentFilename = cacheFilename;
    }

    /**
     * A null name throws on length(); an empty one is ignored. Example: from "a" to "b", the map
     * is stored and saved as "a" (even if unchanged), then "b" is switched to without merging.
     */
    public final void selectFile(String cacheFilename) {
        if (cacheFilename.length()>0) {
            if (cache!=null) {
                if (cacheFilename.equals(currentFilename)) {
                    // already opened
                    return;
                }

                if (currentFilename==null || currentFilename.length()<=0) {
                    // nothing opened yet: keep the current entries in the selected file
                    switchToFile(cacheFilename, true);
                    return;
                }
                putCache(currentFilename, cache);
                saveFile(currentFilename);
            }
            switchToFile(cacheFilename, false);
        }
    }

    /**
     * Only files not flagged as not found, and not the current file, are handed to the loader with
     * MERGE_AND_DELETE. loaderFilename is not set, so repeated calls start the loader each time;
     * results are told apart by the merge flag.
     */
    public final void loadAndMerge(String cacheFilename) {
        if (cacheFilename.length()>0) {
            boolean notFound = false;
            if (cacheFilename.length() > 0) {
                SharedPreferences sp = getSharedPreferences(AudioCacheService.class.getSimpleName()
                        , Context.MODE_PRIVATE);
                notFound = sp != null && sp.getBoolean("notfound_" + cacheFilename, false);
            }
            if (!notFound) {
                if (!cacheFilename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("cloud.torviria.sayedmetwally.extra.FILENAME", cacheFilename);
                    intent.putExtra("cloud.torviria.sayedmetwally.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    public final boolean deleteCachedFile(final String uri) {
        if (cache!=null && uri!=null && uri.length()>0) {
            // Nothing is done without a connection; the method then returns false.
            if (ConnectivityChecker.isConnected()) {
                if (cache.isDownloaded(uri)) {
                    final String path = cache.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback updates the map captured here, not the field, so a file
                            // switch during the background delete still updates the right map.
                            final AudioCacheMap deleteCache = cache;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        deleteCache.setDownloaded(uri, false);
                                        deleteCache.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    // Returns true for any entry marked downloaded, even when its path is empty
                    // and nothing was deleted.
                    return true;
                }
            }
        }
        return false;
    }

    public final void cancelDownload(String uri) {
        if (cache!=null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheState state = cache.getStatus(uri);
                // Only queued or running downloads are cancelled. This method only asks: the
                // status and counters change in FileDownloaderReceiver when a CANCELLED broadcast
                // comes back.
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("cloud.torviria.sayedmetwally.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", uri);
                    cancelIntent.putExtra("cloud.torviria.sayedmetwally.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("cloud.torviria.sayedmetwally.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                }
            }
        }
    }


    final boolean isPending(String uri) {
        // False for a null uri or when nothing is pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * The set is created on first use, since it is dropped back to null each time it empties.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

}
