package net.fentedor.marioringtonessupermp3;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags of a remote track from the URL string it is executed with. The ID3v1 tag at
 * the end is reached only when the ID3v2 tag at the start leaves a field empty.
 */
final class HttpMetadataTask extends MetadataTask<TrackInfo> {

    private final TrackInfoCallback callback;

    HttpMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... urls) {
        try {
            HttpURLConnection connection = connect(new URL((String) urls[0]));
            try {
                return TrackInfo.read(new BufferedInputStream(connection.getInputStream()),
                        connection.getContentLength());
            } finally {
                connection.disconnect();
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
