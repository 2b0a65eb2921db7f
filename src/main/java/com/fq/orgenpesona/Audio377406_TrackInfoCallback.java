package com.fq.orgenpesona;

/**
 * Replaces the waiting dialog with the track info dialog, filled with the fetched track info.
 */
final class Audio377406_TrackInfoCallback implements TrackInfoCallback {
    final Audio377406 activity;
    final AudioItem item;

    Audio377406_TrackInfoCallback(Audio377406 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio377406.DIALOG_GETTING_TRACK_INFO);
        // State is cleared first so fields from a previous track do not carry over.
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // The flag is set and the dialog prepared before the info dialog shows.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Audio377406.DIALOG_TRACK_INFO);
    }
}
