package com.syridex.hikayate;

// Stand-in for the analytics service, which is not rebuilt here: events are written to the log.

import android.util.Log;

final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " " + action + " " + label);
    }
}
