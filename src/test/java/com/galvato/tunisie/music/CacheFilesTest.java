/*
 * Tests how AudioCacheService saves, loads, switches and merges cache files with AudioCacheSaver
 * and AudioCacheLoader, all under Robolectric. Started worker services are taken from Host and run
 * by hand, so the tests decide when each job finishes and can check ordering, such as a load
 * waiting for a save. Results are read back from the files themselves or from the broadcasts the
 * workers send.
 */
package com.galvato.tunisie.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest
{
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /**
     * Writes a one-item file with QUEUED status straight into the app's files, without the
     * service.
     */
    private void writeMap(String filename, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(key, CacheItem.Status.QUEUED);
        map.writeTo(host.application.getFileStreamPath(filename));
    }

    private void save(String filename) {
        // Asserts that the next started service is a saver for the given file.
        assertEquals(filename, host.next(AudioCacheSaver.class).getStringExtra(Host.EXTRA + "FILENAME"));
    }

    @Test
    public void saveWritesTheCurrentOrTheNamedFile() throws Exception {
        host.switchToNew("a.cache");
        host.service.setItemStatus("http://h/1.mp3", CacheItem.Status.QUEUED);
        host.service.setItemStatus("http://h/2.mp3", CacheItem.Status.ERROR);
        host.start("SAVE_CACHE");
        host.runNext(AudioCacheSaver.class);
        assertEquals("a.cache", host.await("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.readFrom(host.application.getFileStreamPath("a.cache"));
        assertEquals(CacheItem.Status.ERROR, saved.getItem("http://h/2.mp3").status);

        // Nothing changed since the save, so ONLY_IF_CHANGED starts no saver.
        host.start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(host.application).getNextStartedService());

        // A named save writes the current items into b.cache, as the QUEUED item read back shows.
        host.start("SAVE_CACHE", "FILENAME", "b.cache");
        host.runNext(AudioCacheSaver.class);
        assertEquals("b.cache", host.await("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
        saved = AudioCacheMap.readFrom(host.application.getFileStreamPath("b.cache"));
        assertEquals(CacheItem.Status.QUEUED, saved.getItem("http://h/1.mp3").status);
    }

    @Test
    public void loadJoinsTheFileToTheMapAndWaitsForARunningSave() throws Exception {
        host.switchToNew("l.cache");
        writeMap("l.cache", "http://h/file.mp3");
        host.service.setItemStatus("http://h/memory.mp3", CacheItem.Status.QUEUED);
        host.start("LOAD_CACHE");
        host.runNext(AudioCacheLoader.class);
        assertEquals("l.cache", host.await("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
        // After LOADED both the item from the file and the one set in memory are present, so
        // loading merges rather than replaces.
        assertEquals(CacheItem.Status.QUEUED, host.service.getItem("http://h/file.mp3").status);
        assertEquals(CacheItem.Status.QUEUED, host.service.getItem("http://h/memory.mp3").status);

        // A file that does not exist ends in ERROR.
        host.start("LOAD_CACHE", "FILENAME", "missing.cache");
        host.runNext(AudioCacheLoader.class);
        host.await("ERROR");

        host.start("SAVE_CACHE");
        host.start("LOAD_CACHE");
        // While a save is pending the load is held back: no loader starts until the saver runs and
        // SAVED arrives.
        Intent saver = host.next(AudioCacheSaver.class);
        assertNull(shadowOf(host.application).getNextStartedService());
        Robolectric.buildService(AudioCacheSaver.class, saver).create().startCommand(0, 1);
        host.await("SAVED");
        assertEquals("l.cache", host.next(AudioCacheLoader.class).getStringExtra(Host.EXTRA + "FILENAME"));
    }

    @Test
    public void switchCarriesItemsToARegisteredMapOrLoadsTheFile() {
        host.switchToNew("s1.cache");
        host.service.setItemStatus("http://h/old.mp3", CacheItem.Status.QUEUED);
        AudioCacheMap registered = new AudioCacheMap(null);
        registered.setStatus("http://h/new.mp3", CacheItem.Status.ERROR);
        AudioCacheService.registerMap("s2.cache", registered);
        host.service.switchTo("s2.cache", true);
        // A map already registered under the new name becomes current as the same object and
        // receives the old items, with no loader started.
        assertSame(registered, host.service.currentMap);
        assertEquals(CacheItem.Status.QUEUED, registered.getItem("http://h/old.mp3").status);
        assertNull(shadowOf(host.application).getNextStartedService());

        // An unregistered name is loaded from its file by a new AudioCacheLoader job.
        host.service.switchTo("s3.cache", true);
        assertEquals("s3.cache", host.next(AudioCacheLoader.class).getStringExtra(Host.EXTRA + "FILENAME"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        writeMap("old.cache", "http://h/merged.mp3");
        Intent merge = new Intent(host.application, AudioCacheLoader.class)
                .putExtra(Host.EXTRA + "FILENAME", "old.cache")
                .putExtra(Host.EXTRA + "MERGE_AND_DELETE", true);
        // The loader is started directly, not through the service, with MERGE_AND_DELETE set.
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
        assertEquals("old.cache", host.await("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, host.service.getItem("http://h/merged.mp3").status);
        // After the merge the file is marked not found and then deleted in the background, so the
        // test polls up to 2000 pauses.
        assertTrue(AudioCacheService.isNotFound(host.application, "old.cache"));
        File old = host.application.getFileStreamPath("old.cache");
        for (int i = 0; i < 2000 && old.exists(); i++)
            Host.pause();
        assertFalse(old.exists());

        merge.putExtra(Host.EXTRA + "FILENAME", "gone.cache");
        // For a file that is gone, the job only ends with it marked not found and leaves no
        // broadcast for the test to see.
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
        for (int i = 0; i < 2000 && !AudioCacheService.isNotFound(host.application, "gone.cache"); i++)
            Host.pause();
        assertTrue(AudioCacheService.isNotFound(host.application, "gone.cache"));
        assertTrue(host.broadcasts.isEmpty());
    }

    @Test
    public void onDestroySavesAChangedMap() {
        host.switchToNew("d.cache");
        host.service.setItemStatus("http://h/d.mp3", CacheItem.Status.QUEUED);
        // Destroying the service with unsaved changes starts a saver for the current file.
        host.controller.destroy();
        save("d.cache");
    }

    @Test
    public void saverAndLoaderFailuresReachTheService() throws Exception {
        host.start("SAVE_CACHE", "FILENAME", "e.cache");
        // Registering null under the name makes the saver find no map, so it reports ERROR.
        AudioCacheService.registerMap("e.cache", null);
        host.runNext(AudioCacheSaver.class);
        host.await("ERROR");

        host.start("SAVE_CACHE", "FILENAME", "e.cache");
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, host.next(AudioCacheSaver.class)).create();
        // Destroying before handling sets cancelled, so the job reports CANCELLED with its
        // FILENAME.
        saver.destroy();
        saver.get().onHandleIntent(saver.getIntent());
        assertEquals("e.cache", host.await("CANCELLED").getStringExtra(Host.EXTRA + "FILENAME"));

        try (FileOutputStream out = new FileOutputStream(host.application.getFileStreamPath("bad.cache"))) {
            // Not JSON, so readFrom throws and the loader reports ERROR.
            out.write("not json".getBytes());
        }
        host.start("LOAD_CACHE", "FILENAME", "bad.cache");
        host.runNext(AudioCacheLoader.class);
        host.await("ERROR");

        host.start("LOAD_CACHE", "FILENAME", "bad.cache");
        ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class, host.next(AudioCacheLoader.class)).create();
        // The same for the loader: destroyed first, it reports CANCELLED.
        loader.destroy();
        loader.get().onHandleIntent(loader.getIntent());
        assertEquals("bad.cache", host.await("CANCELLED").getStringExtra(Host.EXTRA + "FILENAME"));
    }
}
