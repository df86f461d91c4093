package com.syridex.hikayate;

/**
 * Where a track's audio comes from. The names are the strings of R.array.Audio606100_track_types.
 */
public enum TrackType {
    /** A file in the app's assets, inside the playlist's audio folder. */
    ASSET("asset"),
    /** A file on the device, named by its absolute path. */
    FILE("file"),
    /** A story on a server, fetched over http and cacheable. */
    REMOTE("remote"),
    /** A live stream on a server; never cached. */
    LIVE_STREAM("live");

    /** The string that stands for this type in the track type arrays. */
    private final String arrayName;

    TrackType(String arrayName) {
        this.arrayName = arrayName;
    }

    /** True for LIVE_STREAM. */
    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * Parses a string of the track type arrays, ignoring case and surrounding blanks.
     *
     * @return the matching type, or FILE for null or an unknown name.
     */
    public static TrackType fromName(String name) {
        if (name != null) {
            String trimmed = name.trim();
            for (TrackType type : values()) {
                if (type.arrayName.equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
        }
        return FILE;
    }
}
