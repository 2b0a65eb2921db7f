/*
 * Reads the tags and the length and bit-rate summary of one asset track in doInBackground.
 * onPostExecute hands the result to the handler, and on cancel the handler is told only that the
 * task was cancelled.
 */
package com.fq.orgenpesona;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets, then closes the asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItemInfo> {
    private final AudioItemInfoTaskHandler handler;

    public AssetInfoTask(AudioItemInfoTaskHandler handler) {
        this.handler = handler;
    }

    @Override
    protected AudioItemInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor can cover a region of a larger file, so the start offset and length
            // select the track's bytes.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return AudioItemInfo.read(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read: nothing is known about it.
            return new AudioItemInfo();
        } finally {
            // Release and close sit in separate try blocks, so a failed release still closes the
            // descriptor, which the caller must not reuse.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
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
        // The partly read info is dropped, and the handler learns only of the cancel.
        handler.onCancelled();
    }
}
