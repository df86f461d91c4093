package com.syridex.hikayate;

// Stand-in for the ad provider lookup, which is not rebuilt here: no provider is set up, so
// get() returns null and the screens show no ads.

import android.app.Activity;

final class AdProvider {
    private AdProvider() {
    }

    /**
     * @return the ad provider for activity; null, since none is set up.
     */
    static AdProvider get(Activity activity) {
        return null;
    }
}
