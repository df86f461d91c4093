/*
 * Checks the sizes AspectRatioImageView measures in a real layout pass. Five views, each with a
 * fixed or wrap-content side and a bitmap of known size, are added to one FrameLayout, and one of
 * them sits inside a frame carrying android.R.id.widget_frame. After the main looper runs, the
 * measured sizes are joined into one string and compared in a single assertion.
 */
package com.syridex.hikayate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/** Job 14: AspectRatioImageView's sizes in a window's layout pass, by the examples in its comments. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * A set-up activity gives the views a window, so setContentView leads to a measure and layout
     * pass.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void sizesToDrawableByModeAndRatioParent() {
        FrameLayout root = new FrameLayout(activity);
        // Width 300 and a 2:1 image give a height of 150.
        View width = add(root, 300, WRAP, 200, 100, "width");
        // Height 150 and the same 2:1 image give a width of 300.
        View height = add(root, WRAP, 150, 200, 100, "height");
        View both = add(root, 310, 310, 400, 200, "width|height");
        // Padding of 5 on each side leaves 300 of width for the 2:1 image, so the height is 150
        // plus 10 of padding: 310x160.
        both.setPadding(5, 5, 5, 5);
        // The ratios are ignored here, so it sizes just like the width view: 300x150.
        View free = add(root, 300, WRAP, 200, 100, "width", "0.5", "1");  // no ancestor has the id
        FrameLayout box = new FrameLayout(activity);
        box.setId(android.R.id.widget_frame);
        root.addView(box, 400, 400);
        // The scale keeps the image's shape: 400x200 times 0.4 is 160x80.
        View capped = add(box, 300, 300, 400, 200, "width|height", "0.5", "0.2");  // 200x80 free: scale 0.4
        activity.setContentView(root);
        // The layout pass only runs once the main looper is idled, so sizes read before this would
        // still be 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("300x150 300x150 310x160 300x150 160x80 ", sizes(width, height, both, free, capped));
    }

    /** Adds a view laid out w x h with a dw x dh image; ratios: widget_frame's width and height ratio. */
    private View add(ViewGroup parent, int w, int h, int dw, int dh, String mode, String... ratios) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode);
        if (ratios.length > 0) {
            attrs.addAttribute(R.attr.ratioParent, "@android:id/widget_frame")
                    .addAttribute(R.attr.widthRatio, ratios[0]).addAttribute(R.attr.heightRatio, ratios[1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // An ALPHA_8 bitmap of dw x dh gives the view a drawable with that intrinsic size.
        view.setImageBitmap(Bitmap.createBitmap(dw, dh, Bitmap.Config.ALPHA_8));
        parent.addView(view, w, h);
        return view;
    }

    private static String sizes(View... views) {
        String sizes = "";
        for (View view : views) {
            // Each entry ends in a space, which is why the expected string has a trailing one.
            sizes += view.getMeasuredWidth() + "x" + view.getMeasuredHeight() + " ";
        }
        return sizes;
    }
}
