package cloud.torviria.sayedmetwally;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes the map held under FILENAME in AudioCacheService to the app file of that name, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Foreground notification id for the saver and the updater. It must differ from
     * R.id.audio_download_notification, which AudioCacheService uses.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The service is started with startForegroundService, so each start request must be followed
     * by startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILENAME");
        String action = "cloud.torviria.sayedmetwally.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                writeFile(this, filename, map);
                action = "cloud.torviria.sayedmetwally.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.torviria.sayedmetwally.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }

    /**
     * A silent notification on the "audio_cache" channel, which AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    /**
     * Replaces the app file filename (see getFileStreamPath) with the map as UTF-8 JSON.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        byte[] data = map.toJson().getBytes(Charset.forName("UTF-8"));
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
