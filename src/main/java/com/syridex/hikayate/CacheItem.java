package com.syridex.hikayate;

/**
 * The cache's record of one story: its downloaded file, whether that file is kept, its state and
 * the playback position. AudioCacheMap holds one per story uri.
 */
public class CacheItem {

    /**
     * State of a story in the cache: its download (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED,
     * ERROR) or its playback (PLAYING, STREAMING, PAUSED, STOPPED). NONE means nothing is known,
     * READY that the story can be downloaded again.
     */
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** Absolute path of the cached file, or null when none has been given. */
    String fileName;
    /** True when the file at fileName is a complete download that is kept. */
    boolean saved;
    /** Current state; never null. */
    CacheItemStatus status = CacheItemStatus.NONE;
    /** Playback position in ms; 0 is the start. */
    int progress;

    /**
     * @return a record with no file, not saved, status NONE and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * @return a new record with the same values, so callers can read it outside the map's lock.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.saved = saved;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
