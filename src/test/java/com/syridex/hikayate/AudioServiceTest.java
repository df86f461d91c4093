/*
 * Runs AudioService under Robolectric with shadow media players that report a fixed duration.
 * Playback starts by handing onStartCommand a PLAY intent, then moving the main looper's clock.
 * The helpers build a file playlist, set it on the service, play an index and idle past the
 * track's end, so each test can read the index, state and position that follow. State and error
 * broadcasts are collected in order, and the last test uses the static onPlaylistLoaded to deliver
 * a playlist the service asked for.
 */
package com.syridex.hikayate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * The service's rules: advancing at a story's end by the repeat mode, an unplayable story, the
 * answers with nothing loaded, and a PLAY that waits for its playlist to be loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final int DURATION_MS = 1000;

    private Application context;
    private AudioService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        context = RuntimeEnvironment.getApplication();
        // Every data source reports 1000 ms, so idling for 1100 ms carries playback 100 ms past a
        // story's end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        broadcasts = AndroidHost.localBroadcasts("com.syridex.hikayate.broadcast.STATE_CHANGED",
                "com.syridex.hikayate.broadcast.ERROR");
        // One service instance serves the whole test, so each setPlaylist replaces the playlist
        // that later plays use.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist playlist(String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("stories", "Stories");
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "file");
        // The paths go into both of the first two arrays, which is why the now-playing text later
        // equals a path. The third array is empty, and every track gets the type "file".
        return builder.setTracks(files, files, new String[0], types).build();
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra("com.syridex.hikayate.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Idling for zero time runs the work onStartCommand posted without moving the clock.
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Plays index of a two-story playlist in mode, lets it end, and returns the playlist. */
    private Playlist playToEnd(Playlist.RepeatMode mode, int index) {
        Playlist playlist = playlist("/stories/a.wav", "/stories/b.wav");
        playlist.repeatMode = mode;
        service.setPlaylist(playlist);
        play(index);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // 1100 ms is the track's 1000 ms plus 100, enough for completion to fire and the next step
        // to start.
        idle(Duration.ofMillis(DURATION_MS + 100));
        return playlist;
    }

    @Test
    public void advancesAtTheEndByRepeatMode() {
        Playlist off = playToEnd(Playlist.RepeatMode.OFF, 0);
        // OFF advances from index 0 to 1 and keeps playing.
        assertEquals(1, off.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("/stories/b.wav", service.getNowPlayingText());
        // OFF stops after the last story
        idle(Duration.ofMillis(DURATION_MS + 100));
        // Past the last story, OFF leaves the index at 1 and unloads the track, so the position
        // reads -1.
        assertEquals(1, off.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.isTrackLoaded());
        assertEquals(-1, service.getCurrentPosition());

        Playlist all = playToEnd(Playlist.RepeatMode.ALL_TRACKS, 1);
        // ALL_TRACKS wraps from the last index, 1, back to 0.
        assertEquals(0, all.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        Playlist one = playToEnd(Playlist.RepeatMode.ONE_TRACK, 1);
        // ONE_TRACK keeps index 1 and restarts it: of the 1100 ms idled, 1000 finish the first
        // play and 100 count into the replay.
        assertEquals(1, one.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // replayed from the start: 100 ms in, not past the end
        assertEquals(100, service.getCurrentPosition());
    }

    @Test
    public void unplayableStoryReportsErrorAndStops() {
        // The shadow player throws an IOException when given this path, which makes the story
        // unplayable.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/stories/bad.wav"), new IOException("bad"));
        service.setPlaylist(playlist("/stories/bad.wav"));
        play(0);

        // The error is expected as the very last broadcast, after any state changes.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.syridex.hikayate.broadcast.ERROR", last.getAction());
        assertNotNull(last.getStringExtra("com.syridex.hikayate.extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Nothing stays loaded, so the duration falls back to -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void answersWithNothingLoaded() {
        // With no playlist ever set, every query returns its default answer.
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertFalse(service.isTrackLoaded());
        assertFalse(service.isStreaming());
        assertNull(service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void playWithUnknownPlaylistLoadsItThenPlays() {
        // The load intent is wrapped in an immutable PendingIntent, which the service sends when
        // it lacks the playlist.
        Intent load = new Intent("com.syridex.hikayate.Audio606100.PlaylistManager.action.LOAD", null,
                context, Audio606100_PlaylistManager.class);
        Intent intent = new Intent("com.syridex.hikayate.audio.action.PLAY");
        intent.putExtra("com.syridex.hikayate.extra.TRACK_INDEX", 1);
        // "stories" is the id playlist() gives its builder, so the playlist delivered later
        // matches this request.
        intent.putExtra("com.syridex.hikayate.extra.PLAYLIST_ID", "stories");
        intent.putExtra("com.syridex.hikayate.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        idle(Duration.ZERO);

        // the bind intent of the cache service is recorded too
        boolean loadSent = false;
        for (Intent started : shadowOf(context).getAllStartedServices()) {
            loadSent |= load.getAction().equals(started.getAction());
        }
        assertTrue(loadSent);
        // Nothing plays until the requested playlist arrives.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // another playlist is ignored; the one asked for is played at the waiting index
        Playlist other = playlist("/stories/x.wav");
        other.id = "other";
        // A playlist with a different id leaves the waiting request untouched.
        AudioService.onPlaylistLoaded(other);
        Playlist loaded = playlist("/stories/a.wav", "/stories/b.wav");
        // The awaited id arrives, and the service takes it and plays index 1, saved from the PLAY
        // intent.
        AudioService.onPlaylistLoaded(loaded);
        // The start of playback is posted, so the looper runs it before the checks.
        idle(Duration.ZERO);

        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
