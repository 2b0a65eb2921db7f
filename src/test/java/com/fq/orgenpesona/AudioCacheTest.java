/*
 * Drives the audio cache end to end: each test writes a playlist or cache file, launches the app
 * through AppHost, picks context menu entries on rows and then polls, delivering looper work and
 * started services, until the expected broadcast, status or file appears. A local HttpServer
 * answers audio, HTML and 404 requests, and can hold a slow answer mid-transfer until the release
 * latch opens. Every cache broadcast is recorded in received in arrival order, and last and
 * statuses search that list. The services that AppHost keeps are destroyed by hand in tearDown.
 */
package com.fq.orgenpesona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache through the activity's context menu and AudioCacheService, downloading from a
 * server on 127.0.0.1: downloads and their failures, the cache files, the LRU eviction.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the broadcast actions and extra keys that the service and downloader use.
     */
    private static final String P = "com.fq.orgenpesona.";
    /**
     * Byte count of every audio answer; the tests compare progress extras and file lengths with
     * it.
     */
    private static final int SIZE = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds slow answers between chunks; it opens at most once, in tearDown or when a test lets a
     * download finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ActivityController<Audio377406> controller;
    private Audio377406 activity;

    @Before
    public void setUp() throws IOException {
        for (String name : new String[] {"audio_cache.dat", "Audio377406_cache.dat", "second.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per exchange lets a held slow answer run beside the other requests instead of
        // blocking them.
        server.setExecutor(Executors.newCachedThreadPool());
        // Routing by path: .html gets a 100-byte HTML page, /gone a 404, and anything else SIZE
        // bytes of audio, held between chunks when the path starts with /slow.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.endsWith(".html")) {
                    answer(exchange, 200, "text/html; charset=utf-8", 100, false);
                } else if (path.startsWith("/gone")) {
                    answer(exchange, 404, "text/plain", 10, false);
                } else {
                    answer(exchange, 200, "audio/mpeg", SIZE, path.startsWith("/slow"));
                }
            } catch (IOException | InterruptedException e) {
                // the downloader closed the connection
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a slow handler still waiting between chunks finish, so
        // stop(0) does not leave its thread parked.
        release.countDown();
        server.stop(0);
        if (controller != null) {
            controller.pause().stop().destroy();
            // AppHost keeps the service instance rather than tearing it down with the activity, so
            // its onDestroy is called here.
            AppHost.service(AudioCacheService.class).onDestroy();
        }
    }

    private void answer(HttpExchange exchange, int code, String type, int size, boolean slow)
            throws IOException, InterruptedException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length equals size, so the client sees a complete body only if every chunk
        // is written.
        exchange.sendResponseHeaders(code, size);
        OutputStream out = exchange.getResponseBody();
        // A slow answer sends 1000 bytes every 50 ms until the test releases the rest.
        for (int sent = 0; sent < size; sent += 1000) {
            // The first chunk goes out at once; after that each chunk waits up to 50 ms, so an
            // unreleased 20000-byte answer takes about 19 x 50 = 950 ms, and no time at all once
            // release opens.
            if (slow && sent > 0) {
                release.await(50, TimeUnit.MILLISECONDS);
            }
            // The last chunk is cut to what remains, for example the 100-byte HTML body is one
            // 100-byte write.
            out.write(new byte[Math.min(1000, size - sent)]);
            out.flush();
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Launches the app with a saved playlist of the given web tracks. */
    private void launch(String... urls) throws IOException {
        String[] types = new String[urls.length];
        Arrays.fill(types, "url");
        launch(urls, types);
    }

    /** Launches the app with a saved playlist of the tracks, each of its type (url, asset, stream). */
    private void launch(String[] urls, String[] types) throws IOException {
        // The URLs are passed for each of the builder's first three arrays, and the id and file
        // name are the ones the activity loads at start, so the playlist must be saved before
        // start.
        Playlist playlist = new Playlist.PlaylistBuilder(app).setTracks(urls, urls, urls, types).build();
        playlist.id = "Audio377406/playlist_0";
        new Playlist.PlaylistLoader(playlist).save(app, "Audio377406_playlist.json");
        start();
        // Waiting for the row count and the first row's uri rules out a list still showing tracks
        // from another source.
        waitFor(() -> {
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            return adapter != null && adapter.getItemCount() == urls.length && urls[0].equals(adapter.getItem(0).uri);
        });
    }

    /** Launches the app and records the cache broadcasts (on the host's new broadcast manager). */
    private void start() {
        controller = AppHost.launch();
        activity = controller.get();
        // The receiver is registered after launch, since launch may replace the broadcast manager
        // instance.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "SAVED", "DELETED", "ERROR", "LOADED",
                "ALREADY_IN_CACHE", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // An intent filter only matches intents whose every category it lists, so broadcasts
        // carrying the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Chooses the group's entry from the row's context menu, which must offer it. */
    private void choose(int position, int group) {
        MenuItem entry = AppHost.contextEntry(activity, position, group);
        // Asserting first makes a missing entry fail with the row and group instead of a null
        // passed to the activity.
        assertNotNull("row " + position + " offers group " + group, entry);
        activity.onContextItemSelected(entry);
    }

    /** The groups of the entries that the row's context menu offers, in their order. */
    private List<Integer> groups(int position) {
        Menu menu = AppHost.contextMenu(activity, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private AudioCacheService cache() {
        return AppHost.service(AudioCacheService.class);
    }

    /**
     * Downloads run on other threads, so each round delivers pending looper work and service
     * intents before testing the condition, for up to 15 seconds.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            AppHost.deliver();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The count of broadcasts received so far helps tell a run where nothing arrived
                // from one where the wrong thing did.
                fail("timed out; broadcasts: " + received.size());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last broadcast with the action ending in name for key (FROM_URI or FILE), or null. */
    private Intent last(String name, String key) {
        // Searching from the end returns the latest match; a null key accepts any intent with the
        // action.
        for (int i = received.size() - 1; i >= 0; i--) {
            Intent intent = received.get(i);
            if (intent.getAction().endsWith(name) && (key == null
                    || key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))
                    || key.equals(intent.getStringExtra(P + "extra.FILE")))) {
                return intent;
            }
        }
        return null;
    }

    private List<String> statuses(String key) {
        List<String> list = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the order of receipt, so a test can assert the whole sequence of states a key
            // went through.
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                list.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return list;
    }

    private String downloadedPath(String key) {
        waitFor(() -> last("AudioCache.broadcast.DOWNLOADED", key) != null);
        return last("AudioCache.broadcast.DOWNLOADED", key).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    @Test
    public void downloadPlaysAndIsKeptUntilDeletedOrEvicted() throws IOException {
        String a = url("a.mp3");
        String b = url("b.mp3");
        // A duration of 1000 ms and no preparation delay let the shadow player prepare the track
        // once it is downloaded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(a)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        launch(a, b);

        // Entry 11 downloads the row and then plays it, which the status sequence, the file and
        // the player's current item all show.
        choose(0, 11);   // download, then play
        String pathA = downloadedPath(a);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a));
        Intent progress = last("FileDownloader.broadcast.PROGRESS", a);
        assertEquals(SIZE, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(SIZE, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(pathA.startsWith(cache().getCacheDirectory() + "/"));
        assertEquals(SIZE, new File(pathA).length());
        AudioService player = AppHost.service(AudioService.class);
        waitFor(() -> player.isPlaying());
        assertEquals(a, player.getCurrentItem().uri);
        waitFor(() -> last("AudioCache.broadcast.SAVED", null) != null);
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(saved.isDownloaded(a));
        assertEquals(pathA, saved.getPath(a));

        // Entry 12 on a row already downloaded must answer ALREADY_IN_CACHE rather than start a
        // second download.
        choose(0, 12);   // again: it is there
        waitFor(() -> last("ALREADY_IN_CACHE", a) != null);
        choose(1, 12);
        String pathB = downloadedPath(b);
        assertNotEquals(pathA, pathB);
        assertTrue(shadowOf(cache()).isForegroundStopped());   // the one in the cache counts for none

        // Entry 19 removes both the file and the entry, so the cache no longer knows a.
        choose(0, 19);   // delete the download
        waitFor(() -> last("AudioCache.broadcast.DELETED", a) != null);
        assertFalse(new File(pathA).exists());
        assertFalse(cache().hasEntry(a));

        // b is now the least recently used entry: 1024 new ones push it out with its file.
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) {
            cache().setStatus("key" + i, CacheItem.CacheState.NONE);
        }
        waitFor(() -> last("AudioCache.broadcast.DELETED", b) != null);
        assertFalse(new File(pathB).exists());
        assertFalse(cache().isCached(b));
    }

    @Test
    public void eachRowOffersWhatItsHandlersActOn() throws IOException {
        // A provider for every source lets any track type prepare, whichever row is played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        launch(new String[] {url("web.mp3"), "track1.wav", url("live")}, new String[] {"url", "asset", "stream"});
        // Only the web track offers 11 and 12, the download entries; the asset and stream rows
        // share the same shorter list.
        assertEquals(Arrays.asList(6, 14, 18, 11, 12, 1, 2, 3, 4), groups(0));
        assertEquals(Arrays.asList(6, 14, 1, 2, 3, 4), groups(1));
        assertEquals(Arrays.asList(6, 14, 1, 2, 3, 4), groups(2));

        // The current track also offers pause, stop and rewind, and each acts on the player.
        AudioService player = AppHost.service(AudioService.class);
        // Playing row 1 adds 16 and 17 to its menu and leaves row 2 unchanged, so the extra
        // entries follow the current track only.
        choose(1, 14);
        AppHost.deliver();
        assertTrue(player.isPlaying());
        assertEquals(Arrays.asList(6, 14, 16, 17, 18, 1, 2, 3, 4), groups(1));
        assertEquals(Arrays.asList(6, 14, 1, 2, 3, 4), groups(2));
        choose(1, 16);
        AppHost.deliver();
        assertTrue(player.isPaused());
        choose(1, 17);
        AppHost.deliver();
        assertTrue(player.isStopped());
    }

    @Test
    public void htmlAnswerAndHttpErrorFailAndCancelStopsMidDownload() throws IOException {
        String page = url("page.html");
        String gone = url("gone.mp3");
        String slow = url("slow.mp3");
        launch(page, gone, slow);

        // The HTML page and the 404 must each end in ERROR with a message and leave no file at the
        // path the cache assigned them.
        choose(0, 12);
        choose(1, 12);
        for (String key : new String[] {page, gone}) {
            waitFor(() -> statuses(key).contains("ERROR"));
            assertNotNull(last("FileDownloader.broadcast.ERROR", key).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            assertFalse(new File(cache().getPath(key)).exists());
        }

        choose(2, 12);
        // Waiting for the first progress broadcast makes sure the cancel lands mid-transfer, while
        // the latch still holds the rest of the body.
        waitFor(() -> last("FileDownloader.broadcast.PROGRESS", slow) != null);
        choose(2, 13);   // cancel
        waitFor(() -> statuses(slow).contains("CANCELLED"));
        assertFalse(new File(cache().getPath(slow)).exists());
        // CANCELLED alone is not enough: a download that still completed would also have sent
        // DOWNLOADED.
        assertFalse(statuses(slow).contains("DOWNLOADED"));
    }

    @Test
    public void cacheFilesMergeLoadAndReportMissing() throws IOException {
        String legacy = "http://example.invalid/legacy.mp3";
        // A cache file written under the old name before start, with one downloaded entry, is what
        // the service is expected to merge.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        old.setPath(legacy, "/sdcard/legacy.mp3");
        old.setDownloaded(legacy, true);
        AudioCacheSaver.write(app, "Audio377406_cache.dat", old);
        start();

        // The old cache file is folded into audio_cache.dat and deleted.
        waitFor(() -> !app.getFileStreamPath("Audio377406_cache.dat").exists());
        assertTrue(cache().hasEntry(legacy));
        // After the merge the old file is gone, and loading it by name reports it as not found.
        assertTrue(AudioCacheService.isNotFound(app, "Audio377406_cache.dat"));
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        waitFor(() -> last("AudioCache.broadcast.SAVED", null) != null);
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isDownloaded(legacy));

        // LOAD_CACHE reads the file back, here with an entry written beside the service.
        AudioCacheMap file = AudioCacheLoader.read(app, "audio_cache.dat");
        file.setStatus("http://example.invalid/new.mp3", CacheItem.CacheState.QUEUED);
        AudioCacheSaver.write(app, "audio_cache.dat", file);
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat"));
        waitFor(() -> last("AudioCache.broadcast.LOADED", null) != null);
        assertTrue(cache().isCached("http://example.invalid/new.mp3"));
        assertTrue(cache().hasEntry(legacy));

        // LOAD_CACHE of another file loads it under its own name, and so does a second one.
        AudioCacheSaver.write(app, "second.dat", file);
        for (int i = 0; i < 2; i++) {
            // Clearing received each round means the LOADED found is from this load; the assertion
            // right after deliver relies on the load finishing within that delivery.
            received.clear();
            app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, "second.dat"));
            AppHost.deliver();
            assertEquals("second.dat", last("AudioCache.broadcast.LOADED", null).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        }
        assertTrue(AudioCacheService.getCache("second.dat").contains("http://example.invalid/new.mp3"));

        received.clear();
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "missing.dat"));
        // A file that does not exist yields both the cache error and the loader's FILE_NOT_FOUND
        // broadcast.
        waitFor(() -> last("AudioCache.broadcast.ERROR", null) != null);
        assertNotNull(last("AudioCacheLoader.broadcast.FILE_NOT_FOUND", null));
    }

    @Test
    public void downloadFinishedForAnotherCacheIsRecordedInItsFile() throws IOException {
        String slow = url("slow.mp3");
        launch(slow);
        choose(0, 12);
        waitFor(() -> last("FileDownloader.broadcast.PROGRESS", slow) != null);
        // Switching caches mid-download checks that the finished download is recorded in
        // audio_cache.dat, where it started, and not in the cache now selected.
        cache().selectCache("second.dat", false);       // another cache while it downloads
        release.countDown();

        String path = downloadedPath(slow);
        AudioCacheMap first = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(first.isDownloaded(slow));
        assertEquals(path, first.getPath(slow));
        assertEquals(SIZE, new File(path).length());
        assertFalse(cache().isCached(slow));
    }

    @Test
    public void syncOnStartMatchesTheDownloadMarksToTheFiles() throws IOException {
        // Mounted storage is set before the map is built, since its directory is used for the
        // files created below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String kept = url("kept.mp3");
        String lost = url("lost.mp3");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        File file = new File(map.getDirectory(), "kept.mp3");
        file.getParentFile().mkdirs();
        // An empty file is enough: the sync only needs the kept path to exist.
        new FileOutputStream(file).close();
        map.setPath(kept, file.getPath());
        map.setStatus(kept, CacheItem.CacheState.DOWNLOADED);   // its file is there: pinned
        map.setPath(lost, new File(map.getDirectory(), "lost.mp3").getPath());
        map.setDownloaded(lost, true);                           // its file is gone: unpinned
        AudioCacheSaver.write(app, "audio_cache.dat", map);
        launch(kept, lost);
        // Leaving and returning to the activity starts the sync, which keeps the pinned entry
        // whose file exists and drops the one whose file is gone.
        controller.pause().stop().restart().resume();            // back to the app: a sync runs
        waitFor(() -> cache().hasEntry(kept) && !cache().hasEntry(lost));
    }
}
