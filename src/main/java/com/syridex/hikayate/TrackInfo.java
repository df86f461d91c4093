package com.syridex.hikayate;

/**
 * A track's artist, album and year tags.
 */
class TrackInfo {
    /** Artist tag, or null. */
    String artist;
    /** Album tag, or null. */
    String album;
    /** Year tag, or null. */
    String year;
}
