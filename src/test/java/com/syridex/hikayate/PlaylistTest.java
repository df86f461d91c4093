/*
 * Unit tests for Playlist, its builder, AudioItem and PlaylistLoader, with no screen or service
 * involved. `build` makes the same three-track playlist each time with the chosen shuffle and
 * repeat modes. Tests check how moveToNext and moveToPrevious move the current index under each
 * mode, the range checks on items and the index, playlist identity, an AudioItem parcel round
 * trip, and a save and load through the app's files, including the loader's errors.
 */
package com.syridex.hikayate;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds three tracks: two local files and one http URL. Only one description is given for
     * three titles, and the types differ in case ("asset" and "ASSET"). The tests show that item 1
     * gets TrackType.ASSET and a null description.
     */
    private static Playlist build(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        b.path = "Audio606100/playlist_0";
        b.shuffleMode = shuffle;
        b.repeatMode = repeat;
        return b.setTracks(new String[] {"a.wav", "b.wav", "http://localhost/c.wav"},
                new String[] {"A", "B", "C"}, new String[] {"dA"}, new String[] {"asset", "ASSET", "remote"}).build();
    }

    @Test
    public void advanceAtTheEndFollowsRepeatModeAndManualWraps() {
        Playlist off = build(null, Playlist.RepeatMode.OFF);
        assertEquals("Audio606100/playlist_0", off.id);
        // A new playlist has no current item (-1); the first automatic advance goes to 0.
        assertEquals(-1, off.getCurrentIndex());
        assertTrue(off.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With repeat OFF, an automatic advance from the last item (2) fails and leaves the index
        // at 2, while a manual advance wraps around to 0.
        assertFalse(off.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist one = build(null, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK replays item 2 and counts one repeat; a manual advance still moves on to 0 and
        // resets repeatCount to 0.
        assertTrue(one.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertEquals(1, one.repeatCount);
        assertTrue(one.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, one.getCurrentIndex());
        assertEquals(0, one.repeatCount);

        Playlist all = build(null, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps an automatic advance from 2 back to 0.
        assertTrue(all.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        // previous wraps from the first to the last
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.moveToPrevious());
        assertEquals(1, all.getCurrentIndex());
    }

    @Test
    public void shuffleCoversEveryItemOnceAndIsFollowed() {
        Playlist p = build(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // Sorting a copy checks that shuffleOrder is a permutation of 0, 1 and 2 without
        // reordering the playlist's own list.
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(List.of(0, 1, 2), sorted);

        List<Integer> visited = new ArrayList<>();
        // Repeat is OFF, so the loop ends when moveToNext fails at the end of the order. For an
        // order of [2, 0, 1], `visited` becomes 2, 0, 1.
        while (p.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            visited.add(p.getCurrentIndex());
        }
        assertEquals(p.shuffleOrder, visited);
        // From the last shuffled position, previous goes to the one before it in the order, which
        // is entry 1 of three.
        p.moveToPrevious();
        assertEquals(p.shuffleOrder.get(1).intValue(), p.getCurrentIndex());
    }

    @Test
    public void itemsOutOfRangeAndIdentity() {
        Playlist p = build(null, null);
        // Indices -1 and 3 lie outside the three items, so both give null, and so does the URI for
        // 3.
        assertNull(p.getItem(-1));
        assertNull(p.getItem(3));
        assertNull(p.getItemUri(3));
        assertEquals(TrackType.ASSET, p.getItem(1).trackType);
        assertNull(p.getItem(1).description);
        // An index past the end leaves the current index at -1.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        // Even though the index is -1, "no current item" does not count as a match.
        assertFalse(p.isCurrentIndex(-1));
        assertFalse(p.isSamePlaylist(null));
        // Playlists built from the same path are the same playlist; one built as ("x", "x") is
        // not.
        assertTrue(p.isSamePlaylist(build(null, null)));
        assertFalse(p.isSamePlaylist(new Playlist.PlaylistBuilder("x", "x").build()));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void audioItemParcelRoundTrip() {
        // A live stream at an http URL is remote, yet it is not cacheable.
        AudioItem item = new AudioItem("http://localhost/c.wav", "C", "dC", TrackType.LIVE_STREAM);
        item.artist = "Ar";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel to the start before reading the item back.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, back);
        assertTrue(back.isRemote());
        assertFalse(back.isCacheable());
        // areSame accepts null: two nulls are the same, and an item is not the same as null.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(item, null));
    }

    @Test
    public void loaderRoundTripAndErrors() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = build(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Sets fields that `build` leaves alone, so the round trip covers them too.
        p.header = "H";
        p.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        p.getItem(2).album = "Al";
        p.setCurrentIndex(1);
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        // The saver keeps the timestamp it wrote, and the loader must read the same value back.
        saver.save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertEquals(Playlist.PlaylistLoader.State.DONE, loader.state);
        assertEquals(saver.timestamp, loader.timestamp);
        // A Playlist is rebuilt from the loaded data, and its fields are compared pair by pair
        // with the original.
        Playlist back = new Playlist(loader, context);
        for (Object[] pair : new Object[][] {{p.id, back.id}, {p.name, back.name}, {p.header, back.header},
                {p.audioFolder, back.audioFolder}, {p.origin, back.origin}, {p.shuffleMode, back.shuffleMode},
                {p.shuffleIndex, back.shuffleIndex}, {p.repeatMode, back.repeatMode}, {p.items, back.items},
                {p.shuffleOrder, back.shuffleOrder}, {1, back.getCurrentIndex()}}) {
            assertEquals(pair[0], pair[1]);
        }

        try {
            // A missing file surfaces as FileNotFoundException.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // "items" is a number here rather than a list of tracks, so the load must fail with an
            // IOException that is not FileNotFoundException and leave the state FAILED.
            out.write("{\"items\": 3}".getBytes());
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
        }
        assertEquals(Playlist.PlaylistLoader.State.FAILED, bad.state);
    }
}
