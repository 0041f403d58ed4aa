/*
 * Tests the episode detail screen opened from the list: the details it shows, play, pause and seek
 * following AudioService, the menu actions for going to the current track, rewinding and stopping,
 * moving on at the end of an episode, and the toast shown when the cache service cannot be bound.
 * Time is simulated by idling the main looper, so playback advances without real waiting.
 */
package cloud.torviria.sayedmetwally;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EpisodeScreenTest extends HostedTest {

    /** Taps row n (0-based) of the list, as a finger would, and lets the next frame draw. */
    static Podcast25887_Episode tap(AppHost host, Podcast25887 list, int row) {
        AppHost.layOut(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.pump();
        // Idling for one frame delay lets the next frame draw before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        host.pump();
        return (Podcast25887_Episode) host.current();
    }

    private String text(int id) {
        return AppHost.text(AppHost.layOut(host.current()), id);
    }

    private void play(int seconds) {
        // Moves the main looper's clock on, so the service's position and the screen's updates
        // advance in simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.pump();
    }

    /**
     * True only when pause is visible and play is gone, which is how the screen shows that
     * something is playing.
     */
    private boolean showsPause(Podcast25887_Episode screen) {
        return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    @Test
    public void tappingAnEpisodeShowsItsDetails() throws Exception {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Replaces the fixed publish date with one three days back (3 × 86400000 ms), formatted in
        // GMT the way the feed writes dates.
        editFeed("Tue, 15 Dec 2026 09:00:00 GMT", rfc822.format(new Date(System.currentTimeMillis() - 3 * 86400000L)));
        // With its description removed, episode 3 shows "No description".
        editFeed("<description>Listeners ask, we answer.</description>", "");
        Podcast25887 list = launchList();

        tap(host, list, 1);
        assertEquals("Episode 2: Tools", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("3 days ago", text(R.id.date_text));
        assertEquals("The tools we use every day.", text(R.id.description_text));
        assertEquals("0:06", text(R.id.time_total));

        host.back();
        tap(host, list, 2);
        assertEquals("Episode 3: Questions", text(R.id.title_text));
        assertEquals("No description", text(R.id.description_text));
    }

    @Test
    public void playStreamsItAndTheScreenFollowsTheService() {
        Podcast25887_Episode screen = tap(host, launchList(), 1);

        host.click(R.id.play);
        assertTrue(host.waitFor(() -> showsPause(screen), 5000));
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Streaming", text(R.id.status_text));

        play(2);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Progress is kept in milliseconds, so two seconds of play means at least 2000.
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertFalse(showsPause(screen));
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // While paused, the current time blinks, so its visibility has changed after 500 ms.
        assertNotEquals(before, time.getVisibility());

        // The seek is reported as coming from the user, which makes the screen seek the service to
        // 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.pump();
        assertEquals(4000, service.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));

        host.click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming makes the current time visible again, whatever state the blink left it in.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(showsPause(screen));
    }

    @Test
    public void theMenuGoesToTheCurrentTrackRewindsAndStops() {
        Podcast25887 list = launchList();
        Podcast25887_Episode first = tap(host, list, 0);
        // Nothing is playing yet, so there is no current track to go to.
        assertFalse(host.menuItem(first, R.id.goto_current_track));
        host.click(R.id.play);
        assertTrue(host.waitFor(() -> showsPause(first), 5000));
        host.back();
        Podcast25887_Episode screen = tap(host, list, 2);
        assertEquals("Episode 3: Questions", text(R.id.title_text));

        assertTrue(host.menuItem(screen, R.id.goto_current_track));
        assertEquals("Episode 1: Welcome", text(R.id.title_text));
        // The screen already shows the current track, so the item does nothing.
        assertFalse(host.menuItem(screen, R.id.goto_current_track));

        play(3);
        AudioService service = host.service(AudioService.class);
        assertTrue(host.menuItem(screen, R.id.rewind));
        // Rewind takes the position back below one second.
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));

        // The service moves on at the end of the episode, and the screen with it.
        play(14);
        // 14 seconds after the rewind, episode 1 has ended and the service has moved on to index
        // 1.
        assertEquals(1, service.currentIndex);
        assertEquals("Episode 2: Tools", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));

        assertTrue(host.menuItem(screen, R.id.stop));
        assertTrue(service.isStopped());
        assertFalse(showsPause(screen));
    }

    @Test
    public void withoutTheCacheServicePlaySaysSo() {
        // Binding to the cache service's START action fails, so play reports it and the audio
        // service stays stopped.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("cloud.torviria.sayedmetwally.AudioCache.action.START");
        tap(host, launchList(), 1);

        host.click(R.id.play);
        assertEquals("Unable to access the cache", ShadowToast.getTextOfLatestToast());
        assertTrue(host.service(AudioService.class).isStopped());
    }
}
