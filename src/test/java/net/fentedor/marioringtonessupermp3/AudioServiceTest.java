/*
 * Drives the audio service through its start-command intents under Robolectric and checks the
 * player state it reaches and the broadcasts it sends. Setup registers a receiver that records
 * every service broadcast into received, binds the service, and hands it a playlist built from the
 * coin screen's resource arrays with auto-play off. Each test then sends actions through send,
 * which calls onStartCommand and idles the main looper so that posted work and broadcasts are
 * delivered before the test asserts. The shadow media player reports every source as 1000 ms long,
 * so advancing the looper clock by one second lets a track reach completion.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.fentedor.marioringtonessupermp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    /** Binds the service and hands it the coin screen's list, as the screens do on connect. */
    @Before
    public void bindAndHandOverPlaylist() {
        // Every source reports a 1000 ms duration and no start offset; this is the value
        // getDuration returns and the time complete() waits out.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The filter has to list each action the tests read through last(); a broadcast whose
        // action is missing here never reaches received, and last() would then fail.
        IntentFilter filter = new IntentFilter(P + ".broadcast.STATE_CHANGED");
        filter.addAction(P + ".broadcast.POSITION_CHANGED");
        filter.addAction(P + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + ".broadcast.TRACK_CHANGED");
        filter.addAction(P + ".broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        Intent bind = new Intent(P + ".audio.action.START", null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The service instance is taken from the binder's serviceReference, so the tests act on
        // the object the binder hands out.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio319771/playlist_800919_417767_319771";
        playlist = builder.withResources(app, R.array.Audio319771_track_files, R.array.Audio319771_track_titles,
                R.array.Audio319771_track_descriptions, R.array.Audio319771_track_types).build();
        service.setPlaylist(playlist);
        // With start index 0 and auto-play off, nothing plays until a test sends a play action.
        service.startTrackIndex = 0;
        service.setAutoPlay(false);
    }

    /**
     * A null trackIndex leaves the extra off, which is how pause, stop, next and previous are
     * sent. Idling after onStartCommand runs the state changes and broadcasts that the service
     * posted, so they are visible when the call returns.
     */
    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(P + ".extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches from newest to oldest, so when an action was broadcast several times the latest one
     * is returned. It idles first so pending deliveries are counted, and it fails the test when
     * the action never arrived.
     */
    private Intent last(String broadcast) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + ".broadcast." + broadcast)) {
                return received.get(i);
            }
        }
        throw new AssertionError("no " + broadcast);
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(title, service.getCurrentItem().title);
    }

    @Test
    public void playPauseSeekResumeAndStopAreBroadcast() {
        // Index 1 of the coin list is "Ten Coins".
        send(service.getPlayAction(), 1);
        assertPlaying("Ten Coins");
        assertEquals(1000, service.getDuration());
        assertEquals("Ten Coins", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + ".extra.NOW_PLAYING_TEXT"));
        // Only checks that a TRACK_CHANGED broadcast arrived.
        last("TRACK_CHANGED");
        Intent state = last("STATE_CHANGED");
        assertEquals(AudioService.PlayerState.Playing,
                AudioService.PlayerState.valueOf(state.getStringExtra(P + ".extra.STATE")));
        // The playlist object records the player state as well as the service.
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        send(service.getPauseAction(), null);
        state = last("STATE_CHANGED");
        assertEquals("Paused", state.getStringExtra(P + ".extra.STATE"));
        assertEquals("Ten Coins", ((AudioItem) state.getParcelableExtra(P + ".extra.CURRENT_ITEM")).title);

        service.seekTo(400);
        // seekTo is called directly rather than through an intent, and the POSITION_CHANGED
        // broadcast carries the new position of 400.
        assertEquals(400, last("POSITION_CHANGED").getIntExtra(P + ".extra.SEEK_POSITION", 0));
        // The play button hands the list over again (nothing is interrupted), then sends the
        // list's current index (-1 without one): the paused track resumes.
        service.setPlaylist(playlist);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        send(service.getPlayAction(), -1);
        assertPlaying("Ten Coins");
        // Resuming keeps the position set while paused, so it reads 400 rather than 0.
        assertEquals(400, service.getCurrentPosition());

        send(service.getStopAction(), null);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + ".extra.STATE"));
        assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
        // After stop, the position reads -1 and the title falls back to the no_track string.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        // Previous on index 0 without repeat-all stays on the first track ("Coin") instead of
        // wrapping to the end.
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), null);
        assertPlaying("Coin");
        send(service.getNextAction(), null);
        assertPlaying("Ten Coins");
        send(service.getPreviousAction(), null);
        assertPlaying("Coin");

        // Index 3 is the last track, "One Up". Next there keeps it playing; after the switch to
        // ALL_TRACKS, next wraps to index 0 and previous wraps back to index 3.
        send(service.getPlayAction(), 3);
        send(service.getNextAction(), null);
        assertPlaying("One Up");
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), null);
        assertPlaying("Coin");
        send(service.getPreviousAction(), null);
        assertPlaying("One Up");
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Completing index 2 moves on to index 3 ("One Up"). Completing the last track with no
        // repeat mode set leaves the player Stopped.
        send(service.getPlayAction(), 2);
        complete();
        assertPlaying("One Up");
        complete();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

        // ONE_TRACK replays the same track on completion, so index 3 is still playing afterwards.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 3);
        complete();
        assertPlaying("One Up");

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The repeat mode is changed while "One Up" plays, so this completion wraps to the first
        // track.
        complete();
        assertPlaying("Coin");
    }

    @Test
    public void aPlayerErrorStopsAndIsBroadcast() {
        // The create listener captures the shadow of the player the service makes. A one-element
        // array is used because the lambda can only write into an effectively final holder.
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        send(service.getPlayAction(), 0);
        // The error message sent is built from the current track's title.
        created[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Unable to play Coin.", last("ERROR").getStringExtra(P + ".extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    /**
     * Advances the main looper clock by the provider's 1000 ms duration, so the shadow player
     * reaches the end of the track and fires its completion.
     */
    private void complete() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
