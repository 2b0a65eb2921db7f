/*
 * Checks the row context menu entries of Audio377406 for ringtone, notification, alarm and share,
 * from the permission prompts through SetRingtoneService's copy of the track to the system default
 * sound. A small MediaProvider is registered under the media authority and keeps inserted rows in
 * a static map, so tests can look up the row RingtoneManager names as the default. setUp mounts
 * external storage, gives media a fixed length, launches the activity and records the service's
 * RINGTONE_SET and ERROR broadcasts by their last name segment. Helpers answer dialogs and the
 * storage permission request the way the system would, and tearDown stops any local HTTP server a
 * test started.
 */
package com.fq.orgenpesona;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Set as ringtone / notification / alarm sound (Audio377406 + SetRingtoneService) and sharing. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** The phone's media store, as far as the service and RingtoneManager use it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so that every provider instance shares it; setUp clears it before each test. Keys
         * run from 1 in insert order.
         */
        static final Map<Long, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new id is the row count after the put, so the first insert gets 1 and its uri
            // ends in /1; ids stay dense because delete removes nothing.
            rows.put(rows.size() + 1L, values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Audio377406 activity;
    private final List<String> results = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        MediaProvider.rows.clear();
        // Registered under the media authority, so MediaStore content uris used by the service and
        // by RingtoneManager reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Storage starts mounted; one test removes it later to see the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        activity = AppHost.launch().get();
        IntentFilter filter = new IntentFilter("com.fq.orgenpesona.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.fq.orgenpesona.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // The greedy pattern removes everything up to the last dot, so results hold
                // RINGTONE_SET or ERROR.
                results.add(intent.getAction().replaceFirst(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this uid and package; tests pass MODE_ERRORED to
        // refuse it and MODE_ALLOWED to grant it.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private AudioItem item(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Tests change fields of the returned item before picking a menu entry and expect the
        // service to act on those values.
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** The row's context menu entry of the group (1 ringtone, 2 notification, 3 alarm, 4 share). */
    private MenuItem entry(int position, int group) {
        return AppHost.contextEntry(activity, position, group);
    }

    private void select(MenuItem entry) {
        activity.onContextItemSelected(entry);
        AppHost.deliver();
    }

    /** Checks the open dialog asks for `message` and presses its button. */
    private static void answer(String message, int button) {
        // Fails unless the latest dialog is showing with exactly that message; only then is the
        // button pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        AppHost.deliver();
    }

    private void answerStorage(int result) {
        // The last request must have asked for storage alone; on a grant the shadow application
        // gets the permission first, then the result is sent through the activity's result path
        // with the original request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        if (result == PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        }
        Intent answer = new Intent()        // as the system's permission dialog returns it
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        AppHost.deliver();
    }

    /** The default sound of the type is the copy directory/name, registered as that type. */
    private void assertDefault(int type, String directory, String name, byte[] content) throws IOException {
        // The default uri's id selects the provider row; that row's flag for the type must be
        // true, its DATA must be the copy's path in the public folder, and the copy's bytes must
        // equal content.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        ContentValues row = MediaProvider.rows.get(ContentUris.parseId(uri));
        assertTrue(row.getAsBoolean(type == TYPE_RINGTONE ? IS_RINGTONE
                : type == TYPE_NOTIFICATION ? IS_NOTIFICATION : IS_ALARM));
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
    }

    private static byte[] asset(String name) throws IOException {
        // Reads the bundled asset from the source tree, relative to the directory the tests run
        // in.
        return Files.readAllBytes(Paths.get("src/main/assets/audio", name));
    }

    private void assertNothingAssigned() {
        assertTrue(results.isEmpty());
        // No broadcast arrived, and no default is set for any of the three types.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_ALARM));
    }

    @Test
    public void ringtoneAsksWriteSettingsThenStorageThenBecomesTheDefault() throws IOException {
        // With WRITE_SETTINGS refused, the ringtone entry first shows an explanation; OK then
        // opens the system settings screen for this package.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(entry(0, 1));
        answer(activity.getString(R.string.write_settings_permission_request), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.fq.orgenpesona", settings.intent.getDataString());

        // The grant is in place before settings comes back canceled, so the flow goes on according
        // to the app-op rather than the result code, and it next asks for storage.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);  // back key
        answerStorage(PERMISSION_GRANTED);

        // Row 0 is track1.wav, copied into the ringtones folder under its own name.
        assertDefault(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav", asset("track1.wav"));
        assertEquals(Arrays.asList("RINGTONE_SET"), results);
    }

    @Test
    public void notificationAndAlarmGoToTheirFoldersAndWebTracksComeFromTheirUri() throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Port 0 picks a free loopback port; the port actually used is read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] song = "RIFF web song".getBytes();
        server.createContext("/song.wav", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Row 2 becomes a web track, so its file has to be fetched over HTTP and is named after
        // the last path segment, song.wav.
        item(2).uri = base + "/song.wav";
        item(2).trackType = AudioItem.TrackType.URL;

        select(entry(1, 2));
        // Row 1 is the asset track2.wav, which becomes the notification sound.
        assertDefault(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track2.wav", asset("track2.wav"));

        select(entry(2, 3));
        assertDefault(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "song.wav", song);
        // Setting the notification and alarm sounds leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_RINGTONE));

        // A track that cannot be fetched ends in ERROR and leaves the default as it was.
        item(2).uri = base + "/gone.wav";
        select(entry(2, 3));
        assertDefault(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "song.wav", song);
        // Two successful sets, then ERROR for a path the server has no handler for.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "ERROR"), results);
    }

    @Test
    public void liveStreamsMissingStorageAndPhonesWithoutRadioAreRefusedWithAToast() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // A live stream is refused at once, with a toast that names the sound type.
        item(1).trackType = AudioItem.TrackType.LIVE_STREAM;
        select(entry(1, 2));
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // The ringtone entry is fetched while the phone still has a radio; once the type is NONE
        // the entry is no longer offered, and choosing the earlier entry is still refused with a
        // toast.
        MenuItem ringtone = entry(0, 1);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, 1));                     // no ringtone entry any more
        select(ringtone);                            // the one picked before the radio went
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm entry is refused and nothing of any type is assigned.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(entry(0, 3));
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertNothingAssigned();
    }

    @Test
    public void aRefusedPermissionAssignsNothingUntilItIsGranted() throws IOException {
        // Declining the explanation opens no settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(entry(0, 1));
        answer(activity.getString(R.string.write_settings_permission_request), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Returning from settings without the grant ends the flow before any storage request.
        select(entry(0, 1));
        answer(activity.getString(R.string.write_settings_permission_request), AlertDialog.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);       // back without the grant
        assertNull(shadowOf(activity).getLastRequestedPermission());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With write settings allowed, notification goes straight to the storage request; denying
        // it assigns nothing.
        select(entry(0, 2));
        answerStorage(PERMISSION_DENIED);
        assertNothingAssigned();

        // Asked again after a denial, the app explains first; OK asks once more.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(entry(0, 2));
        answer(activity.getString(R.string.file_save_permission_request), AlertDialog.BUTTON_POSITIVE);
        answerStorage(PERMISSION_GRANTED);
        assertDefault(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track1.wav", asset("track1.wav"));
    }

    @Test
    public void shareSendsTheListeningToText() {
        // Sharing row 1 puts the title, then album and year in parentheses, then the uri into one
        // plain-text line.
        AudioItem track = item(1);
        track.album = "Live";
        track.year = "1999";
        track.uri = "https://example.org/c.wav";
        select(entry(1, 4));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Tone C (Live, 1999) https://example.org/c.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // The options menu shares what the player is playing.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        AppHost.deliver();
        // The menu share uses the track now playing, row 0 after the tap, and here its text holds
        // only the title.
        shadowOf(activity).clickMenuItem(R.id.share);
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone A", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
