package com.syridex.hikayate;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's private files, then broadcasts SAVED, or ERROR (no such map, or the write failed), with
 * FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /** Id of this service's foreground notification; differs from the download notification's. */
    private static final int NOTIFICATION_ID = 6061001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // each startForegroundService must be answered by startForeground
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // result stays ERROR
            }
        }
        Intent broadcastIntent = new Intent("com.syridex.hikayate.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Writes map to the file filename in the app's private files, through a temporary file so a
     * reader never sees half of it.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(map.toJson().getBytes("UTF-8"));
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot replace " + file);
        }
    }

    /**
     * @return the quiet notification the cache's helper services show while they work, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
