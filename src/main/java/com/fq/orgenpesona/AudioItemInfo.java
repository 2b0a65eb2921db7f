package com.fq.orgenpesona;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from an audio file, and a summary of the file itself (its length and bit rate).
 * Fields are null when the file does not hold them.
 */
public class AudioItemInfo extends TrackInfo {
    public String title;
    /** MediaMetadataRetriever has no comment key, so files read through it leave this null. */
    public String comment;
    public String summary;

    /** True when the file holds a title, artist, album, year or comment. */
    public boolean hasTags() {
        return isSet(title) || isSet(artist) || isSet(album) || isSet(year) || isSet(comment);
    }

    /** True when the file itself could be described: its length or bit rate was read. */
    public boolean hasDescription() {
        return isSet(summary);
    }

    /** Reads the tags and the summary from a retriever whose data source is set. */
    static AudioItemInfo read(MediaMetadataRetriever retriever) {
        AudioItemInfo info = new AudioItemInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        StringBuilder summary = new StringBuilder();
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (isSet(duration)) {
            summary.append(TimeFormatter.format(Integer.parseInt(duration.trim())));
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (isSet(bitrate)) {
            if (summary.length() > 0) {
                summary.append(", ");
            }
            summary.append(Integer.parseInt(bitrate.trim()) / 1000).append(" kbps");
        }
        info.summary = summary.toString();
        return info;
    }

    private static boolean isSet(String value) {
        return value != null && value.length() > 0;
    }
}
