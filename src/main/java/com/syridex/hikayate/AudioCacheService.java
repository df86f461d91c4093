/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates the helper
 * services that load, save and update cache files and download audio. Requests arrive as
 * onStartCommand actions or as AudioCacheManager calls from bound clients. Downloads go to
 * FileDownloader, and every helper reports back through local broadcasts that the four inner
 * receivers handle, updating currentMap and re-broadcasting AudioCache events. The receivers share
 * currentFile and currentMap, the static cacheMaps registry through which maps are passed by
 * filename, and loadingFilename, savingFilename and pendingFilename, which hold a load back until
 * a save of the same file reports. foregroundCount and pendingDownloads track running downloads so
 * the service saves and leaves the foreground when the last one ends.
 */
package com.syridex.hikayate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager so that clients bound through onBind and the intent actions in
 * onStartCommand drive the same methods and share one currentMap.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Handles loader results of two kinds. MERGE_AND_DELETE loads fold another cache file into the
     * current map. Plain loads deliver the map for currentFile. Only a report whose filename
     * equals loadingFilename clears loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syridex.hikayate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String localFilename = intent.getStringExtra("com.syridex.hikayate.extra.FILENAME");
                // A report without a filename cannot be matched to any request, so it is dropped.
                if (localFilename == null || localFilename.length() <= 0) {
                    return;
                }
                // The flag is echoed back from the request and decides whether the loaded map is
                // merged into the current one or replaces it.
                final boolean mergeAndDelete = intent.getBooleanExtra("com.syridex.hikayate.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {

                    // mergeCache returns false when the file is the current one or no map is
                    // registered under its name, and in that case nothing is stamped or broadcast.
                    if (mergeCache(localFilename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(localFilename);
                    }
                } else {
                    // A load that finishes after the current file has changed is ignored, but
                    // ends the load of that file.
                    if (localFilename.equals(currentFile)) {
                        // the loaded map becomes the current one, merging in the items of the previous map
                        setCurrentFile(localFilename, true);

                        // The load that a finished save was waiting for is now done, so the queued
                        // name is dropped and the saver receiver will not start it again.
                        if (localFilename.equals(pendingFilename))
                            pendingFilename = "";
                        // Stamping a change makes hasChanges true, so the next saveCurrent writes
                        // the merged map back out.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(localFilename);
                        // Clearing the name lets a later loadFile request for the same file start
                        // a new load.
                        loadingFilename = "";
                    } else if (localFilename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.syridex.hikayate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String localFilename = intent.getStringExtra("com.syridex.hikayate.extra.FILENAME");
                // Reads as "filename is non-null and equals loadingFilename". A cancellation of
                // any other load is ignored and no CANCELLED event is re-broadcast.
                if (!(localFilename == null || !localFilename.equals(loadingFilename))) {
                    broadcastCancelled(localFilename);
                    loadingFilename = "";
                }
            } else if ("com.syridex.hikayate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final boolean mergeAndDelete = intent.getBooleanExtra("com.syridex.hikayate.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {

                    String localFilename = intent.getStringExtra("com.syridex.hikayate.extra.FILENAME");
                    // A merge source that does not exist is only recorded in the shared
                    // preferences, so isNotFound reports true for it later. No error is broadcast
                    // and loadingFilename is left unchanged.
                    markNotFound(AudioCacheService.this, localFilename);
                } else {
                    String localFilename = intent.getStringExtra("com.syridex.hikayate.extra.FILENAME");
                    if (!(localFilename == null || !localFilename.equals(loadingFilename))) {
                        // broadcastError carries an empty FILE extra, so listeners learn only that
                        // the load failed, not which item.
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.syridex.hikayate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final boolean mergeAndDelete = intent.getBooleanExtra("com.syridex.hikayate.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    String localFilename = intent.getStringExtra("com.syridex.hikayate.extra.FILENAME");
                    if (!(localFilename == null || !localFilename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles saver results. Each of the three outcomes is honoured only for the name in
     * savingFilename. It clears that name and then starts any load that loadFile queued in
     * pendingFilename while the save ran. Only SAVED moves lastSaveTime, so after a cancel or an
     * error hasChanges stays true and a later saveCurrent tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syridex.hikayate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String localFilename = intent.getStringExtra("com.syridex.hikayate.extra.FILENAME");
                if (!(localFilename == null || !localFilename.equals(savingFilename))) {
                    // hasChanges now stays false until a later change stamps lastChangeTime after
                    // this moment.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.syridex.hikayate.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.syridex.hikayate.extra.FILENAME", localFilename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    // savingFilename is already empty, so loadFile does not queue the name again
                    // and starts the load instead. loadFile also clears pendingFilename itself
                    // when the names match.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.syridex.hikayate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String localFilename = intent.getStringExtra("com.syridex.hikayate.extra.FILENAME");
                if (!(localFilename == null || !localFilename.equals(savingFilename))) {
                    broadcastCancelled(localFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.syridex.hikayate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String localFilename = intent.getStringExtra("com.syridex.hikayate.extra.FILENAME");
                if (!(localFilename == null || !localFilename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts to record a
     * finished download into a cache file other than the current one. SAVED re-broadcasts
     * DOWNLOADED. All three outcomes give back a foreground slot when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syridex.hikayate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.syridex.hikayate.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.syridex.hikayate.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.syridex.hikayate.extra.AUTOPLAY", false);
                    // The autoplay intent rides along in the extras copied when the updater was
                    // started, so playback is triggered here once the entry is recorded.
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.syridex.hikayate.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore a cancelled pending intent
                            }
                        }
                    }
                    // Only a key still in pendingDownloads gives back a slot, so a repeated report
                    // for the same key cannot decrement foregroundCount twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped when it becomes empty. isPending treats null as
                            // "nothing pending".
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // The count is clamped at zero. When the last slot is released, the
                        // current map is saved if it changed, and stopForeground(true) removes the
                        // download notification.
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.syridex.hikayate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.syridex.hikayate.extra.KEY");
                // A cancelled update only releases its slot and broadcasts nothing.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.syridex.hikayate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.syridex.hikayate.extra.KEY");
                // An update error releases the slot the same way but broadcasts no error.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast concerns this service when its
     * AUDIO_CACHE_FILENAME equals currentFile or its URL is an item of currentMap. A finished
     * download that was started for another cache file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // the cache file the download was started for
            String loadedFilename = intent.getStringExtra("com.syridex.hikayate.extra.AUDIO_CACHE_FILENAME");

            // A missing AUDIO_CACHE_FILENAME extra counts as "not the current page".
            boolean isCurrentPage = loadedFilename != null && loadedFilename.equals(currentFile);

            if ("com.syridex.hikayate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.syridex.hikayate.extra.FROM_URI");
                // Downloads started elsewhere also enter pendingDownloads here, but they take no
                // foreground slot, because only startForegroundNotification increments
                // foregroundCount.
                if (url != null && url.length() > 0 && (isCurrentPage || currentMap.containsItem(url))) {
                    final String localFile = intent.getStringExtra("com.syridex.hikayate.extra.TO_PATH");
                    currentMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPending(url);
                    broadcastDownloading(url, localFile);

                }
            }
            // This is a plain if rather than an else-if. The action strings differ, so at most one
            // branch of the receiver runs.
            if ("com.syridex.hikayate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.syridex.hikayate.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentPage || currentMap.containsItem(url)) {
                        final String localFile = intent.getStringExtra("com.syridex.hikayate.extra.TO_PATH");
                        // The item is flagged as having a file before its status turns DOWNLOADED,
                        // so listeners reacting to the status change already see the flag.
                        currentMap.setFlag(url, true);
                        currentMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.syridex.hikayate.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.syridex.hikayate.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore a cancelled pending intent
                                }
                            }
                        }
                        // Computed before the URL is removed from pendingDownloads, because the
                        // removal would make isPending false.
                        boolean updateForegroundCount = isCurrentPage || isPending(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, localFile);

                        // Example: two downloads started with startDownload raise foregroundCount
                        // to 2. The first DOWNLOADED drops it to 1 and the notification stays. The
                        // second drops it to 0, which saves the map and stops the foreground.
                        if (updateForegroundCount) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the URL is also an item of currentMap, so such a
                    // download is recorded both in the current map and in the cache file it was
                    // started for.
                    if (!isCurrentPage) {
                        // the download belongs to another cache file, let the updater record it there

                        final String localFile = intent.getStringExtra("com.syridex.hikayate.extra.TO_PATH");

                        // The updater needs the target cache file, the key and the local path. If
                        // any of them is missing, nothing is started.
                        if (loadedFilename != null && !loadedFilename.isEmpty()
                                && url != null && !url.isEmpty()
                                && localFile != null && !localFile.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.syridex.hikayate.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, including
                                // AUTOPLAY and AUTOPLAY_INTENT, and then sets the three extras the
                                // updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.syridex.hikayate.extra.AUDIO_CACHE_FILENAME", loadedFilename);
                            updaterIntent.putExtra("com.syridex.hikayate.extra.KEY", url);
                            updaterIntent.putExtra("com.syridex.hikayate.extra.PATH", localFile);
                            // On Android O and later this lets a background app start the updater,
                            // which then has to call startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else  if ("com.syridex.hikayate.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.syridex.hikayate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentPage || currentMap.containsItem(fromUri))) {
                    // Missing byte counts default to 0.
                    long len = intent.getLongExtra("com.syridex.hikayate.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.syridex.hikayate.extra.TOTAL_BYTES", 0);
                    String localFile = intent.getStringExtra("com.syridex.hikayate.extra.TO_PATH");

                    String fileName = "";
                    if (localFile != null)
                        fileName = baseName(localFile);

                    // Reposts under the same notification id that startForeground used, so the
                    // ongoing download notification updates in place. setProgress takes ints, so
                    // the byte counts are cast.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) len, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else  if ("com.syridex.hikayate.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.syridex.hikayate.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentPage || currentMap.containsItem(url))) {
                    // The item is marked CANCELLED even when no slot is released below.
                    currentMap.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                    // Only a current-page or pending download gives back a slot, which keeps
                    // foregroundCount in step with the startForegroundNotification calls.
                    boolean updateForegroundCount = isCurrentPage || isPending(url);
                    if (updateForegroundCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.syridex.hikayate.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.syridex.hikayate.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentPage || currentMap.containsItem(url))) {
                    // Computed before any removal, as in the DOWNLOADED branch.
                    boolean updateForegroundCount = isCurrentPage || isPending(url);
                    currentMap.setStatus(url, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.syridex.hikayate.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The downloader's own message goes out with the URL as FILE. Without a
                        // message, only the generic error with an empty FILE is sent.
                        broadcastErrorMessage(url, errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    if (updateForegroundCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Built lazily by getNotificationBuilder and reused for every notification, so any setting
     * made on it persists into the next build.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;


    private AudioCacheManager.AudioCacheListener listener;

    /**
     * Both are System.currentTimeMillis values and start at 0. hasChanges compares them.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Static, so it outlives any single service instance and is reachable through getCacheMap and
     * putCacheMap without a service reference. Created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    @SuppressWarnings("CollectionWithoutInitialCapacity")
    private Set<String> pendingDownloads;

    /**
     * Counts downloads started through startForegroundNotification that have not yet reported
     * DOWNLOADED, CANCELLED or ERROR. It never goes below zero.
     */
    private int foregroundCount;

    /**
     * Empty when idle, otherwise the name of the save or load in flight. Saver and loader reports
     * for any other name are ignored.
     */
    private String savingFilename;
    private String loadingFilename;


    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    LocalBroadcastManager localBroadcastManager;

    String currentFile = "";
    /**
     * A load requested while the saver was writing the same file. The saver receiver starts it
     * when the save reports back.
     */
    private String pendingFilename = "";

    /**
     * Package-private and replaced wholesale by setCurrentFile and mergeCache, so callers must
     * re-read it rather than keep a reference.
     */
    AudioCacheMap currentMap;

    /**
     * Field initializers run before this body, so entryRemovedListener is already set. The status
     * listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), entryRemovedListener);
    }

    /**
     * Capacity used for every fresh map this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Each call takes one foreground slot. The matching decrements live in the receivers'
     * DOWNLOADED, CANCELLED and ERROR branches.
     */
    private void startForegroundNotification(final Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry, and a null or empty filename is ignored.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps == null)
                return;
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    private static final String KEY_NOTFOUND_PREFS = "AudioCacheService";
    /**
     * Returns the flag written by markNotFound, or false for an empty name. filename must not be
     * null.
     */
    static boolean isNotFound(final Context context, final String filename) {
        if (filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_NOTFOUND_PREFS, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // The key is "notfound_" plus the cache filename, which is the same key
                // markNotFound writes.
                return sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Called by AudioCacheMap with the key, the path and whether removal succeeded. It turns the
     * result into a DELETED event or an error message naming the path.
     */
    private final AudioCacheMap.EntryRemovedListener entryRemovedListener = new AudioCacheMap.EntryRemovedListener() {
        @SuppressWarnings("BooleanParameter")
        @Override
        public void onEntryRemoved(final String key, final String path,
                                   final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A save of the file already being saved is skipped. Starting a save of a different file
     * replaces savingFilename, so the earlier save's report is then ignored by the saver receiver.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0
                && cacheMap != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, and the map is placed in the static registry
            // under that name first.
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.syridex.hikayate.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * apply writes the flag asynchronously, but in-process reads through isNotFound see it at
     * once.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_NOTFOUND_PREFS, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds the map that a MERGE_AND_DELETE load registered under filePath into the current one.
     * It then deletes that file and marks it not found. Example: with currentFile "a", merging "b"
     * merges a's items into b's map, makes it currentMap, registers it under "a", deletes b's file
     * and removes "b" from the registry.
     */
    private boolean mergeCache(final String filePath) {
        if (filePath == null || filePath.length() == 0 || filePath.equals(currentFile))
            return false;

        final AudioCacheMap cacheMap = getCacheMap(filePath);
        if (cacheMap != null) {

            if (cacheMap != null) {
                // Reattaching the listeners makes status changes and removals in the adopted map
                // reach this service.
                cacheMap.entryRemovedListener = entryRemovedListener;
                cacheMap.audioCacheListener = statusListener;

                // The loaded map receives the current map's items. The identity check avoids
                // merging a map into itself.
                if (cacheMap != currentMap && currentMap != null) {
                    // merge the current map into the loaded one
                    cacheMap.merge(currentMap);
                }
                currentMap = cacheMap;
                // Registered under currentFile, not filePath, because the merged map now stands
                // for the current file.
                putCacheMap(currentFile, currentMap);
            }
            // getFileStreamPath resolves the name inside the app's private files directory, and
            // the source file is deleted in the background with the result ignored.
            final File file = getFileStreamPath(filePath);
            final String path =  file.getAbsolutePath();
            if (file.exists()) {
                final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onComplete(boolean success) {
                        // nothing
                    }
                });
                task.execute(path);
            }
            markNotFound(this, filePath);

            // drop the merged map from the static cache
            if (filePath != null && filePath.length() > 0 && cacheMaps != null) {
                // Only the registry entry for the source name goes. The map itself stays reachable
                // under currentFile.
                cacheMaps.remove(filePath);
            }

            return true;
        }
        return false;
    }

    /**
     * Saves the current map under currentFile only when something changed since the last
     * successful save.
     */
    private void saveCurrent() {
        if (hasChanges()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Each status change stamps lastChangeTime, broadcasts STATUS_CHANGE with the status enum name
     * and the key as FILE, and forwards to the listener if one is set.
     */
    private final AudioCacheManager.AudioCacheListener statusListener = new AudioCacheManager.AudioCacheListener() {
        @Override
        public void onStatusChanged(final String key,
                                    final CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.syridex.hikayate.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.syridex.hikayate.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.syridex.hikayate.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridex.hikayate.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Example: lastChangeTime 5000 and lastSaveTime 4000 give true. At startup both are 0, which
     * gives false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id must equal the one created in onCreate for Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Cuts at the last '/', or at the last '\' only when there is no '/'. Example:
     * "/data/cache/a.mp3" gives "a.mp3". A name without separators is returned unchanged, and null
     * gives "".
     */
    private static String baseName(final String fullname) {
        String s = fullname;
        if (s != null) {
            int i = s.lastIndexOf('/');
            if (i < 0)
                i = s.lastIndexOf('\\');
            if (i >= 0)
                s = s.substring(i + 1);
        } else {
            s = "";
        }
        return s;
    }

    /**
     * A set, so a URL added both by startDownload and by the DOWNLOADING broadcast is held once.
     */
    private void addPending(final String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Saves currentMap under the given name, which may differ from currentFile.
     */
    final void saveCache(final String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Each of these setters does nothing once onDestroy has nulled currentMap.
     */
    public final void setItemProgress(final String key, final int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(final String key, final int progress,
                                final CacheItem.CacheItemStatus status) {
        if (currentMap != null) {
            currentMap.setProgressStatus(key, progress, status);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.CacheItemStatus status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridex.hikayate.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridex.hikayate.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The FILE extra is empty, so receivers cannot tie this error to an item or a file.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridex.hikayate.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(final String file, final String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridex.hikayate.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridex.hikayate.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridex.hikayate.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syridex.hikayate.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * With no registered map for filename, a fresh map is registered under that name and a load is
     * started. When the load reports, this is called again with updateOnMerge true. An existing
     * map gets this service's listeners and, if asked, absorbs the current map's items.
     */
    final void setCurrentFile(final String filename, final boolean updateOnMerge) {
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {
            currentMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), entryRemovedListener);
            currentMap.audioCacheListener = statusListener;

            putCacheMap(filename, currentMap);

            loadFile(filename);
        } else {
            cacheMap.entryRemovedListener = entryRemovedListener;
            cacheMap.audioCacheListener = statusListener;

            // Without updateOnMerge the previous map's items are not carried over into the cached
            // one.
            if (updateOnMerge && currentMap != null && cacheMap != currentMap) {
                // merge the current map into the cached one
                cacheMap.merge(currentMap);
            }
            currentMap = cacheMap;
        }
        // Set in both branches. The LOADED handler compares incoming loads against this name.
        currentFile = filename;
    }


    // audio cache manager

    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean startPlayback, final PendingIntent playbackIntent) {
        // A URL already downloading reports success without starting a second download or taking
        // another foreground slot.
        if (isPending(fromUri))
            return true;

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {

            // Without overwrite, a recorded file that still exists on disk is reported as already
            // cached. If the recorded file has gone, the code falls through to a new download.
            if (!overwrite && currentMap.hasFile(fromUri)) {
                final String path = currentMap.getFilePath(fromUri);
                final File file = new File(path);
                if (file.exists()) {
                    currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // Offline requests return false and leave the item's status unchanged.
            if (ConnectivityHelper.isOnline()) {
                currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                //  ensure directory exists

                new File(currentMap.getDirectory()).mkdirs();

                // The saving path is stored in the map first, so the TO_PATH below, read back with
                // getFilePath, is that path.
                final String localPath = currentMap.getSavingPath(fromUri);
                currentMap.setPath(fromUri, localPath);

                //  then start download service
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.syridex.hikayate.extra.FROM_URI", fromUri);
                intent.putExtra("com.syridex.hikayate.extra.TO_PATH", currentMap.getFilePath(fromUri));
                intent.putExtra("com.syridex.hikayate.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.syridex.hikayate.extra.AUTOPLAY", startPlayback);
                // Tags the download with the file that was current when it started, so the
                // receiver can route the result to AudioCacheUpdater if the current file has
                // changed by then.
                intent.putExtra("com.syridex.hikayate.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.syridex.hikayate.extra.TIMESTAMP", System.currentTimeMillis());

                if (playbackIntent != null) {
                    intent.putExtra("com.syridex.hikayate.extra.AUTOPLAY_INTENT", playbackIntent);
                }
                intent.putExtra("com.syridex.hikayate.extra.OVERWRITE", overwrite);

                final ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
                unacceptableMIMETypes.add("text/html");
                intent.putStringArrayListExtra("com.syridex.hikayate.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);

                // Only a download that really starts takes a foreground slot; its DOWNLOADED,
                // CANCELLED or ERROR gives it back. The shared builder's content text is reset to
                // empty here, clearing the file name left by earlier progress updates.
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(notification);

                // Started only after the service has entered the foreground, so that a slot is
                // held for this download.
                startService(intent);

                addPending(fromUri);
            }
            else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory() {
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    /**
     * Returns false for a null URL or while no download is pending.
     */
    final boolean isPending(final String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Null, empty, or already-loading names are ignored. A file that the saver is writing is
     * queued in pendingFilename until the saver reports back. Starting a load also clears a queued
     * pendingFilename of the same name.
     */
    final void loadFile(final String filename) {
        if (!(filename == null || filename.length() <= 0 || filename.equals(loadingFilename))) {
            if (filename.equals(savingFilename)) {
                pendingFilename = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.syridex.hikayate.extra.FILENAME", filename);
            // Set before the loader starts, so a repeated request for the same name is ignored
            // while this one is in flight.
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }


    /**
     * Downloads without overwriting an existing file and without autoplay.
     */
    public final boolean downloadItem(final String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Requires a connection even though it only touches local files. Returns true whenever the map
     * records a file for the URL, even if the path is empty or the deletion fails later, since
     * deletion runs asynchronously.
     */
    public final boolean deleteItem(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityHelper.isOnline()) {

          if (currentMap.hasFile(fromUri)) {
              final String path = currentMap.getFilePath(fromUri);

              if (path != null && path.length() > 0) {
                  final File file = new File(path);
                  if (file.exists()) {
                      final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                          @Override
                          public void onComplete(boolean success) {
                              if (success) {
                                // The item stays in the map, marked as having no file and READY to
                                // download again.
                                currentMap.setFlag(fromUri, false);
                                currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(fromUri, path);
                              }
                              else {
                                  broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                              }
                          }
                      });
                      task.execute(path);
                  }
                  else {
                      // A file that has already gone only resets the flag and status, and no
                      // DELETED event is broadcast.
                      currentMap.setFlag(fromUri, false);
                      currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                  }
              }
              return true;
          }
        }
        return false;
    }

    public final CacheItem getItem(final String fromUri) {
        // Returns CacheItem.empty() when there is no current map.
        return currentMap != null ? currentMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean containsItem(final String fromUri) {
        return currentMap != null && currentMap.containsItem(fromUri);
    }

    public final boolean isCached(final String fromUri) {
        return currentMap != null && currentMap.hasFile(fromUri);
    }

    public final String getFilePath(final String fromUri) {
        return currentMap != null ? currentMap.getFilePath(fromUri) : "";
    }

    public final void setItemFlag(final String fromUri, final boolean value) {
        if (currentMap != null) {
            currentMap.setFlag(fromUri, value);
        }
    }

    public final String getItemName(final String fromUri) {
        return currentMap != null ? currentMap.getItemName(fromUri) : "";
    }

    // base service methods

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map built in the constructor is kept unless it is the shared EMPTY_MAP.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP)
        currentMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), entryRemovedListener);
        // From here on, every status change in the map is stamped and broadcast by statusListener.
        currentMap.audioCacheListener = statusListener;

        // Each receiver is registered only once per instance and listens only for its helper's
        // actions in the default category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syridex.hikayate.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syridex.hikayate.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syridex.hikayate.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syridex.hikayate.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syridex.hikayate.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syridex.hikayate.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syridex.hikayate.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syridex.hikayate.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh saver receiver has no save to wait for, so the in-flight name is reset.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.syridex.hikayate.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syridex.hikayate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syridex.hikayate.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syridex.hikayate.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syridex.hikayate.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syridex.hikayate.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syridex.hikayate.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no helper report can change state during
        // teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was cleared above, so startSaver is not blocked by a save still in
        // flight.
        saveCurrent();
        // nullify listeners
        if (currentMap != null) {
            // The map may stay in the static registry after this service is gone, so its callbacks
            // into this instance are cut.
            currentMap.audioCacheListener = null;
            currentMap.entryRemovedListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // Assumes a non-null intent with an action. START_NOT_STICKY below means the system does
        // not restart the service with a null intent.
        final String action = intent.getAction();
        if (action.equals("com.syridex.hikayate.AudioCache.action.START")) {
            // nothing to do
        } else
        if (action.equals("com.syridex.hikayate.AudioCache.action.SAVE_CACHE")) {
            String localFilename = intent.getStringExtra("com.syridex.hikayate.extra.FILENAME");
            // An empty FILENAME falls back to currentFile when one is set.
            if ((localFilename == null || localFilename.length() == 0) && currentFile != null && currentFile.length() > 0)
                localFilename = currentFile;
            final boolean onlyIfChanged = intent.getBooleanExtra("com.syridex.hikayate.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED, the save is skipped unless hasChanges is true.
            if (!onlyIfChanged || hasChanges())
                saveCache(localFilename);
        } else
        if (action.equals("com.syridex.hikayate.AudioCache.action.LOAD_CACHE")) {
            String localFilename = intent.getStringExtra("com.syridex.hikayate.extra.FILENAME");
            if ((localFilename == null || localFilename.length() == 0) && currentFile != null && currentFile.length() > 0)
                localFilename = currentFile;
            loadFile(localFilename);
        } else
        if (action.equals("com.syridex.hikayate.AudioCache.action.SET_ITEM")) {
            // not handled
        } else
        if (action.equals("com.syridex.hikayate.AudioCache.action.DOWNLOAD")) {

            final String fromUri = intent.getStringExtra("com.syridex.hikayate.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.syridex.hikayate.extra.OVERWRITE", false);
            final boolean startPlayback = intent.getBooleanExtra("com.syridex.hikayate.extra.AUTOPLAY", false);
            final PendingIntent playbackIntent = intent.getParcelableExtra("com.syridex.hikayate.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, startPlayback, playbackIntent);
        }
        else
        if (action.equals("com.syridex.hikayate.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.syridex.hikayate.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // After the process is killed, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind for clients that bind later.
        return true;
    }

}
