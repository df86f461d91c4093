package com.syridex.hikayate;

// Stand-in for the ad service, which is not rebuilt here. AdProvider has no provider, so there
// are no ads to load: the layout is left as it is.

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /**
     * Loads a content ad into layout, which may be null; with no provider nothing is loaded.
     */
    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Restarts the ad service after the app comes back; nothing runs here.
     */
    static void restart() {
    }
}
