/*
 * Marks one finished download in a given cache file, on the IntentService worker thread, as a
 * foreground service. It prefers the map still registered with AudioCacheService, so the change is
 * seen in memory too; otherwise it edits the stored file or starts a new map. In each case the
 * file is then rewritten whole.
 */
package com.galvato.tunisie.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Handles SET_DOWNLOADED for a download that ended after the service switched to another cache
 * file: records KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME and writes that file.
 * It answers SAVED, ERROR or, when stopped first, CANCELLED, with the extras of its job.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, like AudioCacheSaver, under an id of its own.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Uses its own extra for the file name, not FILENAME, and broadcasts the job's extras back
        // unchanged.
        String filename = intent.getStringExtra("com.galvato.tunisie.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galvato.tunisie.music.extra.KEY");
        String action = "com.galvato.tunisie.music.AudioCacheUpdater.broadcast.ERROR";
        // A corrupt file and a failed write both end in the catch below as ERROR.
        try {
            File file = getFileStreamPath(filename);
            // The map still registered for that file, else the file itself, else a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            // Cached and path are set before the status, so a status listener hearing DOWNLOADED
            // already sees the finished item; setPath also deletes a different file the item
            // pointed to.
            map.setCached(key, true);
            map.setPath(key, intent.getStringExtra("com.galvato.tunisie.music.extra.PATH"));
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
            action = "com.galvato.tunisie.music.AudioCacheUpdater.broadcast.SAVED";
        } catch (Exception e) {
            // sent as ERROR
        }
        // Set by onDestroy; it replaces any result, even after the file was written.
        if (cancelled)
            action = "com.galvato.tunisie.music.AudioCacheUpdater.broadcast.CANCELLED";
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
