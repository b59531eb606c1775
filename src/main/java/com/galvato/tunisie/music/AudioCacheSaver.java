/*
 * Writes a cache map into the app's private files, one job at a time on the IntentService worker
 * thread. The map is looked up by file name in AudioCacheService rather than carried in the
 * Intent, so the file holds what the map contains when the job runs, not when it was queued.
 */
package com.galvato.tunisie.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder, one job after another, and answers SAVED, ERROR or, when stopped first, CANCELLED.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it comes to the foreground at once, under an id
        // of its own that the service's download notification does not use.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galvato.tunisie.music.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.galvato.tunisie.music.AudioCacheSaver.broadcast.ERROR";
        // No map registered under the name, or one registered as null, ends in ERROR without
        // touching the file.
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                action = "com.galvato.tunisie.music.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // sent as ERROR
            }
        }
        // CANCELLED wins even when the write succeeded, so the file may already hold the new
        // contents.
        if (cancelled)
            action = "com.galvato.tunisie.music.AudioCacheSaver.broadcast.CANCELLED";
        Intent result = new Intent(action).putExtras(intent);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
