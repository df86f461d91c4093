/*
 * Runs on the activity's behalf to show one item's info: it closes dialog 3, hides the system
 * bars, stops blinking, overwrites the activity's six track-info fields, refreshes the text and
 * then opens dialog 2.
 */
package com.syridex.hikayate;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * blanked.
 */
final class Audio606100_ShowItemInfo implements Runnable {
    final Audio606100 activity;
    final AudioItem item;

    Audio606100_ShowItemInfo(Audio606100 audio606100, AudioItem audioItem) {
        activity = audio606100;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 goes before dialog 2 opens, the same order Audio606100_TrackInfoListener uses.
        activity.removeDialog(3);
        activity.hideSystemUi();
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        // These fields live on the activity and outlast each call, so they are blanked rather than
        // left holding an earlier track's values.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateHikayeTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
