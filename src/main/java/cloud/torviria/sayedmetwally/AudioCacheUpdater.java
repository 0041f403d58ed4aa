package cloud.torviria.sayedmetwally;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one. The map of that
 * file is taken from AudioCacheService, else read from the file, else started empty; the entry
 * is marked downloaded and the file is saved. Broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    /**
     * The service is started with startForegroundService, so each start request must be followed
     * by startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("cloud.torviria.sayedmetwally.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            setDownloaded(intent);
        }
        stopForeground(true);
    }

    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.KEY");
        String path = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.PATH");
        String action = "cloud.torviria.sayedmetwally.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.readFile(this, filename)
                        : new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            }
            // PATH is the cache directory plus the file name, which a new entry does not have yet.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, map);
            action = "cloud.torviria.sayedmetwally.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from an unknown status name in the file.
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.torviria.sayedmetwally.extra.KEY", key);
        result.putExtra("cloud.torviria.sayedmetwally.extra.PATH", path);
        result.putExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY",
                intent.getBooleanExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            result.putExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
