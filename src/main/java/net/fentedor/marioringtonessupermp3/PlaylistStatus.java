package net.fentedor.marioringtonessupermp3;

/**
 * Progress of a playlist manager job. Stored by name() in shared preferences and sent in the
 * STATUS extra, so the spellings must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
