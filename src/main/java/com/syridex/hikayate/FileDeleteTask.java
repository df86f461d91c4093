package com.syridex.hikayate;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told once the files were deleted.
     */
    public interface FileDeleteListener {
        /**
         * @param success true when none of the files is left
         */
        void onComplete(boolean success);
    }

    /** Told of the outcome; may be null. */
    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        if (paths != null) {
            for (String path : paths) {
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    success &= !file.exists() || file.delete();
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onComplete(success != null && success);
        }
    }
}
