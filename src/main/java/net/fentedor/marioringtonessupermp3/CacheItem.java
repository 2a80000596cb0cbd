package net.fentedor.marioringtonessupermp3;

/**
 * One entry of the audio cache: the path of the file downloaded for a URI, whether that download
 * finished, the entry's status and the saved playback position.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int progress;

    /**
     * A detached entry for a URI the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
