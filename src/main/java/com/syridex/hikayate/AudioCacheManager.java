package com.syridex.hikayate;

/**
 * The audio cache, as AudioCacheService provides it. Callers use the service's own methods, so
 * the type only carries the listener for status changes.
 */
public interface AudioCacheManager {

    /**
     * Told when a record of the cache changes.
     */
    interface AudioCacheListener {
        /**
         * @param key    the story uri of the record
         * @param status the record's status after the change
         */
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
