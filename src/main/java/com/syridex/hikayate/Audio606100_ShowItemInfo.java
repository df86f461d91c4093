package com.syridex.hikayate;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * blanked.
 */
final class Audio606100_ShowItemInfo implements Runnable {
    final Audio606100 this$0;
    final AudioItem val$a;

    Audio606100_ShowItemInfo(Audio606100 audio606100, AudioItem audioItem) {
        this$0 = audio606100;
        val$a = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.hideSystemUi();
        this$0.stopBlinking();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateHikayeTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
