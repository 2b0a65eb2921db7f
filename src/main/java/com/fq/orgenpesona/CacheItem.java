package com.fq.orgenpesona;

/**
 * The cache record of one track, kept by its URL in an AudioCacheMap. pinned is the downloaded
 * flag; path is where the downloaded file is and fileName its name in the cache folder.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public CacheState status = CacheState.NONE;
    public boolean pinned;
    public String fileName = "";
    public String path = "";
    public int progress;

    /**
     * A record for a key that has none: no status, not downloaded, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
