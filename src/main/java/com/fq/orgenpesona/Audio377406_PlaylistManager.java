/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time. It reports each outcome through local broadcasts and records the current PlaylistStatus in
 * private SharedPreferences, which other components read through the static getStatus helpers. The
 * static currentPlaylist is shared state: LOAD and EXPAND set it when they broadcast success, and
 * EXPAND and SAVE read it. EXPAND and SAVE therefore need an earlier successful LOAD, EXPAND or
 * setCurrentPlaylist call. CANCEL is handled on the main thread in onStartCommand, which flags the
 * loader and builder; onHandleIntent checks those flags after the work returns.
 */
package com.fq.orgenpesona;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377406_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is reachable from the static accessors
     * below.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status;

    public static String getActionPrefix() {
        return "com.fq.orgenpesona.Audio377406.PlaylistManager.";
    }

    public Audio377406_PlaylistManager() {
        super("Audio377406_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a cancel reaches a load or expansion
        // that is already in progress on the worker thread. The CANCEL intent is still passed to
        // super, and onHandleIntent then ignores it.
        if (intent != null && "com.fq.orgenpesona.Audio377406.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader field is reused by savePlaylist, so while the status is SAVING a loader in
        // progress is left alone. Otherwise a pending or running load is marked cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null)) {
            if (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
                    || this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The builder is cancelled only while its sourceType is PENDING or RUNNING.
        if (!(this.playlistExpander == null || (this.playlistExpander.sourceType != Playlist.PlaylistBuilder.SourceType.PENDING
                && this.playlistExpander.sourceType != Playlist.PlaylistBuilder.SourceType.RUNNING))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fq.orgenpesona.Audio377406.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fq.orgenpesona.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day.
                long maxAgeMillis = intent.getLongExtra("com.fq.orgenpesona.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked first, so a playlist that loadPlaylist returned is still
                // discarded if a cancel arrived during the load.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                    return;
                } else {
                    // A null result without a cancel means not found, stale or an I/O error; the
                    // status that loadPlaylist set goes out in the STATUS extra.
                    broadcastPlaylistNotLoaded(filename);
                    return;
                }
            }
            if ("com.fq.orgenpesona.Audio377406.PlaylistManager.action.EXPAND".equals(action)) {
                boolean saveAfterExpanding;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left in currentPlaylist by an earlier load;
                // without one there is nothing to expand.
                Playlist skeleton = currentPlaylist;
                if (skeleton == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = skeleton.id;
                int filesResId = intent.getIntExtra("com.fq.orgenpesona.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.fq.orgenpesona.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.fq.orgenpesona.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.fq.orgenpesona.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.fq.orgenpesona.PlaylistManager.extra.FILENAME");
                // Only an empty string turns saving off here; a null filename can still request
                // saving, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.fq.orgenpesona.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else {
                    saveAfterExpanding = false;
                }
                Playlist playlist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, skeleton.id);
                } else if (skeleton != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistBuilder(skeleton.id, skeleton.sourceId);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The skeleton's title, description, genre and image are copied into
                            // the builder before the four resource arrays are added as tracks.
                            Playlist.PlaylistBuilder expander = this.playlistExpander;
                            expander.title = skeleton.title;
                            expander.description = skeleton.description;
                            expander.genre = skeleton.genre;
                            expander.imageUrl = skeleton.imageUrl;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Three outcomes follow. A built, uncancelled playlist is marked EXPANDED, passed
                // to AudioService, broadcast (which also sets currentPlaylist) and optionally
                // saved. A null result gives ERROR_EXPANDING. A cancelled builder gives
                // CANCELLED_EXPANDING.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if ("com.fq.orgenpesona.Audio377406.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING
                // when it is null.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.fq.orgenpesona.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.fq.orgenpesona.Audio377406.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Every status change is also persisted, so other components that read getStatus see the
     * service's progress.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is updated before the broadcast is sent, so receivers that call
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.fq.orgenpesona.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.fq.orgenpesona.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // Receivers read the STATUS extra to tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra("com.fq.orgenpesona.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.fq.orgenpesona.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra("com.fq.orgenpesona.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fq.orgenpesona.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when non-null; the status is always
     * included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.fq.orgenpesona.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.fq.orgenpesona.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.fq.orgenpesona.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return null;
        }
        try {
            // now is sampled before the load, so time spent reading the file does not count toward
            // the playlist's age.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            // Example: with the one-day default of 86,400,000 ms, a timestamp two days old gives
            // an age of 172,800,000, which exceeds the limit and yields STALE. A negative age,
            // from a timestamp later than now, is stale too.
            long age = now - this.playlistLoader.timestamp;
            // A non-positive maximum age accepts any saved playlist
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = new Playlist(this.playlistLoader, this, (byte) 0);
            setStatus(PlaylistStatus.FRESH);
            AudioService.setLoadedPlaylist(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Saving reuses the playlistLoader field, which is why onDestroy skips cancelling it while
        // the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException from save, since success returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.fq.orgenpesona.Audio377406.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The status is stored by enum name and getStatus parses it with valueOf, so
                // renaming a constant makes previously stored values throw
                // IllegalArgumentException.
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable because this runs on the worker
                // thread.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.fq.orgenpesona.Audio377406.PlaylistManager.action.LOAD", null, context, Audio377406_PlaylistManager.class);
        i.putExtra("com.fq.orgenpesona.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.fq.orgenpesona.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status;
        SharedPreferences preferences = context.getSharedPreferences("com.fq.orgenpesona.Audio377406.PlaylistManager", Context.MODE_PRIVATE);
        // When no status has ever been stored, the result is UNKNOWN and the stored string is
        // never parsed.
        if (preferences == null || !preferences.contains("STATUS")) {
            status = PlaylistStatus.UNKNOWN;
        } else {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
