/*
 * Drives Audio606100 end to end while a local StoryServer on port 8606 serves the remote story.
 * Each step long-presses a row by building its context menu, selects an item by group id, and
 * follows the cache service's records, files, notification and local broadcasts. start() simulates
 * a fresh process through AndroidHost and registers a receiver that logs broadcast names and uris
 * and the largest progress max on the notification. Tests can call start() twice to see what
 * survives a restart. Waits pair host.settle() with wall-clock limits, because downloads run
 * against a real socket.
 */
package com.syridex.hikayate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The offline cache jobs through Audio606100's row menu: download, save and play, cancel, delete, rewind, merge. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * The port matches the one StoryServer.start is given, and row 2 of the list holds this story.
     */
    private static final String URI = "http://localhost:8606/stories/remote_story.wav";
    private static final int ROW = 2;
    private static final String X = "com.syridex.hikayate.extra.";
    /** AudioCache broadcasts seen: last name part and story uri. */
    private final List<String> said = new ArrayList<>();
    /**
     * Every data source handed to a shadow media player, in order; the save-and-play test checks
     * the last one.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * The largest progress max seen on the notification while cache broadcasts arrive; after a
     * full download it equals the file's length.
     */
    private int progressMax;
    private AndroidHost host;
    private ActivityController<Audio606100> controller;
    private AudioCacheService cache;
    private StoryServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // Tests that never start the server leave this null.
            server.stop();
        }
    }

    /** Starts the app as in a new process: no cache maps or broadcast receivers of an earlier one. */
    private void start() throws Exception {
        host = new AndroidHost();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(AndroidHost.MEDIA_DURATION_MS, 0);
        });
        IntentFilter filter = new IntentFilter("com.syridex.hikayate.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.syridex.hikayate.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.syridex.hikayate.AudioCache.broadcast.ERROR");
        // With the default category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.service(AudioCacheService.class.getName()))
                .registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        String uri = intent.hasExtra(X + "FILE") ? intent.getStringExtra(X + "FILE") : intent.getStringExtra(X + "FROM_URI");
                        said.add(action.substring(action.lastIndexOf('.') + 1) + " " + uri);
                        Notification n = notification();  // the service has shown the progress
                        if (n != null) {
                            // Keeps the maximum seen, since the notification is gone once the
                            // download ends.
                            progressMax = Math.max(progressMax, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                        }
                    }
                }, filter);
        controller = host.launch();
        cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
    }

    /** The download notification, or null. */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) host.service(AudioCacheService.class.getName())
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(R.id.audio_download_notification);
    }

    /** The item of group in row's context menu, or null when the menu doesn't offer it. */
    private MenuItem menuItem(int row, int group) {
        shadowOf(android.os.Looper.getMainLooper()).idle();  // the list is laid out before a long press
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        // createContextMenu fills the menu just as a long press on the row would.
        list.getChildAt(row).createContextMenu(menu);
        // The first item in the group wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void tap(int row, int group) {
        MenuItem item = menuItem(row, group);
        assertNotNull("row " + row + " offers group " + group, item);
        // The activity must report that it handled the selection.
        assertTrue(controller.get().onContextItemSelected(item));
    }

    /** Settles until the remote story's record is in state; 10 s at most. */
    private void await(CacheItem.CacheItemStatus state) {
        // Loops on wall-clock time because the download runs on another thread against the server;
        // each settle pumps the app between checks.
        for (long end = System.currentTimeMillis() + 10000;
             cache.getItem(URI).status != state && System.currentTimeMillis() < end; ) {
            host.settle();
        }
        assertEquals(state, cache.getItem(URI).status);
        // One more settle delivers the broadcasts sent with the state change before the test reads
        // them.
        host.settle();
    }

    @Test
    public void downloadKeepsTheStoryAcrossARestartUntilDeleted() throws Exception {
        server = StoryServer.start(8606);
        start();
        // Group 12 starts the download, and the notification appears at once.
        tap(ROW, 12);
        assertNotNull(notification());
        await(CacheItem.CacheItemStatus.DOWNLOADED);
        File file = new File(cache.getFilePath(URI));
        // The file sits directly in the cache directory.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(file.length(), progressMax);
        assertNull(notification());

        // Asking again for a story that is already cached sends ALREADY_IN_CACHE and shows no
        // notification.
        tap(ROW, 12);
        host.settle();
        assertEquals("ALREADY_IN_CACHE " + URI, said.get(said.size() - 1));
        assertNull(notification());

        // a new process loads the record; the list's sync keeps it while its file is there
        start();
        // Cycling the new activity's lifecycle runs its sync against the record the new process
        // loaded.
        controller.pause().stop().start().resume();
        host.settle();
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(URI).status);
        assertTrue(cache.isCached(URI));
        assertEquals(file.getPath(), cache.getFilePath(URI));

        // Group 19 deletes the file and the cache entry, and afterwards the menu no longer offers
        // it.
        tap(ROW, 19);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(URI));
        assertNull(menuItem(ROW, 19));
    }

    @Test
    public void saveAndPlayPlaysTheCachedFile() throws Exception {
        server = StoryServer.start(8606);
        start();
        // Group 11 downloads the story and then plays it, so the record reaches PLAYING.
        tap(ROW, 11);
        await(CacheItem.CacheItemStatus.PLAYING);
        AudioService audio = (AudioService) host.service(AudioService.class.getName());
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(ROW, audio.getPlaylist().getCurrentIndex());
        // The story plays from the cached file, not the url: it is not streaming, and the last
        // data source is the cache path.
        assertFalse(audio.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getFilePath(URI)), played.get(played.size() - 1));
    }

    @Test
    public void serverDownAndCancelEndTheDownloadAndFreeTheNotification() throws Exception {
        // No server is running yet, so the download ends in ERROR.
        start();
        tap(ROW, 12);
        await(CacheItem.CacheItemStatus.ERROR);
        assertTrue(said.contains("ERROR " + URI));
        assertNull(notification());

        // With the server up, the download is started and then cancelled right away.
        server = StoryServer.start(8606);
        tap(ROW, 12);
        tap(ROW, 13);
        await(CacheItem.CacheItemStatus.CANCELLED);
        assertNull(notification());
        // No partial file is left behind.
        assertFalse(new File(cache.getFilePath(URI)).exists());
        assertFalse(cache.isCached(URI));
    }

    @Test
    public void rewindSetsTheStoredPositionToZero() throws Exception {
        start();
        // Group 14 plays the row, and host.play then runs playback for 5 s.
        tap(ROW, 14);
        host.settle();
        host.play(Duration.ofSeconds(5));
        tap(0, 14);  // the remote story stops at 5 s, its position kept
        host.settle();
        // At least 5000, since playback may run a little past 5 s.
        assertTrue(cache.getItem(URI).progress >= 5000);
        tap(ROW, 18);
        // Rewinding a stopped story resets its stored position at once, without settling.
        assertEquals(0, cache.getItem(URI).progress);

        // Now rewinds while the story plays: both the player's position and the record must go to
        // 0.
        tap(ROW, 14);
        host.settle();
        host.play(Duration.ofSeconds(4));
        AudioService audio = (AudioService) host.service(AudioService.class.getName());
        assertTrue(audio.getCurrentPosition() >= 4000);
        tap(ROW, 18);
        host.settle();
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, cache.getItem(URI).progress);
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // A cache file under the old name, holding a paused record at 7000 ms, is written before
        // the app starts.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        old.setProgressStatus(URI, 7000, CacheItem.CacheItemStatus.PAUSED);
        AudioCacheSaver.write(app, "Audio606100_cache.dat", old);
        start();
        assertEquals(7000, cache.getItem(URI).progress);
        // Starting the app merges that record into the cache and deletes the old file.
        assertFalse(app.getFileStreamPath("Audio606100_cache.dat").exists());

        cache.onDestroy();  // Android ends the cache service once nothing is bound to it
        host.settle();
        // Destroying the service writes the map to audio_cache.dat, so the merged record persists
        // there.
        assertEquals(7000, AudioCacheLoader.read(app, "audio_cache.dat").getItem(URI).progress);
    }
}
