/*
 * Launches the list activity repeatedly and checks how it and Audio377406_PlaylistManager load,
 * rebuild, save and share the playlist with its shuffle and repeat settings. The @Before method
 * resets process state and registers a local receiver for the manager's five broadcast actions,
 * recording each one as ACTION:STATUS in events, so tests can assert the exact order of
 * broadcasts. quit tears an activity down, drains pending work and clears the manager's current
 * playlist, so the next launch acts like a cold start and has to read the saved file. Helpers read
 * the activity's private playlist and color fields by reflection and read the saved file back with
 * Playlist.PlaylistLoader.
 */
package com.fq.orgenpesona;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The list screen and the playlist manager as the app joins them, from its start. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the saved playlist file in app storage; the activity, readFile and the tests that
     * overwrite the file all use it.
     */
    private static final String FILE = "Audio377406_playlist.json";
    /**
     * Prefix of the manager's action names; broadcast actions add "broadcast." after it, and the
     * receiver strips both again.
     */
    private static final String PREFIX = "com.fq.orgenpesona.Audio377406.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Each manager broadcast as "ACTION:STATUS", the stored status where it carries none. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        // A new process: no playlist kept, no receivers left from activities of earlier tests.
        AppHost.newProcess();
        // Only these five actions are caught, so any other manager broadcast never shows up in
        // events.
        IntentFilter filter = new IntentFilter();
        for (String a : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + a);
        }
        // Lets intents that carry the default category still match; an intent with a category the
        // filter lacks would not be delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When STATUS is absent, the manager's stored status is read at receive time
                // instead, so each entry shows the status as it stood when the broadcast arrived.
                String status = intent.getStringExtra("com.fq.orgenpesona.PlaylistManager.extra.STATUS");
                // PREFIX.length() + 10 skips PREFIX plus "broadcast." (10 characters), so an
                // action ending in broadcast.PLAYLIST_SAVED is recorded as PLAYLIST_SAVED.
                events.add(intent.getAction().substring(PREFIX.length() + 10) + ":"
                        + (status != null ? status : Audio377406_PlaylistManager.getStatus(app)));
            }
        }, filter);
    }

    private void quit(ActivityController<Audio377406> controller) {
        // Pending work from the teardown is delivered before events is cleared, so its broadcasts
        // do not leak into the next launch's list; the null playlist then makes the next launch
        // look for the file.
        controller.pause().stop().destroy();
        AppHost.deliver();
        events.clear();
        Audio377406_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Playlist playlistOf(Audio377406 activity) {
        // Reads the activity's private field named playlist.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    private Playlist readFile() throws Exception {
        // Builds a Playlist from what the loader read from FILE, separate from the one the
        // activity holds.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        return new Playlist(loader, app, (byte) 0);
    }

    private static Menu menuOf(Audio377406 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Returns the adapter position of the activated row, or -1 when none is activated; if several
     * are, the last in child order wins. Pending work is drained first so the selection a click
     * set is in the views.
     */
    private static int activatedRow(Audio377406 activity) {
        AppHost.deliver();
        RecyclerView list = activity.findViewById(R.id.recycler);
        int found = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                found = list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return found;
    }

    @Test
    public void firstStartExpandsAndSavesThenTheNextStartLoadsTheFile() throws Exception {
        ActivityController<Audio377406> c = AppHost.launch();
        // A cold start with no file gives not-loaded, then expanded, then saved, and three items
        // reach both the file and the list.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED:SAVED", "PLAYLIST_SAVED:SAVED"), events);
        assertEquals(3, readFile().size());
        assertEquals(3, ((RecyclerView) c.get().findViewById(R.id.recycler)).getChildCount());
        quit(c);

        c = AppHost.launch();
        // The second launch reads the file as FRESH, yet it still saves once.
        assertEquals(asList("PLAYLIST_LOADED:FRESH", "PLAYLIST_SAVED:SAVED"), events);
        assertEquals(3, ((RecyclerView) c.get().findViewById(R.id.recycler)).getChildCount());
        assertEquals("Tone A", playlistOf(c.get()).getItem(0).title);
    }

    @Test
    public void staleAndDamagedFilesAreRebuiltFromTheArrays() throws Exception {
        // A one-item list is written first, so a later list of three items proves it was rebuilt
        // rather than read.
        Playlist.PlaylistBuilder old = new Playlist.PlaylistBuilder("Audio377406/playlist_0", null);
        new Playlist.PlaylistLoader(old.setTracks(new String[] {"old.wav"}, new String[] {"Old"},
                new String[] {""}, new String[] {"asset"}).build()).save(app, FILE);
        JSONObject json = new JSONObject(new Scanner(app.openFileInput(FILE), "UTF-8").useDelimiter("\\A").next());
        // 25 * 60 * 60 * 1000 = 90,000,000 ms, a timestamp 25 hours in the past, old enough for
        // the manager to report STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        // The second content stops in the middle of an object, so reading it fails and is reported
        // as ERROR_LOADING.
        String[] files = {json.toString(), "{\"timestamp\":1,\"items\":[{"};
        String[] reasons = {"STALE", "ERROR_LOADING"};
        for (int i = 0; i < files.length; i++) {
            try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
                out.write(files[i].getBytes("UTF-8"));
            }
            long start = System.currentTimeMillis();
            ActivityController<Audio377406> c = AppHost.launch();
            assertEquals(asList("PLAYLIST_NOT_LOADED:" + reasons[i], "PLAYLIST_EXPANDED:SAVED", "PLAYLIST_SAVED:SAVED"), events);
            assertEquals(3, playlistOf(c.get()).size());
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, FILE);
            // The saved timestamp must not be earlier than the launch, which shows the file was
            // rewritten rather than kept.
            assertTrue(loader.timestamp >= start);
            quit(c);
        }
    }

    @Test
    public void shuffleButtonTogglesSharesItsOrderAndIsKeptOverARestart() throws Exception {
        ActivityController<Audio377406> c = AppHost.launch();
        Audio377406 a = c.get();
        Playlist mine = playlistOf(a);
        // A second Playlist object read from the same file is given to the service, so the test
        // can check that a shuffle reaches the service's list and not only the activity's.
        Playlist serviceCopy = readFile();      // the service holds its own copy of this list
        AppHost.service(AudioService.class).setPlaylist(serviceCopy);
        ImageView button = a.findViewById(R.id.indicator_shuffle);
        // accentColor is read by reflection; the shuffle button tinted with it in SRC_IN mode is
        // how "on" is shown.
        int accent = ReflectionHelpers.getField(a, "accentColor");

        button.performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), button.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, mine.shuffleMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, serviceCopy.shuffleMode);
        assertEquals(3, mine.shuffleOrder.size());
        // The two orders must be equal in content but not the same list instance.
        assertEquals(mine.shuffleOrder, serviceCopy.shuffleOrder);
        assertNotSame(mine.shuffleOrder, serviceCopy.shuffleOrder);
        quit(c);

        a = AppHost.launch().get();
        // Shuffle is still on after quit and a relaunch, so the mode went into the file and was
        // read back.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlistOf(a).shuffleMode);
        button = a.findViewById(R.id.indicator_shuffle);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), button.getColorFilter());
        button.performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlistOf(a).shuffleMode);
        // tintColor is the tint the button must show once shuffle is off.
        int tint = ReflectionHelpers.getField(a, "tintColor");
        assertEquals(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN), button.getColorFilter());
    }

    @Test
    public void repeatButtonCyclesAndTheMenuSetsAndShowsTheModes() {
        Audio377406 a = AppHost.launch().get();
        // Three presses starting from OFF give ONE_TRACK, ALL_TRACKS and then OFF again; each step
        // is checked in the toast, the activity's playlist, the service and the stored preference.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playlistOf(a).repeatMode);
            assertEquals(modes[i], AppHost.service(AudioService.class).getRepeatMode());
            // The preference file name and key are literal, so they must match what the activity
            // writes.
            assertEquals(modes[i].name(), a.getSharedPreferences("com.fq.orgenpesona.AudioActivity", 0)
                    .getString("REPEAT_MODE", null));
        }

        Menu menu = menuOf(a);
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        // Called directly to refresh the check marks from the playlist's modes, as the framework
        // does before it shows the menu.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlistOf(a).shuffleMode);
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlistOf(a).repeatMode);
    }

    @Test
    public void refreshShowsProgressUntilTheRebuiltListArrives() {
        Audio377406 a = AppHost.launch().get();
        events.clear();
        MenuItem refresh = menuOf(a).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // Selecting refresh expands the item's action view to show progress; once the expand and
        // save broadcasts arrive it must collapse again.
        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        AppHost.deliver();
        assertEquals(asList("PLAYLIST_EXPANDED:SAVED", "PLAYLIST_SAVED:SAVED"), events);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void cancelStopsARefreshOrALoadAndTheProgressEnds() throws Exception {
        Audio377406 a = AppHost.launch().get();
        events.clear();
        MenuItem refresh = menuOf(a).findItem(R.id.refresh);
        a.onOptionsItemSelected(refresh);
        // Takes the expand intent that the refresh started, so the test can run it by hand.
        Intent expand = shadowOf(app).getNextStartedService();
        Intent load = Audio377406_PlaylistManager.createLoadIntent(app, FILE);
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Audio377406_PlaylistManager.class);
        for (Intent work : asList(expand, load)) {
            // A fresh manager is built for each piece of work, and CANCEL goes through
            // onStartCommand before handleIntent runs the work, so the cancel is seen before the
            // work starts.
            IntentServiceController<Audio377406_PlaylistManager> manager =
                    Robolectric.buildIntentService(Audio377406_PlaylistManager.class, work).create();
            manager.get().onStartCommand(cancel, 0, 1);
            manager.handleIntent();
            AppHost.deliver();
        }
        // A cancel before the expand began is told as CANCELLED_EXPANDING, then ERROR_EXPANDING,
        // which ends the refresh progress.
        assertEquals(asList("ERROR:CANCELLED_EXPANDING", "ERROR:ERROR_EXPANDING"), events.subList(0, 2));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("ERROR:CANCELLED_LOADING", events.get(events.size() - 1));
        // Every recorded event must be an ERROR; the event text is the failure message.
        for (String event : events) {
            assertTrue(event, event.startsWith("ERROR:"));   // nothing expanded or saved
        }
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWhenTheServicePlaysAnotherList() {
        Audio377406 a = AppHost.launch().get();
        // The service is given an unrelated, empty list, so its list differs from the activity's
        // and the test checks that the activity moves its own selection.
        AppHost.service(AudioService.class).setPlaylist(
                new Playlist.PlaylistBuilder("other", null).build());
        // With nothing selected yet, next selects row 0.
        a.findViewById(R.id.next).performClick();
        assertEquals(0, activatedRow(a));
        a.findViewById(R.id.next).performClick();
        assertEquals(1, activatedRow(a));
        a.findViewById(R.id.prev).performClick();
        assertEquals(0, activatedRow(a));

        a.findViewById(R.id.indicator_shuffle).performClick();
        // With the order fixed at 2,0,1, next from row 0 goes to 1, and two previous steps from 1
        // go to 0 and then 2.
        playlistOf(a).shuffleOrder = new ArrayList<>(asList(2, 0, 1));
        a.findViewById(R.id.next).performClick();
        assertEquals(1, activatedRow(a));
        a.findViewById(R.id.prev).performClick();
        a.findViewById(R.id.prev).performClick();
        assertEquals(2, activatedRow(a));
    }
}
