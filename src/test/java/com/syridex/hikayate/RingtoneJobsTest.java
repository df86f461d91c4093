package com.syridex.hikayate;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AppOpsManager.*;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.provider.*;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Job 9: the row menu's ringtone, notification and alarm items, their permission steps and toasts. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {
    private final AndroidHost host = new AndroidHost();
    private final Audio606100 activity = host.launch().get();
    private final Application app = activity.getApplication();

    {
        // Field initializers run before this block because they come first in the source, so the
        // screen is already launched when storage is mounted and the permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void setsStoryAsRingtone() {
        // Registers SetRingtoneServiceTest.MediaProvider under MediaStore's authority, so the
        // service's insert lands there and can be checked.
        Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaProvider.class).create(MediaStore.AUTHORITY);
        pick(0, 1);
        // Settles up to 40 times until a default ringtone has been set.
        for (int i = 0; (i < 40) && (getActualDefaultRingtoneUri(app, TYPE_RINGTONE) == null); i++) {
            host.settle();
        }
        assertEquals(SetRingtoneServiceTest.MediaProvider.inserted, getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        // The inserted row points at story_one.wav inside a Ringtones folder.
        assertTrue(SetRingtoneServiceTest.MediaProvider.row.getAsString("_data").endsWith("/Ringtones/story_one.wav"));
    }

    @Test
    public void writeSettingsStepCancelledDeniedGranted() {
        for (int step = 0; step < 3; step++) {  // cancel; OK, back without; OK, back with permission
            canWrite(false);
            pick(1, 2);
            int button = (step == 0) ? android.R.id.button2 : android.R.id.button1;  // Cancel, OK
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Step 0 opens nothing. Steps 1 and 2 open the write-settings screen for this package.
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals((step == 0) ? null : Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.syridex.hikayate",
                    (settings == null) ? null : settings.getAction() + " " + settings.getData());
            // Write access is missing on return only at step 1. Step 0 was cancelled, so only step
            // 2 starts the service, with TYPE_NOTIFICATION.
            canWrite(step != 1);
            // Delivers the result the screen gets on coming back from the settings screen, with
            // request code 50 and result code 0.
            activity.onActivityResult(50, 0, null);
            assertEquals((step == 2) ? TYPE_NOTIFICATION : -1, started());
        }
    }

    @Test
    public void storagePermissionDeniedThenExplainedAndGranted() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        for (int result : new int[] {-1, 0}) {  // denied, granted
            pick(2, 3);
            if (result == 0) {  // after a denial Android has the app explain first
                ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;  // the permission screen
            // Puts the grant result (-1 denied, 0 granted) where the permission screen's result is
            // read.
            ask.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
            // Returns the permission screen's result to the activity with result code -1.
            shadowOf(activity).receiveResult(ask, -1, ask);
            assertEquals((result == 0) ? TYPE_ALARM : -1, started());
            // After the first denial the rationale flag is set, so the second round shows the
            // explanation dialog first.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        }
    }

    @Test
    public void toastsWhereNoSoundCanBeSet() {
        pick(3, 3);
        // Row 3 is a live stream, so choosing the alarm item only shows this toast.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // The ringtone item is taken while the device still has telephony, so it can still be
        // chosen after the menu stops offering it.
        MenuItem ringtone = item(activity, 0, 1);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(activity, 0, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no telephony for a ringtone", ShadowToast.getTextOfLatestToast());
        // With storage unmounted, the notification item only shows a toast and starts no service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, 2);
        assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, started());
    }

    /** @return the row menu's item of the group, null if not offered */
    static MenuItem item(Audio606100 activity, int row, int group) {
        // Builds the row view's context menu as a long press would and returns the first item in
        // the group.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int row, int group) {
        assertTrue(activity.onContextItemSelected(item(activity, row, group)));
    }

    private void canWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app: MODE_ALLOWED grants write access and
        // MODE_ERRORED refuses it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? MODE_ALLOWED : MODE_ERRORED);
    }

    /** @return SetRingtoneService's sound type, -1 if not started */
    private int started() {
        // getNextStartedService consumes the intent, so each call sees only services started since
        // the previous call.
        Intent intent = shadowOf(app).getNextStartedService();
        return (intent == null) ? -1 : intent.getIntExtra("com.syridex.hikayate.SetRingtoneService.RINGTONE_TYPE", -1);
    }
}
