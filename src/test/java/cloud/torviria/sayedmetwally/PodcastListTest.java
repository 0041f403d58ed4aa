/*
 * Checks where the list screen gets its episodes. On first start they come from the served feed;
 * while the saved Podcast25887_playlist.json file is under a day old they come from that file. The
 * feed is read again on refresh, once the save is older than a day, and when the save cannot be
 * read. editFeed inserts EPISODE_4 before the feed's closing channel tag, so a fourth row shows
 * that the feed was read again. Progress is followed through
 * Podcast25887_PlaylistManager.readStatus, the refresh item's action view and the rows.
 */
package cloud.torviria.sayedmetwally;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PodcastListTest extends HostedTest {

    private static final String FILE = "Podcast25887_playlist.json";
    /**
     * The enclosure reuses a file the host already serves; the title and description make the new
     * row easy to recognise.
     */
    private static final String EPISODE_4 = "<item><title>Episode 4: News</title><description>Fresh.</description>"
            + "<enclosure url=\"http://localhost:8765/podcast/episode1.mp3\" type=\"audio/mpeg\"/></item>";

    /**
     * The tests treat an expanded action view on this item as a load still running.
     */
    private static MenuItem refreshItem(Podcast25887 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstStartReadsTheFeedShowsItsEpisodesAndSavesThem() {
        Podcast25887 screen = launchList();

        assertEquals(Arrays.asList(
                "Episode 1: Welcome | What this podcast is about. | ",
                "Episode 2: Tools | The tools we use every day. | ",
                "Episode 3: Questions | Listeners ask, we answer. | "), AppHost.rows(screen));
        assertEquals("Podcast", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertFalse(refreshItem(screen).isActionViewExpanded());
        // The save finishes after the rows appear, so its status is waited for.
        assertTrue(host.waitFor(() -> Podcast25887_PlaylistManager.readStatus(screen) == PlaylistLoadStatus.SAVED, 5000));
        assertTrue(screen.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void aSavedListIsShownWithoutTheFeedUntilItIsADayOld() throws Exception {
        Podcast25887 first = launchList();
        File saved = first.getFileStreamPath(FILE);
        host.shutDown();
        // With both hosts stopped, the second launch cannot reach the feed. Three rows with status
        // SAVED show that they came from the file.
        podcastHost.stop();

        host = new AppHost(podcastHost);
        Podcast25887 second = launchList();
        assertEquals(3, AppHost.rows(second).size());
        assertEquals(PlaylistLoadStatus.SAVED, Podcast25887_PlaylistManager.readStatus(second));

        host.shutDown();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Two days is 2 × 86,400,000 = 172,800,000 ms before now, well past the one-day limit.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        try (FileOutputStream out = new FileOutputStream(saved)) {
            // Every "timestamp" number in the saved JSON is rewritten to two days ago, so the file
            // looks stale on the next launch.
            out.write(json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
        }
        editFeed("</channel>", EPISODE_4 + "</channel>");
        podcastHost.start();
        host = new AppHost(podcastHost);
        Podcast25887 third = launchList();
        // A fourth row appearing shows that the stale save sent the app back to the feed.
        assertTrue(host.waitFor(() -> AppHost.rows(third).size() == 4, 10000));
    }

    @Test
    public void refreshReadsTheFeedAgain() throws Exception {
        Podcast25887 screen = launchList();
        editFeed("</channel>", EPISODE_4 + "</channel>");

        assertTrue(host.menuItem(screen, R.id.refresh));

        assertTrue(host.waitFor(() -> AppHost.rows(screen).size() == 4, 10000));
        assertEquals("Episode 4: News | Fresh. | ", AppHost.rows(screen).get(3));
        assertTrue(host.waitFor(() -> !refreshItem(screen).isActionViewExpanded(), 5000));
    }

    @Test
    public void anUnreachableOrMalformedFeedEndsInAnExpandError() throws Exception {
        podcastHost.stop();
        // This launches directly rather than through launchList, which would wait for rows that
        // never come.
        Podcast25887 screen = host.launch(Podcast25887.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.waitFor(() -> Podcast25887_PlaylistManager.readStatus(screen) == PlaylistLoadStatus.ERROR_EXPANDING, 10000));
        assertFalse(refreshItem(screen).isActionViewExpanded());
        // The error does not close the screen.
        assertFalse(screen.isFinishing());

        podcastHost.start();
        // Inserting an unclosed item tag after channel makes the feed malformed.
        editFeed("<channel>", "<channel><item>");
        assertTrue(host.menuItem(screen, R.id.refresh));
        assertTrue(host.waitFor(() -> Podcast25887_PlaylistManager.readStatus(screen) == PlaylistLoadStatus.ERROR_EXPANDING
                && !refreshItem(screen).isActionViewExpanded(), 10000));
        assertTrue(AppHost.rows(screen).isEmpty());
    }

    @Test
    public void aSavedListThatCannotBeReadEndsItsLoadInAnErrorAndTheFeedIsReadInstead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The broken file is written before the launch, so the first load reads it.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        List<String> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Podcast25887_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        // The filter lists the default category as well, so a broadcast that carries that category
        // still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(Podcast25887_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);

        Podcast25887 screen = launchList();

        // Exactly one not-loaded broadcast arrives, with status ERROR_LOADING, and the feed still
        // fills the three rows.
        assertEquals(Arrays.asList("ERROR_LOADING"), statuses);
        assertEquals(3, AppHost.rows(screen).size());
    }
}
