/*
 * AudioCacheMap.setStatus calls it after a real change, outside the map's lock.
 */
package com.galvato.tunisie.music;

public interface CacheStatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
