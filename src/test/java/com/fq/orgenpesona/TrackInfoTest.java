/*
 * Drives the track info flow against a playlist that setUp saves before launching the activity. A
 * local HTTP server counts hits on /7.html and either drops the request, answers 404 or serves
 * statusPage. Tag values for the asset and web tracks come from ShadowMediaMetadataRetriever
 * entries that tag registers. AsyncTask work goes through an executor that can park tasks in held,
 * which lets tests cancel or recreate the activity while a read is pending. Results are read from
 * the latest dialog's text views, and a hidden view counts as null.
 */
package com.fq.orgenpesona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The track info dialog, opened from a track's context menu on tracks of a playlist the test
 * saves for the app to load: a shipped asset, a missing asset, a web track and two live streams
 * whose server (on 127.0.0.1) answers /7.html with {@link #statusPage}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Adapter positions, matching the order of the tracks in the playlist built in setUp.
     */
    private static final int ASSET = 0, MISSING = 1, WEB = 2, RADIO_A = 3, RADIO_B = 4;

    private HttpServer server;
    /**
     * The server origin, including the port the server was actually given.
     */
    private String base;
    /** The body of /7.html; null answers 404. */
    private volatile String statusPage;
    /** While true, /7.html requests are dropped without an answer. */
    private volatile boolean drop;
    /**
     * Incremented before the drop check, so dropped requests are counted too.
     */
    private volatile int statusRequests;
    /** While true, started info tasks wait in {@link #held} instead of running. */
    private boolean hold;
    private final List<Runnable> held = new ArrayList<>();
    private ActivityController<Audio377406> controller;

    @Before
    public void setUp() throws Exception {
        // When hold is false, background work runs inline on the thread that calls execute.
        // Results still arrive through the main looper, which idle drains.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            if (hold) {
                held.add(r);
            } else {
                r.run();
            }
        });
        // Port 0 lets the system choose a free port. A backlog of 0 selects the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            // statusPage is read once so that one request sees a single value.
            String page = statusPage;
            if (drop) {
                // The connection is closed without response headers, so the client gets no HTTP
                // answer.
                exchange.close();
                return;
            } else if (page == null) {
                // A length of -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The first packaged file name is used, so the ASSET track refers to a file that exists.
        String shipped = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.Audio377406_track_files)[0];
        // The four parallel arrays hold the file, name, description and type of each track. The
        // two streams point at paths with no handler; opening them is counted through hits on
        // /7.html.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio377406/playlist_0", null)
                .setTracks(
                        new String[] {shipped, "missing.wav", base + "/song.mp3", base + "/a", base + "/b"},
                        new String[] {"Tone", "Gone", "Web song", "Radio A", "Radio B"},
                        new String[] {"A shipped tone", "Not packed", "From the web", "Live A", "Live B"},
                        new String[] {"audio", "audio", "url", "stream", "stream"})
                .build();
        // This must run before launch, because the app reads this file when it starts.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(),
                "Audio377406_playlist.json");
        controller = AppHost.launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void assetTrackShowsItsTagsAndSummary() {
        // Maps the asset's file descriptor to the key "asset", so the metadata registered below
        // matches the asset read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tag("asset", "Song", "Singer", "Record", "1999");

        trackInfo(ASSET);

        assertEquals("Song", text(R.id.title_text));
        assertEquals("Album: Record\nArtist: Singer\nYear: 1999", text(R.id.shoutcast_text));
        // The duration of 65000 ms becomes 1:05 and the bitrate of 128000 becomes 128 kbps,
        // followed by a blank line, the tag title and the playlist description.
        assertEquals("1:05, 128 kbps\n\nTitle: Song\nA shipped tone", text(R.id.description_text));
    }

    @Test
    public void webTrackIsReadFromItsUri() {
        tag(base + "/song.mp3", "Web tag", "Web singer", "Web record", "2001");

        trackInfo(WEB);

        assertEquals("Web tag", text(R.id.title_text));
        assertEquals("Album: Web record\nArtist: Web singer\nYear: 2001", text(R.id.shoutcast_text));

        // Without an album tag the description stays.
        tag(base + "/song.mp3", "Web tag", "Web singer", null, "2001");
        trackInfo(WEB);
        assertEquals("1:05, 128 kbps\n\nTitle: Web tag\nFrom the web", text(R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServersStatusPage() {
        // The fields are, in order, current listeners, status, peak, maximum, unique and bitrate,
        // and the remainder is the song title with its commas kept.
        statusPage = "<html><body>12,1,20,100,10,128,Song, with comma</body></html>";

        trackInfo(RADIO_A);

        // The track name, a blank line, then the song title.
        assertEquals("Radio A\n\nSong, with comma", text(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (10 unique)\nPeak listeners: 20\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(R.id.shoutcast_text));
        assertEquals("Live A", text(R.id.description_text));
    }

    @Test
    public void lastingStatusPageFaultsAreNotAskedAgainPassingOnesAre() {
        statusPage = null;
        trackInfo(RADIO_A);
        assertTitleAndDescriptionOnly("Radio A", "Live A");
        trackInfo(RADIO_A);
        assertTitleAndDescriptionOnly("Radio A", "Live A");
        // A 404 is not requested again, so two opens make one request.
        assertEquals(1, statusRequests);

        statusPage = "<html><body>Not a status page</body></html>";
        trackInfo(RADIO_B);
        assertTitleAndDescriptionOnly("Radio B", "Live B");
        trackInfo(RADIO_B);
        // The page that is not in status format adds one request for B, and reopening B asks
        // nothing more.
        assertEquals(2, statusRequests);

        drop = true;
        trackInfo(RADIO_A);
        assertTitleAndDescriptionOnly("Radio A", "Live A");
        int asked = statusRequests;
        trackInfo(RADIO_A);
        // A dropped connection does not stick, so the next open asks the server again.
        assertTrue(statusRequests > asked);
    }

    @Test
    public void statusPageRulesAndErrorCodes() {
        String url = base + "/c";
        // Spaces and tags are stripped, giving current 3, status 0, peak 5, maximum 6, unique 7,
        // bitrate 64 and an empty title.
        assertEquals("3 0 5 6 7 64 []", status(" <html><body> 3 , 0 ,5,6,7,64, </body></html>\n", url));
        // Six fields with no title, or a non-numeric field, gives -3. onError is followed by an
        // empty metadata callback.
        assertEquals("-3 " + url + ", empty", status("1,1,1,1,1,128", url));
        assertEquals("-3 " + url + ", empty", status("1,x,1,1,1,128,Song", url));
        assertEquals("-1 " + url + ", empty", status(null, url));
        // A file URL gives -1 without contacting the server.
        assertEquals("-1 file:///c, empty", status("1,1,1,1,1,128,Song", "file:///c"));
        drop = true;
        // A dropped connection gives -2.
        assertEquals("-2 " + url + ", empty", status("1,1,1,1,1,128,Song", url));
    }

    @Test
    public void missingAssetToastsUnableToFind() {
        trackInfo(MISSING);

        assertEquals("Unable to find the audio track missing.wav", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The wait dialog remains the latest dialog but is dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheRead() {
        // The read stays parked in held, so the wait dialog is still up when it is cancelled.
        hold = true;
        trackInfo(WEB);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);

        wait.cancel();
        idle();

        assertEquals("Getting track info was cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(wait.isShowing());
        // Running the parked read after cancellation must not open an info dialog, so the wait
        // dialog stays the latest one.
        held.forEach(Runnable::run);
        idle();
        assertEquals(wait, ShadowDialog.getLatestDialog());
    }

    @Test
    public void readInProgressAndOpenDialogSurviveRecreation() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tag("asset", "Song", "Singer", "Record", "1999");
        hold = true;
        trackInfo(ASSET);

        // Recreates the activity while the read is still parked.
        controller.recreate();
        AppHost.deliver();
        held.forEach(Runnable::run);
        idle();
        assertEquals("Song", text(R.id.title_text));

        // A second recreation, this time with the info dialog open, must keep its content.
        controller.recreate();
        AppHost.deliver();
        assertEquals("Song", text(R.id.title_text));
        assertEquals("Album: Record\nArtist: Singer\nYear: 1999", text(R.id.shoutcast_text));
    }

    /**
     * Duration and bitrate are fixed for every source. Passing null for album gives a track with
     * no album tag.
     */
    private void tag(String source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
    }

    /** Closes the open dialog, long-presses the row and picks "Track info" from its context menu. */
    private void trackInfo(int position) {
        // The open dialog is cancelled first, so the latest dialog after the long-press is the
        // context menu.
        Dialog open = ShadowDialog.getLatestDialog();
        if (open != null && open.isShowing()) {
            open.cancel();
        }
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Needs the row to be laid out; findViewHolderForAdapterPosition returns null otherwise.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Items are matched by label rather than index, and every match is clicked.
        for (int i = 0; i < menu.getCount(); i++) {
            if (list.getContext().getString(R.string.audio_context_menu_track_info)
                    .equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(null, i, 0);
            }
        }
        // Delivers posted results so that the info dialog or toast exists before the assertions.
        idle();
    }

    /** Runs a StreamMetadataTask on url with /7.html answering page; tells what the listener got. */
    private String status(String page, String url) {
        statusPage = page;
        List<String> got = new ArrayList<>();
        new StreamMetadataTask(new StreamMetadataTask.Listener() {
            @Override
            public void onMetadata(StreamMetadata m) {
                // The identity comparison relies on empty() returning the same instance each time.
                got.add(m == StreamMetadata.empty() ? "empty" : m.currentListeners + " " + m.status + " "
                        + m.peakListeners + " " + m.maxListeners + " " + m.uniqueListeners + " "
                        + m.bitrate + " [" + m.getSongTitle() + "]");
            }

            @Override
            public void onError(String streamUrl, int code) {
                got.add(code + " " + streamUrl);
            }
        }).execute(url);
        idle();
        // Callbacks are joined in the order they arrived, for example "-2 url, empty".
        return String.join(", ", got);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // Asserts the latest dialog is showing. A view that is not VISIBLE reads as null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void assertTitleAndDescriptionOnly(String title, String description) {
        assertEquals(title, text(R.id.title_text));
        // The status view must be hidden when no status was shown.
        assertNull(text(R.id.shoutcast_text));
        assertEquals(description, text(R.id.description_text));
    }
}
