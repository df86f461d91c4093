/*
 * Checks the playlist manager service through what it broadcasts. Before each test a local
 * receiver records every manager broadcast into `seen` as its action, followed by its status when
 * there is one. The helpers `settle`, `awaitBroadcast` and `take` then drain that list, so each
 * assertion sees only what arrived since the previous one. The first test drives the Audio606100
 * screen through a first launch, a restart, a relaunch over a back-dated file and the Refresh
 * item. The other two call the service directly: for a missing file, for a named pipe that keeps a
 * load open until CANCEL, and for an expansion reaching the AudioService.
 */
package com.syridex.hikayate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Job 10, the playlist's file: the screen's load / expand / save path and the manager's statuses and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PM + "action.X" and broadcasts are PM + "broadcast.X". The receiver strips this
     * prefix, so `seen` holds bare names such as PLAYLIST_SAVED.
     */
    private static final String PM = "com.syridex.hikayate.Audio606100.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys, for example EXTRA + "STATUS" on broadcasts and EXTRA +
     * "FILENAME" on a LOAD intent.
     */
    private static final String EXTRA = "com.syridex.hikayate.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts in order: action name and STATUS extra (for LOADED the stored status). */
    private final List<String> seen = new ArrayList<>();

    /** Hosts the app as a new process, before the test's receiver is registered. */
    private AndroidHost host;

    @Before
    public void listen() {
        host = new AndroidHost();
        // Lists the five broadcast actions the manager sends, so every one of them reaches `seen`.
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + a);
        }
        // A broadcast that carries categories matches only if each of them is in the filter.
        // Listing DEFAULT lets a broadcast carrying it through, and broadcasts with no categories
        // match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts off PM and "broadcast.", so PM + "broadcast.ERROR" becomes "ERROR".
                String action = intent.getAction().substring(PM.length() + "broadcast.".length());
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The stored status is read at delivery time, so it reflects the state the manager
                // left when this broadcast was handled.
                if (action.equals("PLAYLIST_LOADED")) {
                    status = status().name();
                }
                // Broadcasts without a STATUS extra are recorded as the bare action, for example
                // "PLAYLIST_EXPANDED".
                seen.add((status != null) ? action + " " + status : action);
            }
        }, filter);
    }

    @Test
    public void screenExpandsAndSavesThenLoadsFreshExpandsStaleAndRefreshes() throws Exception {
        // These are the rows the list must show after every load or expansion, in this order.
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio606100_track_titles));
        ActivityController<Audio606100> c = host.launch();
        // With no file yet, the launch reports NOT_FOUND, then the stories are expanded and saved,
        // giving three broadcasts in that order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), settle(host, 3));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("SAVED", app.getSharedPreferences(Audio606100_PlaylistManager.getPreferencesName(),
                Context.MODE_PRIVATE).getString("STATUS", null));
        assertTrue(new File(app.getFilesDir(), "Audio606100_playlist.json").isFile());
        assertEquals(titles, rows(c.get()));

        // back within a day: onStop saved, onRestart loads the file
        c.stop();
        // Stopping the screen gives exactly one broadcast, a save.
        assertEquals(List.of("PLAYLIST_SAVED"), settle(host, 1));
        c.restart().resume();
        // The file was just written, so its timestamp is under a day old and the load is FRESH; a
        // save follows it.
        assertEquals(List.of("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED"), settle(host, 2));
        assertEquals(titles, rows(c.get()));

        // a new start with a file saved two days ago: STALE, expanded again
        c.pause().stop().destroy();
        // Waits for the one broadcast the teardown brings and drops it, so the relaunch's list
        // starts empty.
        settle(host, 1);
        File file = new File(app.getFilesDir(), "Audio606100_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back 2 × 86,400,000 ms = 172,800,000 ms, which is two days, so
        // the next load judges the file STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        c = host.launch();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), settle(host, 3));
        assertEquals(titles, rows(c.get()));

        // Refresh: busy item while the manager expands, collapsed when PLAYLIST_EXPANDED arrives
        android.support.v7.widget.Toolbar bar = c.get().findViewById(R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        // The click expands the item's action view at once, and the expansion is still running at
        // that point.
        shadowOf(c.get()).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The action view collapses only after PLAYLIST_EXPANDED has been delivered, which is why
        // this is checked after the settle.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), settle(host, 2));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(titles, rows(c.get()));
    }

    @Test
    public void missingFileIsNotFoundAndCancelEndsARunningLoadAndTheNextExpansion() throws Exception {
        Audio606100_PlaylistManager pm = Robolectric.setupService(Audio606100_PlaylistManager.class);
        // A direct onHandleIntent call runs on the test thread, so the NOT_FOUND broadcast is
        // delivered by idling the main looper.
        pm.onHandleIntent(load("missing.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), take());

        // the load reads a pipe: opening its other end waits for the running load, and the load
        // waits for data until CANCEL has arrived on the main thread
        File pipe = new File(app.getFilesDir(), "held.json");
        // mkfifo makes a named pipe, so the test needs a host that has that command; exit code 0
        // means the pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Started through onStartCommand rather than onHandleIntent, so the load runs off the test
        // thread, which stays free to open the pipe and send CANCEL.
        pm.onStartCommand(load("held.json"), 0, 1);
        ExecutorService opener = Executors.newSingleThreadExecutor();
        // Opening a FIFO for writing blocks until a reader has it open, so this open returning
        // shows the load is inside the file. The open runs on another thread so that a load which
        // never starts times out after 5 s instead of hanging the test.
        FileOutputStream writer = opener.submit(() -> new FileOutputStream(pipe)).get(5, TimeUnit.SECONDS);
        opener.shutdown();
        // CANCEL is sent while the load is still blocked waiting for data.
        pm.onStartCommand(new Intent(PM + "action.CANCEL", null, app, Audio606100_PlaylistManager.class), 0, 2);
        // Closing the writer gives the reader end-of-file, so the load can return and report that
        // it was cancelled.
        writer.close();
        // The ERROR broadcast comes from the worker thread, so it is polled for instead of taken
        // after a single idle.
        assertEquals(List.of("ERROR CANCELLED_LOADING"), awaitBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        // an expansion after CANCEL is reported once, as CANCELLED_EXPANDING
        Audio606100_PlaylistManager.setCurrentPlaylist(shell());
        // The earlier CANCEL still applies, so this expansion ends as CANCELLED_EXPANDING and
        // reports it with exactly one broadcast.
        pm.onHandleIntent(expand());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), take());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void expansionReachesTheAudioServiceHoldingThePlaylist() {
        AudioService audio = Robolectric.setupService(AudioService.class);
        Playlist held = shell();
        // The service and the manager are given the same Playlist instance, so the service's size
        // shows whether the expansion reached that object.
        audio.setPlaylist(held);
        Audio606100_PlaylistManager.setCurrentPlaylist(held);
        Robolectric.setupService(Audio606100_PlaylistManager.class).onHandleIntent(expand());
        shadowOf(Looper.getMainLooper()).idle();
        // One item per title is expected once the expansion has run.
        assertEquals(app.getResources().getStringArray(R.array.Audio606100_track_titles).length,
                audio.getPlaylist().size());
    }

    /** @return the app's playlist before its stories are added */
    private Playlist shell() {
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        shell.path = "Audio606100/playlist_0";
        return shell.build();
    }

    /**
     * EXPAND carries four array resource ids: the files, titles, descriptions and track types of
     * the stories.
     */
    private Intent expand() {
        Intent expand = new Intent(PM + "action.EXPAND", null, app, Audio606100_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio606100_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio606100_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio606100_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio606100_track_types);
        return expand;
    }

    private Intent load(String filename) {
        Intent load = new Intent(PM + "action.LOAD", null, app, Audio606100_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", filename);
        return load;
    }

    private PlaylistStatus status() {
        // Reads the status the manager stored, which is the "STATUS" preference checked in the
        // first test.
        return Audio606100_PlaylistManager.readStatus(app);
    }

    /** Waits, at most 5 s, for a broadcast from the manager's worker; see take. */
    private List<String> awaitBroadcast() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s. Each round idles the main looper, so broadcasts
        // posted from the worker are delivered to the receiver.
        for (int i = 0; (i < 500) && seen.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return take();
    }

    /** Settles the host until n broadcasts have come (at most 10 s), then takes them. */
    private List<String> settle(AndroidHost host, int n) {
        // The deadline is 10 s from now. The do-while settles at least once even when n broadcasts
        // have already arrived.
        long end = System.currentTimeMillis() + 10000;
        do {
            host.settle();
        } while ((seen.size() < n) && (System.currentTimeMillis() < end));
        return take();
    }

    /** @return the broadcasts seen so far, forgetting them. */
    private List<String> take() {
        // Copies the list before clearing it, so the returned list is not emptied along with
        // `seen`.
        List<String> taken = new ArrayList<>(seen);
        seen.clear();
        return taken;
    }

    private static List<String> rows(Audio606100 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only the rows laid out as child views are read, so the comparison with all titles also
        // needs every row to be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.track_item_title)).getText().toString());
        }
        return rows;
    }
}
