/*
 * Tests how Playlist moves between tracks. Each test builds a fresh four-track playlist through
 * the private helper. It then steers it with setCurrentIndex, moveToNext and moveToPrevious, and
 * reads the result from getCurrentIndex and the return values. The tests cover the three repeat
 * modes, then shuffle, which reorders the list around the current track.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The shuffle and repeat rules of next and previous.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /** The four tracks of screen 71, built as the screen builds a list that needs no expanding. */
    private static Playlist playlist(final Playlist.RepeatMode repeatMode) {
        // The builder takes the application context, and its storage key and repeat mode are plain
        // fields, so they are set before build.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.storageKey = "Audio319771/playlist_800919_417767_319771";
        builder.repeatMode = repeatMode;
        // Four parallel resource arrays give each track's file, title, description and type.
        return builder.withResources(RuntimeEnvironment.getApplication(), R.array.Audio319771_track_files,
                R.array.Audio319771_track_titles, R.array.Audio319771_track_descriptions,
                R.array.Audio319771_track_types).build();
    }

    @Test
    public void repeatOffStopsAtTheEndAndOneTrackRepeatsOnlyACompletedTrack() {
        final Playlist off = playlist(Playlist.RepeatMode.OFF);
        assertEquals(4, off.size());
        // A new playlist sits before track 0, so there is no previous track, and the first next
        // lands on index 0.
        assertFalse(off.moveToPrevious());
        for (int i = 0; i < 4; i++) {
            assertTrue(off.moveToNext(Playlist.AdvanceTrigger.TRACK_COMPLETED));
            assertEquals(i, off.getCurrentIndex());
        }
        // With repeat off, next fails at the last track even when manual, and the index stays at
        // 3.
        assertFalse(off.moveToNext(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(3, off.getCurrentIndex());
        assertTrue(off.moveToPrevious());
        assertEquals(2, off.getCurrentIndex());

        // One-track repeat only matters when a track completes.
        final Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // The completed track at index 1 plays again, so the index stays 1.
        assertTrue(one.moveToNext(Playlist.AdvanceTrigger.TRACK_COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveToNext(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void repeatAllTracksWrapsBothWays() {
        // All-tracks repeat wraps both ways: next from 3 gives 0, and previous from 0 gives 3
        // again.
        final Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        assertTrue(all.moveToNext(Playlist.AdvanceTrigger.TRACK_COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.moveToPrevious());
        assertEquals(3, all.getCurrentIndex());
    }

    /** The current track stays current at the front; the others follow, each once. */
    @Test
    public void shuffleReordersAroundTheCurrentTrack() {
        final Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        // An untouched twin keeps the original order to compare against.
        final Playlist original = playlist(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        final AudioItem current = playlist.getCurrentItem();

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The track at index 2 moves to the front, so the current index becomes 0.
        playlist.shuffle();

        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(current.isSameTrackAs(playlist.getCurrentItem()));
        assertTrue(playlist.isSameAs(original));
        assertEquals(2, original.indexOfUri(current.uri));
        final Set<String> played = new HashSet<>();
        // The loop runs until next fails at the end of the shuffled order. Each step must yield a
        // new uri, and indexOfUri must agree with the reordered index.
        while (playlist.moveToNext(Playlist.AdvanceTrigger.TRACK_COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentItem().uri));
            assertEquals(playlist.getCurrentIndex(), playlist.indexOfUri(playlist.getCurrentItem().uri));
        }
        // Four tracks minus the current one at the front leaves 3 others, each played once.
        assertEquals(3, played.size());
        assertFalse(played.contains(current.uri));
    }
}
