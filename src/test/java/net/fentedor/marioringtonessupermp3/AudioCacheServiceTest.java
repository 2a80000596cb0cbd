/*
 * Tests AudioCacheService by sending it the intents a screen would send, then reading its
 * broadcasts, files and item states. A local HTTP server on a free port serves one audio file and
 * HTML for other paths, and records the Accept header. Each DOWNLOAD, SAVE_CACHE or LOAD_CACHE
 * shown here needs runStartedHelper() to run the helper service the cache started, and await()
 * then polls the main looper until the matching broadcast arrives. Action, extra and broadcast
 * names are all built from the package prefix P.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, extra and broadcast name, e.g. P + "AudioCache.action.DOWNLOAD" or P
     * + "extra.FROM_URI".
     */
    private static final String P = "net.fentedor.marioringtonessupermp3.";
    /**
     * Body served for /track.mp3, compared byte for byte with the cached file.
     */
    private static final byte[] TRACK = "ID3 fake mp3 frames".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught by the receiver, in arrival order; it is only cleared by the error
     * test between its paths.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // Only /track.mp3 gets audio bytes and audio/mpeg; /missing.mp3 gets HTML with 404,
            // and any other path, e.g. /page.mp3, gets HTML with 200.
            byte[] body = path.equals("/track.mp3") ? TRACK : "<html>Not here</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.equals("/track.mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Six broadcast suffixes are listened for; a broadcast with any other action is never
        // recorded.
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Stops the server at once with no delay for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The intent a screen sends to AudioCacheService. */
    private Intent cacheIntent(String action, String extra, String value) {
        // An explicit intent to AudioCacheService with no data URI; the single extra carries the
        // URL or file name.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
    }

    private AudioCacheService start(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the helper service AudioCacheService started, as the system would. */
    @SuppressWarnings("unchecked")
    private void runStartedHelper() throws Exception {
        // Pops the next started service intent and builds that class by reflection, since it is
        // known only from the component name.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Intent await(String event) throws InterruptedException {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s; the first
        // recorded intent with the action wins.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + event)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + event + " broadcast, got " + received);
    }

    /**
     * The one-element array hands the started service back to the caller along with the file path
     * from the broadcast.
     */
    private File download(AudioCacheService[] cache, String uri) throws Exception {
        cache[0] = start(cacheIntent("DOWNLOAD", "FROM_URI", uri));
        runStartedHelper();
        Intent downloaded = await("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        // TO_PATH is the cache file the helper wrote.
        return new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadPutsTrackInCacheAndSecondDownloadFindsItThere() throws Exception {
        AudioCacheService[] cache = new AudioCacheService[1];
        File file = download(cache, url("/track.mp3"));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // The file must lie under the app's cache directory.
        assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
        // The download asked the server for any audio type.
        assertEquals("audio/*", acceptHeader);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache[0].getItemStatus(url("/track.mp3")));

        // Start id 2 for a second command on the same service; a cached URL is answered with
        // ALREADY_IN_CACHE and no helper is started.
        cache[0].onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", url("/track.mp3")), 0, 2);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfMissingTrackOrHtmlPageGivesError() throws Exception {
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            // Cleared so the first path's ERROR is not matched again for the second.
            received.clear();
            AudioCacheService cache = start(cacheIntent("DOWNLOAD", "FROM_URI", url(path)));
            runStartedHelper();
            await("ERROR");
            assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(url(path)));
            assertFalse(cache.isCached(url(path)));
            // A failed download leaves no file at the item's path.
            assertFalse(new File(cache.getItemPath(url(path))).exists());
        }
    }

    @Test
    public void deleteRemovesCachedTrack() throws Exception {
        AudioCacheService[] cache = new AudioCacheService[1];
        File file = download(cache, url("/track.mp3"));

        // DELETE needs no helper run before its broadcast is awaited.
        cache[0].onStartCommand(cacheIntent("DELETE", "FROM_URI", url("/track.mp3")), 0, 2);
        assertEquals(file.getPath(), await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache[0].isCached(url("/track.mp3")));
    }

    /** The service stopping while the file is being deleted does not stop the delete's report. */
    @Test
    public void deleteEndingAfterTheServiceStoppedStillReports() throws Exception {
        AudioCacheService[] cache = new AudioCacheService[1];
        File file = download(cache, url("/track.mp3"));

        cache[0].onStartCommand(cacheIntent("DELETE", "FROM_URI", url("/track.mp3")), 0, 2);
        // Destroying the service right after the delete starts must not lose the DELETED broadcast
        // or leave the file.
        cache[0].onDestroy();
        assertEquals(file.getPath(), await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsIntoNewServiceWithItsStates() throws Exception {
        // Built without a start command, and items are set directly so the save has known states
        // to write.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setItemPath("http://host/a.mp3", "/cache/a.mp3");
        cache.setItemDownloaded("http://host/a.mp3", true);
        cache.setItemProgressAndStatus("http://host/a.mp3", 1500, CacheItem.CacheState.PAUSED);
        cache.setItemStatus("http://host/b.mp3", CacheItem.CacheState.QUEUED);
        // Saves under the given file name; a second, freshly built service then loads that same
        // name.
        cache.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "Audio319771_cache.dat"), 0, 1);
        runStartedHelper();
        await("SAVED");

        AudioCacheService restored = start(cacheIntent("LOAD_CACHE", "FILENAME", "Audio319771_cache.dat"));
        runStartedHelper();
        await("LOADED");
        assertTrue(restored.isCached("http://host/a.mp3"));
        assertEquals("/cache/a.mp3", restored.getItemPath("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.PAUSED, restored.getItemStatus("http://host/a.mp3"));
        // Progress 1500 is kept along with the PAUSED state.
        assertEquals(1500, restored.getItem("http://host/a.mp3").progress);
        assertEquals(CacheItem.CacheState.QUEUED, restored.getItemStatus("http://host/b.mp3"));
        // b was only queued, never downloaded, so it is not cached after loading.
        assertFalse(restored.isCached("http://host/b.mp3"));
    }
}
