/*
 * Exercises AudioCacheMap as an in-memory record store. It covers eviction at capacity, where a
 * file's deletion is reported to a removal callback, and path and flag bookkeeping under a status
 * listener. It also covers merging one map into another. The last test drives the same records
 * through the loader and updater services by intent, then checks the local broadcasts they send
 * and the map they leave behind.
 */
package com.syridex.hikayate;

import static com.syridex.hikayate.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String X = "com.syridex.hikayate.extra.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private String newFile(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        assertTrue(file.createNewFile());
        return file.getPath();
    }

    @Test
    public void capacityPushesOutTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        // Capacity is 2, and the callback logs each removed key with its boolean result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> events.add(key + " " + ok));
        String a = newFile("a.wav"), b = newFile("b.wav");
        map.setPath("a", a);
        map.setPath("b", b);
        // Reading a touches it, so b becomes least recently used and adding c evicts b, deleting
        // b.wav.
        map.getStatus("a");
        map.setStatus("c", QUEUED);
        assertFalse(map.containsItem("b"));
        assertFalse(new File(b).exists());
        assertTrue(new File(a).exists());
        map.setStatus("d", QUEUED); // a goes; c, without a file, would go silently
        // Both entries carry true, and they appear in eviction order: b first, then a.
        assertEquals(Arrays.asList("b true", "a true"), events);
        assertFalse(new AudioCacheMap(0, null).containsItem("x"));
    }

    @Test
    public void flagsPathsAndTheStatusListener() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.audioCacheListener = (key, status) -> events.add(key + "=" + status);
        // The url has a space, a port and a query. The expected tail "_x_y.wav" shows the space
        // turned into an underscore and the query left out, and a different host must yield a
        // different path.
        String path = map.getSavingPath("http://h:1/stories/x y.wav?a=1");
        assertTrue(path.startsWith(map.getDirectory() + "/"));
        assertTrue(path.endsWith("_x_y.wav"));
        assertNotEquals(path, map.getSavingPath("http://other/stories/x y.wav"));
        map.setPath("k", path);
        // setPath alone records the path; hasFile only turns true once setFlag marks it.
        assertFalse(map.hasFile("k"));
        map.setFlag("k", true);
        assertTrue(map.hasFile("k"));
        assertEquals(path, map.getFilePath("k"));
        assertEquals(new File(path).getName(), map.getItemName("k"));
        // An unknown key yields an empty string rather than null.
        assertEquals("", map.getFilePath("none"));
        map.setStatus("k", DOWNLOADED);
        map.setStatus("k", DOWNLOADED);
        map.setProgressStatus("k", 500, DOWNLOADED);
        map.setProgress("k", 500);
        // Seven calls after the listener was set produce exactly three reports, one NONE and two
        // DOWNLOADED, so not every status or progress update is reported.
        assertEquals(Arrays.asList("k=NONE", "k=DOWNLOADED", "k=DOWNLOADED"), events);
        CacheItem item = map.getItem("k");
        item.progress = 7;
        // Changing the returned item leaves the stored progress at 500, so getItem hands out a
        // copy.
        assertEquals(500, map.getItem("k").progress);
        // An unknown key still yields an item, with status NONE.
        assertEquals(NONE, map.getItem("none").status);
    }

    @Test
    public void mergeTakesTheOtherRecordsButKeepsFiles() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath("a", "/f/a.wav");
        map.setFlag("a", true);
        map.setStatus("a", DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setProgressStatus("a", 900, PAUSED);
        other.setStatus("b", READY);
        // After the merge, a keeps its file name and saved flag from map but takes PAUSED and 900
        // from other; b, found only in other, is added.
        map.merge(other);
        CacheItem a = map.getItem("a");
        assertEquals("/f/a.wav", a.fileName);
        assertTrue(a.saved);
        assertEquals(PAUSED, a.status);
        assertEquals(900, a.progress);
        assertEquals(READY, map.getStatus("b"));
    }

    @Test
    public void loaderSaverAndUpdaterKeepTheFile() throws Exception {
        // Starts from fresh process state, so no maps or receivers from other tests are present.
        AndroidHost.newProcess();
        List<Intent> got = AndroidHost.localBroadcasts("com.syridex.hikayate.AudioCacheLoader.broadcast.LOADED",
                "com.syridex.hikayate.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.syridex.hikayate.AudioCacheUpdater.broadcast.SAVED");
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        Intent load = new Intent().putExtra(X + "FILENAME", "t.dat").putExtra(X + "MERGE_AND_DELETE", true);
        // No t.dat exists yet, so this first load reports FILE_NOT_FOUND and echoes
        // MERGE_AND_DELETE.
        loader.onHandleIntent(load);
        Intent update = new Intent("com.syridex.hikayate.AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(X + "AUDIO_CACHE_FILENAME", "t.dat").putExtra(X + "KEY", "http://h/s.wav")
                .putExtra(X + "PATH", "/f/s.wav").putExtra(X + "AUTOPLAY", true);
        // The updater marks the key downloaded at its path and writes t.dat, then sends SAVED
        // carrying PATH and AUTOPLAY.
        Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(update);
        // The file now exists, so the same load intent sends LOADED.
        loader.onHandleIntent(load);
        // LocalBroadcastManager delivers on the main looper, so got only fills once it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, got.size());
        assertTrue(got.get(0).getAction().endsWith(".FILE_NOT_FOUND") && got.get(0).getBooleanExtra(X + "MERGE_AND_DELETE", false));
        assertTrue(got.get(1).getAction().endsWith(".SAVED") && got.get(1).getBooleanExtra(X + "AUTOPLAY", false));
        assertEquals("/f/s.wav", got.get(1).getStringExtra(X + "PATH"));
        assertTrue(got.get(2).getAction().endsWith(".LOADED") && got.get(2).getBooleanExtra(X + "MERGE_AND_DELETE", false));
        // The loaded map is found by its file name and holds the updater's record.
        AudioCacheMap loaded = AudioCacheService.getCacheMap("t.dat");
        assertTrue(loaded.hasFile("http://h/s.wav"));
        assertEquals(DOWNLOADED, loaded.getStatus("http://h/s.wav"));
    }
}
