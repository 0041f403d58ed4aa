/*
 * Stand-in for the podcast's web host, which is not part of this project: serves the files of a
 * folder (by default stubs/podcast-host: the sample feed, its episode files and a SHOUTcast 7.html)
 * over HTTP on this machine, at the address the track arrays name (http://localhost:8765/).
 */
package cloud.torviria.sayedmetwally;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class PodcastHost {

    public static final int PORT = 8765;
    public static final String BASE_URL = "http://localhost:" + PORT + "/";

    private final File root;
    private HttpServer server;
    /** Pause after each 4 KiB sent, so that a download can be watched or cancelled midway. */
    public volatile int chunkDelayMillis;

    public PodcastHost(File root) {
        this.root = root;
    }

    /** The sample folder of the checkout. */
    public static File sampleRoot() {
        return new File(System.getProperty("user.dir"), "stubs/podcast-host");
    }

    public File file(String urlOrPath) {
        return new File(root, urlOrPath.startsWith(BASE_URL) ? urlOrPath.substring(BASE_URL.length()) : urlOrPath);
    }

    /** Waits up to a minute for the port while another run on this machine holds it. */
    public void start() throws IOException {
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".xml") ? "application/rss+xml" : "text/html");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[4096];
            for (int n; !head && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
                if (chunkDelayMillis > 0) {
                    Thread.sleep(chunkDelayMillis);
                }
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }
}
