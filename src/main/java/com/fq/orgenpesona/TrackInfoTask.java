package com.fq.orgenpesona;

import android.os.AsyncTask;

/**
 * The background read behind the track info dialog: stream metadata for a live stream, the tags
 * of an asset or of a web track. The activity keeps the running one so that it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
