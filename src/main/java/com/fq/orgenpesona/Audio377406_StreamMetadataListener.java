/*
 * Forwards the result of a stream metadata lookup for one AudioItem to the Audio377406 activity,
 * showing metadata through showTrackInfo and storing the URL in lastMetadataUrl for error codes -3
 * and -1.
 */
package com.fq.orgenpesona;

final class Audio377406_StreamMetadataListener implements StreamMetadataTask.Listener {
    final Audio377406 activity;
    final AudioItem item;

    Audio377406_StreamMetadataListener(Audio377406 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastMetadataUrl = url;
        }
    }
}
