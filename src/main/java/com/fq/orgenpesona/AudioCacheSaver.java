/*
 * Saves the cache map that AudioCacheService holds under the FILENAME extra to the private file of
 * that name, running in the foreground while it works. The result is broadcast locally as
 * BROADCAST_PREFIX plus SAVED, CANCELLED or ERROR, with all of the request's extras copied so a
 * receiver can tell which file it was. AudioCacheUpdater also calls write.
 */
package com.fq.orgenpesona;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * folder. Broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_PREFIX = "com.fq.orgenpesona.AudioCacheSaver.broadcast.";

    /**
     * Set by onDestroy and read by onHandleIntent on the worker thread. It is checked once before
     * writing, so a write already under way runs to its end.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_cache_saving))
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The service is being stopped: a save that has not begun writing reports CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates an existing file, and close runs even when writeTo throws.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.writeTo(new BufferedOutputStream(out));
        } finally {
            out.close();
        }
    }
}
