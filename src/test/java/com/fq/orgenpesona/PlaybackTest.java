/*
 * Drives the list screen's playback controls under Robolectric and checks how AudioService and the
 * shadowed MediaPlayer respond. Each test acts through small helpers that tap a row, a button or a
 * menu item and then call AppHost.deliver, so the assertions that follow see the service state and
 * the views as that action left them. setUp gives every media source the same length and keeps the
 * shadow of the most recently created player, which tests read and drive directly. Time moves only
 * through the main looper's idleFor, which is how position text, the pause blink and track ends
 * are reached without real waiting.
 */
package com.fq.orgenpesona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Playing the list: the controls of Audio377406 driving AudioService and its MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Tests also advance by this amount to reach a track's end, and it is the source of the "0:05"
     * total the UI shows.
     */
    private static final int DURATION = 5000;   // every track lasts 5 s and prepares at once

    private Audio377406 activity;
    private AudioService service;
    /**
     * Shadow of the newest MediaPlayer; the create listener replaces it on every new player, so
     * after a track change it points at the new one.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // Registered before launch so that any data source the player is given resolves to this
        // info, with DURATION as its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Keeps only the latest shadow; earlier players can no longer be reached through player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        activity = AppHost.launch().get();
        service = AppHost.service(AudioService.class);
    }

    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildAt takes a child index, which equals the adapter position only while the list is
        // unscrolled with every row laid out, as with the short list here.
        list.getChildAt(position).performClick();
        AppHost.deliver();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.deliver();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        AppHost.deliver();
    }

    private static void advance(long millis) {
        // Runs the main-looper tasks that fall due within millis of fake time, so anything the app
        // scheduled for that span fires before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingARowPlaysItFromTheAssets() {
        // Row 1 is the second track; its title shows as "Tone C" and its 5000 ms length as "0:05".
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // After 2500 ms the time reads "0:02", so the seconds are cut off rather than rounded.
        advance(2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(1);
        advance(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // Half a second after pausing, the current time is hidden; after another half second it
        // shows again, which checks both edges of the blink.
        advance(500);
        assertFalse(shown(R.id.time_current));
        advance(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 2000);   // resumed, not restarted
        assertTrue(shown(R.id.pause));
        // Once playback resumes the blink must have stopped, so the time is still visible 500 ms
        // later.
        advance(500);
        assertTrue(shown(R.id.time_current));                // steady again
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        tapRow(0);
        // From row 0, next moves to the second entry, whose asset is track2.wav; previous then
        // returns to the first, track1.wav.
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("track1.wav", service.getCurrentItem().uri);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true and progress 3000, which
        // must end as a seek to 3000 ms shown as "0:03".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        AppHost.deliver();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuResetsTheControls() {
        tapRow(0);
        advance(2000);
        // Stopping after 2 s of play resets the time to "0:00" and the title to the no_track
        // string.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aMediaErrorShowsItsMessageAsTitle() {
        tapRow(1);
        // Raises an error on the current player; the service must stop and the title becomes the
        // error string formatted with the failing track's title.
        player.invokeErrorListener(1, -1004);
        AppHost.deliver();
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.audio_playback_error, "Tone C"), text(R.id.track_title));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Repeat is set to single before the tap, so reaching DURATION restarts the same track.
        menu(R.id.repeat_mode_single);
        tapRow(1);
        advance(DURATION);
        assertEquals("Tone C", text(R.id.track_title));     // the same track again
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Switching to off mid-track: the next end moves from row 1 to row 2, and the end after
        // that, at the last row, stops playback and clears the title.
        menu(R.id.repeat_mode_off);
        advance(DURATION);
        assertEquals("Tone E", text(R.id.track_title));     // on to the next
        advance(DURATION);
        assertTrue(service.isStopped());                    // and no further than the last
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

        // With repeat all, the end of the last row wraps round to row 0 and keeps playing.
        menu(R.id.repeat_mode_all);
        tapRow(2);
        advance(DURATION);
        assertEquals("Tone A", text(R.id.track_title));     // round to the first
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAPlaylistTheServiceLacksLoadsItFirst() {
        // A new service, as the download's autoplay intent starts it, holds no playlist yet.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        // Action and extra names are written out literally here, so they must match the keys
        // AudioService reads.
        Intent play = new Intent("com.fq.orgenpesona.audio.action.PLAY", null, activity, AudioService.class);
        play.putExtra("com.fq.orgenpesona.extra.TRACK_INDEX", 2);
        play.putExtra("com.fq.orgenpesona.extra.PLAYLIST_ID", "Audio377406/playlist_0");
        // The PendingIntent wraps a manager load intent for the playlist file, which the service
        // is expected to fire because it lacks the named playlist.
        play.putExtra("com.fq.orgenpesona.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 7,
                Audio377406_PlaylistManager.createLoadIntent(activity, "Audio377406_playlist.json"), 0));
        // Right after the command the service is still stopped, since the playlist is not loaded
        // yet.
        fresh.onStartCommand(play, 0, 1);
        assertTrue(fresh.isStopped());

        AppHost.deliver();   // the manager's LOAD, then the hand-over
        // Track index 2 of the loaded list maps to track3.wav.
        assertEquals("Audio377406/playlist_0", fresh.getPlaylist().id);
        assertTrue(fresh.isPlaying());
        assertEquals("track3.wav", fresh.getCurrentItem().uri);
    }
}
