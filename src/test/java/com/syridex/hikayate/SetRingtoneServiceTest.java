/*
 * Runs SetRingtoneService synchronously under Robolectric and checks the local broadcasts it sends
 * and the media row it inserts. setUp resets the host, clears the recorded row, registers
 * MediaProvider under the MediaStore authority so the service's inserts land in it, and starts
 * collecting RINGTONE_SET and ERROR broadcasts. run builds an intent naming an asset story in the
 * "audio" folder and a ringtone type, handles it on the test thread, then drains the main looper
 * so queued broadcasts arrive before the assertions.
 */
package com.syridex.hikayate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.syridex.hikayate.SetRingtoneService.";

    /** Stand-in media store: keeps the inserted row and its uri. */
    public static class MediaProvider extends ContentProvider {
        static ContentValues row;
        static Uri inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return "audio/x-wav"; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri u, ContentValues v) {
            row = v;
            // Appends id 7 to the insert uri; the first test expects exactly this uri as the
            // default notification sound, so the service must store the uri that insert returns.
            inserted = ContentUris.withAppendedId(u, 7);
            return inserted;
        }
    }

    private List<Intent> broadcasts;
    private Context ctx;

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        ctx = RuntimeEnvironment.getApplication();
        // row is static, so it is cleared before each test; the error test relies on it staying
        // null when nothing is inserted.
        MediaProvider.row = null;
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        broadcasts = AndroidHost.localBroadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    /**
     * Maps the collected intents to their actions, in arrival order, so a test can check both
     * which broadcasts were sent and that no other broadcast was sent.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private void run(String uri, int type) {
        Intent intent = new Intent(ctx, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Story", null, TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the created service, so the work finishes before
        // the looper is idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAssetAsDefaultNotification() {
        run("story_one.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), actions());
        File file = new File(MediaProvider.row.getAsString(MediaStore.MediaColumns.DATA));
        // A notification-type ringtone must be copied into the public notifications directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), file.getParentFile());
        // 44 bytes is a RIFF/WAVE header alone, so a longer file holds copied audio data.
        assertTrue(file.length() > 44);
        assertTrue(MediaProvider.row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(MediaProvider.inserted, RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void unreadableItemBroadcastsError() {
        // A missing asset must give a single ERROR broadcast and insert no row.
        run("no_such_story.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of(PREFIX + "ERROR"), actions());
        assertEquals(null, MediaProvider.row);
    }
}
