/*
 * Sends PlaylistManager job intents (EXPAND, SAVE, LOAD and CANCEL) straight to per-screen manager
 * services under Robolectric. The tests check the status each manager records, the broadcasts it
 * sends and the files it writes in the app's files directory. job and expand build intents whose
 * action names the screen and whose extras carry the file name and resource array ids.
 * onHandleIntent runs synchronously, so results can be asserted right after it. Each manager
 * class's playlist is set and cleared through static calls, and podcast expansion goes through
 * FeedManager against a local server that serves a two-episode RSS feed.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager jobs, each started by the intent a screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P ends with a dot, so a screen name can be appended directly.
     */
    private static final String P = "net.fentedor.marioringtonessupermp3.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Every job carries a FILENAME extra, even an empty one.
     */
    private static Intent job(final String screen, final String action, final String filename) {
        return new Intent(P + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The coin screen's arrays are passed for every screen's manager, which is why expanded lists
     * are compared with fromResources built from the same arrays.
     */
    private static Intent expand(final String screen, final String filename) {
        return job(screen, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio319771_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio319771_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio319771_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio319771_track_types);
    }

    /** The empty list a screen hands to its manager before EXPAND. */
    private Playlist shell(final String screen) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // substring(5) drops the leading "Audio", so "Audio319771" gives "319771".
        builder.storageKey = screen + "/playlist_800919_417767_" + screen.substring(5);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = P + screen;
        return builder.build();
    }

    private Playlist fromResources(final String screen) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = screen + "/playlist_800919_417767_" + screen.substring(5);
        // ALL_TRACKS is set so that the load test can check the repeat mode survives a save and
        // load.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.withResources(app, R.array.Audio319771_track_files, R.array.Audio319771_track_titles,
                R.array.Audio319771_track_descriptions, R.array.Audio319771_track_types).build();
    }

    /** Broadcasts sent so far with this action suffix, e.g. "PLAYLIST_LOADED". */
    private List<Intent> broadcasts(final String screen, final String name) {
        final List<Intent> found = new ArrayList<>();
        // getBroadcastIntents holds every broadcast sent so far in the test, so the filter matches
        // the screen's full action name.
        for (final Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + screen + ".PlaylistManager.broadcast." + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Writes uri, title, description and type of each item on its own line, so two playlists can
     * be compared by content with one assertEquals.
     */
    private static String items(final Playlist playlist) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            final AudioItem item = playlist.getItem(i);
            text.append(item.uri).append('|').append(item.title).append('|').append(item.description)
                    .append('|').append(item.type).append('\n');
        }
        return text.toString();
    }

    @Test
    public void expandOfTheScreenArraysGivesExpandedThenSaveWritesTheFile() {
        final Audio319771_PlaylistManager manager = Robolectric.buildService(Audio319771_PlaylistManager.class).create().get();
        Audio319771_PlaylistManager.setCurrentPlaylist(shell("Audio319771"));

        // Expanding fills the empty shell from the arrays and sets its media folder to the screen
        // name.
        manager.onHandleIntent(expand("Audio319771", "Audio319771_playlist.json"));

        assertEquals(PlaylistStatus.EXPANDED, Audio319771_PlaylistManager.getStatus(manager));
        final Playlist expanded = Audio319771_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.playlistId, broadcasts("Audio319771", "PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Audio319771", expanded.mediaFolder);
        assertEquals(items(fromResources("Audio319771")), items(expanded));

        manager.onHandleIntent(job("Audio319771", "SAVE", "Audio319771_playlist.json"));

        assertEquals(PlaylistStatus.SAVED, Audio319771_PlaylistManager.getStatus(manager));
        assertEquals(1, broadcasts("Audio319771", "PLAYLIST_SAVED").size());
        assertTrue(app.getFileStreamPath("Audio319771_playlist.json").length() > 0);
    }

    /** An expand handled after a cancel reports the cancel once, and nothing else. */
    @Test
    public void expandAfterACancelReportsOnlyTheCancel() {
        final Audio319771_PlaylistManager manager = Robolectric.buildService(Audio319771_PlaylistManager.class).create().get();
        Audio319771_PlaylistManager.setCurrentPlaylist(shell("Audio319771"));
        // The CANCEL goes through onStartCommand before the EXPAND is handled, as if it arrived
        // while the expand waited in the queue.
        manager.onStartCommand(new Intent(P + "Audio319771.PlaylistManager.action.CANCEL"), 0, 1);

        manager.onHandleIntent(expand("Audio319771", ""));

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio319771_PlaylistManager.getStatus(manager));
        // Exactly one ERROR broadcast, carrying the cancel status, is sent.
        assertEquals(1, broadcasts("Audio319771", "ERROR").size());
        assertEquals("CANCELLED_EXPANDING", broadcasts("Audio319771", "ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfASavedFileGivesFreshAndTheSameTracks() {
        final Audio319772_PlaylistManager manager = Robolectric.buildService(Audio319772_PlaylistManager.class).create().get();
        final Playlist saved = fromResources("Audio319772");
        // Current index 1 is set before the save.
        saved.setCurrentIndex(1);
        Audio319772_PlaylistManager.setPlaylist(saved);
        manager.onHandleIntent(job("Audio319772", "SAVE", "Audio319772_playlist.json"));
        // Clearing the held playlist means any playlist present after LOAD must come from the
        // file.
        Audio319772_PlaylistManager.setPlaylist(null);

        manager.onHandleIntent(job("Audio319772", "LOAD", "Audio319772_playlist.json"));

        assertEquals(PlaylistStatus.FRESH, Audio319772_PlaylistManager.getStatus(manager));
        assertEquals(1, broadcasts("Audio319772", "PLAYLIST_LOADED").size());
        final Playlist loaded = Audio319772_PlaylistManager.getPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals(items(saved), items(loaded));
        assertEquals("Audio319772", loaded.mediaFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void loadOfAMissingFileGivesNotFound() {
        final Audio319774_PlaylistManager manager = Robolectric.buildService(Audio319774_PlaylistManager.class).create().get();

        manager.onHandleIntent(job("Audio319774", "LOAD", "Audio319774_playlist.json"));

        assertEquals(PlaylistStatus.NOT_FOUND, Audio319774_PlaylistManager.readStatus(manager));
        assertEquals("NOT_FOUND", broadcasts("Audio319774", "PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** A file saved two days ago is stale under the one-day limit, and fresh with no limit (0). */
    @Test
    public void loadOfAnOldFileGivesStale() throws Exception {
        final Audio319775_PlaylistManager manager = Robolectric.buildService(Audio319775_PlaylistManager.class).create().get();
        Audio319775_PlaylistManager.setCurrentPlaylist(fromResources("Audio319775"));
        manager.onHandleIntent(job("Audio319775", "SAVE", "Audio319775_playlist.json"));
        final File file = app.getFileStreamPath("Audio319775_playlist.json");
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The saved lastModified is rewritten to 2 × 86,400,000 = 172,800,000 ms before now, which
        // is two days old.
        json.put("lastModified", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio319775_PlaylistManager.setCurrentPlaylist(null);

        manager.onHandleIntent(job("Audio319775", "LOAD", "Audio319775_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));

        assertEquals(PlaylistStatus.STALE, Audio319775_PlaylistManager.readStatus(manager));
        assertEquals("STALE", broadcasts("Audio319775", "PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(null, Audio319775_PlaylistManager.getCurrentPlaylist());

        manager.onHandleIntent(job("Audio319775", "LOAD", "Audio319775_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));

        assertEquals(PlaylistStatus.FRESH, Audio319775_PlaylistManager.readStatus(manager));
        assertNotNull(Audio319775_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadWithAnEmptyFileNameGivesErrorLoading() {
        final Audio319776_PlaylistManager manager = Robolectric.buildService(Audio319776_PlaylistManager.class).create().get();

        // An empty file name gives ERROR_LOADING on the ERROR broadcast, whereas a missing file
        // gives NOT_FOUND on PLAYLIST_NOT_LOADED.
        manager.onHandleIntent(job("Audio319776", "LOAD", ""));

        assertEquals(PlaylistStatus.ERROR_LOADING, Audio319776_PlaylistManager.getStatus(manager));
        assertEquals("ERROR_LOADING", broadcasts("Audio319776", "ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** A manager whose screen arrays hold one asset and one podcast feed served on this machine. */
    public static class FeedManager extends Audio319777_PlaylistManager {
        /**
         * Static because Robolectric creates the service itself, so the URL cannot be passed in
         * through a constructor.
         */
        static String feedUrl;

        @Override
        public Resources getResources() {
            final Resources res = super.getResources();
            // Only getStringArray is overridden; every other lookup goes to the real resources.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(final int id) {
                    final String[] screen = res.getStringArray(id);
                    if (id == R.array.Audio319771_track_files) {
                        // The files array keeps its first entry and puts the feed URL second. The
                        // types array gets "podcast" second and every other array gets "Feed", so
                        // the list holds one asset and one podcast feed.
                        return new String[] {screen[0], feedUrl};
                    }
                    return new String[] {screen[0], id == R.array.Audio319771_track_types ? "podcast" : "Feed"};
                }
            };
        }
    }

    private String serveFeed(final Runnable onRequest) throws Exception {
        // Two items with audio enclosures; the second description is wrapped in CDATA with markup
        // inside.
        final byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sound Show</title>"
                + "<item><title>Episode 1</title><description>First</description>"
                + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "<item><title>Episode 2</title><description><![CDATA[Second <b>one</b>]]></description>"
                + "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // onRequest runs before the response is sent, which lets the cancel test act while an
            // expansion waits on the feed.
            onRequest.run();
            exchange.sendResponseHeaders(200, rss.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(rss);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    @Test
    public void expandTurnsAPodcastFeedIntoItsEpisodes() throws Exception {
        FeedManager.feedUrl = serveFeed(() -> { });
        final FeedManager manager = Robolectric.buildService(FeedManager.class).create().get();
        Audio319777_PlaylistManager.setCurrentPlaylist(shell("Audio319777"));
        // The second entry's "podcast" type makes the arrays count as expandable.
        assertTrue(Playlist.hasExpandableTracks(manager, R.array.Audio319771_track_types, R.array.Audio319771_track_files));

        manager.onHandleIntent(expand("Audio319777", ""));

        assertEquals(PlaylistStatus.EXPANDED, Audio319777_PlaylistManager.readStatus(manager));
        final Playlist expanded = Audio319777_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.getItem(0).isAsset());
        // Lines after the first, which is the asset, are compared. Each episode becomes a REMOTE
        // item with its enclosure URL, title and description, and the CDATA markup is kept as
        // literal text.
        assertEquals("http://127.0.0.1/e1.mp3|Episode 1|First|REMOTE\n"
                + "http://127.0.0.1/e2.mp3|Episode 2|Second <b>one</b>|REMOTE\n",
                items(expanded).substring(items(expanded).indexOf('\n') + 1));
        assertTrue(expanded.getItem(1).isDownloadable());
    }

    @Test
    public void cancelEndsARunningExpansion() throws Exception {
        final Audio319777_PlaylistManager[] running = new Audio319777_PlaylistManager[1];
        // The CANCEL is sent from inside the server's handler, so it arrives while the expansion
        // is fetching the feed; it uses start id 2.
        FeedManager.feedUrl = serveFeed(() -> running[0].onStartCommand(
                new Intent(P + "Audio319777.PlaylistManager.action.CANCEL"), 0, 2));
        // running[0] is set before onHandleIntent runs, so the handler's lambda finds the manager
        // when the request comes in.
        running[0] = Robolectric.buildService(FeedManager.class).create().get();
        final Playlist shell = shell("Audio319777");
        Audio319777_PlaylistManager.setCurrentPlaylist(shell);

        // SAVE_AFTER_EXPANDING asks for a save, which the cancel must prevent.
        running[0].onHandleIntent(expand("Audio319777", "Audio319777_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio319777_PlaylistManager.readStatus(running[0]));
        assertEquals("CANCELLED_EXPANDING", broadcasts("Audio319777", "ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(broadcasts("Audio319777", "PLAYLIST_EXPANDED").isEmpty());
        // The held playlist is still the same shell object, so the cancelled expansion did not
        // replace it.
        assertTrue(shell == Audio319777_PlaylistManager.getCurrentPlaylist());
        // No playlist file was written.
        assertFalse(app.getFileStreamPath("Audio319777_playlist.json").exists());
    }
}
