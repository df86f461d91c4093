package com.syridex.hikayate;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours from the current theme and from the theme that toolbar_theme names.
 */
final class ThemeHelper {
    /**
     * The attributes obtainStyledAttributes reads, sorted by id as Android requires: primary
     * text colour at index 0, secondary at index 1.
     */
    private static final int[] COLOR_ATTRS = {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeHelper() {
    }

    /**
     * @return the resource id the theme gives attr, or 0 for none.
     */
    static int resolveAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return the primary and secondary text colours of themeRes.
     */
    static TypedArray obtainStyledAttributes(Context context, int themeRes) {
        return context.obtainStyledAttributes(themeRes, COLOR_ATTRS);
    }

    static int getPrimaryColor(TypedArray colors) {
        return colors.getColor(0, Color.BLACK);
    }

    /**
     * @return the secondary colour, or fallback when the theme has none.
     */
    static int getSecondaryColor(TypedArray colors, int fallback) {
        return colors.getColor(1, fallback);
    }

    /**
     * @return the colour the current theme gives attr, or black when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
