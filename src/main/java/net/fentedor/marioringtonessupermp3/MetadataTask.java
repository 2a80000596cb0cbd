package net.fentedor.marioringtonessupermp3;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the track info tasks. A screen keeps the running one in one field, whatever it reads,
 * so a cancelled progress dialog or onDestroy can cancel it. The parameter is the task's source,
 * an AssetFileDescriptor or a URL string; it is an Object so that a call through this type passes
 * the same array a subclass reads.
 */
abstract class MetadataTask<Result> extends AsyncTask<Object, Void, Result> {

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Opens a connection for the network tasks. SHOUTcast v1 servers answer a client that is not a
     * browser with the audio stream instead of the page, so the agent names Mozilla.
     */
    static HttpURLConnection connect(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }
}
