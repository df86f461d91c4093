package com.syridex.hikayate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (FILENAME, in the app's private files) into an AudioCacheMap, registers it
 * with AudioCacheService.putCacheMap under that name, then broadcasts LOADED; FILE_NOT_FOUND or
 * ERROR otherwise. Every broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.syridex.hikayate.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            return;
        }
        boolean mergeAndDelete = intent.getBooleanExtra("com.syridex.hikayate.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            // registered first: the service looks the map up by name when LOADED arrives
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.syridex.hikayate.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * @return a map of default capacity, without listeners, holding the records of the cache file
     * filename in the app's private files
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        map.readJson(bytes.toString("UTF-8"));
        return map;
    }
}
