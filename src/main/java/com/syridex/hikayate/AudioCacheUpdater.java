package com.syridex.hikayate;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED:
 * AUDIO_CACHE_FILENAME, KEY, PATH). It takes the map registered under that name, or reads the
 * file (none yet: an empty map), marks KEY DOWNLOADED and kept at PATH and saves the file. Then it
 * broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT echoed) or ERROR (KEY). Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    /** Id of this service's foreground notification; differs from the others'. */
    private static final int NOTIFICATION_ID = 6061002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // each startForegroundService must be answered by startForeground
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.syridex.hikayate.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra("com.syridex.hikayate.extra.KEY");
        if (key == null || key.length() == 0) {
            return;
        }
        String filename = intent.getStringExtra("com.syridex.hikayate.extra.AUDIO_CACHE_FILENAME");
        String path = intent.getStringExtra("com.syridex.hikayate.extra.PATH");
        Intent broadcastIntent = new Intent("com.syridex.hikayate.AudioCacheUpdater.broadcast.ERROR");
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    }
                }
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);

                broadcastIntent.setAction("com.syridex.hikayate.AudioCacheUpdater.broadcast.SAVED");
                broadcastIntent.putExtra("com.syridex.hikayate.extra.PATH", path);
                broadcastIntent.putExtra("com.syridex.hikayate.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.syridex.hikayate.extra.AUTOPLAY", false));
                Parcelable autoPlayIntent = intent.getParcelableExtra("com.syridex.hikayate.extra.AUTOPLAY_INTENT");
                if (autoPlayIntent != null) {
                    broadcastIntent.putExtra("com.syridex.hikayate.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
            } catch (IOException | JSONException e) {
                // broadcast stays ERROR
            }
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
