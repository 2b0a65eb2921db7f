/*
 * Checks Playlist on its own: how moveNext and movePrevious pick the current index under each
 * repeat and shuffle mode, how isSameAs compares two playlists, and how PlaylistLoader writes a
 * playlist to a file and reads it back. The playlist helper builds n asset tracks named t0.mp3
 * upward and uses the same names as titles and descriptions, so a test only has to choose an id
 * and a count.
 */
package com.fq.orgenpesona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The playlist's own rules: moving through it, telling playlists apart, its file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist playlist(String id, int tracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "source");
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        return builder.setTracks(files, files, files, types).build();
    }

    @Test
    public void sequentialMovesFollowTheRepeatMode() {
        Playlist p = playlist("p", 3);
        assertTrue(p.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());           // no current track: the first
        p.setCurrentIndex(2);
        assertFalse(p.moveNext(Playlist.AdvanceReason.TRACK_FINISHED)); // OFF ends at the last
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, moving on from index 2 wraps to 0.
        assertTrue(p.moveNext(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.movePrevious());                   // and round backwards
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertTrue(p.moveNext(Playlist.AdvanceReason.TRACK_FINISHED)); // a finished track stays
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.moveNext(Playlist.AdvanceReason.MANUAL));         // a press moves on
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With OFF, previous at index 0 returns false and leaves the index where it was.
        assertFalse(p.movePrevious());
        assertEquals(0, p.getCurrentIndex());
        // An empty list cannot advance, not even on a press.
        assertFalse(playlist("empty", 0).moveNext(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffledMovesWalkTheShuffleOrder() {
        Playlist p = playlist("p", 5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle must be a permutation of every index; sorting it and comparing with 0 to 4
        // shows that no index is missing or repeated.
        p.shuffle();
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

        // With order 3,0,4,1,2 and current track 0, next takes the following entry, 4; two
        // previous steps then go back through 0 to 3.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(3, 0, 4, 1, 2));
        p.setCurrentIndex(0);
        p.moveNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, p.getCurrentIndex());
        p.movePrevious();
        p.movePrevious();
        assertEquals(3, p.getCurrentIndex());
        assertFalse(p.movePrevious());                  // first in the order, repeat OFF
        // Track 2 is last in the order, so with ALL_TRACKS next wraps to the first entry, 3.
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.moveNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, p.getCurrentIndex());

        p.shuffleOrder = Arrays.asList(1, 0);           // stale order: drawn anew for 5 tracks
        p.moveNext(Playlist.AdvanceReason.MANUAL);
        // An order whose size differs from the item count is replaced before the move.
        assertEquals(5, p.shuffleOrder.size());
    }

    @Test
    public void sameAsMeansTheSameId() {
        // Only ids are compared, so the track count does not matter; a null argument gives false,
        // and two null ids never match, not even each other.
        Playlist a = playlist("Audio377406/playlist_0", 3);
        assertTrue(a.isSameAs(playlist("Audio377406/playlist_0", 1)));
        assertFalse(a.isSameAs(playlist("other", 3)));
        assertFalse(a.isSameAs(null));
        assertFalse(playlist(null, 1).isSameAs(playlist(null, 1)));
    }

    @Test
    public void fileKeepsEveryFieldAndItem() throws Exception {
        // Every optional field is set and all three track types are used, so the round trip covers
        // each field and type.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id1", "src1");
        builder.title = "Title";
        builder.description = "Desc";
        builder.genre = "Genre";
        builder.imageUrl = "http://127.0.0.1/i.png";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.activityClassName = Audio377406.class.getName();
        builder.addTracks(new String[] {"a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1:8000/live"},
                new String[] {"A", "B", "C"}, new String[] {"dA", "dB", "dC"},
                new String[] {"asset", "url", "stream"});
        Playlist p = builder.build();
        // Album, artist and year are set on the built item, since the builder call takes no arrays
        // for them.
        p.items.get(1).album = "Album";
        p.items.get(1).artist = "Artist";
        p.items.get(1).year = "1999";
        p.setCurrentIndex(2);
        // The type strings map to TrackType values: "url" gives URL, and "stream" gives a type
        // whose isLiveStream is true.
        assertEquals(AudioItem.TrackType.URL, p.items.get(1).trackType);
        assertTrue(p.items.get(2).trackType.isLiveStream());

        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        Playlist q = new Playlist(loader, context, (byte) 0);

        assertEquals(Playlist.PlaylistLoader.LoadState.DONE, loader.state);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // Comparing two lists reports every field in one failure message; the trailing 2 checks
        // that the current index survives the file.
        assertEquals(Arrays.asList(p.id, p.name, p.type, p.folder, p.sourceId, p.title,
                        p.description, p.genre, p.imageUrl, p.sourceType, p.shuffleMode,
                        p.repeatMode, p.activityClassName, p.items, p.shuffleOrder, 2),
                Arrays.asList(q.id, q.name, q.type, q.folder, q.sourceId, q.title,
                        q.description, q.genre, q.imageUrl, q.sourceType, q.shuffleMode,
                        q.repeatMode, q.activityClassName, q.items, q.shuffleOrder,
                        q.getCurrentIndex()));
        // After loading, folder is "audio" although the builder never set it, and the loaded list
        // starts in the Stopped state.
        assertEquals("audio", q.folder);
        assertEquals(AudioService.PlaybackState.Stopped, q.playerState);
    }

    @Test
    public void missingAndDamagedFilesFailToLoad() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // A missing file throws FileNotFoundException and leaves the loader FAILED.
            loader.load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, loader.state);
        }
        try (FileOutputStream out = context.openFileOutput("damaged.json", Context.MODE_PRIVATE)) {
            // The JSON stops in the middle of a key inside the first item.
            out.write("{\"timestamp\":1,\"id\":\"p\",\"items\":[{\"ti".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "damaged.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, loader.state);
        }
    }
}
