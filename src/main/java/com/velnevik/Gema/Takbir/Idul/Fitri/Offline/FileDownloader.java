/*
 * An IntentService worker that takes download requests one at a time but takes a CANCEL at once.
 * onStartCommand runs on the main thread and records a cancelled URI in cancelledUris.
 * onHandleIntent, on the worker thread, connects and checks the response, and copy then streams
 * the body to the file while watching that set. Every broadcast is built by broadcast and sent
 * in-process by send.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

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
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH, one download at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. A response whose content type is unacceptable is an error. A
 * CANCEL for a URI stops it at once, or when it comes to run if it is queued; the partial file is
 * deleted.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.";
    private static final String BROADCAST = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.broadcast.";

    /**
     * The main thread writes this set in onStartCommand and the worker thread reads it, hence the
     * synchronized set. A URI stays here until a finished handling of that URI removes it.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is recorded here, before it is queued, so a download that is already running
        // sees it at its next read rather than after it ends.
        if (intent != null && "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Only intents without an action are downloads. A CANCEL also reaches the worker and is
        // dropped here, as is a request with no FROM_URI.
        if (intent.getAction() != null || fromUri == null) {
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);
        // DOWNLOADING is sent before connecting, so listeners learn of the start even when the
        // connection then fails.
        Intent result = broadcast(intent, "DOWNLOADING");
        result.putExtra(EXTRA + "TO_PATH", toPath);
        send(result);
        String error = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            try {
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = connection.getResponseCode() + " " + connection.getResponseMessage();
                }
                else if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    error = type;
                }
                else {
                    copy(intent, connection, file);
                }
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // A null exception message becomes the text "null", so ERROR always carries a message.
            error = String.valueOf(e.getMessage());
        }
        // A cancel takes precedence over an error: a cancelled URI is reported CANCELLED even if
        // its download also failed. Removing it here clears the mark.
        if (cancelledUris.remove(fromUri)) {
            file.delete();
            send(broadcast(intent, "CANCELLED"));
        }
        else if (error != null) {
            file.delete();
            result = broadcast(intent, "ERROR");
            result.putExtra(EXTRA + "ERROR_MESSAGE", error);
            send(result);
        }
        else {
            result = broadcast(intent, "DOWNLOADED");
            result.putExtra(EXTRA + "TO_PATH", toPath);
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            result.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            send(result);
        }
    }

    private void copy(Intent intent, HttpURLConnection connection, File file) throws IOException {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // This is -1 when the length is unknown, and it is passed on unchanged as TOTAL_BYTES.
        long total = connection.getContentLength();
        long read = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            int n;
            // The cancel mark is checked before each read, so a cancel stops the copy after at
            // most one more 16384-byte buffer. A URI cancelled while queued writes nothing. Each
            // buffer written sends a PROGRESS broadcast with the running byte count.
            while (!cancelledUris.contains(fromUri) && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                read += n;
                Intent progress = broadcast(intent, "PROGRESS");
                progress.putExtra(EXTRA + "TO_PATH", file.getPath());
                progress.putExtra(EXTRA + "PROGRESS_BYTES", read);
                progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                send(progress);
            }
        }
        finally {
            out.close();
            in.close();
        }
    }

    /**
     * Every broadcast carries the request's FROM_URI and AUDIO_CACHE_FILENAME, so a receiver can
     * match it to its request. The action is BROADCAST plus the given suffix.
     */
    private Intent broadcast(Intent request, String action) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
