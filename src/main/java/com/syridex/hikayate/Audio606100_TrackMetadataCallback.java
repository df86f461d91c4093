package com.syridex.hikayate;

/**
 * TrackMetadataLoader.LoadCallback implementation that shows the loaded track info
 * and keeps the returned content of certain load errors.
 */
final class Audio606100_TrackMetadataCallback implements TrackMetadataLoader.LoadCallback {
    final Audio606100 activity;
    final AudioItem item;

    Audio606100_TrackMetadataCallback(Audio606100 audio606100, AudioItem audioItem) {
        activity = audio606100;
        item = audioItem;
    }

    @Override
    public final void onLoadResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadError(String content, int errorCode) {
        // Only error codes -3 and -1 keep the returned content in lastBadHtml; any other error is
        // dropped.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = content;
        }
    }
}
