package net.fentedor.marioringtonessupermp3;

/**
 * The kind of player the screens use; sent to the audio service as its ordinal (0 = STREAM).
 */
public enum PlayerType {
    STREAM
}
