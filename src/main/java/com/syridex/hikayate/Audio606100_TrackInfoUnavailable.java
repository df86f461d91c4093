/*
 * Dismisses the activity's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.syridex.hikayate;

import android.widget.Toast;

final class Audio606100_TrackInfoUnavailable implements Runnable {
    final Audio606100 activity;

    Audio606100_TrackInfoUnavailable(Audio606100 audio606100) {
        activity = audio606100;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
