package com.syridex.hikayate;

/**
 * Receives the tags read for a track.
 */
interface TrackInfoListener {
    /** Called with the track's tags, or null when none could be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
