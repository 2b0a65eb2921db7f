/*
 * Drives one audio playlist screen. It builds the playlist or loads it, shows it in a
 * RecyclerView, and controls a bound AudioService through start intents, while a bound
 * AudioCacheService handles downloads. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of that, so the playlist, audioService and
 * audioCacheService can each be missing and most methods check them first. Playlists loaded or
 * expanded by the separate playlist manager arrive as broadcasts, which swap in the new playlist
 * and sync it with the service. Track details are fetched by background tasks behind a progress
 * dialog and shown in a second managed dialog, and that state is kept in the saved instance
 * bundle. Shuffle and repeat modes are saved in shared preferences, and those saved modes take
 * precedence over the playlist's own values.
 */
package com.fq.orgenpesona;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport and mode buttons, and its own track
 * click and context menu listener. refreshList passes it three times to the PlaylistAdapter, which
 * calls onTrackSelected and onCreateTrackContextMenu with a playlist position.
 */
@SuppressWarnings("unused")
public class Audio377406 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
                PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Ids for the two managed dialogs. Showing DIALOG_GETTING_TRACK_INFO is what starts a fetch,
     * because onPrepareDialog launches the task; the result handlers remove that dialog and show
     * DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, and the only code onActivityResult reacts
     * to. It is separate from the request codes 1 to 3 used for the storage permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
	
    private static boolean sEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Index of this class in the activity_000_classes resource array, found once in onCreate.
     * While it stays -1, the share fallback passes -1 to ActivityTitles.get.
     */
    int activityIndex = -1;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1
     * none. It stays set while a confirm dialog, the settings screen or the permission prompt is
     * open, and each way out of those clears it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track to assign, which is the item id from the context menu. -1
     * means none; it is always cleared together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    private AudioCacheApi cacheLoader;
    /**
     * At most one sync runs at a time: startCacheSync creates a task only while this is null, and
     * onStop cancels it and nulls it so the next start can run a new pass.
     */
    private CacheSyncTask syncTask;
    /**
     * The activity's own playlist. It is null until onCreate builds it from resources or the
     * playlist manager broadcasts one, and it can be replaced by the service's instance when both
     * describe the same playlist, so an older reference held elsewhere may point at a different
     * object.
     */
    private Playlist playlist;
    /**
     * Read again on every onStart; the intents sent to the service still carry player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onCreate and assumed non-null afterwards: refreshList, playTrackAt, the receivers and
     * the service callback all call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is
     * compared with the no_track string to decide whether new now-playing text may replace it, and
     * it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Views found lazily with findViewById. onStop nulls progressSeekBar and trackTitleView and
     * playTrackAt nulls trackTitleView, so the next lookup finds the current layout.
     */
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Colour for the always-active controls, and for shuffle or repeat while they are on;
     * applyToolbarColors replaces it from the toolbar swatch or the theme.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Colour for shuffle and repeat while they are off. applyToolbarColors starts it from
     * accentColor and changes it only when the toolbar theme supplies a secondary colour.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Body colour from the toolbar swatch, painted as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * serviceBound is set in the connection callback, while bindRequested is set as soon as
     * bindService is called. Both are reset in onStop, which unbinds while bindRequested.
     */
    private boolean serviceBound = false;
    /**
     * Both bind flags are set together when onStart binds, but playTrackAt sets only this one when
     * it binds with a play intent.
     */
    private boolean bindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, not on disconnect
     * or in onStop, so between a stop and the next connection it can still hold the earlier
     * reference.
     */
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection. It is null until the cache service first connects,
     * and the menu actions then fall back to starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is registered in onStart only while its field is null, and unregistered and
     * nulled in onStop, so every registration is paired with exactly one unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Same scheme as serviceBound and bindRequested, for the cache service connection.
     */
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;

    /**
     * Switches read by the track context menu and the options menu; all start true and nothing
     * here changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean soundMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the paused-time blink. Each tick applies it and then flips it, so the label
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label may not have been looked up yet, since setCurrentTimeText finds it lazily;
            // a tick before then does nothing, and the phase is not flipped either.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created when the activity object is constructed, on the main thread, so runnables posted
     * from task callbacks run where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track position requested through the AutoPlayTrack intent extra, or -1. It is used once, by
     * whichever of onServiceConnected and refreshList first has both a playlist and the service,
     * and both of them reset it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once both the playlist and the service are ready. The same two
     * places as autoPlayTrack handle it, and onCreate sets it false.
     */
    private boolean playFirstPending;

    /**
     * State of the track info dialog. These fields are written under matching keys in
     * onSaveInstanceState and read back in onCreate, so an open dialog or a pending fetch
     * reappears after recreation. showingTrackInfo is true from the moment the info dialog is
     * shown until OK or cancel.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    /**
     * isNewMetadata compares a live stream's uri with this value; a stream whose uri equals it
     * takes the empty metadata path instead of a new fetch. Declared volatile, so a write on one
     * thread is visible to reads on other threads.
     */
    volatile String lastMetadataUrl;
    /**
     * The running fetch, or null. Non-null means a result is still to come. The wait dialog's
     * cancel, onDestroy and every result path reset it.
     */
    TrackInfoTask infoTask;
    /**
     * Inflated in onCreateDialog for the managed info dialog and refilled by updateTrackInfoViews
     * each time that dialog is shown.
     */
    private View trackInfoView;

    /**
     * True when the playlist comes from the playlist manager as a saved or expanded file rather
     * than directly from resource arrays. It decides whether onStop saves the playlist and whether
     * onRestart reloads it, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show refresh progress that came before the options menu existed.
     * onCreateOptionsMenu replays it through showRefreshItem, which clears it once the menu item
     * has been expanded.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable in onCreate
     * and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
     * configuration change in progress.
     */
    private boolean configChanging;
    /**
     * The refresh item of the current options menu, or null before the menu is built or when
     * refresh was removed; while it is null, showRefreshItem and hideRefreshItem leave the menu
     * alone.
     */
    private MenuItem refreshMenuItem;

    /**
     * Player connection. On connect it reconciles the activity's playlist with the one the service
     * already holds, then plays any pending autoplay track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceRef; the checks that follow allow
            // audioService to come out null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist is reconciled, so the seek bar and
            // buttons show what the service was doing when the bind completed.
            updatePlayerUi();
            // A service paused on this same playlist restarts the blinking time label that marks
            // paused playback.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeLabelBlink();
            }
            // There are three cases: the service holds a non-empty playlist that matches this one,
            // a non-empty playlist that does not match, or none. Only the first and the last
            // change anything; a different playlist already loaded keeps playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // isSameAs decides the match. Afterwards the activity, the adapter and the
                    // service share one object, so the index the service advances is the one the
                    // list shows.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The media player already holds this playlist, so use its instance.
                        playlist = servicePlaylist;
                        // Each time the activity hands over or adopts a playlist, it resets the
                        // service's start position to 0 and turns auto resume off.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // There isn't a playlist loaded in the media player, so we'll load one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A pending autoplay is served here when the playlist was ready before the bind
                // completed. Both flags are cleared so that refreshList does not start the track a
                // second time; for example, AutoPlayTrack 2 plays position 2 once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // The icons follow getShuffleMode and getRepeatMode, which prefer the modes saved in
            // preferences over the service's own.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. bindRequested stays true, so onStop still unbinds,
            // and audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Cache connection. On connect it makes the shared audio_cache.dat the selected cache, hands
     * this activity's own cache file to AudioCacheLoader when that file exists, and starts the
     * cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Choosing the shared cache: with no cache loaded, it is simply selected. When a
            // different cache is current, an unnamed one is replaced by selecting with the flag
            // true, while a named one is first registered and saved under its own name. Example: a
            // current cache named other.dat is registered and saved as other.dat, then
            // audio_cache.dat is selected with the flag false.
            AudioCacheService cacheService = audioCacheService;
            String cacheName = "audio_cache.dat";
            if (cacheService.cache == null) {
                cacheService.selectCache(cacheName, false);
            } else if (!cacheName.equals(cacheService.currentName)) {
                if (cacheService.currentName == null || cacheService.currentName.length() <= 0) {
                    cacheService.selectCache(cacheName, true);
                } else {
                    AudioCacheService.registerCache(
                        cacheService.currentName, cacheService.cache);
                    cacheService.save(cacheService.currentName);

                    cacheService.selectCache(cacheName, false);
                }
            }

            // This activity's own cache file is considered only when isNotFound reports it present
            // and it is not already the current cache; AudioCacheLoader then gets its name with
            // the MERGE_AND_DELETE extra set to true.
            cacheName = "Audio377406_cache.dat";
            if (!AudioCacheService.isNotFound(cacheService, cacheName) &&
                !cacheName.equals(cacheService.currentName)) {
                Intent intent =
                    new Intent(cacheService, AudioCacheLoader.class);

                intent.putExtra("com.fq.orgenpesona.extra.FILENAME", cacheName);
                intent.putExtra("com.fq.orgenpesona.extra.MERGE_AND_DELETE", true);

                cacheService.startService(intent);
            }
            // The sync needs both the cache service and a playlist. The playlist receivers also
            // call startCacheSync, so whichever of the two arrives last starts it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheLoader is dropped along with the connection; audioCacheService keeps its
            // reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so pausing or stopping ends the loop; updatePlayerUi posts it again when it finds
     * playback running.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 is the service's answer when no position is available; the label then
                    // shows 0:00 instead of a formatted time.
                    if (seekPosition != -1) {
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then a bracket holding whichever of album,
     * artist and year are non-empty, then the item's uri when it is a web uri. Example: title
     * Song, album A, no artist and year Y give Song (A, Y). With no title the uri is used alone,
     * and with neither, the listening_to format gets an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Inside the bracket the order is always album, artist, year, with ", " only
                // between parts that are present; artist B and year Y alone give (B, Y).
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.hasWebUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
                text = nowPlaying;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every path, including an item with neither title nor uri, is wrapped in the listening_to
        // resource.
        return  getString(R.string.listening_to, text);
    }

    /**
     * Second step for setting a sound: the runtime storage permission. The request code also
     * carries the sound choice (1 ringtone, 2 notification, 3 alarm). When the permission is
     * missing, the answer arrives later in onRequestPermissionsResult, which reads the pending
     * fields set here; when it is already held, the sound is set at once.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Stored first, because the dialog listeners and onRequestPermissionsResult run later and
        // have only these fields to go on.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the confirm dialog explains first,
            // and only OK goes on to the permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio377406.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            // The negative button also lands here, because both buttons share this
                            // listener, and it drops the pending request.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The request codes belong to this class and are translated to RingtoneManager types
            // here, so code 3 becomes TYPE_ALARM; any other code sets nothing.
            switch (requestCode) {
            case 1: setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            // Cleared after a direct set, since no later callback needs them.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds.
     * The outcome comes back as a PLAYLIST_LOADED or a PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.fq.orgenpesona.Audio377406.PlaylistManager.action.LOAD",
            null,
            this, Audio377406_PlaylistManager.class);
        intent.putExtra(
            "com.fq.orgenpesona.PlaylistManager.extra.FILENAME",
            "Audio377406_playlist.json");
        intent.putExtra("com.fq.orgenpesona.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Shows stream metadata for a live stream item. The fetch bookkeeping is cleared at once so a
     * recreation does not start the fetch again, and the dialog work is posted to mainHandler so
     * it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String streamDetails = "";
                    // empty() is compared by reference, as the marker for no metadata; in that
                    // case only the item's title and description are shown.
                    if (info != null && info != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line:
                        // item title Name and song Tune give Name, a blank line, then Tune.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream details are five lines, each from its own string resource:
                        // online or offline from status (any non-zero value counts as online),
                        // current and unique listeners, peak, maximum, and bitrate.
                        StringBuilder sb = new StringBuilder(getString(
                            info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)).append(newline).append(
                            getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners))
                        .append(newline).append(
                            getString(R.string.metadata_peak_listeners, info.peakListeners))
                        .append(newline).append(
                            getString(R.string.metadata_max_listeners, info.maxListeners))
                        .append(newline).append(
                            getString(R.string.metadata_bitrate, info.bitrate));
                        streamDetails = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = streamDetails;
                    // Artist, album and year are blanked, so updateTrackInfoViews hides those rows
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which fills the dialog from the fields just
                    // set.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, then updates the
     * icon, saves the mode under PLAYLIST_MODE, and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist can be the same object as playlist or a separate one; either way
        // its mode is set here again.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffled = false;
                // To keep both lists in the same order, the local shuffle order is copied when its
                // length equals the service's item count or the service has no items. Example: ten
                // local entries and ten service items copy; ten against twelve makes the service
                // shuffle on its own.
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                        playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        reshuffled = true;
                    }
                }
                if (!reshuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so the next getShuffleMode already reads the new
                // value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only recolours the icon with accentColor and keeps whatever drawable is set; every
     * other mode restores the shuffle drawable with tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
            case SEQUENTIAL: {
                imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Sets repeat on the service first, then on the local playlist, which may be a separate
     * object, then updates the icon and saves REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK gets its own repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only in colour: tint for off, accent for all.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener. Every caller clears its pending state on every path
     * except OK.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message).setPositiveButton(
            android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service holds this playlist, so a service playing another playlist shows play here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastMetadataUrl, including when lastMetadataUrl
     * is null; a null uri is never new.
     */
    private boolean isNewMetadata(String newMetadata) {
        return newMetadata != null && !newMetadata.equals(lastMetadataUrl);
    }

    /**
     * First step for setting a sound when system settings may not be written. OK opens the system
     * write-settings screen for this package, and onActivityResult continues from there; any other
     * answer clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fq.orgenpesona"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing the track it is
     * playing. If the service holds a playlist that differs from the activity's current one, the
     * new playlist must match it by isSameAs, or the service is left alone and this returns. The
     * playing track is then found and selected in the new playlist, the service's state is copied,
     * and the new playlist replaces the service's.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                Playlist current = playlist;
                boolean samePlaylist = true;
                // Identical objects count as the same. Otherwise every listed field must be equal,
                // so even a different shuffle order counts as a different playlist.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                            || !ObjectUtils.equal(servicePlaylist.id, current.id)
                            || !ObjectUtils.equal(servicePlaylist.type, current.type)
                            || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
                            || !ObjectUtils.equal(servicePlaylist.items, current.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // A service playing some other playlist keeps it, and its startPosition is not
                    // reset either.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is playing selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it points at the item being played.
                    // Otherwise the playing item is searched for in the new list, first by equals
                    // and then by uri ignoring case. Example: a playing uri A.MP3 that appears as
                    // a.mp3 at position 5 selects 5.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        index = -1;
                        if (playingItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (playingItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = playingItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A -1 from a failed search leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, also when the service
                // playlist equals the current one.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached with a null service playlist, so a service with nothing loaded simply
            // receives the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null and empty text are ignored. The toast is created once with empty text and reused after
     * that.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives accentColor and tintColor and paints the player controls. A bodyTextColor of -1
     * means there is no swatch colour; the toolbar theme's primary colour is then used when the
     * theme attribute is set, and otherwise the previous accentColor stays.
     */
    private void applyToolbarColors(int bodyTextColor) {
        if (bodyTextColor != -1) {
            accentColor = bodyTextColor;
        } else {
            int theme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, theme));
            }
        }
        // tintColor starts equal to the accent, so without a toolbar theme both colours match and
        // shuffle and repeat look the same whether on or off.
        tintColor = accentColor;
        int theme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, theme), accentColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are painted with tintColor here whatever their mode; the next
        // updateShuffleIcon or updateRepeatIcon call gives an active mode its accent colour back.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Final step for setting a sound. The checks run in order: external storage mounted, a
     * playlist present, a valid item, not a live stream, and, for ringtones, a phone radio. The
     * first check that fails shows its own long toast. When all pass, SetRingtoneService gets the
     * item, the playlist folder and the type.
     */
    private void setSoundFromItem(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fq.orgenpesona.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fq.orgenpesona.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fq.orgenpesona.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the label on first use and sets nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays one position of the activity's playlist. The current index is set first, even when the
     * adapter has no item there. The service then receives the playlist and a play intent carrying
     * the index, and if it is not bound yet the same intent is used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Nothing is sent when the adapter has no item at that index or the service is not
        // connected.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fq.orgenpesona.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null; // to force it to pick it up again
                // Binding with the play intent covers a tap that comes before the connection; once
                // bound, the controls are refreshed at once instead.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Gives audio_event: the type name in lower case followed by _event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the name used in toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three types setSoundFromItem receives.
     */
    private String getSoundTypeName(int ringtoneType) {
        int idResource;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            idResource = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            idResource = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            idResource = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(idResource);
    }

    /**
     * statusText is updated even when the view is missing, so a later lookup or a saved state
     * still has the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. An empty playlist
     * carrying this activity's id, modes and class is published as the manager's current playlist.
     * The service gets the ids of the four track arrays and the file to save to, and the refresh
     * progress starts. PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides the progress again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.fq.orgenpesona.Audio377406.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(), Audio377406_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio377406/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio377406_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra(
            "com.fq.orgenpesona.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio377406_track_files);
        intent.putExtra(
            "com.fq.orgenpesona.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio377406_track_titles);
        intent.putExtra(
            "com.fq.orgenpesona.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio377406_track_descriptions);
        intent.putExtra(
            "com.fq.orgenpesona.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio377406_track_types);
        intent.putExtra(
            "com.fq.orgenpesona.PlaylistManager.extra.FILENAME",
            "Audio377406_playlist.json");
        intent.putExtra(
            "com.fq.orgenpesona.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Shows the activity's playlist: it creates the adapter the first time and swaps the adapter's
     * playlist after that, then restores the saved scroll position and serves any pending
     * autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();

            // A pending autoplay starts only if the service is stopped, or is paused on a
            // different playlist. If the service is playing anything, or is paused on this
            // playlist, the request is dropped. Either way the flags are cleared so it cannot fire
            // later.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistMatches = playlist.isSameAs(servicePlaylist);
                    boolean startLoadedPlaylist = false;
                    if (audioService.isStopped()) {
                        startLoadedPlaylist = true;
                    } else if (audioService.isPaused() && !playlistMatches) {
                        startLoadedPlaylist = true;
                    }
                    if (startLoadedPlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistMatches = playlist.isSameAs(servicePlaylist);
                    boolean startLoadedPlaylist = false;
                    if (audioService.isStopped()) {
                        startLoadedPlaylist = true;
                    } else if (audioService.isPaused() && !playlistMatches) {
                        startLoadedPlaylist = true;
                    }
                    if (startLoadedPlaylist) {
                        playTrackAt(0);
                    }
                    playFirstPending = false;
                }
            }
        }
    }

    /**
     * Preference file with a fixed name rather than one per activity; it holds REPEAT_MODE and
     * PLAYLIST_MODE. The list position goes to getPreferences instead, which is per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fq.orgenpesona.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode gives a mode whenever the preferences object exists, OFF when nothing is
     * saved, so the playlist and service fallbacks apply only when that object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeName;
        if (prefs != null) {
            modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant, so only mode.name() values as written by setRepeatMode may go under this
            // key.
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String modeName;
        if (prefs != null) {
            modeName = prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            // The same rule holds for ShuffleMode names under PLAYLIST_MODE.
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * Scrolls to the listIndex saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition(){
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, falling back to 0 when no row is fully visible (for
     * example an empty list, where the layout manager gives -1), together with the playlist's
     * state name and current index. Nothing is written without a layout manager.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False while either the service or the playlist is missing; otherwise isSameAs decides.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Below API 23 there is no per-app write-settings switch and the answer is true; from API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean isWriteSettingsEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isWriteSettingsEnabled = Settings.System.canWrite(this);
        }
        return isWriteSettingsEnabled;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing telephony manager
     * counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        boolean retval = true;
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null &&
            telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            retval = false;
        }
        return retval;
    }

    /**
     * Only a call made while running is false posts a tick. Later calls leave the queued tick
     * alone, so repeated Paused broadcasts do not stack up ticks.
     */
    private void startTimeLabelBlink() {
        if (blinkController != null) {
            if (!blinkController.running) {
                blinkController.handler.postDelayed(blinkController.tick, blinkController.interval);
                blinkController.running = true;
            }
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu exists, the refresh item's action view is expanded now; otherwise
     * startProgressWhenReady stays true for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears the pending request, so a menu built later does not show progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this playlist, the bar is enabled and, once a track is loaded, sized to the duration
     * and set to the position, and polling starts if playing. Otherwise every control is reset to
     * the no-track state and the list is redrawn.
     */
    private void updatePlayerUi() {
        // Looked up on every call, since onStop clears the reference.
        progressSeekBar = findViewById(R.id.seekbar);
        if (progressSeekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                progressSeekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    progressSeekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // is not yet found, no status is stored, or the status reads no_track, so an
                    // error message already shown stays in place.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String seekText;
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 shows as 0 and 0:00; a duration of -1 likewise shows 0:00.
                    if (seekPosition != -1) {
                        progressSeekBar.setProgress(seekPosition);
                        seekText = TimeFormatter.format(seekPosition);
                    } else {
                        progressSeekBar.setProgress(0);
                        seekText = "0:00";
                    }
                    setCurrentTimeText(seekText);
                    int duration = audioService.getDuration();
                    seekText = "0:00";
                    if (duration != -1) {
                        seekText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(seekText);
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    progressSeekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // fromUser is true only for drags, so the programmatic setProgress calls
                        // from polling and broadcasts never send a seek back to the service.
                        if (fromUser) {
                            if (audioService != null) {
                                // The seek is sent only while the service still holds this
                                // playlist, but the label follows the thumb either way.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                };
                progressSeekBar.setOnSeekBarChangeListener(listener);

                updatePlayButtons(audioService.isPlaying());
            } else {
                progressSeekBar.setEnabled(false);
                progressSeekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeLabelSteady();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one and asks the manager to save
     * it to the JSON file; the receiver ignores the PLAYLIST_SAVED broadcast that follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.fq.orgenpesona.Audio377406.PlaylistManager.action.SAVE",
            null,
            this, Audio377406_PlaylistManager.class);
        intent.putExtra(
            "com.fq.orgenpesona.PlaylistManager.extra.FILENAME",
            "Audio377406_playlist.json");

        Audio377406_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time label has been found, and in that case any blink keeps running.
     */
    private void showTimeLabelSteady() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the adapter when a row is tapped; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // The menu item id carries the playlist position and the group id carries the action, and
        // onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound and 4 share. Groups 14 play, 16 pause, 17 stop, 18 rewind,
        // 11 download and play, 12 download, 13 cancel and 19 delete a download are offered only
        // where their handlers act.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                // Pause and stop are offered only for the row that is the current index of this
                // playlist, and only while the service holds this playlist.
                boolean current = audioService != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
                if (current) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Live streams never count as downloadable, even when the item says it is.
                boolean downloadable = item != null && item.isDownloadable() &&
                    !item.trackType.isLiveStream();
                // Rewind appears for the current track, or for any downloadable track while both
                // services are connected; for such a track it resets the cached progress.
                if (current || (audioService != null && downloadable && audioCacheService != null)) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (downloadable) {
                    contextMenu.add(11, position, 0,
                        R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // Cancel is offered only while the cache reports the uri as queued or downloading,
                // and delete only when the cache has an entry for it.
                if (item != null && audioCacheService != null && audioCacheService.cache != null) {
                    CacheItem.CacheState status = audioCacheService.cache.getStatus(item.uri);
                    if (status == CacheItem.CacheState.QUEUED ||
                        status == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                    }
                    if (audioCacheService.hasEntry(item.uri)) {
                        contextMenu.add(19, position, 0,
                            R.string.audio_context_menu_delete_download);
                    }
                }
                if (ringtoneMenuEnabled && hasPhoneRadio()) {
                    contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
                }
                if (soundMenuEnabled) {
                    contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Title and type reported to the base activity's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377406_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The checker decides from this activity and the style name material.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If writing is now allowed and a request is pending,
     * it goes back into setSoundWithPermission, which may still ask for the storage permission; if
     * not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }

        // Every result, including the write-settings one, is also passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as start intents. Previous
     * and next go to the service only when it holds this playlist, and otherwise just move the
     * local cursor. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            // Play hands the activity's playlist to the service and plays its current index, or 0
            // without a playlist, always with player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.fq.orgenpesona.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fq.orgenpesona.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without this playlist at the service, previous and next only move the
                    // playlist's cursor and redraw the list; nothing is played.
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // A two-state toggle: SEQUENTIAL goes to SHUFFLE, and any other mode goes to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Decodes the track context menu: the item id is the playlist position and the group id is the
     * action, as set in onCreateTrackContextMenu. An item id of -1 or an unknown group goes to the
     * base class; every handled group returns true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
        // Track info only stores the item and shows the wait dialog; onPrepareDialog starts the
        // actual fetch from trackInfoItem.
        case 6:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        // Each sound group checks the system-settings permission first and the storage permission
        // second, so a sound can need two prompts before setSoundFromItem runs.
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;
        case 2:
            if (soundMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;
        case 4:
            if (shareMenuEnabled) {
                intent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        String nowPlaying = buildNowPlayingText(item);
                        // Falls back to the listening_to text with the activity title when the
                        // built text is empty.
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                ActivityTitles.get(this, activityIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 14:
        case 15:
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 11:
            // Download the track and play it once the download is done.
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                    // Two fresh request codes keep the play and load PendingIntents apart;
                    // PendingIntents with the same request code and equivalent intents, extras
                    // aside, are treated as one.
                    int cacheIntentRequestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    // The play intent names AudioService directly with the PLAY action. It carries
                    // the track index, player type 0, the playlist id, the manager prefix, the
                    // title when there is one, and a PendingIntent that loads the saved playlist.
                    Intent playIntent = new Intent("com.fq.orgenpesona.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.fq.orgenpesona.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.fq.orgenpesona.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.fq.orgenpesona.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.fq.orgenpesona.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio377406_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.fq.orgenpesona.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio377406_PlaylistManager.createLoadIntent(this,
                        "Audio377406_playlist.json");
                    playIntent.putExtra("com.fq.orgenpesona.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                        cacheIntentRequestCode, playIntent, 0);
                    // With the cache bound, the download starts directly. Otherwise
                    // AudioCacheService is started with the uri, AUTOPLAY set to true and the play
                    // PendingIntent in its extras.
                    if (pendingPlayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri,
                                false, true, pendingPlayIntent);
                        } else {
                            intent = new Intent(
                                "com.fq.orgenpesona.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.fq.orgenpesona.extra.FROM_URI",
                                item.uri);
                            intent.putExtra("com.fq.orgenpesona.extra.AUTOPLAY", true);
                            intent.putExtra("com.fq.orgenpesona.extra.AUTOPLAY_INTENT",
                                pendingPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // A plain download takes the same two routes as group 11, with AUTOPLAY false and no play
        // intent.
        case 12:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                        } else {
                            intent = new Intent(
                                "com.fq.orgenpesona.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.fq.orgenpesona.extra.FROM_URI",
                                item.uri);
                            intent.putExtra("com.fq.orgenpesona.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
        // Cancel needs the bound cache. It sends FileDownloader a CANCEL with the uri, the current
        // time and the cache's current name, and only while the download is still queued or
        // running.
        case 13:
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = item.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.CacheState.QUEUED ||
                                status == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                    "com.fq.orgenpesona.FileDownloader.action.CANCEL",
                                    null,
                                    cacheService.getApplicationContext(),
                                    FileDownloader.class);
                                cancelIntent.putExtra("com.fq.orgenpesona.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.fq.orgenpesona.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.fq.orgenpesona.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
            }
            break;
        // Delete goes through the bound cache, or otherwise as a DELETE intent to
        // AudioCacheService.
        case 19:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(item.uri);
                    } else {
                        intent = new Intent(
                            "com.fq.orgenpesona.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.fq.orgenpesona.extra.FROM_URI",
                            item.uri);
                        startService(intent);
                    }
                }
            }
            break;
        // Pause and stop act only on the current track of this playlist at the service; the
        // condition is checked again here instead of relying on the menu having offered the entry.
        case 16:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // Rewind on the current track seeks the service to 0 and sets the cached progress to 0; on
        // any other track, with the cache bound, it only sets the cached progress to 0. The list
        // is redrawn whenever either happened.
        case 18:
            if (audioService != null) {
                boolean doNotifyChanged = false;
                if (playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getItemUri(itemId),
                                0);
                        }
                        doNotifyChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                            playlist.getItemUri(itemId),
                            0);
                        doNotifyChanged = true;
                    }
                    if (doNotifyChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
        default: {
            return super.onContextItemSelected(menuItem);
        }
        }
        return true;
    }

    /**
     * Sets up the screen in this order: title, controls, button listeners, the list,
     * activityIndex, saved state and the autoplay extra. Then comes the playlist, either through
     * the playlist manager or built from resources, and finally the volume stream, the ad, the
     * rotation and the colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio377406_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View result = viewStub.inflate();
            if (result == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // No null check: the layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among the names in the array, each prefixed with the package. Example:
        // names Main and Audio377406 with package com.fq.orgenpesona give
        // com.fq.orgenpesona.Audio377406 at index 1.
        if (activityIndex == -1) {
            Class thisClass = this.getClass();
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = thisClass.getName();
            String packageName = getPackageName() + ".";
            for (int i = 0; i < classNames.length; i++) {
                String className = packageName + classNames[i];
                if (thisClassName.equals(className)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // A restored trackInfoItem means a fetch was in flight, so it counts as restoring even
        // when the info dialog itself was not showing.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status goes straight into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is already loading, no second load starts. A fresh start (no saved
        // state) only recomputes the flags, and a running expansion shows the refresh progress;
        // the result reaches this instance through the playlist receiver.
        if (!Audio377406_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day. While the track info dialog is being restored, 0 is passed instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                // The loaded playlist arrives later with PLAYLIST_LOADED; PLAYLIST_NOT_LOADED
                // triggers an expansion instead.
                loadPlaylist(maxAge);
            } else {
                // Non-expandable: the playlist is built at once from four parallel resource arrays
                // of files, titles, descriptions and types.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio377406/playlist_0";
                builder.sourceType = Playlist.PlaylistBuilder.SourceType.RESOURCES;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio377406_track_files);
                String[] titles = res.getStringArray(R.array.Audio377406_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio377406_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio377406_track_types);
                builder.setTracks(files, titles, descriptions, types);

                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                // audioService is still null in onCreate, so refreshList only fills the list here,
                // and any autoplay waits for onServiceConnected.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio377406_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means there is no swatch yet; the toolbar theme supplies the colours until
        // onToolbarSwatchReady runs.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused. onPrepareDialog runs on every show, and
     * that is where the content is filled and the fetch is started.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait dialog cancels the fetch only while one is running, and
                    // the pending item is dropped so that a recreation does not restart it.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        }
        case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both OK and cancel end the showing state, so onSaveInstanceState no longer
                    // marks the dialog for restoring.
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Share is promoted to the action bar when enabled. The refresh item is kept only when
     * needRefreshAction is set, and any progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A delayed ad load refills the content ad area the same way onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running fetch and drops the pending item and the service reference before the
     * base class finishes.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu actions. handled decides whether the base class also sees the item. The repeat
     * entries count as handled only when there is a playlist, and the two shuffle entries leave it
     * false, so they are applied here and then also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int itemId = menuItem.getItemId();

        switch (itemId) {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // The list position is saved before expansion, so refreshList can scroll back to it.
        case R.id.refresh:
            handled = true;
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.share: {
            handled = true;
            String nowPlaying = "";
            // Share text priority: first the service's now-playing text, unless it is no_track,
            // plus the current item's web uri; then the activity playlist's current item; then the
            // activity title.
            if (audioService != null && audioService.isTrackLoaded()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.hasWebUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(intent);
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.stop: {
            handled = true;
            Intent intent;
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position on every pause and clears the configuration-change marker.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /**
     * Forgets the details shown for the previous track, and opens the next one at the top.
     */
    void clearTrackInfoState() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /**
     * The details have arrived: the fetch is over, so the task and the item being fetched are
     * dropped and a recreation does not start it again.
     */
    void prepareTrackInfoDialog() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Starts the read that the restored wait dialog left for the playlist to come.
     */
    private void resumeTrackInfo() {
        // Restarts a fetch restored from saved state once the playlist exists. With an item
        // pending and no task running, showDialog runs onPrepareDialog again, which had returned
        // early for an asset while there was no playlist.
        if (trackInfoItem != null && infoTask == null) {
            showDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Fills the info dialog's view from the trackInfo* fields.
     */
    void updateTrackInfoViews() {
        // Each optional row (artist, album, year, stream details and description) is shown with
        // its heading and divider only when its text is non-empty, and hidden otherwise; the title
        // falls back to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView;
            View heading;
            View line;

            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted, so the saved scroll offset is applied after the description has
                        // been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * For the wait dialog this starts the fetch that fits the item: stream metadata for a live
     * stream with a new uri, an asset read for items in the app's assets, and a URL read for the
     * rest. The info dialog is simply refilled from the fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream whose uri equals lastMetadataUrl skips the network and shows
                    // the item with empty metadata.
                    if (isNewMetadata(item.uri)) {
                        trackInfoItem = item;
                        StreamMetadataTask task =
                            new StreamMetadataTask(new Audio377406_StreamMetadataListener(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Shared by the asset and URL tasks. Both callbacks clear the fetch
                    // bookkeeping at once and post the dialog work to the main thread.
                    AudioItemInfoTaskHandler handler = new AudioItemInfoTaskHandler() {
                        public void onCancelled() {
                            infoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.getting_track_info_cancelled));
                                    }
                                });
                            }
                        }

                        // Builds the description text and the rows. With tags, the text is the
                        // summary, a title line, the item description unless the tag title equals
                        // it, and the tag comment, joined by line breaks. Without tags it is the
                        // description alone, and with nothing it is the no_info_on_track text.
                        public void onPostExecute(final AudioItemInfo info) {
                            infoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        String newline = System.getProperty("line.separator");

                                        String text = null;
                                        String trackTitle = info.title;
                                        if (trackTitle == null) {
                                            trackTitle = "";
                                        }

                                        if (info.hasTags()) {
                                            if (trackTitle.length() > 0) {
                                                text = info.summary + newline + newline +
                                                    getString(R.string.track_title_equals,
                                                        trackTitle);
                                            } else {
                                                text = info.summary;
                                            }
                                            if (info.title != null && info.title.equals(item.description)) {
                                                // Track description already matches the title.
                                            } else {
                                                if (info.hasDescription()) {
                                                    if (text.length() > 0) {
                                                        text += newline;
                                                    }
                                                    text += item.description;
                                                }
                                            }
                                            if (info.comment != null && info.comment.length() > 0) {
                                                if (text.length() > 0) {
                                                    text += newline;
                                                }
                                                text += info.comment;
                                            }
                                        } else {
                                            if (info.hasDescription()) {
                                                text = item.description;
                                            }
                                        }

                                        if (text == null) {
                                            text = getString(R.string.no_info_on_track);
                                        }

                                        String album;
                                        String artist;
                                        String year;
                                        // When the tags give an album, the rows stay empty and
                                        // album, artist and year are listed one per line in the
                                        // stream details section instead. Otherwise the rows carry
                                        // them, with the album defaulting to the track title when
                                        // there are no tags. Example: tags with an empty album and
                                        // artist B give an empty album row and artist B.
                                        if (info.album != null && info.album.length() > 0) {
                                            trackInfoTitle = trackTitle;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = text;
                                            trackInfoShoutcast = "";
                                            album = info.album;
                                            if (album == null) {
                                                album = "";
                                            }
                                            artist = info.artist;
                                            if (artist == null) {
                                                artist = "";
                                            }
                                            year = info.year;
                                            if (year == null) {
                                                year = "";
                                            }
                                            if (album.length() > 0 ||
                                                artist.length() > 0 ||
                                                year.length() > 0) {
                                                StringBuilder str = new StringBuilder();
                                                if (album.length() > 0) {
                                                    str.append(getString(R.string.album_equals, album));
                                                }
                                                if (artist.length() > 0) {
                                                    if (str.length() > 0) {
                                                        str.append(newline);
                                                    }
                                                    str.append(getString(R.string.artist_equals, artist));
                                                }
                                                if (year.length() > 0) {
                                                    if (str.length() > 0) {
                                                        str.append(newline);
                                                    }
                                                    str.append(getString(R.string.year_equals, year));
                                                }
                                                if (str.length() > 0) {
                                                    trackInfoShoutcast = str.toString();
                                                }
                                            }
                                        } else {
                                            album = trackTitle;
                                            year = "";
                                            artist = "";
                                            if (info != null && info.hasTags()) {
                                                album = info.album;
                                                if (album == null) {
                                                    album = "";
                                                }
                                                artist = info.artist;
                                                if (artist == null) {
                                                    artist = "";
                                                }
                                                year = info.year;
                                                if (year == null) {
                                                    year = "";
                                                }
                                            }
                                            trackInfoTitle = trackTitle;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoDescription = text;
                                        }

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // An asset item with no playlist yet is left pending: trackInfoItem stays set
                    // and the wait dialog stays up until resumeTrackInfo tries again.
                    if (item.isAsset()) {
                        if (playlist == null) {
                            // A recreated activity gets its playlist (the asset folder) later;
                            // resumeTrackInfo starts the read then.
                            return;
                        }
                        AssetInfoTask task = new AssetInfoTask(handler);
                        infoTask = task;

                        try {
                            // Assets sit under the playlist folder when it has one: folder music
                            // and uri a.mp3 open music/a.mp3.
                            String assetPath = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // A missing asset ends the fetch with a toast naming the uri.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.unable_to_find_audio_track_asset,
                                            item.uri));
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(handler);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the wait dialog is removed
                // and a toast is shown.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showToast(getString(R.string.track_info_not_available));
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any shuffle mode
     * other than SEQUENTIAL checks the on entry.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission answers for the three sound codes. A grant sets the sound for
     * pendingTrackIndex, and a denial or an empty result does nothing. The pending request is
     * cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's status decides: an expanded playlist is
     * expanded again, a saved one is loaded with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetSession();
            PlaylistStatus status = Audio377406_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog view
     * only while the dialog is showing; otherwise no offset is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastMetadataUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services unless they are already bound or requested, registers
     * the three local receivers, and refreshes the controls with whatever audioService holds now;
     * onServiceConnected refreshes them again once the bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding sends the START action with player type 0.
            Intent intent = new Intent("com.fq.orgenpesona.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fq.orgenpesona.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fq.orgenpesona.broadcast.STATE_CHANGED");
            filter.addAction("com.fq.orgenpesona.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fq.orgenpesona.broadcast.POSITION_CHANGED");
            filter.addAction("com.fq.orgenpesona.broadcast.TRACK_CHANGED");
            filter.addAction("com.fq.orgenpesona.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fq.orgenpesona.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fq.orgenpesona.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Reverses onStart: it saves an expandable playlist unless a save is already running, cancels
     * the sync, unbinds, unregisters the receivers, forgets the cached views and hides the refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio377406_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds whenever a bind was asked for, even one whose callback has not arrived or whose
        // service disconnected, and resets bindRequested so that the next onStart binds again.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressSeekBar = null;

        hideRefreshItem();
    }

    /**
     * A swatch body colour other than -1 becomes the background of the controls; the title colour
     * then drives applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
        if (bodyTextColor != -1) {
            toolbarColor = bodyTextColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the service's broadcasts, but only while the service holds this playlist; everything
     * else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fq.orgenpesona.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fq.orgenpesona.extra.STATE");
                intent.getIntExtra("com.fq.orgenpesona.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the sender must use the
                // exact PlaybackState names.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows pause, a steady label, a zeroed bar and the new title. Stopped
                // zeroes the bar, shows play and blanks the title unless it reads no_track.
                // Playing refreshes everything, and Paused shows play and starts the blink. The
                // list is redrawn after every state change.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    showTimeLabelSteady();

                    if (progressSeekBar != null) {
                        progressSeekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }
                case Stopped: {
                    if (progressSeekBar == null) {
                        progressSeekBar = findViewById(R.id.seekbar);
                    }
                    if (progressSeekBar != null) {
                        progressSeekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayButtons(false);
                    showTimeLabelSteady();

                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }
                case Playing: {
                    updatePlayerUi();
                    updatePlayButtons(true);
                    showTimeLabelSteady();
                    break;
                }
                case Paused: {
                    updatePlayButtons(false);
                    startTimeLabelBlink();
                    break;
                }
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fq.orgenpesona.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    int progress =
                        intent.getIntExtra("com.fq.orgenpesona.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.fq.orgenpesona.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                    intent.getStringExtra("com.fq.orgenpesona.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is
                // shown, new text blanks the title instead, which matches how the Stopped state is
                // handled.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.fq.orgenpesona.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.fq.orgenpesona.broadcast.ERROR".equals(action)) {
                // An error replaces the title text, and updatePlayerUi leaves it in place while
                // the title view is known.
                String errorMessage =
                    intent.getStringExtra("com.fq.orgenpesona.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Starts one CacheSyncTask per start, once the cache service is bound and a playlist exists.
     */
    private void startCacheSync() {
        if (syncTask == null && playlist != null && audioCacheService != null) {
            syncTask = new CacheSyncTask();
            syncTask.owner = this;
            syncTask.execute();
        }
    }

    /**
     * Reconciles the cache records with the playlist off the main thread and reports whether
     * anything changed. owner must be set before execute, because the task reads the activity's
     * fields directly from its background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio377406 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean performedUpdate = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Storage counts as present even when mounted read-only, since the pass only
                // checks whether files exist.
                String storageState = Environment.getExternalStorageState();
                boolean storageExists =
                    Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadingAllowed = ConnectivityChecker.isDownloadAllowed();

                // With the service connected, the pass also updates playback states; without it,
                // only the file records are reconciled.
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if (playingThisPlaylist) {
                        playingItem = owner.audioService.getCurrentItem();
                    } else {
                        // With another playlist playing, playingThisPlaylist is false, so the
                        // playing-state branches below cannot mark any row of this playlist.
                        playingItem = AudioItem.empty();
                    }
                    int itemCount = owner.playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            // Matching uses normalized uris compared without regard to case.
                            boolean isPlayingItem = false;
                            if (playingItem != null &&
                                item.uri != null && playingItem.uri != null) {
                                String itemUri = AudioItem.normalizeUri(item.uri);
                                String playingUri = AudioItem.normalizeUri(playingItem.uri);
                                isPlayingItem = itemUri.equalsIgnoreCase(playingUri);
                            }

                            if (owner.audioCacheService.isCached(url)) {
                                CacheItem cacheItem =
                                    owner.audioCacheService.getItem(url);
                                // Pinned entries whose file is gone, or whose storage is missing,
                                // are unpinned. Unpinned DOWNLOADED entries are pinned when the
                                // file exists and set to NONE when it does not. Example: a
                                // DOWNLOADED entry whose file was deleted becomes NONE.
                                if (cacheItem.pinned) {
                                    boolean foundCacheFile = false;
                                    if (storageExists) {
                                        if (owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath =
                                                owner.audioCacheService.getPath(cacheItem.fileName);
                                            File cacheFile = new File(filepath);
                                            foundCacheFile = cacheFile.exists();
                                        }
                                    }
                                    if (!foundCacheFile) {
                                        owner.audioCacheService.setPinned(url, false);
                                        performedUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean foundCacheFile = false;
                                        if (storageExists) {
                                            if (owner.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filepath =
                                                    owner.audioCacheService.getPath(cacheItem.fileName);
                                                File cacheFile = new File(filepath);
                                                foundCacheFile = cacheFile.exists();
                                            }
                                        }
                                        if (foundCacheFile) {
                                            owner.audioCacheService.setPinned(url, true);
                                        } else {
                                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        performedUpdate = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.status;
                                // Queued downloads restart only when ConnectivityChecker allows
                                // downloading and the item is a downloadable track that is not a
                                // live stream.
                                if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for a track the service is not
                                    // playing is reset to STOPPED.
                                    if (!playingThisPlaylist || !isPlayingItem) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        performedUpdate = true;
                                    }
                                }
                            }

                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingThisPlaylist && isPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    performedUpdate = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    performedUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = owner.playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            if (owner.audioCacheService.isCached(url)) {
                                CacheItem cacheItem =
                                    owner.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean foundCacheFile = false;
                                    if (storageExists) {
                                        if (owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath =
                                                owner.audioCacheService.getPath(cacheItem.fileName);
                                            File cacheFile = new File(filepath);
                                            foundCacheFile = cacheFile.exists();
                                        }
                                    }
                                    if (!foundCacheFile) {
                                        owner.audioCacheService.setPinned(url, false);
                                        performedUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean foundCacheFile = false;
                                        if (storageExists) {
                                            if (owner.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filepath =
                                                    owner.audioCacheService.getPath(cacheItem.fileName);
                                                File cacheFile = new File(filepath);
                                                foundCacheFile = cacheFile.exists();
                                            }
                                        }
                                        if (foundCacheFile) {
                                            owner.audioCacheService.setPinned(url, true);
                                        } else {
                                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        performedUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to a Boolean, which onPostExecute casts back.
            return performedUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedList = (Boolean) result;
            if (!isCancelled()) {
                if (updatedList) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                            owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fq.orgenpesona.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.fq.orgenpesona.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Applies the playlists published by the playlist manager and reacts to its errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is swapped: the service gets the new playlist
                // directly when it holds none, or holds one that matches the current playlist
                // about to be replaced.
                boolean stopPlaylist = false;
                if (audioService != null) {
                    Playlist old = audioService.getPlaylist();
                    if (old == null) {
                        stopPlaylist = true;
                    } else {
                        if (old.isSameAs(playlist)) {
                            stopPlaylist = true;
                        }
                    }
                }
                // The modes are read before the swap, so the saved preferences, not the loaded
                // file, decide shuffle and repeat.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio377406_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The sync runs before refreshList, so the autoplay check compares against the
                    // service's playlist as it stands after syncing; the cache sync and the track
                    // info retry follow once a playlist is in place.
                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();
                    resumeTrackInfo();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved straight back with the current modes.
                    savePlaylist();
                    // stopPlaylist is set only while audioService was non-null, so this call has a
                    // service to use.
                    if (stopPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeLabelBlink();
                    }
                }
            } else if ("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built from resources instead.
                expandPlaylist();
            } else if ("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case, except that nothing is saved and the controls are not
                // refreshed; the refresh progress ends either way.
                boolean stopPlaylist = false;
                if (audioService != null) {
                    Playlist old = audioService.getPlaylist();
                    if (old == null) {
                        stopPlaylist = true;
                    } else {
                        if (old.isSameAs(playlist)) {
                            stopPlaylist = true;
                        }
                    }
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Audio377406_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();
                    resumeTrackInfo();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (stopPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.fq.orgenpesona.Audio377406.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, ending the refresh progress; valueOf throws
                // for a status name that is not a PlaylistStatus.
                String statusString =
                    intent.getStringExtra("com.fq.orgenpesona.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusString);
                    switch (errorStatus) {
                    case ERROR_EXPANDING: {
                        hideRefreshItem();
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }
    }

}
