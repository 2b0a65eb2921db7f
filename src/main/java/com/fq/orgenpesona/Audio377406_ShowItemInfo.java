/*
 * Swaps the activity's waiting dialog for the track info dialog, filled only from the item: the
 * item supplies the title and description, and artist, album, year and shoutcast are set blank.
 * Unlike Audio377406_TrackInfoCallback, it prepares the dialog before setting the fields.
 */
package com.fq.orgenpesona;

/**
 * Shows the track info dialog with only the item's title and description. All other fields are
 * left blank.
 */
final class Audio377406_ShowItemInfo implements Runnable {
    final Audio377406 activity;
    final AudioItem item;

    Audio377406_ShowItemInfo(Audio377406 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The waiting dialog is removed first, so only the info dialog is left showing.
        this.activity.removeDialog(Audio377406.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfoState();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio377406.DIALOG_TRACK_INFO);
    }
}
