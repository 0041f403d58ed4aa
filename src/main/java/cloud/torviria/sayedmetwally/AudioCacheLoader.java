package cloud.torviria.sayedmetwally;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the app file FILENAME into a map without listeners and puts it in AudioCacheService under
 * that name, where the service picks it up on LOADED. Broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FILENAME");
        String action;
        if (!getFileStreamPath(filename).exists()) {
            action = "cloud.torviria.sayedmetwally.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheService.putCache(filename, readFile(this, filename));
                action = "cloud.torviria.sayedmetwally.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an unknown status name.
                action = "cloud.torviria.sayedmetwally.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.torviria.sayedmetwally.extra.FILENAME", filename);
        result.putExtra("cloud.torviria.sayedmetwally.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("cloud.torviria.sayedmetwally.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Parses the app file filename, as written by AudioCacheSaver.writeFile, into a map of
     * AudioCacheService's capacity.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(new String(bytes.toByteArray(), Charset.forName("UTF-8")),
                    AudioCacheService.getCacheCapacity());
        } finally {
            in.close();
        }
    }
}
