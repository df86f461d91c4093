package com.syridex.hikayate;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's metadata in the background. doInBackground returns the
 * metadata, or null after setting {@link #error}; the result goes to the callbacks on the main
 * thread. A cancelled task calls nothing.
 *
 * @param <P> what the task reads: a URL, a path or an asset descriptor
 */
abstract class TrackMetadataFetchTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    /** Error: bad URL, or the connection or read failed. */
    static final int ERROR_CONNECTION = -1;
    /** Error: the server answered with an HTTP status other than 200. */
    static final int ERROR_HTTP = -2;
    /** Error: the page is not a SHOUTcast status page. */
    static final int ERROR_MALFORMED = -3;
    /** Error: the file's tags could not be read. */
    static final int ERROR_TAGS = -4;

    /** Receives the result; may be null. */
    private final MetadataFetchTask.Callbacks callbacks;
    /** Error code (ERROR_*) reported when doInBackground returns null. */
    int error = ERROR_CONNECTION;

    /**
     * @param callbacks receives the result or the error
     */
    TrackMetadataFetchTask(MetadataFetchTask.Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Reports the result, or the error when there is none.
     */
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (callbacks == null) {
            return;
        }
        if (metadata != null) {
            callbacks.onFetchSuccess(metadata);
        } else {
            callbacks.onFetchError(error);
        }
    }

    /**
     * Reads the tags from a retriever whose data source is set: the title tag ("" when absent) and
     * the bitrate in kbps (0 when absent).
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.songTitle = (title != null) ? title : "";

        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            try {
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                metadata.bitrate = 0;
            }
        }
        return metadata;
    }

    /**
     * Releases the retriever, ignoring failures (release declares IOException on newer APIs).
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
