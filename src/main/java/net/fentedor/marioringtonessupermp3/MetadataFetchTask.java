package net.fentedor.marioringtonessupermp3;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast status page, 7.html on the stream's host and port, whose body
 * is one line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title. It is executed with the stream's URL string.
 */
final class MetadataFetchTask extends MetadataTask<LoadResult> {

    /** Nothing answered at the stream's address. */
    static final int NO_ANSWER = -1;
    /** The server answered with an HTTP error status. */
    static final int HTTP_ERROR = -2;
    /** The server answered with something that is not a status page. */
    static final int NOT_A_STATUS_PAGE = -3;

    /** A status line is short; reading stops here in case the server sends audio instead. */
    private static final int MAX_PAGE_BYTES = 4096;

    /**
     * Both methods run on the main thread, and only when the task was not cancelled.
     */
    interface LoadCallback {

        /**
         * Called before onResultLoaded when the fetch failed, with the stream's URL and a negative
         * code: NO_ANSWER, HTTP_ERROR or NOT_A_STATUS_PAGE.
         */
        void onLoadStatus(String url, int code);

        /**
         * Always called; the result is LoadResult.empty() when the fetch failed.
         */
        void onResultLoaded(LoadResult result);
    }

    private final LoadCallback callback;
    private String url;
    private int code;

    MetadataFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(Object... urls) {
        url = (String) urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = connect(
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = HTTP_ERROR;
                    return LoadResult.empty();
                }
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[MAX_PAGE_BYTES];
                int length = 0;
                for (int count; length < buffer.length
                        && (count = in.read(buffer, length, buffer.length - length)) > 0; ) {
                    length += count;
                }
                page = new String(buffer, 0, length, StandardCharsets.ISO_8859_1);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = NO_ANSWER;
            return LoadResult.empty();
        }
        // The song title comes last and may itself hold commas.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String[] fields = start < 0 || end < start ? new String[0]
                : page.substring(start + "<body>".length(), end).split(",", 7);
        try {
            if (fields.length == 7) {
                return new LoadResult(Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[5].trim()), fields[6].trim());
            }
        } catch (NumberFormatException e) {
            // Falls through to the failure below.
        }
        code = NOT_A_STATUS_PAGE;
        return LoadResult.empty();
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (code < 0) {
            callback.onLoadStatus(url, code);
        }
        callback.onResultLoaded(result);
    }
}
