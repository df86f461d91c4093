/*
 * Copies a track-info result and the AudioItem's title and description into the activity's fields,
 * then replaces dialog 3 with dialog 2. A null trackInfo leaves artist, album and year as empty
 * strings.
 */
package com.syridex.hikayate;

/**
 * TrackInfoListener implementation that reads track info and displays it.
 */
final class Audio606100_TrackInfoListener implements TrackInfoListener {
    final Audio606100 activity;
    final AudioItem item;

    Audio606100_TrackInfoListener(Audio606100 audio606100, AudioItem audioItem) {
        activity = audio606100;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.hideSystemUi();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The text is rebuilt before showDialog so that dialog 2 opens with the new values.
        activity.updateHikayeTrackInfoText();
        activity.showingTrackInfo = true;
        activity.stopBlinking();
        activity.showDialog(2);
    }

}
