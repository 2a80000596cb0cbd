package net.fentedor.marioringtonessupermp3;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags of an asset track from the AssetFileDescriptor it is executed with, and
 * closes the descriptor.
 */
final class AssetMetadataTask extends MetadataTask<TrackInfo> {

    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... files) {
        AssetFileDescriptor file = (AssetFileDescriptor) files[0];
        try {
            // Closing the stream closes the descriptor.
            InputStream in = file.createInputStream();
            try {
                return TrackInfo.read(new BufferedInputStream(in), file.getLength());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
