/*
 * Launches the main activity while a StoryServer listens on port 8606, prints the action bar
 * title, each row's title, and the player's track, times and play/pause visibility, then draws the
 * window to target/screenshot.png. The server is stopped in the finally block, so the port is
 * freed even when a lookup or the file write throws.
 */
package com.syridex.hikayate;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric with the stand-in story server, prints what the screen shows
 * and writes it to target/screenshot.png. Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        StoryServer server = StoryServer.start(8606);
        try {
            AndroidHost host = new AndroidHost();
            Audio606100 activity = host.launch().get();

            System.out.println("title: " + activity.getSupportActionBar().getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            // getChildCount counts only the row views laid out, so this prints what is on screen,
            // not every item in the adapter.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView row = list.getChildAt(i).findViewById(R.id.track_item_title);
                System.out.println("row " + i + ": " + row.getText());
            }
            System.out.println("track: " + text(activity, R.id.track_title)
                    + ", time " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                    + ", play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause));

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; createBitmap throws if either size
            // is zero.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }

    private static CharSequence text(Audio606100 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static String shown(Audio606100 activity, int id) {
        // INVISIBLE and GONE both print as hidden.
        return (activity.findViewById(id).getVisibility() == View.VISIBLE) ? "shown" : "hidden";
    }
}
