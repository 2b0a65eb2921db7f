package com.fq.orgenpesona;

/**
 * The details of a track that the info dialog shows beside its title.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
