/*
 * Runs the track info tasks against a bundled asset, a temporary untagged file, a local HTTP
 * server and a closed port, and collects every callback into received. run executes a task, blocks
 * on get for up to 20 s while the background work finishes, then idles the main looper so
 * callbacks posted there reach received before the assertions. serve starts one shared HttpServer
 * on a free loopback port on first use and adds a handler for each path; stopServer shuts it down
 * after each test.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the track info tasks as a screen's track info dialog starts them, with the callbacks the
 * screens hand them.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> received = new ArrayList<>();
    private HttpServer server;

    /**
     * Records each TrackInfo as it is delivered.
     */
    private final TrackInfoCallback infoCallback = trackInfo -> received.add(trackInfo);

    /**
     * Records the status as a "url code" string and the result as the object itself, so the order
     * in received follows the order of the callbacks.
     */
    private final MetadataFetchTask.LoadCallback loadCallback = new MetadataFetchTask.LoadCallback() {
        @Override
        public void onLoadStatus(String url, int code) {
            received.add(url + " " + code);
        }

        @Override
        public void onResultLoaded(LoadResult result) {
            received.add(result);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Waits for the background work, then lets the main looper deliver the result. */
    private void run(MetadataTask<?> task, Object source) throws Exception {
        task.execute(source);
        // get throws a TimeoutException after 20 s, which fails the test instead of letting it
        // hang.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves the body at the path on this machine, and gives the server's address. */
    private String serve(String path, String contentType, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which getAddress reports below.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length equals the body's length, so the client reads exactly the body
            // and then sees the end of the stream.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void assertTags(String title, String album) {
        assertEquals(1, received.size());
        TrackInfo info = (TrackInfo) received.get(0);
        assertEquals(title, info.title);
        assertEquals("Fentedor Sound Lab", info.artist);
        assertEquals(album, info.album);
        assertEquals("2024", info.year);
    }

    @Test
    public void assetTrackGivesItsTags() throws Exception {
        run(new AssetMetadataTask(infoCallback), context.getAssets().openFd("Audio319771/coin_1.mp3"));
        assertTags("Coin", "Sound Pack 319771");
    }

    @Test
    public void untaggedTrackGivesEmptyTags() throws Exception {
        File file = File.createTempFile("untagged", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 1024 zero bytes carry no tag of either kind.
            out.write(new byte[1024]);
        }
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        run(new AssetMetadataTask(infoCallback), descriptor);
        TrackInfo info = (TrackInfo) received.get(0);
        // Concatenating a null field would add "null", so an empty result shows all four fields
        // are empty strings.
        assertEquals("", info.title + info.artist + info.album + info.year);
    }

    @Test
    public void remoteTrackGivesItsTagsFromEitherEnd() throws Exception {
        byte[] track;
        try (InputStream in = context.getAssets().open("Audio319775/pipe_1.mp3")) {
            track = in.readAllBytes();
        }
        // One copy keeps only the ID3v2 tag at the start, the other only the ID3v1 tag at the end.
        int audioStart = 10 + (track[6] << 21 | track[7] << 14 | track[8] << 7 | track[9]);
        // Cutting the last 128 bytes removes the ID3v1 tag; the second copy starts at the audio
        // and so drops the ID3v2 tag.
        String host = serve("/start.mp3", "audio/mpeg", Arrays.copyOf(track, track.length - 128));
        serve("/end.mp3", "audio/mpeg", Arrays.copyOfRange(track, audioStart, track.length));
        run(new HttpMetadataTask(infoCallback), host + "/start.mp3");
        assertTags("Pipe Warp", "Sound Pack 319775");
        received.clear();
        run(new HttpMetadataTask(infoCallback), host + "/end.mp3");
        assertTags("Pipe Warp", "Sound Pack 319775");
    }

    @Test
    public void streamStatusPageGivesItsFields() throws Exception {
        // The body's comma-separated values map in order to current listeners, status, peak, max,
        // unique and bitrate; the remainder, commas included, becomes the stream title.
        String host = serve("/7.html", "text/html", ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><body>12,1,40,100,9,128,Fentedor - Coin, Live</body></html>")
                .getBytes(StandardCharsets.ISO_8859_1));
        // Only /7.html is served, so the fields can come only from a request for that page that
        // the task makes from the stream address.
        run(new MetadataFetchTask(loadCallback), host + "/;stream.mp3");
        assertEquals(1, received.size());
        LoadResult result = (LoadResult) received.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Fentedor - Coin, Live", result.getStreamTitle());
    }

    @Test
    public void silentAddressGivesTheRememberedCodeAndAnEmptyResult() throws Exception {
        int port;
        // Binding a socket and closing it again gives a port that nothing listens on, so the
        // task's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/stream";
        run(new MetadataFetchTask(loadCallback), url);
        // The first callback is the status with NO_ANSWER and the second is the empty result.
        // assertSame shows that LoadResult.empty() hands back the same instance each time.
        assertEquals(url + " " + MetadataFetchTask.NO_ANSWER, received.get(0));
        assertSame(LoadResult.empty(), received.get(1));
    }
}
