/*
 * Sends an episode to SetRingtoneService and waits for its local broadcast reply, either
 * ACTION_RINGTONE_SET or ACTION_ERROR. It then compares the bytes behind the notification sound
 * with the episode file. One test takes the episode straight from the podcast host. The other
 * downloads an episode through AudioCacheService and deletes it from the host, so only the cache
 * can supply it. It then asks for an episode that exists nowhere.
 */
package cloud.torviria.sayedmetwally;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SetRingtoneServiceTest extends HostedTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the episode to the service as the list screen's applySound does; returns its answer. */
    private Intent setNotificationSound(String file, String title) {
        // Each call registers its own receiver before starting the service so the reply is not
        // missed, and returns the first answer that receiver gets.
        List<Intent> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
        item.file = file;
        item.title = title;
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item.build())
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(host.waitFor(() -> !answers.isEmpty(), 10000));
        return answers.get(0);
    }

    private byte[] notificationSound() throws Exception {
        // Reads the sound that the system setting now points to, through the content resolver.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aRemoteEpisodeBecomesTheNotificationSound() throws Exception {
        // The expected bytes are read from the host's copy before the service runs.
        byte[] episode = Files.readAllBytes(new File(hostRoot, "podcast/episode2.mp3").toPath());

        Intent answer = setNotificationSound(PodcastHost.BASE_URL + "podcast/episode2.mp3", "Episode 2: Tools");

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, answer.getAction());
        // The reply's EXTRA_URI is the URI now set as the default notification sound.
        assertEquals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION),
                answer.getParcelableExtra(SetRingtoneService.EXTRA_URI));
        assertArrayEquals(episode, notificationSound());
    }

    @Test
    public void aDownloadedEpisodeComesFromTheCacheAndAMissingOneGivesAnError() throws Exception {
        String url = PodcastHost.BASE_URL + "podcast/episode3.mp3";
        byte[] episode = Files.readAllBytes(podcastHost.file(url).toPath());
        launchList();
        host.service(AudioCacheService.class).download(url, false);
        // The wait polls the cache stored as audio_cache.dat until the URL is marked downloaded.
        assertTrue(host.waitFor(() -> AudioCacheService.getCache("audio_cache.dat").isDownloaded(url), 10000));
        // With the host's file deleted, only the cache can supply this episode.
        assertTrue(podcastHost.file(url).delete());

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setNotificationSound(url, "Episode 3").getAction());
        assertArrayEquals(episode, notificationSound());

        assertTrue(podcastHost.file("podcast/episode1.mp3").delete());
        Intent answer = setNotificationSound(PodcastHost.BASE_URL + "podcast/episode1.mp3", "Episode 1");
        assertEquals(SetRingtoneService.ACTION_ERROR, answer.getAction());
        // The host answers 404 for the deleted file, and the error message carries that code.
        assertTrue(answer.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("404"));
        // The failed request leaves the earlier sound, the third episode, in place.
        assertArrayEquals(episode, notificationSound());
    }
}
