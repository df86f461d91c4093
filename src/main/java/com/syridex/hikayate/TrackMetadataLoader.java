package com.syridex.hikayate;

/**
 * Holds the callback type of a track metadata load. No loader exists in this app; only the
 * callback type is used.
 */
final class TrackMetadataLoader {
    /**
     * Receives the outcome of a metadata load.
     */
    interface LoadCallback {
        /** The metadata was loaded. */
        void onLoadResult(TrackMetadata metadata);

        /** The load failed; content is what the server returned, errorCode says why. */
        void onLoadError(String content, int errorCode);
    }
}
