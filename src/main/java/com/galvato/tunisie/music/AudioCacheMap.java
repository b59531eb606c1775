/*
 * Mutators go through obtain, which creates an item on the first write, while readers fall back to
 * a blank item, so a read never adds a key. Besides the items, the class makes file paths in a
 * shared music folder and saves or loads the whole map as JSON. A status change and the deletion
 * of a replaced file are reported after the lock is released, so a slow listener does not hold up
 * other threads.
 */
package com.galvato.tunisie.music;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The items of one cache file, keyed by the URL of each audio file. The service, the worker
 * services and bound clients touch it from several threads, so every access to the items holds
 * the map's lock; the listeners are called outside it. The file format is a JSON object with one
 * member per key: {"path": ..., "status": ..., "progress": ..., "cached": ...}.
 */
public class AudioCacheMap
{
    /**
     * Told after setPath removed a replaced file; del is what File.delete returned, so false means
     * the file is still there.
     */
    public interface FileDeleteListener
    {
        void onFileDeleted(String key, String path, boolean del);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile because one thread may set them while another changes an item;
     * each is copied to a local before its null check.
     */
    volatile FileDeleteListener deleteListener;
    volatile CacheStatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A missing key yields a new blank item that is not stored, so a caller changing it does not
     * affect the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers must hold the map's lock; the first write to a key creates its item as READY with no
     * path.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Only a real change is reported: setting QUEUED twice calls the listener once.
            changed = item.status != status;
            item.status = status;
        }
        CacheStatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * A file left at the path that this one replaces is deleted, and deleteListener is told.
     */
    public void setPath(String key, String path) {
        String old;
        synchronized (this) {
            CacheItem item = obtain(key);
            old = item.path;
            item.path = path;
        }
        // The check runs after the lock is released; an item that had no path, or is given the
        // same path again, deletes nothing.
        File file = new File(old);
        if (old.length() > 0 && !old.equals(path) && file.exists()) {
            boolean deleted = file.delete();
            FileDeleteListener listener = deleteListener;
            if (listener != null)
                listener.onFileDeleted(key, old, deleted);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        return isDownloaded(items.get(key));
    }

    /**
     * Downloaded needs all three: an item, the cached flag and a file still present at its path,
     * so a file removed by hand counts as not downloaded.
     */
    private static boolean isDownloaded(CacheItem item) {
        return item != null && item.cached && new File(item.path).exists();
    }

    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URL's last path segment, numbered when a file of
     * that name is there already: "a.mp3", then "a-1.mp3", "a-2.mp3".
     */
    public String createPath(String key) {
        // The last segment leaves out the query, so a key ending in a.mp3?x=1 gives a.mp3; a key
        // with no path segment falls back to audio.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        // dot > 0 keeps a leading dot in the base: .mp3 has no extension, and numbering gives
        // .mp3-1.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Probes base-1, base-2 and so on until no file of that name exists.
        for (int i = 1; file.exists(); i++)
            file = new File(getDirectory(), base + "-" + i + extension);
        return file.getAbsolutePath();
    }

    /**
     * Puts copies of other's items into this map. An item of this map that is downloaded is kept
     * against one of other's that is not.
     */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock, then applied under this lock, so the two locks are
        // never held together.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem copy = new CacheItem();
                copy.path = item.path;
                copy.status = item.status;
                copy.progress = item.progress;
                copy.cached = item.cached;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // The copy wins unless this item is downloaded and the copy is not: an ERROR item
                // becomes the copy's QUEUED, and a new key is added.
                if (!isDownloaded(items.get(entry.getKey())) || isDownloaded(entry.getValue()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void writeTo(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The JSON is built under the lock and written after it is released, so file I/O does not
        // block other threads.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("cached", item.cached));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map written by writeTo. It has no listeners yet.
     */
    public static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                data.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A missing member or a wrong type throws JSONException, and an unknown status name
            // throws IllegalArgumentException from valueOf.
            JSONObject value = json.getJSONObject(key);
            CacheItem item = map.obtain(key);
            item.path = value.getString("path");
            item.status = CacheItem.Status.valueOf(value.getString("status"));
            item.progress = value.getInt("progress");
            item.cached = value.getBoolean("cached");
        }
        return map;
    }
}
