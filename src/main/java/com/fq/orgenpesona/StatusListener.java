package com.fq.orgenpesona;

/**
 * Told every time an AudioCacheMap entry is given a status.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
