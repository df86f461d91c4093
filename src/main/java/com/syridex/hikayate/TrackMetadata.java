package com.syridex.hikayate;

/**
 * What is known about a playing track: the SHOUTcast server's status for a live stream, or the
 * tags read from a file. The track info dialog shows it.
 */
class TrackMetadata {
    /** The one instance meaning "no data"; callers compare against it by identity. */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Stream status: 1 when the source is online, 0 when offline. */
    int online;
    /** Listeners connected now. */
    int currentListeners;
    /** Distinct listeners connected now. */
    int uniqueListeners;
    /** Most listeners connected at once since the server started. */
    int peakListeners;
    /** Listener slots the server allows. */
    int maxListeners;
    /** Bitrate in kbps, 0 when unknown. */
    int bitrate;
    /** Title of the song now playing (stream) or the track's title tag (file); may be null. */
    String songTitle;

    /**
     * Returns the shared instance that means "no data".
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Returns the song title, or "" when there is none.
     */
    String getSongTitle() {
        return (songTitle != null) ? songTitle : "";
    }
}
