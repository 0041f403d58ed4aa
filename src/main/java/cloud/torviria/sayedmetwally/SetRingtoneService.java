/*
 * Sets an episode's audio as the default ringtone, notification sound or alarm, one request at a
 * time on the IntentService worker thread. onHandleIntent reads the item, its asset folder and the
 * sound type from the extras, copies the audio into the public folder for the type, registers the
 * copy with the media store and sets the resulting URI as the default. The audio comes from a
 * bundled asset, from the download cache or over HTTP for remote items, or from a local path. Any
 * IOException or SecurityException on the way turns the RINGTONE_SET broadcast, which carries the
 * type and URI, into an ERROR broadcast with the type and a message.
 */
package cloud.torviria.sayedmetwally;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an episode the phone's ringtone, notification sound or alarm. The audio is copied into the
 * public folder for that sound type, registered with the media store and set as the default. The
 * outcome is sent as a local broadcast: RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixing every extra and action with the class name keeps them apart from other intents'
     * keys.
     */
    private static final String PREFIX = "cloud.torviria.sayedmetwally.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_URI = PREFIX + "URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * The cache looked up for an already downloaded copy of a remote item.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String DEFAULT_MIME_TYPE = "audio/mpeg";
    /**
     * Used for both the connect and the read timeout of a download.
     */
    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent can be handed a null intent; there is nothing to do then and no broadcast
        // is sent.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra the sound becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // A missing or empty file throws here so the failure reaches receivers as an ERROR
            // broadcast.
            if (item == null || item.file == null || item.file.length() == 0) {
                throw new IOException("No audio item");
            }
            File file = copyToSoundFolder(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            // Writing this system setting can throw SecurityException without the needed
            // permission; the catch turns it into an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_URI, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException | SecurityException ex) {
            // Some exceptions carry no message; toString at least names the exception class.
            String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            Intent result = new Intent(ACTION_ERROR);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_ERROR_MESSAGE, message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /** Copies the item's audio into the public folder of the sound type and returns the copy. */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getSoundDirectory(type));
        // mkdirs runs only when the folder is missing, and a failure to create it stops before
        // anything is opened.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // A file of the same name in the folder is overwritten, so setting the same episode twice
        // reuses one copy.
        File file = new File(directory, getTargetName(item));
        InputStream in = openSource(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            // The flag is set only after the whole stream is copied, so a read or write error
            // deletes the partial file instead of leaving a truncated sound.
            boolean copied = false;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                copied = true;
            } finally {
                out.close();
                if (!copied) {
                    file.delete();
                }
            }
        } finally {
            // The source is closed in the outer finally, even when the output file could not be
            // created.
            in.close();
        }
        return file;
    }

    /**
     * The audio to copy: the cached download of a remote item if there is one, else the item
     * over HTTP; a bundled asset from folder; a local file from its path.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are opened relative to the folder when one is given, e.g. folder audio and
            // file ep1.mp3 give audio/ep1.mp3.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.file : item.file;
            return getAssets().open(path);
        }
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            // A missing cache, an item not marked downloaded or a cached file that no longer
            // exists all fall through to a fresh download.
            if (cache != null && cache.isDownloaded(item.file)) {
                String path = cache.getFilePath(item.file);
                if (path != null && new File(path).isFile()) {
                    return new FileInputStream(path);
                }
            }
            return download(item.file);
        }
        // A file: URI is reduced to its path; anything else is taken as a plain file path.
        String path = item.file.startsWith("file:") ? Uri.parse(item.file).getPath() : item.file;
        return new FileInputStream(path);
    }

    private InputStream download(String url) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        // Only HTTP and HTTPS connections are HttpURLConnection, so other schemes fail here.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // On success the connection stays open until the caller closes the returned stream.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    /**
     * Registers the file as a sound of the type. A row for the same path is replaced. When the
     * media store takes no row, or refuses the path (scoped storage), the file's own URI is used.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        try {
            // Deleting any row for the same path first keeps the insert from adding a second entry
            // for the file.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        } catch (SecurityException ex) {
            // No row of this app's for the path: nothing to replace.
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // Only the flag for the chosen type is set, e.g. TYPE_ALARM sets IS_ALARM alone.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        try {
            uri = resolver.insert(contentUri, values);
        } catch (IllegalArgumentException ex) {
            uri = null;
        }
        // Falls back to the file's own URI when the insert was refused or returned no row.
        return uri != null ? uri : Uri.fromFile(file);
    }

    private static String getSoundDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Ringtones and any other type share the Ringtones folder.
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The name of the episode's own file, e.g. episode1.mp3. */
    private static String getTargetName(AudioItem item) {
        // The last segment of the item's URI path, e.g. a/b/episode1.mp3 gives episode1.mp3; when
        // the path has no segment the fixed name is used.
        String fileName = Uri.parse(item.file).getLastPathSegment();
        return fileName != null ? fileName : "sound.mp3";
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = dot >= 0 ?
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase()) :
                null;
        // The extension is lowercased before lookup, so x.MP3 maps to audio/mpeg; a name without a
        // dot, an unknown extension or a type outside audio/ falls back to audio/mpeg.
        return mimeType != null && mimeType.startsWith("audio/") ? mimeType : DEFAULT_MIME_TYPE;
    }
}
