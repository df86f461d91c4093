package com.syridex.hikayate;

/**
 * TrackMetadataLoader.LoadCallback implementation that shows the loaded track info
 * and keeps the returned content of certain load errors.
 */
final class Audio606100_TrackMetadataCallback implements TrackMetadataLoader.LoadCallback {
    final Audio606100 this$0;
    final AudioItem val$a;

    Audio606100_TrackMetadataCallback(Audio606100 audio606100, AudioItem audioItem) {
        this$0 = audio606100;
        val$a = audioItem;
    }

    @Override
    public final void onLoadResult(TrackMetadata tm) {
        this$0.showTrackInfo(val$a, tm);
    }

    @Override
    public final void onLoadError(String s, int errorCode) {
        // Only error codes -3 and -1 keep the returned content in lastBadHtml; any other error is
        // dropped.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
