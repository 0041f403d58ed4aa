/*
 * Exercises the audio cache service end to end under Robolectric, driving the app through host and
 * podcastHost and reading results back from the cache service, the notification manager shadow,
 * the toast shadow and the list rows. Downloads are started either from the episode screen in
 * DOWNLOAD play mode or by sending a DOWNLOAD intent straight to AudioCacheService. The tests then
 * check progress reporting, that downloads survive a restart through audio_cache.dat, delete and
 * cancel from the list's context menu, offline and HTTP errors, the sync after a file vanishes, a
 * one-time merge of an older cache file, and cancellation of pending syncs. Most checks poll with
 * host.waitFor and a timeout, because the service works off the main thread.
 */
package cloud.torviria.sayedmetwally;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CacheTest extends HostedTest {

    /**
     * The first episode on the test host; row 0 of the list plays it, and the cache is queried by
     * this exact string.
     */
    private static final String URI = PodcastHost.BASE_URL + "podcast/episode1.mp3";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Lets the tests see whether the download notification is showing, both while a download runs
     * and after it ends.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Lays out the current screen first, so the status text read back is the one the last update
     * set, such as "Downloaded".
     */
    private String status() {
        return AppHost.text(AppHost.layOut(host.current()), R.id.status_text);
    }

    /**
     * Clicks the row's item view as a finger would, then pumps so the screen it opens becomes
     * host.current().
     */
    private void open(Podcast25887 list, int row) {
        AppHost.layOut(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.pump();
    }

    /** A DOWNLOAD intent to the cache service. */
    private void startDownload() {
        // Sends the action and FROM_URI extra straight to the service, without going through any
        // screen.
        app.startService(new Intent("cloud.torviria.sayedmetwally.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", URI));
    }

    private void download() {
        startDownload();
        // Returns only once the cache reports the file, so callers can go on with a finished
        // download.
        assertTrue(host.waitFor(() -> cache().hasFile(URI), 10000));
    }

    private void downloadMode() {
        // Makes play download the episode instead of streaming it; commit() has written the value
        // by the time it returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    }

    @Test
    public void playInDownloadModeDownloadsShowsProgressThenPlaysTheLocalFile() {
        downloadMode();
        // Each chunk from the host is delayed 100 ms, so the download lasts long enough for
        // progress to be observed.
        podcastHost.chunkDelayMillis = 100;
        Podcast25887 list = launchList();
        open(list, 0);
        host.click(R.id.play);

        // The device's clock moves on while the download runs, so progress is reported as it goes.
        assertTrue(host.waitFor(() -> {
            // Moves the main looper's clock on 100 ms per poll, so progress updates posted to the
            // main thread get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return status().matches("Downloading .* of 50 kB");
        }, 10000));
        Notification progress = notifications.getNotification(R.id.audio_download_notification);
        // A progress above zero shows the notification was updated during the download, not just
        // posted at its start.
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(R.id.audio_download_notification, shadowOf(cache()).getLastForegroundNotificationId());
        assertTrue(host.waitFor(() -> "Downloaded".equals(status()), 10000));
        File file = new File(cache().getFilePath(URI));
        assertEquals(new File(cache().getCacheDirectory()), file.getParentFile());
        // The file holds all 49920 bytes of the episode; the status line shows this size as 50 kB.
        assertEquals(49920, file.length());
        assertNull(notifications.getNotification(R.id.audio_download_notification));
        // Once the download is done, its notification is gone and the service has left the
        // foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());

        host.back();
        // A row reads "title | description | status", so the cached state shows in the list.
        assertEquals("Episode 1: Welcome | What this podcast is about. | Downloaded", AppHost.rows(list).get(0));

        open(list, 0);
        host.click(R.id.play);
        AudioService player = host.service(AudioService.class);
        assertTrue(host.waitFor(player::isPlaying, 5000));
        // Not streaming on the second play means the player used the downloaded local file.
        assertFalse(player.isStreaming());
    }

    @Test
    public void aDownloadIsStillKnownAfterARestart() {
        launchList();
        download();
        // Shutting down and then building a new AppHost stands for an app restart; the cache state
        // must already be on disk by then.
        host.shutDown();
        assertTrue(app.getFileStreamPath("audio_cache.dat").isFile());

        host = new AppHost(podcastHost);
        Podcast25887 list = launchList();
        // The row can only show Downloaded after the restart if the state was reloaded from
        // audio_cache.dat.
        assertTrue(host.waitFor(() -> AppHost.rows(list).get(0).endsWith("| Downloaded"), 5000));
        assertTrue(cache().hasFile(URI));
    }

    @Test
    public void deleteFromTheListRemovesTheFile() {
        Podcast25887 list = launchList();
        download();
        File file = new File(cache().getFilePath(URI));

        // After the delete, the same menu item is asked for again and expected to fail, because a
        // row without a file no longer offers Delete.
        assertTrue(host.contextItem(list, 0, "Delete"));

        assertTrue(host.waitFor(() -> !file.exists() && !cache().hasFile(URI), 5000));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(AppHost.rows(list).get(0).endsWith("| Downloaded"));
        assertFalse(host.contextItem(list, 0, "Delete"));
    }

    @Test
    public void aDownloadCancelledMidwayIsNotKept() {
        podcastHost.chunkDelayMillis = 100;
        Podcast25887 list = launchList();
        startDownload();
        assertTrue(host.waitFor(() -> AppHost.rows(list).get(0).endsWith("| Downloading"), 5000));
        // The partial file sits in the cache directory under the final name plus ".part"; waiting
        // for it means the cancel lands mid-transfer.
        File part = new File(cache().getCacheDirectory(), cache().getFileName(URI) + ".part");
        assertTrue(host.waitFor(part::exists, 5000));

        assertTrue(host.contextItem(list, 0, "Cancel download"));

        assertTrue(host.waitFor(() -> AppHost.rows(list).get(0).endsWith("| Cancelled"), 5000));
        assertFalse(cache().hasFile(URI));
        assertFalse(part.exists());
        // Neither the partial file nor a final file may remain after cancelling.
        assertFalse(new File(cache().getFilePath(URI)).exists());
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    @Test
    public void offlineQueuesNothingAndErrorsAreShown() throws Exception {
        downloadMode();
        // Episode 3's URL now points at 7.html, so its download gets an HTML page and is refused
        // as text/html.
        editFeed("podcast/episode3.mp3", "7.html");
        Podcast25887 list = launchList();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, play fails at once with a toast, and no downloader service or
        // notification is created.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(list, 0);
        host.click(R.id.play);
        assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());
        assertNull(host.service(FileDownloader.class));
        assertNull(notifications.getNotification(R.id.audio_download_notification));
        host.back();

        // The saved network info is put back so the HTTP error cases can reach the host.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Removing episode 2 from the host makes its download answer 404.
        assertTrue(new File(hostRoot, "podcast/episode2.mp3").delete());
        open(list, 1);
        host.click(R.id.play);
        assertTrue(host.waitFor(() -> "Error: HTTP 404 Not Found".equals(status()), 10000));
        host.back();
        open(list, 2);
        host.click(R.id.play);
        assertTrue(host.waitFor(() -> "Error: Unacceptable type text/html".equals(status()), 10000));
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aFileRemovedBehindTheAppsBackIsNoLongerDownloadedAfterTheSync() {
        Podcast25887 list = launchList();
        download();
        // The file is removed behind the app's back, so only a sync can notice.
        assertTrue(new File(cache().getFilePath(URI)).delete());

        // Coming back to the list syncs the cache. The first sync unpins the entry but keeps its
        // DOWNLOADED status in case the storage was only unmounted; the next one clears it.
        open(list, 0);
        host.back();
        assertTrue(host.waitFor(() -> !cache().hasFile(URI), 5000));
        open(list, 0);
        host.back();
        // A row ending in "| " has an empty status, meaning the second sync cleared DOWNLOADED.
        assertTrue(host.waitFor(() -> AppHost.rows(list).get(0).endsWith("| "), 5000));
    }

    /** The service may be asked before a screen has opened its cache file: the entry moves into it. */
    @Test
    public void aDownloadAskedForBeforeAnyScreenIsKept() {
        podcastHost.chunkDelayMillis = 100;
        startDownload();
        host.pump();
        Podcast25887 list = launchList();
        assertTrue(host.waitFor(() -> AppHost.rows(list).get(0).endsWith("| Downloaded"), 10000));
        assertTrue(cache().hasFile(URI));
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    /** The podcast's own cache file of an older version is merged into audio_cache.dat once. */
    @Test
    public void theOldCacheFileIsMergedOnceThenDeleted() throws Exception {
        File old = app.getFileStreamPath("Podcast25887_cache.dat");
        // The old entries name files in the public podcasts directory, so both files are created
        // there, 100 bytes each.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        dir.mkdirs();
        Files.write(new File(dir, "two.mp3").toPath(), new byte[100]);
        Files.write(new File(dir, "three.mp3").toPath(), new byte[100]);
        // The template takes the episode number as %d and the file name as %s.
        String entry = "[{\"uri\":\"" + PodcastHost.BASE_URL + "podcast/episode%d.mp3\",\"downloaded\":true,"
                + "\"status\":\"DOWNLOADED\",\"file\":\"%s\",\"position\":-1}]";
        Files.write(old.toPath(), String.format(entry, 2, "two.mp3").getBytes(StandardCharsets.UTF_8));
        Podcast25887 list = launchList();
        // After the merge, the old file is deleted and episode 2 is in the cache.
        assertTrue(host.waitFor(() -> !old.exists() && cache().hasFile(PodcastHost.BASE_URL + "podcast/episode2.mp3"), 5000));
        assertEquals("Episode 2: Tools | The tools we use every day. | Downloaded", AppHost.rows(list).get(1));

        host.shutDown();
        // The old file is written again, now with episode 3, before the next start.
        Files.write(old.toPath(), String.format(entry, 3, "three.mp3").getBytes(StandardCharsets.UTF_8));
        host = new AppHost(podcastHost);
        launchList();
        assertTrue(host.waitFor(() -> cache().hasFile(PodcastHost.BASE_URL + "podcast/episode2.mp3"), 5000));
        assertFalse(cache().hasEntry(PodcastHost.BASE_URL + "podcast/episode3.mp3"));
        // Episode 3 is not merged and the old file is left in place, showing that the merge runs
        // only once.
        assertTrue(old.exists());
    }

    /** A download tagged with a file that is no longer current, and not in its map, still ends. */
    @Test
    public void aDownloadCancelledAfterAnotherCacheFileWasSelectedLeavesTheForeground() {
        podcastHost.chunkDelayMillis = 100;
        launchList();
        startDownload();
        assertTrue(host.waitFor(() -> cache().getStatus(URI) == CacheItem.CacheState.DOWNLOADING, 5000));
        // Switching to another cache file leaves the download's entry out of the current map.
        cache().selectFile("other.dat");
        assertFalse(cache().hasEntry(URI));

        // Cancels by sending the action straight to FileDownloader, not through the list.
        app.startService(new Intent("cloud.torviria.sayedmetwally.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra("cloud.torviria.sayedmetwally.extra.FROM_URI", URI));

        assertTrue(host.waitFor(() -> shadowOf(cache()).isForegroundStopped(), 5000));
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    /** Coming back, the list starts a sync on each connection; when it stops, none of them runs on. */
    @Test
    public void stoppingTheListCancelsEveryCacheSyncItStarted() {
        List<Runnable> syncs = new ArrayList<>();
        // Every AsyncTask is handed to the list instead of running, so each sync stays pending and
        // can be checked later.
        ShadowPausedAsyncTask.overrideExecutor(syncs::add);
        Podcast25887 list = launchList();
        open(list, 0);
        host.back();
        // More than two syncs are started when coming back to the list.
        assertTrue(syncs.size() > 2);

        // Opening an episode stops the list, which must cancel each sync it started.
        open(list, 0);

        for (Runnable sync : syncs) {
            // Each collected runnable is also a Future, which is how its cancelled state is read.
            assertTrue(((Future<?>) sync).isCancelled());
        }
    }
}
