/*
 * Checks AudioCacheMap under Robolectric against real files in the cache folder: path numbering,
 * deletion of replaced files, the merge rule and a JSON round trip. Each test gets a fresh map
 * whose delete listener records key, path and result as one string, so deletions can be compared
 * as a list.
 */
package com.galvato.tunisie.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    private final List<String> deletions = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap((key, path, del) -> deletions.add(key + " " + path + " " + del));
    private File dir;

    @Before
    public void mountStorage() {
        // getDirectory lies on external storage, so the state is set to mounted and the folder
        // created before any file is made in it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(map.getDirectory());
        dir.mkdirs();
    }

    @Test
    public void createPathNumbersANameThatIsTaken() throws Exception {
        // The query is dropped because createPath uses the last path segment.
        String path = map.createPath("http://h/music/a.mp3?x=1");
        assertEquals(new File(dir, "a.mp3").getPath(), path);
        new File(path).createNewFile();
        assertEquals(new File(dir, "a-1.mp3").getPath(), map.createPath("http://h/music/a.mp3"));
    }

    @Test
    public void setPathDeletesTheFileItReplaces() throws Exception {
        File old = new File(dir, "old.mp3");
        old.createNewFile();
        // The first call replaces a blank path and the second sets the same path, so neither
        // deletes or reports anything.
        map.setPath("k", old.getPath());
        map.setPath("k", old.getPath());
        assertTrue(deletions.isEmpty());
        map.setPath("k", new File(dir, "new.mp3").getPath());
        assertFalse(old.exists());
        assertEquals(List.of("k " + old.getPath() + " true"), deletions);
    }

    @Test
    public void mergeKeepsADownloadedItemAgainstOneThatIsNot() throws Exception {
        File file = new File(dir, "kept.mp3");
        file.createNewFile();
        // Setting cached and a path to an existing file makes this item downloaded while its
        // status stays READY.
        map.setCached("kept", true);
        map.setPath("kept", file.getPath());
        map.setStatus("replaced", CacheItem.Status.ERROR);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("kept", CacheItem.Status.QUEUED);
        other.setStatus("replaced", CacheItem.Status.QUEUED);
        other.setStatus("added", CacheItem.Status.CANCELLED);
        map.merge(other);
        assertTrue(map.isDownloaded("kept"));
        // READY shows kept was not overwritten by other's QUEUED copy, as a downloaded item beats
        // one that is not.
        assertEquals(CacheItem.Status.READY, map.getItem("kept").status);
        assertEquals(CacheItem.Status.QUEUED, map.getItem("replaced").status);
        assertEquals(CacheItem.Status.CANCELLED, map.getItem("added").status);
    }

    @Test
    public void aWrittenMapReadsBackWithItsItems() throws Exception {
        map.setCached("k", true);
        map.setPath("k", "/x/k.mp3");
        map.setStatus("k", CacheItem.Status.DOWNLOADED);
        // All four fields are set so the read-back checks each JSON member.
        map.setProgress("k", 42);
        File file = new File(dir, "map.json");
        map.writeTo(file);
        AudioCacheMap read = AudioCacheMap.readFrom(file);
        CacheItem item = read.getItem("k");
        assertTrue(item.cached);
        assertEquals("/x/k.mp3", item.path);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(42, item.progress);
    }
}
