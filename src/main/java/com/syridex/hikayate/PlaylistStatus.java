package com.syridex.hikayate;

/**
 * State of Audio606100_PlaylistManager, stored by name in its preferences and sent in its
 * broadcasts. Renaming a constant breaks reading a stored status back.
 */
public enum PlaylistStatus {
    /** Nothing has been stored yet. */
    UNKNOWN,
    /** A saved playlist is being read. */
    LOADING,
    /** The saved playlist was read and is young enough to use. */
    FRESH,
    /** The saved playlist is older than the allowed age and was not used. */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    /** The saved playlist could not be read. */
    ERROR_LOADING,
    /** A load was cancelled. */
    CANCELLED_LOADING,
    /** The playlist is being rebuilt from the track arrays. */
    EXPANDING,
    /** The playlist was rebuilt. */
    EXPANDED,
    /** The playlist could not be rebuilt. */
    ERROR_EXPANDING,
    /** A rebuild was cancelled. */
    CANCELLED_EXPANDING,
    /** The playlist is being written to its file. */
    SAVING,
    /** The playlist was written to its file. */
    SAVED,
    /** The playlist could not be written. */
    ERROR_SAVING
}
