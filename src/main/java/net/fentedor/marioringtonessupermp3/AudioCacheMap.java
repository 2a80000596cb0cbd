/*
 * Keeps cache entries in memory, keyed by source URI and kept in insertion order, and implements
 * the AudioCacheStore contract over them. Reads go through getItem, which hands back a detached
 * empty entry for an unknown URI, so lookups never add entries; every setter goes through entry(),
 * which creates the entry on first use. Only the status setters also tell the registered listener.
 * The Parcelable form carries only the entries, in the same field order the saver and loader use
 * on disk, so a map rebuilt from a parcel has no listener.
 */
package net.fentedor.marioringtonessupermp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory AudioCacheStore. It travels between AudioCacheService and its saver and loader as a
 * parcel; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * Shared empty map, never to be written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so AudioCacheSaver can walk the entries directly; LinkedHashMap keeps
     * insertion order, and both the parcel and the file preserve that order.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    private CacheStoreListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create, used by every setter and by CREATOR; unlike getItem, it adds the entry to the
     * map.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.CacheState status) {
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The fallback is a new CacheItem on each call, so writing to it changes nothing stored.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getItemStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getCacheDirectory() {
        return new File(MainApplication.context.getCacheDir(), "audio").getPath();
    }

    @Override
    public String getItemPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getItemName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public String createItemPath(String fromUri) {
        // The random UUID prefix keeps downloads of same-named files from colliding, for example
        // <uuid>-song.mp3 under the audio cache directory.
        return new File(getCacheDirectory(), UUID.randomUUID() + "-" + getItemName(fromUri)).getPath();
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        // Progress, path and downloaded changes do not notify the listener; only the status
        // setters do.
        entry(fromUri).progress = progress;
    }

    @Override
    public void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
        CacheItem item = entry(fromUri);
        item.progress = progress;
        item.state = status;
        notifyStatus(fromUri, status);
    }

    @Override
    public void setItemPath(String fromUri, String toPath) {
        entry(fromUri).path = toPath;
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheState status) {
        entry(fromUri).state = status;
        notifyStatus(fromUri, status);
    }

    @Override
    public void setItemDownloaded(String fromUri, boolean downloaded) {
        entry(fromUri).downloaded = downloaded;
    }

    @Override
    public void setListener(CacheStoreListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.path);
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the fields in the order writeToParcel wrote them, and entry() recreates each
            // key.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
