/*
 * Plain mutable record whose fields AudioCacheMap reads and writes while holding its lock.
 */
package com.galvato.tunisie.music;

/**
 * One entry of an AudioCacheMap: where the file is stored, what is happening to it, how far its
 * download got and whether it is kept in the cache.
 */
public class CacheItem
{
    /**
     * The constant names are stored in the JSON file and read back with valueOf, so renaming one
     * breaks files already written.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public Status status = Status.READY;
    public int progress;
    public boolean cached;

    /**
     * The item given for a key that the map does not hold: no path, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
