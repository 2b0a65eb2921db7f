package com.fq.orgenpesona;

/**
 * Receives stream metadata for one item and passes it to showTrackInfo.
 */
final class Audio377406$16 implements StreamMetadataTask.Listener {
    final Audio377406 this$0;
    final AudioItem val$item;

    Audio377406$16(Audio377406 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the url in lastMetadataUrl. Other errors leave it unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastMetadataUrl = url;
        }
    }
}
