package com.syridex.hikayate;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Job 8: the row menu's Track info on asset, remote and live stories, kept across recreation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {
    private final AndroidHost host = new AndroidHost();
    private final ActivityController<Audio606100> controller = host.launch();

    @Test
    public void assetStoryShowsTitleTagAndDescription() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        try (var afd = controller.get().getAssets().openFd("audio/story_one.wav")) {
            ShadowMediaMetadataRetriever.addMetadata("asset" + afd.getStartOffset(), METADATA_KEY_TITLE, "Fox tag");
        }
        Dialog info = settle(open(0));
        assertEquals(String.format("The Fox and the Well%n%nFox tag"), text(info, R.id.title_text));
        assertEquals("A fox learns to look before it leaps.", text(info, R.id.description_text));
    }

    @Test
    public void remoteStoryShowsTitleTag() {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8606/stories/remote_story.wav",
                METADATA_KEY_TITLE, "Tag");
        assertEquals(String.format("The Night Market%n%nTag"), text(settle(open(2)), R.id.title_text));
    }

    @Test
    public void liveStreamShowsServerDataAcrossRecreation() throws Exception {
        StoryServer server = StoryServer.start(8606);
        try (Socket listener = new Socket("127.0.0.1", 8606)) {
            listener.setSoTimeout(5000);
            listener.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes());
            listener.getInputStream().read();
            Dialog info = settle(open(3));
            String shown = String.format("Story Radio%n%n%s|Server is online%nListeners: 1 (1 unique)%n"
                    + "Peak listeners: 1%nMax listeners: 32%nBitrate: 64 kbps", server.status().split(",", 7)[6]);
            assertEquals(shown, text(info, R.id.title_text) + "|" + text(info, R.id.shoutcast_text));
            controller.recreate();
            controller.get().showDialog(2);  // as Android restores the showing managed dialog
            info = ShadowDialog.getLatestDialog();
            assertEquals(shown, text(info, R.id.title_text) + "|" + text(info, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverDownToastsThenShowsStoryOnly() throws Exception {
        StoryServer.start(8606).stop();
        assertNull(settle(open(3)));
        assertEquals("Unable to get the radio data", ShadowToast.getTextOfLatestToast());
        Dialog info = settle(open(3));  // the failed server isn't asked again
        assertEquals("Story Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Picks the row menu's Track info: the progress dialog (3) shows. */
    private ShadowActivity open(int row) {
        assertTrue(controller.get().onContextItemSelected(RingtoneJobsTest.item(controller.get(), row, 6)));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue((progress instanceof ProgressDialog) && progress.isShowing());
        return shadowOf(controller.get());
    }

    /**
     * @return the info dialog (2) once the progress dialog is removed, null if none shows. Robolectric
     * keeps managed dialogs in a map of its own: removeDialog only drops one, showDialog prepares one
     * only when it creates it (so each test shows dialog 2 once), and recreation restores none.
     */
    private Dialog settle(ShadowActivity activity) {
        for (int i = 0; (i < 40) && (activity.getDialogById(3) != null); i++) {
            host.settle();
        }
        assertNull(activity.getDialogById(3));
        Dialog info = activity.getDialogById(2);
        return ((info != null) && info.isShowing()) ? info : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
