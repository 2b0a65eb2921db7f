/*
 * Keeps an in-memory map of downloaded audio files for a named cache file and runs the background
 * work around it through LocalBroadcastManager. Downloads go to FileDownloader, saves to
 * AudioCacheSaver, loads to AudioCacheLoader, and downloads for a cache other than the active one
 * go to AudioCacheUpdater; four inner receivers take each service's result broadcasts and update
 * the shared state. That state is the active map in cache, its name in currentName, the names in
 * savingFile, loadingFile and pendingLoad, the in-flight keys in pendingUrls, foregroundCount, and
 * the change and save timestamps. onCreate must run first, because it creates broadcastManager and
 * registers the receivers. Each started download raises foregroundCount, and each terminal result
 * lowers it; at zero the service saves any changes and leaves the foreground.
 */
package com.fq.orgenpesona;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The accessor methods of AudioCacheApi forward to the active map in cache. After onDestroy sets
 * cache to null, they return false, an empty string or CacheItem.empty() instead of throwing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name under which the active map is registered and saved, or empty when none has been
     * selected. selectCache sets it, and download stamps it on every request, so
     * FileDownloaderReceiver can tell whether a result belongs to the active cache.
     */
    String currentName = "";

    /**
     * Handles result broadcasts from AudioCacheSaver. Each result is acted on only for the name in
     * savingFile. After any of SAVED, CANCELLED or ERROR it clears savingFile and starts a load
     * that was queued in pendingLoad.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fq.orgenpesona.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a name other than savingFile are dropped. This covers a save whose
                // name was replaced by a later startSaver, and any save after onDestroy reset
                // savingFile.
                if (filename != null && filename.equals(savingFile)) {
                    // The save holds what was there when it started, so a status change after that
                    // still makes hasChangedSinceSave true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Clearing the name lets the next startSaver for the same file go through,
                    // since startSaver skips a key equal to savingFile.
                    savingFile = "";
                    // The queued load starts only after the save has reported its outcome.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.fq.orgenpesona.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.fq.orgenpesona.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED broadcast has three outcomes: a merge-and-delete
     * of another file into the active map, a reload of the active file, or a plain load of some
     * other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fq.orgenpesona.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete folds the map registered under filename together with the
                    // active map. The result becomes the active cache under currentName, and the
                    // source file is deleted and forgotten.
                    if (intent.getBooleanExtra("com.fq.orgenpesona.extra.MERGE_AND_DELETE", false)) {
                        boolean needsNotify = false;
                        // The active file is excluded, so it is never merged into itself and then
                        // deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentName)) {
                            AudioCacheMap cache = getCache(filename);
                            // If nothing is registered under filename, the branch does nothing and
                            // sends no LOADED broadcast.
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = saveListener;
                                // The current map's entries are merged into the loaded map, which
                                // then replaces it. The identity check keeps a map from merging
                                // from itself.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                // The loaded map is re-registered under the active name so
                                // getCache(currentName) and later saves use the merged result.
                                // With an empty currentName, registerCache ignores the call.
                                registerCache(currentName, AudioCacheService.this.cache);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The file is deleted in the background, and its result is not
                                    // examined.
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Records the name in the preferences so isNotFound returns true
                                // for it from now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Removing the registry entry means a later getCache(filename)
                                    // returns null.
                                    cacheMaps.remove(filename);
                                }
                                needsNotify = true;
                            }
                        }
                        // Bumping lastChangeTime marks the merged map as unsaved, so the next
                        // saveIfChanged writes it.
                        if (needsNotify) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentName)) {
                        // The loaded map registered under this name becomes active, and the
                        // previous in-memory entries are merged into it (merge is true).
                        selectCache(filename, true);
                        if (filename.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        // The merge may have added entries, so the map is marked changed and will
                        // be saved by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFile lets loadFile request this name again; loadFile
                        // skips a name equal to loadingFile.
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // A load of another file leaves its map registered under its name.
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.fq.orgenpesona.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.fq.orgenpesona.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.fq.orgenpesona.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.fq.orgenpesona.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during a merge-and-delete load are not reported.
                if (intent.getBooleanExtra("com.fq.orgenpesona.extra.MERGE_AND_DELETE", false)) {
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. Each broadcast carries the cache file name that
     * download stamped on it. An event is acted on when that name is currentName, or when the
     * active map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audiocacheName = intent.getStringExtra("com.fq.orgenpesona.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = audiocacheName != null && audiocacheName.equals(currentName);
            // Marks the key as downloading and records it as pending, then relays the event to
            // listeners. addPending is a no-op for a key that is already pending.
            if ("com.fq.orgenpesona.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.fq.orgenpesona.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is what download later checks to answer from the
                        // cache without fetching again.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // On autoplay, the caller's PendingIntent is fired now that the file is on
                        // disk. A cancelled PendingIntent is ignored so the bookkeeping below
                        // still runs.
                        if (autoPlay) {
                            PendingIntent playbackIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playbackIntent != null) {
                                try {
                                    playbackIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This is computed before the key leaves pendingUrls, because isPending
                        // reads that set.
                        boolean decrementCount = currentCache || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Balances the increment made by showForeground when the download started.
                        // For example, two downloads give a count of 2: the first completion
                        // leaves 1 and keeps the notification, and the second reaches 0, saves any
                        // changes and removes the notification. The clamp keeps an extra result
                        // from driving the count negative.
                        if (decrementCount) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download that belongs to another cache file, the record is handed to
                    // AudioCacheUpdater under SET_DOWNLOADED. The updater's result arrives later
                    // in AudioCacheUpdaterReceiver.
                    if (!currentCache) {
                        String audioCacheFilename = intent.getStringExtra("com.fq.orgenpesona.extra.AUDIO_CACHE_FILENAME");
                        String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (fromUrl != null && !fromUrl.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent startIntent = new Intent("com.fq.orgenpesona.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All original extras are copied, including the autoplay
                                        // flag and PendingIntent, so the updater's SAVED result
                                        // can carry them back.
                                        startIntent.putExtras(intent.getExtras());
                                    }
                                    // These are put after the copy so they hold the checked values
                                    // under the updater's key names.
                                    startIntent.putExtra("com.fq.orgenpesona.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    startIntent.putExtra("com.fq.orgenpesona.extra.KEY", fromUrl);
                                    startIntent.putExtra("com.fq.orgenpesona.extra.PATH", toPath);
                                    // Started with startForegroundService, which on Android 8 and
                                    // later requires the started service to call startForeground
                                    // soon after it starts.
                                    ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.fq.orgenpesona.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cache.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.fq.orgenpesona.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.fq.orgenpesona.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String filename = "";
                    if (toPath != null) {
                        // Takes the text after the last slash, falling back to a backslash. For
                        // example, "/files/audio/a.mp3" shows as "a.mp3", and a path with neither
                        // separator is shown whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0)
                            pos = toPath.lastIndexOf('\\');
                        if (pos >= 0)
                            filename = toPath.substring(pos + 1);
                        else
                            filename = toPath;
                    }
                    // The shared builder is reused, and setOnlyAlertOnce keeps repeated progress
                    // updates from alerting again.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.fq.orgenpesona.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (currentCache || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fq.orgenpesona.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cache.contains(fromUri))) {
                    // The failure is recorded in the map, and its status listener relays it as a
                    // status change.
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A downloader message is relayed under the FILE extra. Without one, a generic
                    // error with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.fq.orgenpesona.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // A failed download releases its pending entry and its share of the foreground
                    // count, just as a finished one does.
                    if (currentCache || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were forwarded because they belonged to
     * another cache file. The key and path come in the KEY and PATH extras that
     * FileDownloaderReceiver set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fq.orgenpesona.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.fq.orgenpesona.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toPath = intent.getStringExtra("com.fq.orgenpesona.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay is fired here because the forwarded intent carried the original
                    // autoplay extras.
                    if (autoPlay) {
                        PendingIntent playbackIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playbackIntent != null) {
                            try {
                                playbackIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key this service still tracks as pending lowers the foreground count.
                    // A DOWNLOADED broadcast is sent in both branches.
                    boolean decrementCount = isPending(fromUrl);
                    if (decrementCount) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            } else if ("com.fq.orgenpesona.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.fq.orgenpesona.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fq.orgenpesona.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.fq.orgenpesona.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand. START only starts the service, and its branch does
     * nothing further.
     */
    public final static String ACTION_START = "com.fq.orgenpesona.AudioCache.action.START";
    public final static String ACTION_SET_ITEM = "com.fq.orgenpesona.AudioCache.action.SET_ITEM";
    public final static String ACTION_SAVE_CACHE = "com.fq.orgenpesona.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_DOWNLOAD = "com.fq.orgenpesona.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.fq.orgenpesona.AudioCache.action.DELETE";
    public final static String ACTION_LOAD_CACHE = "com.fq.orgenpesona.AudioCache.action.LOAD_CACHE";

    public final static String EXTRA_FILENAME = "com.fq.orgenpesona.extra.FILENAME";
    /**
     * Used with SAVE_CACHE: when true, the save runs only if hasChangedSinceSave reports unsaved
     * changes.
     */
    public final static String EXTRA_ONLY_IF_CHANGED = "com.fq.orgenpesona.extra.ONLY_IF_CHANGED";
    /**
     * Used with DOWNLOAD: when true, the already-downloaded check is skipped and the file is
     * fetched again.
     */
    public final static String EXTRA_OVERWRITE = "com.fq.orgenpesona.extra.OVERWRITE";
    public final static String EXTRA_FROM_URI = "com.fq.orgenpesona.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.fq.orgenpesona.extra.TO_PATH";
    public final static String EXTRA_AUTOPLAY = "com.fq.orgenpesona.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.fq.orgenpesona.extra.AUTOPLAY_INTENT";
    /**
     * Set on every download request to the time it was queued.
     */
    public final static String EXTRA_TIMESTAMP = "com.fq.orgenpesona.extra.TIMESTAMP";

    /**
     * Actions this service broadcasts locally to its listeners, each with CATEGORY_DEFAULT.
     */
    public final static String BROADCAST_DOWNLOADING = "com.fq.orgenpesona.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.fq.orgenpesona.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_SAVED = "com.fq.orgenpesona.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_DELETED = "com.fq.orgenpesona.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_CANCELLED = "com.fq.orgenpesona.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.fq.orgenpesona.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_LOADED = "com.fq.orgenpesona.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.fq.orgenpesona.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_STATUS_CHANGE = "com.fq.orgenpesona.AudioCache.broadcast.STATUS_CHANGE";

    public final static String EXTRA_STATUS = "com.fq.orgenpesona.extra.STATUS";
    public final static String EXTRA_ERROR_MESSAGE = "com.fq.orgenpesona.extra.ERROR_MESSAGE";

    /**
     * SharedPreferences file that holds the "notfound_" flags per cache file name.
     */
    static final String CACHE_PREFS = "AudioCacheService";
    /**
     * Created in onCreate. Every broadcast and receiver registration depends on it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by download and not yet finished, cancelled or failed. It
     * returns to zero before the service leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Keys with a download in flight, created on first use. It is reset to null whenever it
     * empties, so null means nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * lastSaveTime takes the start time of the last successful save. For example, a save started
     * at t=100 and a change at t=150 leave lastChangeTime 150 greater than lastSaveTime 100 after
     * the save reports at t=200.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Name of the save in progress, or empty. A save under a different name replaces it, and the
     * earlier save's results are then ignored.
     */
    private String savingFile;
    /**
     * Name of the load in progress, or empty. loadFile will not start a second load of this name
     * until it is cleared.
     */
    private String loadingFile;
    /**
     * A file to load once the current save reports its outcome, or empty when none is queued.
     */
    private String pendingLoad = "";
    /**
     * Optional extra listener. saveListener calls it after broadcasting each status change.
     */
    private StatusListener listener;
    /**
     * Static registry of maps by cache file name, shared by all service instances and the static
     * helpers. It is a ConcurrentHashMap created on first registration, so null keys or values
     * must not reach it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to each map this service makes active. It turns a map's file-deletion result into a
     * DELETED or error broadcast.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fromUrl, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUrl, toPath);
            } else {
                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Created at construction. onCreate replaces it only if it is null or the shared EMPTY map.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    static int getCacheCapacity() {
        // Capacity passed to every AudioCacheMap the service creates.
        return 1024;
    }

    /**
     * Passing a null map removes the entry, and an empty or null key is ignored. The registry is
     * created here the first time it is needed.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null when the key is empty, nothing has been registered yet, or the name has no
     * entry.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * An empty name returns false without reading the preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS, MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * The flag is written with apply, so it is committed in the background. Nothing here clears it
     * again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every call adds one to foregroundCount. Reusing the notification id replaces the shown
     * notification instead of adding another.
     */
    private void showForeground(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentName, so nothing happens while no cache is selected, because startSaver
     * ignores an empty key.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentName, cache);
        }
    }

    /**
     * Saves without checking for changes. startSaver still ignores an empty name and a name
     * already being saved.
     */
    void save(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Installed as the status listener of the active map. Each change stamps lastChangeTime so
     * hasChangedSinceSave picks it up, then broadcasts it and forwards it to listener.
     */
    private StatusListener saveListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Registers the map under key before starting the saver, because the saver's intent carries
     * only the name. A second request for the name in savingFile is dropped until the first
     * reports back.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (map != null) {
                if (!key.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(key, map);
                    intent.putExtra(EXTRA_FILENAME, key);
                    savingFile = key;
                    // Stamped before the service starts; the SAVED handler later copies this time
                    // into lastSaveTime.
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    public boolean startDownload(String fromUrl) {
        // A plain download: no overwrite, no autoplay and no playback intent.
        return download(fromUrl, false, false, null);
    }

    /**
     * Returns true if the key is already pending, is already downloaded with its file present, or
     * has a download started. Returns false when there is no cache, the key is empty, or no
     * connection is available.
     */
    public boolean download(String fromUrl, boolean overwrite, boolean autoPlay, PendingIntent playbackIntent) {
        if (isPending(fromUrl)) {
            return true;
        }
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            // A key marked downloaded whose file has disappeared falls through and is downloaded
            // again.
            if (!overwrite && cache.isDownloaded(fromUrl)) {
                String path = cache.getPath(fromUrl);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(fromUrl, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUrl, path);
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                // The key is queued before the service starts, so listeners see QUEUED ahead of
                // any DOWNLOADING event.
                cache.setStatus(fromUrl, CacheItem.CacheState.QUEUED);
                Intent intent = new Intent(this, FileDownloader.class);
                File file = new File(cache.getDirectory());
                // Creates the cache directory so the downloader can write the new path. The result
                // is not checked.
                file.mkdirs();
                String path = cache.createPath(fromUrl);
                cache.setPath(fromUrl, path);
                intent.putExtra(EXTRA_FROM_URI, fromUrl);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUrl));
                intent.putExtra("com.fq.orgenpesona.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The active name travels with the request, so its results can be told apart after
                // another cache has been selected.
                intent.putExtra("com.fq.orgenpesona.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (playbackIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playbackIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> types = new ArrayList<String>();
                types.add("text/html");
                intent.putStringArrayListExtra("com.fq.orgenpesona.extra.UNACCEPTABLE_MIME_TYPES", types);
                // Raises foregroundCount only for a download that starts, and its completion
                // brings it back down.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // The key becomes pending here, and again when the DOWNLOADING broadcast arrives;
                // the set keeps only one copy.
                addPending(fromUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when a connection is available and the key is marked downloaded, even before
     * the delete has finished or if it fails. The outcome arrives asynchronously through a
     * broadcast.
     */
    public boolean deleteDownload(final String fromUrl) {
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            if (ConnectivityChecker.isAvailable() && cache.isDownloaded(fromUrl)) {
                final String path = cache.getPath(fromUrl);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The map is kept, so a result after onDestroy cleared cache is still recorded.
                        final AudioCacheMap map = cache;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    map.setDownloaded(fromUrl, false);
                                    map.setStatus(fromUrl, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUrl, path);
                                } else {
                                    broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else { // Already doesn't exist
                        cache.setDownloaded(fromUrl, false);
                        cache.setStatus(fromUrl, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null once the cache has been released.
     */
    public CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public void setStatusWithProgress(String key, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatusWithProgress(key, progress, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        if (cache != null) {
            // Pinning is stored as the map's downloaded flag, the same flag download checks.
            cache.setDownloaded(key, pinned);
        }
    }

    /**
     * True when the map has any entry for the key. hasEntry additionally requires the downloaded
     * flag.
     */
    public boolean isCached(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public boolean hasEntry(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    public String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Both times start at 0, so a fresh service reports no changes until a status change or a load
     * stamps lastChangeTime.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Skips a name already being loaded. The loader reports back through AudioCacheLoaderReceiver
     * with the name in EXTRA_FILENAME.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * Makes the map registered under filename the active cache and its name currentName. With
     * merge set, entries from the outgoing map are merged into it first.
     */
    void selectCache(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            // Not registered yet: start with an empty cache and load it from file.
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            cache.statusListener = saveListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            // The service's listeners are attached so changes to the newly active map are
            // broadcast and counted as unsaved.
            map.deleteListener = deleteListener;
            map.statusListener = saveListener;
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentName = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a ServiceBinder over this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification manager.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android 8 and later. This channel id matches the one
        // used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            androidChannel.setShowBadge(false);
            androidChannel.enableLights(false);
            androidChannel.enableVibration(false);
            notificationManager.createNotificationChannel(androidChannel);
        }

        // Create cache.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        cache.statusListener = saveListener;

        // Register download receiver.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.fq.orgenpesona.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.fq.orgenpesona.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.fq.orgenpesona.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.fq.orgenpesona.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.fq.orgenpesona.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Register cache saver receiver.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.fq.orgenpesona.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fq.orgenpesona.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fq.orgenpesona.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Any save name left from an earlier run is cleared, so startSaver does not treat
                // that name as busy.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.fq.orgenpesona.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fq.orgenpesona.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fq.orgenpesona.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fq.orgenpesona.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise clears a stale load name so loadFile will accept it.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.fq.orgenpesona.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fq.orgenpesona.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fq.orgenpesona.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent's action. A missing filename for save or load falls back to
     * currentName, and stays empty if none is selected.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    filename = currentName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without the flag, the save always runs; with it, the save runs only when there are
            // unsaved changes.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                save(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    filename = currentName;
                }
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent playbackIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoPlay, playbackIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteDownload(fromUri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results that arrive later cannot touch state that is
        // being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache is still set. startSaver registers the map under currentName, so the
        // saver can still find it after cache is cleared.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no file name or message is available.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fq.orgenpesona.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying both a message and the key it concerns, used for delete failures.
     */
    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.fq.orgenpesona.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name string, and the key goes under the FILE extra.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra("com.fq.orgenpesona.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused by both download start and progress updates. Each update changes this
     * shared builder's content text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; adding a key that is already present changes nothing.
     */
    private void addPending(String fromUrl) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUrl);
    }

    /**
     * Accepts null for both the key and the set, returning false in either case.
     */
    boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

}
