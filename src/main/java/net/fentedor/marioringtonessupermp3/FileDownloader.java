/*
 * Runs download requests one at a time on the IntentService worker thread, fetching each URL into
 * a ".part" file beside the destination and broadcasting progress and outcome. A CANCEL is seen
 * twice: on the main thread as soon as it arrives, when its URI joins the shared cancelled set,
 * and again in queue order, when the mark is removed. Running or already queued downloads of that
 * URI therefore stop, while one requested after the cancel runs normally.
 */
package net.fentedor.marioringtonessupermp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other, and broadcasts DOWNLOADING
 * once the response is accepted, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). The file
 * is written beside TO_PATH and only renamed to it when complete.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "net.fentedor.marioringtonessupermp3.FileDownloader.action.CANCEL";

    /**
     * URIs whose downloads stop, asked for before the CANCEL that is still queued.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach the running download, so it is marked here at once; its queued copy
        // lifts the mark after the downloads asked for before it.
        if (CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        File target = new File(intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.TO_PATH"));
        // Without the OVERWRITE extra an existing file is left untouched and the request fails
        // before any network access.
        if (target.exists() && !intent.getBooleanExtra("net.fentedor.marioringtonessupermp3.extra.OVERWRITE", false)) {
            broadcast("ERROR", intent, "File exists: " + target);
            return;
        }
        // Writing to a separate file means a cancelled or failed download never leaves a partial
        // file at TO_PATH.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing Content-Type becomes "".
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("net.fentedor.marioringtonessupermp3.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                broadcast("ERROR", intent, "Unacceptable MIME type " + mimeType);
                return;
            }
            broadcast("DOWNLOADING", intent, null);
            // Checked before the first read too, so a cancel marked while the request was being
            // made stops it before any bytes are written.
            boolean complete = !cancelled.contains(fromUri);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                // After each chunk the mark is checked again, so once a cancel is marked at most
                // one more 8192-byte buffer is written.
                while (complete && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    complete = !cancelled.contains(fromUri);
                }
            }
            // The try-with-resources has already closed the part file, so it can now be deleted or
            // renamed.
            if (!complete) {
                part.delete();
                broadcast("CANCELLED", intent, null);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                part.delete();
                broadcast("ERROR", intent, "Unable to write " + target);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            broadcast("ERROR", intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String event, Intent request, String errorMessage) {
        // The action is the broadcast prefix plus the event name, e.g. ending in
        // ".broadcast.DOWNLOADED".
        Intent broadcastIntent = new Intent("net.fentedor.marioringtonessupermp3.FileDownloader.broadcast." + event);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the request's FROM_URI, TO_PATH and AUTOPLAY lets receivers match the event to
        // their request.
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", request.getStringExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI"));
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.TO_PATH", request.getStringExtra("net.fentedor.marioringtonessupermp3.extra.TO_PATH"));
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", request.getBooleanExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", false));
        // Null for every event except ERROR.
        broadcastIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcastIntent);
    }
}
