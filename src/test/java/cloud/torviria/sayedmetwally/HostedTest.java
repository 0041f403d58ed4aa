package cloud.torviria.sayedmetwally;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Runs the app under the host stand-ins, with the podcast host serving a copy of the sample. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected File hostRoot;
    protected PodcastHost podcastHost;
    protected AppHost host;

    @Before
    public void startHosts() throws IOException {
        hostRoot = folder.newFolder("host");
        Path from = PodcastHost.sampleRoot().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path to = hostRoot.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        podcastHost = new PodcastHost(hostRoot);
        podcastHost.start();
        host = new AppHost(podcastHost);
    }

    /** Ends the app's process too: its receivers would otherwise hear the next test's broadcasts. */
    @After
    public void stopHost() {
        host.shutDown();
        podcastHost.stop();
    }

    /** Starts the app from the launcher and waits until the list is settled. */
    protected Podcast25887 launchList() {
        Podcast25887 screen = host.launch(Podcast25887.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.waitFor(() -> !Podcast25887_PlaylistManager.isLoadingOrExpanding(screen)
                && !AppHost.rows(screen).isEmpty(), 60000);
        host.waitFor(() -> false, 100);
        return screen;
    }

    /** Replaces text in the served feed. */
    protected void editFeed(String from, String to) throws IOException {
        Path feed = hostRoot.toPath().resolve("podcast/feed.xml");
        String text = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
        Files.write(feed, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}
