/*
 * Downloads on the single IntentService worker thread, so queued jobs run strictly one after
 * another and a slow download delays the rest. Each job reports only through local broadcasts, and
 * onDestroy sets a flag that both the copy loop and the final result read.
 */
package com.galvato.tunisie.music;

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
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one job after another. It sends DOWNLOADING, then
 * PROGRESS as bytes arrive, then DOWNLOADED, ERROR or, when stopped first, CANCELLED; each
 * broadcast carries the extras of its job. A file it began to write is removed on ERROR and
 * CANCELLED.
 */
public class FileDownloader extends IntentService
{
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.galvato.tunisie.music.extra.TO_PATH"));
        // Without OVERWRITE an existing file counts as done: DOWNLOADED is sent without
        // DOWNLOADING or any network access.
        if (!intent.getBooleanExtra("com.galvato.tunisie.music.extra.OVERWRITE", false) && file.exists()) {
            broadcast(new Intent("com.galvato.tunisie.music.FileDownloader.broadcast.DOWNLOADED"), intent);
            return;
        }
        broadcast(new Intent("com.galvato.tunisie.music.FileDownloader.broadcast.DOWNLOADING"), intent);
        String error = null;
        boolean written = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.galvato.tunisie.music.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.galvato.tunisie.music.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            // Entries must be lower case and without parameters to match, since the received type
            // is reduced that way.
            List<String> unacceptable = intent.getStringArrayListExtra("com.galvato.tunisie.music.extra.UNACCEPTABLE_MIME_TYPES");
            // Status codes outside 200 to 299 are errors even if a body arrives, and nothing is
            // written to disk.
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(type)) {
                error = "Unacceptable content type " + type;
            } else {
                // getContentLength is -1 when the server sends no length, so TOTAL_BYTES may be -1
                // while PROGRESS_BYTES grows.
                long total = connection.getContentLength();
                long received = 0;
                // Set before the output stream opens, so a failure while opening it still leads to
                // the delete below.
                written = true;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // cancelled is checked before each read, so a stop ends the copy within one
                    // buffer; one PROGRESS broadcast goes out per chunk of up to 8192 bytes.
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        received += n;
                        broadcast(new Intent("com.galvato.tunisie.music.FileDownloader.broadcast.PROGRESS")
                                .putExtra("com.galvato.tunisie.music.extra.PROGRESS_BYTES", received)
                                .putExtra("com.galvato.tunisie.music.extra.TOTAL_BYTES", total), intent);
                    }
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // Removing a partial file keeps a later job without OVERWRITE from taking it as done.
        if (written && (cancelled || error != null))
            file.delete();
        // Cancellation outranks an error, and an error outranks success; the message is the HTTP
        // status line, the rejected type or the exception's text.
        if (cancelled) {
            broadcast(new Intent("com.galvato.tunisie.music.FileDownloader.broadcast.CANCELLED"), intent);
        } else if (error != null) {
            broadcast(new Intent("com.galvato.tunisie.music.FileDownloader.broadcast.ERROR")
                    .putExtra("com.galvato.tunisie.music.extra.ERROR_MESSAGE", error), intent);
        } else {
            broadcast(new Intent("com.galvato.tunisie.music.FileDownloader.broadcast.DOWNLOADED"), intent);
        }
    }

    private void broadcast(Intent result, Intent job) {
        // The job's extras are copied onto every broadcast, so receivers can tell jobs apart by
        // FROM_URI or TO_PATH.
        result.putExtras(job);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
