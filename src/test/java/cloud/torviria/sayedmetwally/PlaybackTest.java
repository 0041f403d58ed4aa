/*
 * Drives playback of the sample's three episodes through the list screen's row long-press menu,
 * its buttons, its options menu and its indicators. After each action it checks AudioService's
 * state, title and position against the state column the rows show. Each test starts from
 * launchList, which leaves the list settled, and uses play to advance simulated time so the player
 * moves through the episodes. menu and states only read the screen. openOverflow prepares the
 * options menu as it opens, so items that depend on the playing track match the current state. The
 * last test builds its own AudioService to check a PLAY intent on a player started afresh.
 */
package cloud.torviria.sayedmetwally;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cloud.torviria.sayedmetwally.AudioService.PlaybackState.Paused;
import static cloud.torviria.sayedmetwally.AudioService.PlaybackState.Playing;
import static cloud.torviria.sayedmetwally.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends HostedTest {

    /** The titles of a row's long-press menu. */
    private static List<String> menu(Podcast25887 screen, int row) {
        // The list is laid out first, because RecyclerView has a view holder only for rows it has
        // laid out; otherwise the lookup below could return null.
        AppHost.layOut(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenu menu = AppHost.contextMenu(screen, list.findViewHolderForAdapterPosition(row).itemView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** The state column of each row. */
    private static List<String> states(Podcast25887 screen) {
        List<String> states = new ArrayList<>();
        for (String row : AppHost.rows(screen)) {
            // Rows read "title | description | state", so the text after the last "| " is the
            // state. For example, "Episode 2: Tools | The tools we use every day. | Playing" gives
            // "Playing", and a row with no state gives "". The + 2 skips the bar and its space.
            states.add(row.substring(row.lastIndexOf("| ") + 2));
        }
        return states;
    }

    /**
     * Advances the main looper by the given seconds of simulated time so the player moves on. It
     * then pumps so the host delivers whatever that time set off.
     */
    private void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.pump();
    }

    /** Taps the toolbar's overflow button, which prepares the options menu as it opens. */
    private void openOverflow(Podcast25887 screen) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).showOverflowMenu();
        host.pump();
    }

    @Test
    public void streamFromTheRowMenuPlaysTheEpisode() {
        Podcast25887 screen = launchList();
        // Before anything plays, a row's menu offers Stream only.
        assertEquals(Arrays.asList("Stream"), menu(screen, 1));

        assertTrue(host.contextItem(screen, 1, "Stream"));

        AudioService service = host.service(AudioService.class);
        assertEquals(Playing, service.getPlayerState());
        assertEquals("Episode 2: Tools", service.getTrackTitle());
        // Only the streamed row shows a state; the other rows stay blank.
        assertEquals(Arrays.asList("", "Playing", ""), states(screen));
    }

    @Test
    public void theRowMenuRewindsPausesResumesAndStops() {
        Podcast25887 screen = launchList();
        AudioService service = host.service(AudioService.class);
        host.contextItem(screen, 0, "Stream");
        play(3);
        // While a row plays, its menu offers Pause, Stop and Rewind in that order.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind"), menu(screen, 0));

        assertTrue(host.contextItem(screen, 0, "Rewind"));
        // Rewind restarts the episode, so after three seconds of play the position is back under
        // one second.
        assertTrue(service.getCurrentPosition() < 1000);
        play(2);
        assertTrue(host.contextItem(screen, 0, "Pause"));
        assertEquals(Paused, service.getPlayerState());
        assertEquals("Paused", states(screen).get(0));
        assertEquals(Arrays.asList("Stream", "Stop", "Rewind"), menu(screen, 0));

        // Five seconds pass while paused. A resume position between 2000 and 3000 ms shows that
        // the pause held the two seconds played after the rewind.
        play(5);
        assertTrue(host.contextItem(screen, 0, "Stream"));
        assertEquals(Playing, service.getPlayerState());
        int position = service.getCurrentPosition();
        assertTrue("resumed at " + position, position >= 2000 && position < 3000);

        assertTrue(host.contextItem(screen, 0, "Stop"));
        assertEquals(Stopped, service.getPlayerState());
        // After Stop the row keeps a "Stopped" label, and its menu goes back to Stream alone.
        assertEquals(Arrays.asList("Stopped", "", ""), states(screen));
        assertEquals(Arrays.asList("Stream"), menu(screen, 0));
    }

    @Test
    public void theButtonsPlayPauseSkipAndStop() {
        Podcast25887 screen = launchList();
        AudioService service = host.service(AudioService.class);
        // Play with no row chosen starts the first row.
        host.click(R.id.play);
        assertEquals(Arrays.asList("Playing", "", ""), states(screen));
        play(2);
        host.click(R.id.pause);
        assertEquals(Arrays.asList("Paused", "", ""), states(screen));
        play(3);
        host.click(R.id.play);
        assertEquals(Playing, service.getPlayerState());
        // The three seconds spent paused are not counted: the position is still the two seconds
        // played before the pause.
        assertTrue(service.getCurrentPosition() >= 2000 && service.getCurrentPosition() < 3000);

        host.click(R.id.next);
        assertEquals(1, states(screen).indexOf("Playing"));
        // From the second row, two presses of next reach the last row and then wrap to the first;
        // prev from the first row goes back to the last.
        host.click(R.id.next);
        host.click(R.id.next);
        assertEquals(0, states(screen).indexOf("Playing"));
        host.click(R.id.prev);
        assertEquals(2, states(screen).indexOf("Playing"));
        assertEquals("Episode 3: Questions", service.getTrackTitle());

        host.click(R.id.stop);
        assertEquals(Stopped, service.getPlayerState());
        assertFalse(states(screen).contains("Playing"));
    }

    @Test
    public void atTheEndOfAnEpisodePlaybackGoesOnAsTheRepeatModeSays() {
        Podcast25887 screen = launchList();
        AudioService service = host.service(AudioService.class);
        host.contextItem(screen, 1, "Stream");
        // Seven seconds is past the end of the second row's episode. With the starting repeat
        // mode, play moves on to the next row and stops after the last one.
        play(7);
        assertEquals(Arrays.asList("", "Stopped", "Playing"), states(screen));
        play(10);
        assertEquals(Stopped, service.getPlayerState());

        assertTrue(host.menuItem(screen, R.id.repeat_mode_single));
        host.contextItem(screen, 1, "Stream");
        play(7);
        assertEquals(Arrays.asList("", "Playing", "Stopped"), states(screen));
        // With repeat single, the same row plays again from the start, so its position is back
        // under one second.
        assertTrue(service.getCurrentPosition() < 1000);

        assertTrue(host.menuItem(screen, R.id.repeat_mode_all));
        host.click(R.id.next);
        play(10);
        // With repeat all, play wraps from the last row back to the first.
        assertEquals(Arrays.asList("Playing", "Stopped", "Stopped"), states(screen));
    }

    @Test
    public void theOptionsMenuSetsTheRepeatModeGoesToTheCurrentTrackAndStops() {
        Podcast25887 screen = launchList();
        AudioService service = host.service(AudioService.class);
        openOverflow(screen);
        // With nothing playing, the item to go to the current track is refused.
        assertFalse(host.menuItem(screen, R.id.goto_current_track));
        host.contextItem(screen, 2, "Stream");

        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < items.length; i++) {
            assertTrue(host.menuItem(screen, items[i]));
            // The expected mode is values()[(i + 1) % 3], which pairs single with values()[1], all
            // with values()[2] and off (i = 2) with values()[0]. The check therefore relies on
            // that enum order.
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(i + 1) % 3];
            assertEquals(mode, service.getPlaylist().repeatMode);
            // Each choice is also saved by its name under REPEAT_MODE in the preferences file
            // named after SoundBoardActivity.
            assertEquals(mode.name(), screen.getSharedPreferences(
                    "cloud.torviria.sayedmetwally.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }

        openOverflow(screen);
        assertTrue(host.menuItem(screen, R.id.goto_current_track));
        assertTrue(host.current() instanceof Podcast25887_Episode);
        // The episode screen opens on the playing row, passed in as TRACK_INDEX 2.
        assertEquals(2, host.current().getIntent().getIntExtra("TRACK_INDEX", -1));
        host.back();
        // Back on the list, the options menu's stop item ends playback.
        assertTrue(host.menuItem(screen, R.id.stop));
        assertEquals(Stopped, service.getPlayerState());
    }

    @Test
    public void aTrackThatCannotBePlayedEndsInAnErrorTheScreenShows() throws Exception {
        // The second episode's enclosure now names a file the host does not have.
        editFeed("episode2.mp3", "missing.mp3");
        Podcast25887 screen = launchList();

        assertTrue(host.contextItem(screen, 1, "Stream"));

        assertEquals(Stopped, host.service(AudioService.class).getPlayerState());
        // The failure shows in the list's track title view.
        assertEquals("Unable to play Episode 2: Tools",
                AppHost.text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void backFromTheEpisodeScreenTheRowsFollowThePlayerAfterItMovedOn() {
        Podcast25887 screen = launchList();
        host.contextItem(screen, 0, "Stream");
        openOverflow(screen);
        host.menuItem(screen, R.id.goto_current_track);
        // Fourteen seconds pass on the episode screen, long enough for the player to leave the
        // first row.
        play(14);
        Playlist before = host.service(AudioService.class).getPlaylist();
        host.back();
        // Back on the list, a new playlist reaches the service; waiting for the reference to
        // change shows that it has arrived.
        assertTrue(host.waitFor(() -> host.service(AudioService.class).getPlaylist() != before, 10000));

        // The rows then follow the player to the second row, not the first row where the list
        // started it.
        assertEquals(Arrays.asList("Stopped", "Playing", ""), states(screen));
        host.click(R.id.next);
        assertEquals(Arrays.asList("Stopped", "Stopped", "Playing"), states(screen));
        host.contextItem(screen, 2, "Stop");
        assertEquals(Arrays.asList("Stream"), menu(screen, 2));
    }

    @Test
    public void theIndicatorsAndTheMenuTurnShuffleAndRepeat() {
        Podcast25887 screen = launchList();
        Playlist playlist = host.service(AudioService.class).getPlaylist();

        String[] said = {"Repeating current episode", "Repeating all episodes", "Repeat is off"};
        for (int i = 0; i < said.length; i++) {
            host.click(R.id.indicator_repeat);
            // Each tap advances the repeat mode one step through the enum, wrapping around, and
            // shows a toast naming the new mode.
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], playlist.repeatMode);
            assertEquals(said[i], ShadowToast.getTextOfLatestToast());
        }

        host.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        assertTrue(host.menuItem(screen, R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // A refresh keeps the shuffle mode.
        assertTrue(host.menuItem(screen, R.id.refresh));
        // A refresh gives the service a new playlist object, so waiting for the reference to
        // change shows that the refresh has been delivered.
        assertTrue(host.waitFor(() -> host.service(AudioService.class).getPlaylist() != playlist, 10000));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getPlaylist().shuffleMode);
        assertTrue(host.menuItem(screen, R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service(AudioService.class).getPlaylist().shuffleMode);
    }

    /** A player started afresh by a PLAY intent that names the podcast finds its expanded episodes. */
    @Test
    public void aPlayIntentNamingTheExpandedPlaylistPlaysOnANewPlayer() {
        Podcast25887 screen = launchList();
        // getSavedIntent reads the Intent behind the PendingIntent so it can be handed straight to
        // a service.
        Intent play = shadowOf(Podcast25887.createPlayPendingIntent(screen,
                Podcast25887_PlaylistManager.getCurrentPlaylist(), 1, null, 1)).getSavedIntent();
        // This service is built outside the app host, so it starts with no playlist.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        assertNull(player.getPlaylist());

        // The intent alone must lead the new player to the current expanded playlist, whose track
        // index 1 is the second episode.
        player.onStartCommand(play, 0, 1);

        assertEquals("Episode 2: Tools", player.getTrackTitle());
        // This instance is destroyed here because the host's shutdown does not cover it.
        player.onDestroy();
    }
}
