package com.fq.orgenpesona;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its URL.
 */
public class UrlInfoTask extends TrackInfoTask<String, AudioItemInfo> {
    private final AudioItemInfoTaskHandler handler;

    public UrlInfoTask(AudioItemInfoTaskHandler handler) {
        this.handler = handler;
    }

    @Override
    protected AudioItemInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return AudioItemInfo.read(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a file the retriever can read: nothing is known about it.
            return new AudioItemInfo();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItemInfo info) {
        handler.onPostExecute(info);
    }

    @Override
    protected void onCancelled(AudioItemInfo info) {
        handler.onCancelled();
    }
}
