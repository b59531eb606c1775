/*
 * Declares the calls a bound client makes on the cache, each naming an item by its key; the
 * service test reaches them through the binder.
 */
package com.galvato.tunisie.music;

/**
 * What a bound client may ask of the cache; AudioCacheService implements it.
 */
public interface AudioCacheListener
{
    CacheItem getItem(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setDownloadProgress(String key, int progress);

    /**
     * Pinning alone is what isCached then reports true for, as the service test shows.
     */
    void setPinned(String key, boolean pinned);

    boolean isCached(String id);

    boolean delete(String key);

    boolean download(String key);

    boolean isDownloaded(String id);

    String getPath(String id);
}
