/*
 * The start: runs the app's launcher under Robolectric, with the podcast host stand-in serving
 * the sample feed, and prints what the screen shows (a PNG of it goes to target/screen.png where
 * Robolectric's native graphics render). Commands given in -Dcommands="...; ..." then act on the
 * app as a person would:
 *   tap N            open episode N (1-based) of the list
 *   hold N TITLE     long-press episode N and choose TITLE from its menu (Stream, Pause, ...)
 *   menu TITLE       choose TITLE from the screen's options menu (Refresh, Stop, Preferences, ...)
 *   click ID         tap the view with that id name (play, pause, stop, next, prev,
 *                    indicator_repeat, indicator_shuffle)
 *   playmode MODE    in the preferences screen, choose STREAM or DOWNLOAD
 *   back             the back key
 *   wait S           let S seconds pass
 *   restart          end the app's process and start it again (the saved playlist stays)
 *   host stop|start|slow
 *   show             print the screen again
 * The last toast shown is printed with the screen.
 */
package cloud.torviria.sayedmetwally;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final PodcastHost podcastHost = new PodcastHost(PodcastHost.sampleRoot());
    private AppHost host;

    @Test
    public void start() throws Exception {
        podcastHost.start();
        try {
            launch();
            for (String command : System.getProperty("commands", "").split(";")) {
                if (!command.trim().isEmpty()) {
                    run(command.trim());
                }
            }
        } finally {
            podcastHost.stop();
        }
    }

    private void launch() {
        host = new AppHost(podcastHost);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        host.launch(Podcast25887.class, intent);
        host.waitFor(() -> !AppHost.rows(host.current()).isEmpty()
                && !Podcast25887_PlaylistManager.isLoadingOrExpanding(host.current()), 15000);
        show();
    }

    private void run(String command) throws Exception {
        System.out.println("> " + command);
        String[] words = command.split("\\s+", 3);
        Activity screen = host.current();
        switch (words[0]) {
            case "tap":
                AppHost.layOut(screen);
                ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler))
                        .findViewHolderForAdapterPosition(Integer.parseInt(words[1]) - 1).itemView.performClick();
                host.pump();
                break;
            case "hold":
                if (!host.contextItem(screen, Integer.parseInt(words[1]) - 1, words[2])) {
                    System.out.println("(no such menu item)");
                }
                break;
            case "menu":
                Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
                boolean found = false;
                for (int i = 0; i < menu.size() && !found; i++) {
                    if (words[1].equalsIgnoreCase(menu.getItem(i).getTitle().toString().replace(" ", ""))
                            || command.substring(5).equalsIgnoreCase(menu.getItem(i).getTitle().toString())) {
                        found = host.menuItem(screen, menu.getItem(i).getItemId());
                    }
                }
                if (!found) {
                    System.out.println("(no such menu item)");
                }
                break;
            case "click":
                host.click(screen.getResources().getIdentifier(words[1], "id", screen.getPackageName()));
                break;
            case "playmode":
                PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                        ((android.support.v7.app.AppCompatActivity) screen).getSupportFragmentManager()
                                .findFragmentById(R.id.podcast_pref_content);
                ListPreference preference = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
                if (preference.callChangeListener(words[1])) {
                    preference.setValue(words[1]);
                }
                host.pump();
                System.out.println("Play mode: " + preference.getSummary());
                break;
            case "back":
                host.back();
                break;
            case "wait":
                long end = System.currentTimeMillis() + 1000L * Integer.parseInt(words[1]);
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    host.pump();
                    Thread.sleep(100);
                }
                break;
            case "restart":
                host.shutDown();
                launch();
                return;
            case "host":
                if ("stop".equals(words[1])) {
                    podcastHost.stop();
                } else if ("start".equals(words[1])) {
                    podcastHost.start();
                } else {
                    podcastHost.chunkDelayMillis = 200;
                }
                return;
            case "show":
                break;
            default:
                System.out.println("(unknown command)");
                return;
        }
        show();
    }

    private void show() {
        Activity screen = host.current();
        View root = AppHost.layOut(screen);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        System.out.println("== " + screen.getClass().getSimpleName() + ": "
                + (toolbar != null ? toolbar.getTitle() : screen.getTitle()));
        if (screen instanceof Podcast25887) {
            for (String row : AppHost.rows(screen)) {
                System.out.println("  " + row);
            }
            System.out.println("  status: " + AppHost.text(root, R.id.track_title));
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        } else if (screen instanceof Podcast25887_Episode) {
            for (int id : new int[] {R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text,
                    R.id.status_text, R.id.time_current, R.id.time_total}) {
                System.out.println("  " + screen.getResources().getResourceEntryName(id) + ": " + AppHost.text(root, id));
            }
            System.out.println("  showing: " + (root.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "Pause" : "Play"));
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable e) {
            System.out.println("(no picture: " + e + ")");
        }
    }
}
