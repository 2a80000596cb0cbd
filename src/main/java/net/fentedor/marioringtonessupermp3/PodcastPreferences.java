package net.fentedor.marioringtonessupermp3;

import android.content.Context;

/**
 * The player preference of the playlist screens. Streaming is the only player type.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
