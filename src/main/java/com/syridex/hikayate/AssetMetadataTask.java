package com.syridex.hikayate;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset (opened with AssetManager.openFd) into TrackMetadata. The descriptor
 * is closed when done.
 */
class AssetMetadataTask extends TrackMetadataFetchTask<AssetFileDescriptor> {
    /**
     * @param callbacks receives the result or the error
     */
    AssetMetadataTask(MetadataFetchTask.Callbacks callbacks) {
        super(callbacks);
    }

    /**
     * Reads the tags of the asset in afds[0].
     */
    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... afds) {
        error = ERROR_TAGS;
        if ((afds == null) || (afds.length == 0) || (afds[0] == null)) {
            return null;
        }

        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
