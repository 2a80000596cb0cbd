package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Plays the system's part for a playlist screen under Robolectric: it opens the screen from its
 * dashboard tile, binds the real AudioService, and runs the services the screen starts.
 */
final class ScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;

    ScreenHarness() {
        // The host's decoder stand-in: every track prepares with a one-second duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The device's shared storage is mounted, as setting a ringtone requires.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent bind = new Intent("net.fentedor.marioringtonessupermp3.audio.action.START", null, app, AudioService.class);
        audioService = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(bind));
    }

    /**
     * Starts the dashboard, taps the tile at the given position and creates the screen from the
     * intent that the tap sent.
     */
    <T extends Activity> ActivityController<T> openFromTile(Class<T> screen, int tile) {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        idle();
        RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
        tiles.findViewHolderForAdapterPosition(tile).itemView.performClick();
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(dashboard).getNextStartedActivity()).setup();
        deliver();
        return controller;
    }

    /**
     * Runs each service that was started, as the system would, until none is left.
     */
    @SuppressWarnings("unchecked")
    void deliver() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(name);
                    Robolectric.buildIntentService(service, intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            idle();
        }
    }

    /**
     * Track info of a remote MP3, OK, then of a live stream, both served on this machine: the
     * stream's dialog shows its title line and listener figures, not the MP3's tags. The screen
     * gets the two rows from a saved playlist that its own playlist manager loads.
     */
    <T extends Activity> void remoteThenStreamInfo(Class<T> screen, int tile) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try (InputStream in = app.getAssets().open("Audio319775/pipe_1.mp3")) {
            serve(server, "/warp.mp3", in.readAllBytes());
        }
        serve(server, "/7.html", "<html><body>12,1,40,100,9,128,Fentedor - Live</body></html>".getBytes(StandardCharsets.ISO_8859_1));
        server.start();
        try {
            String host = "http://127.0.0.1:" + server.getAddress().getPort();
            String name = screen.getSimpleName();
            JSONArray items = new JSONArray()
                    .put(new JSONObject().put("uri", host + "/warp.mp3").put("title", "Warp").put("type", "REMOTE"))
                    .put(new JSONObject().put("uri", host + "/;stream.mp3").put("title", "Radio").put("type", "STREAM"));
            try (OutputStream out = app.openFileOutput(name + "_playlist.json", 0)) {
                out.write(new JSONObject().put("lastModified", System.currentTimeMillis()).put("playlistId", name + "/saved")
                        .put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF").put("currentIndex", 0).put("items", items)
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            Activity activity = openFromTile(screen, tile).get();
            app.startService(new Intent("net.fentedor.marioringtonessupermp3." + name + ".PlaylistManager.action.LOAD")
                    .setClassName(app, screen.getName() + "_PlaylistManager")
                    .putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", name + "_playlist.json"));
            deliver();
            View info = trackInfo(activity, 0);
            assertEquals("Warp", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Fentedor Sound Lab", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            info = trackInfo(activity, 1);
            assertEquals("Radio\n\nFentedor - Live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            assertEquals("Stream is online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                    ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Right after Shuffle On: each row shows the track that the service plays at its position, and
     * the first row's Share names the track that row shows.
     */
    void rowsShowTheServiceOrder(Activity activity) {
        Playlist playing = audioService.getCurrentPlaylist();
        for (int i = 0; i < playing.size(); i++) {
            assertEquals(playing.getItem(i).title, rowTitle(activity, i));
        }
        choose(activity, 0, 4);
        assertEquals(activity.getString(R.string.listening_to, rowTitle(activity, 0)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Chooses the row's track info from its context menu, and gives the info dialog's view. */
    private static View trackInfo(Activity activity, int position) {
        choose(activity, position, 6);
        idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The row as drawn at the next frame. */
    private static View row(Activity activity, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowTitle(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Chooses the row's context menu item of the given group. */
    private static void choose(Activity activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
