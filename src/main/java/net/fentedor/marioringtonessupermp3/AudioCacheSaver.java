package net.fentedor.marioringtonessupermp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and broadcasts SAVED or ERROR with
 * that name. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("net.fentedor.marioringtonessupermp3.extra.AUDIO_CACHE");
        // Written beside the file and renamed over it, so a failed write leaves the old file.
        File part = getFileStreamPath(filename + ".part");
        boolean saved;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)))) {
            out.writeInt(map.items.size());
            for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
            saved = true;
        } catch (IOException e) {
            saved = false;
        }
        saved = saved && part.renameTo(getFileStreamPath(filename));
        Intent broadcastIntent = new Intent("net.fentedor.marioringtonessupermp3.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
