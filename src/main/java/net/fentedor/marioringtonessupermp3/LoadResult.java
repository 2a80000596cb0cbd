package net.fentedor.marioringtonessupermp3;

/**
 * A live stream's status, as its SHOUTcast status page (7.html) gives it. The screens tell "no
 * status" by identity with empty().
 */
final class LoadResult {

    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the stream's source is online. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String streamTitle;

    LoadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * The song playing now; empty, never null, when the page names none.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
