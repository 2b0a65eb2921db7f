package com.fq.orgenpesona;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are left blank.
 */
final class Audio377406$18 implements Runnable {
    final Audio377406 this$0;
    final AudioItem val$item;

    Audio377406$18(Audio377406 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        // Here the dialog is prepared before the fields are filled, the reverse of the metadata
        // callback's order.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
