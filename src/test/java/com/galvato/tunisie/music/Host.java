/*
 * Sets up one AudioCacheService per test and lets tests start it with actions, run each service it
 * queues and wait for broadcasts by name. Started services are picked up with next or runNext, and
 * broadcasts land in a shared list that await consumes one match at a time. Waiting is polling:
 * each round sleeps about 5 ms and then runs the main looper, for at most 2000 rounds. close must
 * be called after each test.
 */
package com.galvato.tunisie.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests: creates AudioCacheService, runs the services it starts and
 * collects the local broadcasts that it and they send.
 */
class Host
{
    /**
     * await matches actions by their last dot-separated part, so only the name after this prefix
     * matters there.
     */
    static final String BROADCAST = "com.galvato.tunisie.music.AudioCache.broadcast.";
    static final String EXTRA = "com.galvato.tunisie.music.extra.";

    final Application application = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper when pause idles it; await removes each intent it returns.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            onBroadcast(intent);
        }
    };

    Host() {
        // Reset here because a test may set the storage state to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "ERROR", "CANCELLED",
                "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"})
            filter.addAction(BROADCAST + name);
        // Progress comes from FileDownloader under its own prefix, not the AudioCache one.
        filter.addAction("com.galvato.tunisie.music.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receivers, so it sees what they did with each broadcast.
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
    }

    /**
     * LocalBroadcastManager is one per process and outlives a test, so each test's receivers go
     * with it.
     */
    void close() {
        controller.destroy();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
    }

    void onBroadcast(Intent intent) {
    }

    /** Starts the service with an action of its own and extras given as name, value pairs. */
    void start(String action, Object... extras) {
        Intent intent = new Intent("com.galvato.tunisie.music.AudioCache.action." + action);
        // Extras come as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            // A value that is not Boolean or String must be Parcelable, or the cast throws.
            if (extras[i + 1] instanceof Boolean)
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            else if (extras[i + 1] instanceof String)
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            else
                intent.putExtra(EXTRA + extras[i], (Parcelable) extras[i + 1]);
        }
        // Called directly with start id 1 rather than through the controller.
        service.onStartCommand(intent, 0, 1);
    }

    /** Waits for the next service that the code starts, which must be of the given class. */
    Intent next(Class<?> expected) {
        Intent intent;
        // Up to 2000 polls before giving up.
        for (int i = 0; (intent = shadowOf(application).getNextStartedService()) == null && i < 2000; i++)
            pause();
        // The started component must be exactly the expected class.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started service as the system would. */
    <T extends android.app.Service> ServiceController<T> runNext(Class<T> expected) {
        return Robolectric.buildService(expected, next(expected)).create().startCommand(0, 1);
    }

    /** Switches to a cache file that has no map yet; the load it starts finds no file. */
    void switchToNew(String filename) {
        service.switchTo(filename, true);
        runNext(AudioCacheLoader.class);
        // The load's ERROR is consumed here so that it cannot satisfy a later await("ERROR").
        await("ERROR");
    }

    /** Lets the main thread run what the worker threads and AsyncTasks posted to it. */
    static void pause() {
        try {
            // Gives worker threads and the HTTP server time to make progress before the looper
            // runs.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Idling delivers the local broadcasts that worker threads posted, which fills broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a broadcast of that name. */
    Intent await(String name) {
        for (int i = 0; i < 2000; i++) {
            pause();
            for (Intent intent : broadcasts) {
                if (intent.getAction().endsWith("." + name)) {
                    // Returning right after the removal stops the loop from iterating over the
                    // changed list.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
        }
        // Lists what did arrive, to show which broadcast came instead.
        fail("no broadcast " + name + " in " + broadcasts);
        return null;
    }
}
