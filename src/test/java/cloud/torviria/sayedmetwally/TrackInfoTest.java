package cloud.torviria.sayedmetwally;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's activity keeps managed dialogs its own way: removeDialog forgets a dialog without
 * closing it, and a dialog shown again is not prepared again. So each test opens one info dialog,
 * and a closed progress dialog is one the activity no longer holds.
 */
public class TrackInfoTest extends HostedTest {

    /** Chooses track info for a row, as the list's context menu item of group 6 would. */
    private void openTrackInfo(Podcast25887 screen, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        host.pump();
    }

    private boolean infoShown() {
        return host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    private static String text(int id) {
        return AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    /** Puts a live stream in the list's playlist, as the playlist manager delivers a list. */
    private void showStream(Podcast25887 screen, String url) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
        builder.playlistId = Podcast25887_PlaylistManager.getCurrentPlaylist().playlistId;
        builder.tracks = new ArrayList<>();
        AudioItem.AudioItemBuilder stream = new AudioItem.AudioItemBuilder();
        stream.file = url;
        stream.title = "Morning radio";
        stream.description = "On air.";
        stream.kind = AudioItem.ItemKind.LIVE_STREAM;
        builder.tracks.add(stream.build());
        Podcast25887_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(Podcast25887_PlaylistManager.ACTION_PLAYLIST_EXPANDED));
        host.pump();
        assertEquals("Morning radio | On air. | ", AppHost.rows(screen).get(0));
    }

    @Test
    public void showsAnEpisodesTitleAndDescription() {
        Podcast25887 screen = launchList();

        openTrackInfo(screen, 1);

        assertTrue(infoShown());
        assertEquals("Episode 2: Tools", text(R.id.title_text));
        assertEquals("The tools we use every day.", text(R.id.description_text));
        assertEquals("", text(R.id.shoutcast_text));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void showsALiveStreamsFiguresFromItsServerPage() {
        Podcast25887 screen = launchList();
        showStream(screen, "http://localhost:8765/stream");

        openTrackInfo(screen, 0);

        assertTrue(infoShown());
        String nl = System.getProperty("line.separator");
        assertEquals("Morning radio" + nl + nl + "Live: the morning show", text(R.id.title_text));
        assertEquals(String.join(nl, "Status: online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(R.id.shoutcast_text));
        assertEquals("On air.", text(R.id.description_text));
    }

    @Test
    public void aFailedFetchClosesTheProgressWithAMessageAndCancellingStopsIt() throws Exception {
        Podcast25887 screen = launchList();
        assertTrue(new File(hostRoot, "podcast/episode3.mp3").delete());

        openTrackInfo(screen, 2);
        assertTrue(host.waitFor(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // A stream whose server takes the connection and never answers: the wait is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            showStream(screen, "http://localhost:" + silent.getLocalPort() + "/stream");
            openTrackInfo(screen, 0);
            Dialog progress = shadowOf(screen).getDialogById(3);
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            AsyncTask<?, ?, ?> task = screen.infoTask;
            progress.cancel();
            host.pump();
            assertFalse(progress.isShowing());
            assertNull(shadowOf(screen).getDialogById(3));
            silent.close();
            // The closed server ends the fetch; a fetch that went on would open the dialog now.
            assertTrue(host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
        }
        host.waitFor(() -> false, 200);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
