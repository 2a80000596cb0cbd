package net.fentedor.marioringtonessupermp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
