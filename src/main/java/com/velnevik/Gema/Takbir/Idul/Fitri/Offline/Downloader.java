/*
 * Fetches a stream server's /7.html status page off the main thread, strips its markup and parses
 * the remaining text into a DownloadResult. doInBackground leaves the stream url and an error code
 * in fields. onPostExecute, on the main thread, hands them to the listener. When there is no
 * result the error callback comes first, and onResult follows in every case.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from its SHOUTcast v1 server: the /7.html page on the
 * stream's host and port.
 */
public class Downloader extends InfoAsyncTask<String, DownloadResult> {
    /** Error code: the page could not be read. */
    static final int ERROR_UNREACHABLE = -1;
    /** Error code: the page holds no status line. */
    static final int ERROR_NO_STATUS = -3;

    /**
     * Gets the status on the main thread, null when it could not be had. Before a null, the
     * error is reported with the stream url and a code: a negative one above, or the HTTP status
     * of the page.
     */
    public interface DownloadListener {
        void onResult(DownloadResult result);

        void onDownloadError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int error;

    Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        // Kept so onPostExecute can name the stream in an error report.
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = connection.getResponseCode();
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                // Every tag is removed before parsing, so a body like
                // "<html><body>text</body></html>" reaches parse as "text". A null from parse
                // means the page held no status line.
                DownloadResult result = DownloadResult.parse(body.toString("UTF-8").replaceAll("<[^>]*>", "").trim());
                if (result == null) {
                    error = ERROR_NO_STATUS;
                }
                return result;
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // A malformed url is also an IOException, so it ends here as ERROR_UNREACHABLE.
            error = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onDownloadError(url, error);
        }
        // This also runs after an error, with null, so the listener always gets exactly one
        // onResult.
        listener.onResult(result);
    }
}
