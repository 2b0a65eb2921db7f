package com.fq.orgenpesona;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (in the map
 * registered under that name, when there is one, else in the file's entries) and saves that file.
 * Broadcasts SAVED, CANCELLED or ERROR with the request's extras: KEY, PATH and the autoplay
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_PREFIX = "com.fq.orgenpesona.AudioCacheUpdater.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_cache_updating))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
        String filename = intent.getStringExtra("com.fq.orgenpesona.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fq.orgenpesona.extra.KEY");
        String path = intent.getStringExtra("com.fq.orgenpesona.extra.PATH");
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    }
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The service is being stopped: an update that has not begun reports CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
