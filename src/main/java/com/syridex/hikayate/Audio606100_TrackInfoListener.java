package com.syridex.hikayate;

/**
 * TrackInfoListener implementation that reads track info and displays it.
 */
final class Audio606100_TrackInfoListener implements TrackInfoListener {
    final Audio606100 this$0;
    final AudioItem val$a;

    Audio606100_TrackInfoListener(Audio606100 audio606100, AudioItem audioItem) {
        this$0 = audio606100;
        val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new text.
        this$0.removeDialog(3);
        this$0.hideSystemUi();
        this$0.trackInfoTitle = val$a.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever the result.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateHikayeTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.stopBlinking();
        this$0.showDialog(2);
    }

}
