/*
 * Drives the Audio606100 screen through AndroidHost the way a user would, with each test starting
 * from a fresh launch. relaunch fetches the activity again along with the AudioService the host
 * runs for it. The click, tap and menu helpers settle the host after acting, so the service state
 * and the views have caught up before anything is asserted, and host.play moves playback time
 * forward. Tests cover the opening screen, playing, pausing, resuming and stopping, previous and
 * next, what follows a story's end, modes kept across restarts, seeking, sharing, and the list
 * position saved on pause.
 */
package com.syridex.hikayate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The screen's jobs 1-7, 12 and 13 (PROJECT.md), started through Audio606100 as a user starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Half a second past the media's length, so playing this long always carries a story past its
     * end.
     */
    private static final Duration STORY_END = Duration.ofMillis(AndroidHost.MEDIA_DURATION_MS + 500);

    private AndroidHost host;
    private ActivityController<Audio606100> controller;
    private Audio606100 a;
    private AudioService service;

    @Before
    public void launch() {
        host = new AndroidHost();
        relaunch();
    }

    private void relaunch() {
        controller = host.launch();
        a = controller.get();
        // The service is looked up by class name from the host, so after a relaunch it is the
        // instance the new screen is bound to.
        service = (AudioService) host.service(AudioService.class.getName());
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        // performClick returns true only when a click listener handled the click.
        assertTrue(a.findViewById(id).performClick());
        host.settle();
    }

    private RecyclerView list() {
        return a.findViewById(R.id.recycler);
    }

    private void tapRow(int row) {
        assertTrue(list().getChildAt(row).performClick());
        host.settle();
    }

    /** The row's context menu item of group, or null when the menu doesn't offer it. */
    private MenuItem rowMenu(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void chooseRowMenu(int row, int group) {
        assertTrue(a.onContextItemSelected(rowMenu(row, group)));
        host.settle();
    }

    private boolean menuChecked(int id) {
        // Builds a fresh options menu and runs the prepare step, so the check marks are read as
        // the screen would set them when the menu opens.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private void chooseMenu(int id) {
        assertTrue(shadowOf(a).clickMenuItem(id));
        host.settle();
    }

    private String shared() {
        // getNextStartedActivity consumes the intent, so each call returns the next share made
        // since the previous one.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
    }

    private void assertStopped() {
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    /** Messages on the main queue that run r. */
    private static int queued(Runnable r) {
        int n = 0;
        // Walks the main MessageQueue's private mMessages list by reflection and counts the
        // messages whose callback is r itself.
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            n += (m.getCallback() == r) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void opensWithStoriesAndIdleControlsAndGoToCurrentTrackToasts() {
        assertEquals("Hikayate Stories", a.getSupportActionBar().getTitle());
        String[] titles = a.getResources().getStringArray(R.array.Audio606100_track_titles);
        assertEquals(titles.length, list().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = list().getChildAt(i).findViewById(R.id.track_item_title);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals("no track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertStopped();
        // the screen's playlist is the one the service holds
        assertSame(ReflectionHelpers.getField(a, "playlist"), service.getPlaylist());

        chooseMenu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playButtonOrRowTapPlaysAndControlsFollow() {
        click(R.id.play);  // nothing selected: the first story
        assertPlaying(0, "The Fox and the Well");

        tapRow(1);
        assertPlaying(1, "The Clever Miller");
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals(AndroidHost.MEDIA_DURATION_MS, seekBar.getMax());
        // After 5.5 s the time shows whole seconds, "0:05".
        host.play(Duration.ofMillis(5500));
        assertEquals("0:05", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));
        // The seek bar's progress must be within 500 ms of the service's position.
        assertEquals(service.getCurrentPosition(), seekBar.getProgress(), 500);
    }

    @Test
    public void pauseResumeAndStopFromButtonsAndMenus() {
        tapRow(0);
        host.play(Duration.ofSeconds(2));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        boolean[] seen = new boolean[2];  // the time blinks: hidden and shown in turn
        // Four steps of 500 ms cover 2 s, long enough to see the paused time both hidden and
        // shown.
        for (int i = 0; i < 4; i++) {
            host.play(Duration.ofMillis(500));
            seen[shown(R.id.time_current) ? 1 : 0] = true;
        }
        assertTrue(seen[0] && seen[1]);

        click(R.id.play);  // resumes where it paused
        assertPlaying(0, "The Fox and the Well");
        // The service paused after about 2 s of play, so it resumes at 2000 ms or later rather
        // than from the start.
        assertTrue(service.getCurrentPosition() >= 2000);
        host.play(Duration.ofSeconds(1));
        assertTrue(shown(R.id.time_current));
        click(R.id.stop);
        assertStopped();

        // the row menu offers pause and stop on the current story only
        tapRow(0);
        // Group 16 (pause) is missing from the menu of row 1, which is not the current story. On
        // row 0, group 16 pauses and group 17 stops.
        assertNull(rowMenu(1, 16));
        chooseRowMenu(0, 16);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        chooseRowMenu(0, 17);
        assertStopped();

        tapRow(0);
        chooseMenu(R.id.stop);
        assertStopped();
    }

    @Test
    public void previousAndNextGoThroughTheServiceOrMoveTheSelection() {
        tapRow(0);
        Runnable progressUpdater = ReflectionHelpers.getField(a, "progressUpdater");
        click(R.id.next);
        assertPlaying(1, "The Clever Miller");
        assertEquals(1, queued(progressUpdater));  // one seek bar update loop, not one per story
        click(R.id.prev);
        assertPlaying(0, "The Fox and the Well");

        // while the service plays another playlist, only the selected row moves
        Playlist other = new Playlist.PlaylistBuilder("other", "Other")
                .setTracks(new String[] {"/other.wav"}, null, null, null).build();
        service.setPlaylist(other);
        click(R.id.next);
        assertTrue(list().getChildAt(1).isSelected());
        assertFalse(list().getChildAt(0).isSelected());
        assertSame(other, service.getPlaylist());
        // The service's now-playing text is still the first story's title, since only the
        // selection moved.
        assertEquals("The Fox and the Well", service.getNowPlayingText());
    }

    @Test
    public void atAStorysEndTheServiceGoesOnByRepeatAndShuffle() {
        tapRow(0);
        // With the default repeat mode, the end of story 0 moves on to story 1 and keeps playing.
        host.play(STORY_END);
        assertPlaying(1, "The Clever Miller");

        click(R.id.indicator_repeat);  // one story
        host.play(STORY_END);
        assertPlaying(1, "The Clever Miller");

        click(R.id.indicator_repeat);  // all stories
        click(R.id.indicator_shuffle);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        // The expected next story follows 1 in shuffleOrder, wrapping with the modulo. For an
        // order of [2, 1, 0], indexOf(1) is 1, so the next one is order[2] = 0; if 1 comes last,
        // the next is order[0].
        int next = order.get((order.indexOf(1) + 1) % order.size());
        host.play(STORY_END);
        assertEquals(next, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetModesKeptAcrossRestarts() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        String[] toasts = {"Repeating the current story", "Repeating all stories", "Repeat is off"};
        for (int i = 0; i < toasts.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // Each press steps to the next RepeatMode value in declared order, from values()[1] at
            // the first press back to values()[0] at the third, matching the toasts.
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service.getRepeatMode());
        }

        chooseMenu(R.id.shuffle_mode_on);
        chooseMenu(R.id.repeat_mode_single);
        assertTrue(menuChecked(R.id.shuffle_mode_on) && menuChecked(R.id.repeat_mode_single));

        // A full teardown and relaunch must bring back both modes in the menu and in the service.
        controller.pause().stop().destroy();
        relaunch();
        assertTrue(menuChecked(R.id.shuffle_mode_on) && menuChecked(R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollows() {
        tapRow(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The x coordinate of the middle of the track inside the padding. A press and release
        // there seeks to half the length.
        float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle, 5, 0));
        host.settle();
        // The position must land within 100 ms of half the media length, which the screen shows as
        // "0:30".
        assertEquals(AndroidHost.MEDIA_DURATION_MS / 2, service.getCurrentPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));
        // 2.5 s on from 0:30 the time shows "0:32", in whole seconds.
        host.play(Duration.ofMillis(2500));
        assertEquals("0:32", text(R.id.time_current));
    }

    @Test
    public void shareFromOptionsAndRowMenus() {
        chooseMenu(R.id.share);  // nothing chosen yet: the screen's title
        assertEquals("Listening to Hikayate Stories", shared());
        // On row 1, group Menu.FIRST + 3 shares that story's title.
        chooseRowMenu(1, Menu.FIRST + 3);
        assertEquals("Listening to The Clever Miller", shared());
        tapRow(2);
        chooseMenu(R.id.share);
        // For a remote story the shared text also carries its URL.
        assertEquals("Listening to The Night Market http://localhost:8606/stories/remote_story.wav", shared());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void pauseKeepsTheListPositionForTheNextLaunch() {
        tapRow(1);
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        // Puts row 2 at the top; the short play then lets the layout take effect before the check.
        layout.scrollToPositionWithOffset(2, 0);
        host.play(Duration.ofMillis(100));
        assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());
        controller.pause();
        SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);
        // Pausing stores the first visible row (2), the current track (1) and the player state in
        // the activity's preferences.
        assertEquals(2, prefs.getInt("listIndex", -1));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));

        controller.stop().destroy();
        relaunch();
        layout = (LinearLayoutManager) list().getLayoutManager();
        // After a fresh launch the list opens at the saved row again.
        assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());
    }
}
