/*
 * Exercises AudioCacheService under Robolectric through the Host helper: the notification channel
 * made on create, the calls of a bound client, and deletion of cached files both by Intent and by
 * direct call. The helpers make a real file in the cache folder and mark it pinned at that path.
 */
package com.galvato.tunisie.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void onCreateMakesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientAnswersAndHearsStatusChanges() {
        // onBind returns a ServiceBinder, whose getService gives the service as the
        // AudioCacheListener a client uses.
        AudioCacheListener client = ((ServiceBinder<AudioCacheService>) host.service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        host.service.setCacheStatusListener((key, status) -> heard.add(key + " " + status));
        client.setPinned("http://h/k.mp3", true);
        // Pinning alone makes isCached true, before any download or path.
        assertTrue(client.isCached("http://h/k.mp3"));
        client.setItemStatus("http://h/k.mp3", CacheItem.Status.QUEUED);
        // A status change is both broadcast as STATUS_CHANGE, carrying the status name and the key
        // as FILE, and passed to the status listener.
        Intent change = host.await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(Host.EXTRA + "STATUS"));
        assertEquals("http://h/k.mp3", change.getStringExtra(Host.EXTRA + "FILE"));
        assertEquals(List.of("http://h/k.mp3 QUEUED"), heard);
        // An unknown key reads as a blank item: READY, no path, not downloaded.
        assertEquals(CacheItem.Status.READY, client.getItem("http://h/unknown").status);
        assertEquals("", client.getPath("http://h/unknown"));
        assertFalse(client.isDownloaded("http://h/unknown"));
    }

    private File cacheFile(String name) throws Exception {
        File dir = new File(host.service.currentMap.getDirectory());
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        return file;
    }

    private void cache(String key, File file) {
        host.service.setPinned(key, true);
        // The path goes straight into the current map, so no download takes place.
        host.service.currentMap.setPath(key, file.getPath());
    }

    @Test
    public void deleteRemovesACachedFileOrClearsAGoneOne() throws Exception {
        File file = cacheFile("d.mp3");
        cache("http://h/d.mp3", file);
        host.start("DELETE", "FROM_URI", "http://h/d.mp3");
        Intent deleted = host.await("DELETED");
        assertEquals("http://h/d.mp3", deleted.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(Host.EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(host.service.isCached("http://h/d.mp3"));

        File gone = cacheFile("gone.mp3");
        cache("http://h/gone.mp3", gone);
        gone.delete();
        // A pinned item whose file is already gone still counts as deleted and is unpinned; an
        // unknown key returns false.
        assertTrue(host.service.delete("http://h/gone.mp3"));
        assertFalse(host.service.isCached("http://h/gone.mp3"));
        assertFalse(host.service.delete("http://h/never.mp3"));
        Host.pause();
        // The direct delete calls leave no broadcast, unlike the DELETE action.
        assertTrue(host.broadcasts.isEmpty());
    }

    @Test
    public void aPathThatCannotBeDeletedGivesAnError() throws Exception {
        File folder = cacheFile("folder");
        // The path is turned into a folder holding a file, which File.delete cannot remove, to
        // force the failure.
        folder.delete();
        new File(folder, "inside").mkdirs();
        cache("http://h/folder", folder);
        host.start("DELETE", "FROM_URI", "http://h/folder");
        Intent error = host.await("ERROR");
        assertTrue(error.getStringExtra(Host.EXTRA + "ERROR_MESSAGE").contains(folder.getPath()));
        // A failed delete leaves the item cached.
        assertTrue(host.service.isCached("http://h/folder"));
    }
}
