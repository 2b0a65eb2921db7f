package com.fq.orgenpesona;

/**
 * What a stream server's status page (7.html) tells: listeners, whether the stream is up, its
 * bit rate and the song playing.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private String songTitle = "";

    /** The song playing now; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one instance that stands for "no metadata". */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page: tags are stripped, and the text left must be the seven comma-separated
     * fields currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
     * songtitle. The song title is the rest of the text, so it may hold commas. Returns null when
     * the page does not hold the six numbers and the title.
     */
    static StreamMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
