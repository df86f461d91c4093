package com.syridex.hikayate;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a local file (absolute path) or a remote file (http or https URL) into
 * TrackMetadata.
 */
class StreamMetadataTask extends TrackMetadataFetchTask<String> {
    /**
     * @param callbacks receives the result or the error
     */
    StreamMetadataTask(MetadataFetchTask.Callbacks callbacks) {
        super(callbacks);
    }

    /**
     * Reads the tags of the path or URL in uris[0].
     */
    @Override
    protected TrackMetadata doInBackground(String... uris) {
        error = ERROR_TAGS;
        if ((uris == null) || (uris.length == 0) || (uris[0] == null)) {
            return null;
        }

        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = uri.toLowerCase(Locale.ROOT);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // a network source needs the overload with request headers
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
