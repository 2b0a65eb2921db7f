package com.fq.orgenpesona;

import android.widget.Toast;

/**
 * Closes the waiting dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audio377406_ShowTrackInfoError implements Runnable {
    final Audio377406 activity;

    Audio377406_ShowTrackInfoError(Audio377406 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio377406.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
