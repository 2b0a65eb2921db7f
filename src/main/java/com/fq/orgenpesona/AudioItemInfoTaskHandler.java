package com.fq.orgenpesona;

/**
 * Receives the result of an AssetInfoTask or UrlInfoTask on the main thread.
 */
public interface AudioItemInfoTaskHandler {
    /** The tags read from the track; never null, empty when nothing was read. */
    void onPostExecute(AudioItemInfo info);

    /** The task was cancelled before it delivered a result. */
    void onCancelled();
}
