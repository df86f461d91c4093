package com.syridex.hikayate;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast that track info was unavailable.
 */
final class Audio606100_TrackInfoUnavailable implements Runnable {
    final Audio606100 this$0;

    Audio606100_TrackInfoUnavailable(Audio606100 audio606100) {
        this$0 = audio606100;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
