/*
 * Runs FileDownloader as a started service against a StoryServer on a free local port, collecting
 * every broadcast it sends through the app's LocalBroadcastManager. Each download builds a fresh
 * service from an intent naming the source, target file, accepted and rejected types, autoplay and
 * overwrite. await then polls the main looper until a named broadcast shows up. The tests cover a
 * full download with progress, three kinds of failure, keeping an existing file, and a cancel that
 * must also close the server's stream.
 */
package com.syridex.hikayate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String X = "com.syridex.hikayate.extra.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final File to = new File(app.getCacheDir(), "story.wav");
    private StoryServer server;
    private String base;
    private ServiceController<FileDownloader> controller;

    @Before
    public void setUp() throws Exception {
        AndroidHost.newProcess();
        // Port 0 lets the system pick a free port; try-with-resources closes the socket before
        // StoryServer binds the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            base = "http://127.0.0.1:" + free.getLocalPort();
        }
        // The port is parsed back from base, after its last colon.
        server = StoryServer.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.syridex.hikayate.FileDownloader.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every broadcast must echo the cache file name given in the request.
                assertEquals("c.dat", intent.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        tearDownService();
        server.stop();
    }

    private void tearDownService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private void download(String path, boolean overwrite) {
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", base + path).putExtra(X + "TO_PATH", to.getPath())
                .putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "c.dat").putExtra(X + "OVERWRITE", overwrite)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        // The previous service is destroyed first, so only one download service is alive at a
        // time.
        tearDownService();
        controller = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /** Idles the main looper until one of names is broadcast; 10 s at most. */
    private Intent await(String... names) throws InterruptedException {
        // Sleeps between rounds because the download runs on another thread, and returns the
        // earliest matching broadcast in got.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : got) {
                for (String name : names) {
                    if (intent.getAction().endsWith("." + name)) {
                        return intent;
                    }
                }
            }
        }
        throw new AssertionError("no broadcast");
    }

    private String last(Intent intent) {
        // For example, "com.syridex.hikayate.FileDownloader.broadcast.DOWNLOADED" gives
        // "DOWNLOADED".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    @Test
    public void storyDownloadsWithProgress() throws Exception {
        download("/stories/remote_story.wav", false);
        Intent done = await("DOWNLOADED", "ERROR");
        assertEquals("DOWNLOADED", last(done));
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
        // A WAV file opens with the ASCII bytes "RIFF", so the saved bytes start with the story's
        // header.
        assertEquals("RIFF", new String(Files.readAllBytes(to.toPath()), 0, 4, "US-ASCII"));
        Intent progress = null;
        for (Intent intent : got) {
            // Keeps the last PROGRESS broadcast seen.
            progress = last(intent).equals("PROGRESS") ? intent : progress;
        }
        // The final progress broadcast reports the whole length, both as bytes done and as the
        // total.
        assertEquals(to.length(), progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(to.length(), progress.getLongExtra(X + "TOTAL_BYTES", 0));
        // The finished download leaves no .part file behind.
        assertFalse(new File(to.getPath() + ".part").exists());
    }

    @Test
    public void badTypeMissingStoryAndServerDownAreErrors() throws Exception {
        // Three failures: a text/html page, which is listed as unacceptable, a story the server
        // lacks, and the real story after the server stops.
        for (String path : new String[] {"/7.html", "/stories/none.wav", "/stories/remote_story.wav"}) {
            if (path.equals("/stories/remote_story.wav")) {
                server.stop();
            }
            // Cleared so that await only sees this round's broadcasts.
            got.clear();
            download(path, false);
            Intent done = await("DOWNLOADED", "ERROR");
            assertEquals(path, "ERROR", last(done));
            assertTrue(done.getStringExtra(X + "ERROR_MESSAGE").length() > 0);
            assertFalse(to.exists());
        }
        assertTrue(to.createNewFile());
        download("/stories/remote_story.wav", false); // no OVERWRITE: the file there is kept
        // The server is stopped at this point, so DOWNLOADED can only come from keeping the
        // existing file.
        assertEquals("DOWNLOADED", last(await("DOWNLOADED")));
    }

    @Test
    public void cancelStopsTheRunningStream() throws Exception {
        // The test cancels /live after its first progress and expects CANCELLED rather than
        // DOWNLOADED or ERROR.
        download("/live", true);
        await("PROGRESS");
        // The server's status string is checked by prefix; after the cancel, only its first and
        // fifth fields are expected to change from 1 to 0.
        assertTrue(server.status().startsWith("1,1,1,32,1,64,"));
        Intent cancel = new Intent("com.syridex.hikayate.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", base + "/live").putExtra(X + "AUDIO_CACHE_FILENAME", "c.dat");
        // The cancel goes to the running instance with a new start id, naming the same FROM_URI
        // and cache file name.
        controller.get().onStartCommand(cancel, 0, 2);
        assertEquals("CANCELLED", last(await("CANCELLED", "DOWNLOADED", "ERROR")));
        // The cancelled download leaves no file at the target path.
        assertFalse(to.exists());
        for (long end = System.currentTimeMillis() + 5000; server.status().charAt(0) != '0' && System.currentTimeMillis() < end; ) {
            Thread.sleep(20); // the server sees the listener leave at its next write
        }
        assertTrue(server.status().startsWith("0,1,1,32,0,64,"));
    }
}
