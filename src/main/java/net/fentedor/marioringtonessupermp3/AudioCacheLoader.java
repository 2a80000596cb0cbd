/*
 * Restores an audio cache map from an app-private file on a worker thread and reports the outcome
 * by broadcast. onHandleIntent reads the file in the same field order AudioCacheSaver writes it,
 * fills a fresh AudioCacheMap through its setters, and sends LOADED or ERROR with the file name
 * and the map attached.
 */
package net.fentedor.marioringtonessupermp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME written by AudioCacheSaver and broadcasts LOADED with
 * the map as AUDIO_CACHE, or ERROR. A file never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        boolean loaded = true;
        File file = getFileStreamPath(filename);
        // A missing file is not an error: the empty map goes out as LOADED.
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                for (int n = in.readInt(); n > 0; n--) {
                    String fromUri = in.readUTF();
                    map.setItemPath(fromUri, in.readUTF());
                    // valueOf throws IllegalArgumentException for an unknown state name, and the
                    // catch below turns that into ERROR.
                    map.setItemStatus(fromUri, CacheItem.CacheState.valueOf(in.readUTF()));
                    map.setItemDownloaded(fromUri, in.readBoolean());
                    map.setItemProgress(fromUri, in.readInt());
                }
            } catch (IOException | IllegalArgumentException e) {
                // Entries read before the failure stay in the map, so an ERROR broadcast may carry
                // a partial map.
                loaded = false;
            }
        }
        Intent broadcastIntent = new Intent("net.fentedor.marioringtonessupermp3.AudioCacheLoader.broadcast." + (loaded ? "LOADED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME", filename);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcastIntent);
    }
}
