package net.fentedor.marioringtonessupermp3;

/**
 * Cache entries keyed by the URI they were downloaded from. Setters create the entry when absent.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    /**
     * Whether the entry exists and its download finished.
     */
    boolean isCached(String fromUri);

    CacheItem.CacheState getItemStatus(String fromUri);

    String getCacheDirectory();

    /**
     * The stored file path, or "" when there is none.
     */
    String getItemPath(String fromUri);

    String getItemName(String fromUri);

    /**
     * A new unused path inside the cache directory for a download of the URI.
     */
    String createItemPath(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setItemPath(String fromUri, String toPath);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemDownloaded(String fromUri, boolean downloaded);

    void setListener(CacheStoreListener listener);
}
