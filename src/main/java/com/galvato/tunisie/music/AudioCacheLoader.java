/*
 * Runs load jobs one at a time on the IntentService worker thread. The named file is parsed with
 * AudioCacheMap.readFrom and handed to AudioCacheService, unless the service was stopped
 * meanwhile, and the outcome is broadcast locally. A missing file skips parsing, and any exception
 * while reading or parsing becomes ERROR.
 */
package com.galvato.tunisie.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files folder and registers the map read with
 * AudioCacheService. It answers LOADED, FILE_NOT_FOUND, ERROR or, when stopped first, CANCELLED,
 * each with the extras of its job (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galvato.tunisie.music.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String action;
        if (!file.exists()) {
            action = "com.galvato.tunisie.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.readFrom(file);
                // A map read after the service was stopped is dropped rather than registered.
                if (!cancelled)
                    AudioCacheService.registerMap(filename, map);
                action = "com.galvato.tunisie.music.AudioCacheLoader.broadcast.LOADED";
            } catch (Exception e) {
                action = "com.galvato.tunisie.music.AudioCacheLoader.broadcast.ERROR";
            }
        }
        if (cancelled)
            action = "com.galvato.tunisie.music.AudioCacheLoader.broadcast.CANCELLED";
        // Copying the job's extras lets the receiver match the answer to its FILENAME.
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
