package com.fq.orgenpesona;

/**
 * Receives the details read for a track; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
