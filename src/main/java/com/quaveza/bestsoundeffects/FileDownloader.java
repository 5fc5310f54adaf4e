/*
 * Downloads one file per request on the IntentService worker thread, streaming the response body
 * straight to the target path. Every broadcast is built by broadcast(), which copies in all the
 * extras of the request, so receivers can tell which download it belongs to. DOWNLOADING comes
 * first, then zero or more PROGRESS, then DOWNLOADED or ERROR.
 */
package com.quaveza.bestsoundeffects;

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
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR
 * as local broadcasts that carry all the extras of the request. A failed download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.quaveza.bestsoundeffects.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.quaveza.bestsoundeffects.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null)
            return;
        File toFile = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        broadcast(request, new Intent(BROADCAST_PREFIX + "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status of 300 or above, including a redirect the connection does not follow,
            // ends the request before the output file is opened.
            if (code >= 300) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so the list
            // must hold lowercase types without parameters to match.
            if (contentType != null && unacceptableTypes != null
                    && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(request, "Unacceptable content type: " + contentType);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[16384];
                int count;
                // One PROGRESS broadcast goes out per chunk of up to 16384 bytes and carries the
                // running byte total.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                    broadcast(request, progress);
                }
            }
            broadcast(request, new Intent(BROADCAST_PREFIX + "DOWNLOADED"));
        } catch (IOException ex) {
            // Deleting here removes a partly written file; the error message is the exception's
            // toString.
            toFile.delete();
            broadcastError(request, ex.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(request, error);
    }

    private void broadcast(Intent request, Intent broadcastIntent) {
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are added last, so a request extra with the same key as
        // PROGRESS_BYTES, TOTAL_BYTES or ERROR_MESSAGE replaces that value.
        broadcastIntent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
