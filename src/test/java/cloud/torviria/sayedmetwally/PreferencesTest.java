/*
 * Checks the DEFAULT_PLAY_MODE preference, opened from the episode screen and from the list.
 * choose reads or sets it in the open PodcastPreferences screen's fragment. Each test then presses
 * play to see whether the episode is downloaded first or streamed.
 */
package cloud.torviria.sayedmetwally;

import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PreferencesTest extends HostedTest {

    /** Chooses a play mode in the list, as its dialog does. */
    private ListPreference choose(String mode) {
        PodcastPreferences screen = (PodcastPreferences) host.current();
        ListPreference preference = (ListPreference) ((PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        // The value is set only if the change listener accepts it, as with the list dialog;
        // passing null just reads the preference.
        if (mode != null && preference.callChangeListener(mode)) {
            preference.setValue(mode);
        }
        host.pump();
        return preference;
    }

    @Test
    public void theEpisodeScreenHonoursTheModeChosenInItsPreferences() {
        Podcast25887_Episode episode = EpisodeScreenTest.tap(host, launchList(), 1);

        assertTrue(host.menuItem(episode, R.id.preferences));
        PodcastPreferences screen = (PodcastPreferences) host.current();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle());
        assertEquals("Stream", choose(null).getSummary());
        assertEquals("Download first", choose("DOWNLOAD").getSummary());
        ArrayList<View> up = new ArrayList<>();
        // The up button is found by its content description and tapped. This must close the
        // preferences screen and return to the episode screen.
        toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        host.pump();
        assertTrue(screen.isDestroyed());
        assertEquals(episode, host.current());

        // Slow chunks keep the download queued or running while it is checked.
        podcastHost.chunkDelayMillis = 200;
        host.click(R.id.play);
        CacheItem.CacheState state = host.service(AudioCacheService.class).getStatus("http://localhost:8765/podcast/episode2.mp3");
        assertTrue(state.name(), state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
        // With "DOWNLOAD" chosen, play starts a cache download and the player stays stopped.
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void theListOpensThePreferencesToo() {
        Podcast25887 list = launchList();
        assertTrue(host.menuItem(list, R.id.preferences));
        choose("DOWNLOAD");
        host.back();
        assertEquals(list, host.current());

        assertTrue(host.menuItem(list, R.id.preferences));
        // The choice made earlier is still there after the screen is reopened.
        assertEquals("Download first", choose(null).getSummary());
        choose("STREAM");
        host.back();
        EpisodeScreenTest.tap(host, list, 0);
        host.click(R.id.play);
        // With "STREAM" chosen, play reaches the playing state without a download.
        assertTrue(host.waitFor(() -> host.service(AudioService.class).isPlaying(), 5000));
    }
}
