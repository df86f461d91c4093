package com.syridex.hikayate;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records, one CacheItem per story uri, kept in least-recently-used order. Past its
 * capacity the least recently used record is dropped, its file deleted and entryRemovedListener
 * told. All methods are synchronized: the map is used from the main thread and from the loader,
 * saver and updater threads.
 */
public class AudioCacheMap {

    /**
     * Told when a record is pushed out by the capacity, after its file was deleted.
     */
    public interface EntryRemovedListener {
        /**
         * @param key     the story uri of the dropped record
         * @param path    the file that was deleted
         * @param success true when the file is gone
         */
        void onEntryRemoved(String key, String path, boolean success);
    }

    /** A map that keeps nothing (capacity 0); stands for "no map yet". */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /** Told of dropped records; may be null. */
    EntryRemovedListener entryRemovedListener;
    /** Told when a record's status, progress or saved flag changes; may be null. */
    AudioCacheManager.AudioCacheListener audioCacheListener;

    /** Most records kept. */
    private final int capacity;
    /** Records by story uri, least recently used first. */
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * @param capacity             most records kept; 0 keeps none
     * @param entryRemovedListener told of records pushed out; may be null
     */
    public AudioCacheMap(int capacity, EntryRemovedListener entryRemovedListener) {
        this.capacity = Math.max(0, capacity);
        this.entryRemovedListener = entryRemovedListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes the file of a record that is pushed out and tells entryRemovedListener. Records
     * whose file is not on disk go silently.
     */
    private void dropFile(String key, CacheItem item) {
        String path = item.fileName;
        if (path == null || path.length() == 0) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            boolean success = file.delete();
            if (entryRemovedListener != null) {
                entryRemovedListener.onEntryRemoved(key, path, success);
            }
        }
    }

    /**
     * @return the record of key, made (status NONE) when there is none; null for a null key.
     */
    private CacheItem obtain(String key) {
        if (key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem item) {
        if (audioCacheListener != null) {
            audioCacheListener.onStatusChanged(key, item.status);
        }
    }

    public synchronized boolean containsItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return the status of key's record, NONE when there is none.
     */
    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * Sets the status, making the record if needed; the listener hears of a change.
     */
    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        setProgressStatus(key, -1, status);
    }

    /**
     * Sets the saved ("file is kept") flag, making the record if needed.
     */
    public synchronized void setFlag(String key, boolean saved) {
        CacheItem item = obtain(key);
        if (item != null && item.saved != saved) {
            item.saved = saved;
            notifyChanged(key, item);
        }
    }

    /**
     * Sets the playback position in ms, making the record if needed.
     */
    public synchronized void setProgress(String key, int progress) {
        setProgressStatus(key, progress, null);
    }

    /**
     * Sets position and status at once; a negative progress or a null status is left unchanged.
     * The listener hears once when either changed.
     */
    public synchronized void setProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        CacheItem item = obtain(key);
        if (item == null) {
            return;
        }
        boolean changed = false;
        if (progress >= 0 && item.progress != progress) {
            item.progress = progress;
            changed = true;
        }
        if (status != null && item.status != status) {
            item.status = status;
            changed = true;
        }
        if (changed) {
            notifyChanged(key, item);
        }
    }

    /**
     * Folds other's records into this map. other's record wins (it is the newer one), except that
     * one without a file keeps this map's file and saved flag, and its NONE status keeps this
     * map's status.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> incoming;
        synchronized (other) {
            incoming = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                incoming.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem item = e.getValue();
                if (mine != null && (item.fileName == null || item.fileName.length() == 0)) {
                    item.fileName = mine.fileName;
                    item.saved = mine.saved;
                    if (item.status == CacheItem.CacheItemStatus.NONE) {
                        item.status = mine.status;
                    }
                }
                items.put(e.getKey(), item);
            }
        }
    }

    /**
     * @return true when key's record has a kept (saved) file; whether it is still on disk is for
     * the caller to check.
     */
    public synchronized boolean hasFile(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.saved && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * @return the file recorded for key, "" when none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * @return the folder of the downloaded stories: the app's own folder on external storage
     * (no permission needed there), which the list's sync task checks while storage is mounted.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.syridex.hikayate/files/audio_cache").getAbsolutePath();
    }

    /**
     * @return where to download key: in getDirectory(), named by the uri's last path segment
     * behind the uri's hash, so two stories of the same name on different hosts don't meet.
     */
    public String getSavingPath(String key) {
        String name = key != null ? key : "";
        int end = name.length();
        for (char c : new char[] {'?', '#'}) {
            int i = name.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "story";
        }
        String hash = Integer.toHexString(key != null ? key.hashCode() : 0);
        return new File(getDirectory(), hash + "_" + name).getAbsolutePath();
    }

    /**
     * Records the file of key, making the record if needed.
     */
    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.fileName = path;
        }
    }

    /**
     * @return a copy of key's record; CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * @return the name of key's file (without its folder), "" when none.
     */
    public synchronized String getItemName(String key) {
        String path = getFilePath(key);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * @return the records as {"items":[{"key","fileName","saved","status","progress"}, ...]},
     * least recently used first, so reading them back keeps the order.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("key", e.getKey());
            if (item.fileName != null) {
                o.put("fileName", item.fileName);
            }
            o.put("saved", item.saved);
            o.put("status", item.status.name());
            o.put("progress", item.progress);
            array.put(o);
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * Adds the records of text written by toJson(), without telling the listeners. An unknown
     * status reads as NONE.
     */
    synchronized void readJson(String text) throws JSONException {
        JSONArray array = new JSONObject(text).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = o.has("fileName") ? o.getString("fileName") : null;
            item.saved = o.optBoolean("saved");
            try {
                item.status = CacheItem.CacheItemStatus.valueOf(o.optString("status"));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.CacheItemStatus.NONE;
            }
            item.progress = o.optInt("progress");
            items.put(o.getString("key"), item);
        }
    }
}
