package cloud.torviria.sayedmetwally;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on the worker thread, and
 * reports through local broadcasts. The data is written to TO_PATH + ".part" and renamed when
 * complete, so a cancelled or failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /** Minimum time between two PROGRESS broadcasts, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * The latest CANCEL time per uri. A download is cancelled when a CANCEL for its uri is not
     * older than its TIMESTAMP, so a later request for the same uri still runs. Written on the
     * main thread, read on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL must be caught here. The worker thread is busy with the download it is meant to stop,
     * and requests queued behind it would run first. The intent is still queued by super and is
     * ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "cloud.torviria.sayedmetwally.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra("cloud.torviria.sayedmetwally.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "cloud.torviria.sayedmetwally.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI");
        String toPath = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.TO_PATH");
        long timestamp = intent.getLongExtra("cloud.torviria.sayedmetwally.extra.TIMESTAMP", 0);

        // A request cancelled while it was still queued ends here.
        if (isCancelled(fromUri, timestamp)) {
            send(broadcastIntent("cloud.torviria.sayedmetwally.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        File target = new File(toPath);
        // Only a complete download is ever renamed to TO_PATH, so an existing file is whole.
        if (!intent.getBooleanExtra("cloud.torviria.sayedmetwally.extra.OVERWRITE", false) && target.exists()) {
            send(broadcastIntent("cloud.torviria.sayedmetwally.FileDownloader.broadcast.DOWNLOADED", intent));
            return;
        }

        send(broadcastIntent("cloud.torviria.sayedmetwally.FileDownloader.broadcast.DOWNLOADING", intent));
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            String accept = intent.getStringExtra("cloud.torviria.sayedmetwally.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                String message = connection.getResponseMessage();
                sendError(intent, message != null ? "HTTP " + code + " " + message : "HTTP " + code);
                return;
            }
            // The base type is the Content-Type without parameters such as "; charset=utf-8".
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("cloud.torviria.sayedmetwally.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                String baseType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(baseType)) {
                    sendError(intent, "Unacceptable type " + baseType);
                    return;
                }
            }

            // getContentLength is -1 when unknown (or over 2 GB); TOTAL_BYTES is then 0.
            long total = Math.max(connection.getContentLength(), 0);
            if (!copy(connection.getInputStream(), part, intent, fromUri, timestamp, total)) {
                part.delete();
                send(broadcastIntent("cloud.torviria.sayedmetwally.FileDownloader.broadcast.CANCELLED", intent));
                return;
            }
            if (!part.renameTo(target)) {
                part.delete();
                sendError(intent, "Unable to rename " + part.getPath());
                return;
            }
            send(broadcastIntent("cloud.torviria.sayedmetwally.FileDownloader.broadcast.DOWNLOADED", intent));
        } catch (IOException e) {
            part.delete();
            sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the response body into part, sending PROGRESS at most every PROGRESS_INTERVAL.
     * Returns false as soon as the download is cancelled.
     */
    private boolean copy(InputStream in, File part, Intent request, String fromUri, long timestamp, long total)
            throws IOException {
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long lastProgress = -1;
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled(fromUri, timestamp)) {
                    return false;
                }
                out.write(buffer, 0, count);
                bytes += count;
                long now = SystemClock.elapsedRealtime();
                if (lastProgress < 0 || now - lastProgress >= PROGRESS_INTERVAL) {
                    lastProgress = now;
                    Intent progress = broadcastIntent("cloud.torviria.sayedmetwally.FileDownloader.broadcast.PROGRESS", request);
                    progress.putExtra("cloud.torviria.sayedmetwally.extra.PROGRESS_BYTES", bytes);
                    progress.putExtra("cloud.torviria.sayedmetwally.extra.TOTAL_BYTES", total);
                    send(progress);
                }
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Every broadcast carries FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and, when given,
     * AUTOPLAY_INTENT of the request.
     */
    private Intent broadcastIntent(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", request.getStringExtra("cloud.torviria.sayedmetwally.extra.FROM_URI"));
        intent.putExtra("cloud.torviria.sayedmetwally.extra.TO_PATH", request.getStringExtra("cloud.torviria.sayedmetwally.extra.TO_PATH"));
        intent.putExtra("cloud.torviria.sayedmetwally.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("cloud.torviria.sayedmetwally.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY", request.getBooleanExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("cloud.torviria.sayedmetwally.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcastIntent("cloud.torviria.sayedmetwally.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("cloud.torviria.sayedmetwally.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
