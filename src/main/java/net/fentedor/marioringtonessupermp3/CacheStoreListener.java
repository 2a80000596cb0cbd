package net.fentedor.marioringtonessupermp3;

/**
 * Told of every status change in an AudioCacheStore.
 */
public interface CacheStoreListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
