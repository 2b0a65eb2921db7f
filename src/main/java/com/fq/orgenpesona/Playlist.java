package com.fq.orgenpesona;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one list screen with the current track, the shuffle order and the play modes. The
 * activity and AudioService share one instance when they hold the same playlist, so the current
 * index, the shuffle order and the player state are seen on both sides.
 */
public class Playlist {

    public enum PlaylistType {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the playlist moves on: a button press, or the end of the track that was playing. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_FINISHED
    }

    /** Asset tracks are packed in the app's assets under this folder. */
    static final String ASSET_FOLDER = "audio";

    private static Random random;

    public String id;
    public String name;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public String folder;
    public String sourceId;
    public String title;
    public String description;
    public String genre;
    public String imageUrl;
    public PlaylistBuilder.SourceType sourceType;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String activityClassName;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist that loader read from its file. The context and the byte are not used.
     */
    public Playlist(PlaylistLoader loader, Context context, byte unused) {
        Playlist source = loader.playlist;
        this.id = source.id;
        this.name = source.name;
        this.type = source.type;
        this.folder = source.folder;
        this.sourceId = source.sourceId;
        this.title = source.title;
        this.description = source.description;
        this.genre = source.genre;
        this.imageUrl = source.imageUrl;
        this.sourceType = source.sourceType;
        this.shuffleMode = source.shuffleMode;
        this.repeatMode = source.repeatMode;
        this.activityClassName = source.activityClassName;
        this.items = source.items;
        this.shuffleOrder = source.shuffleOrder;
        this.currentIndex = source.currentIndex;
    }

    /** Creates the random generator the shuffle order is drawn from, once. */
    public static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether the playlist is kept in Audio377406_playlist.json through the playlist manager. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio377406_playlist_expandable);
    }

    public int size() {
        return this.items == null ? 0 : this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, or null when index is not in the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    /** Draws a new random order of all indices. */
    public void shuffle() {
        checkInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        this.shuffleOrder = order;
    }

    /** The play order: the shuffle order when shuffling, otherwise 0, 1, 2, ... */
    private List<Integer> playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            if (this.shuffleOrder == null || this.shuffleOrder.size() != size()) {
                shuffle();
            }
            return this.shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A finished track stays current under ONE_TRACK.
     * Past the last track the list starts over unless repeat is OFF; then the current track stays
     * and false is returned. Without a current track the first in play order becomes current.
     *
     * @return whether there is a track to play
     */
    public boolean moveNext(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_FINISHED && this.repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(this.currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(this.currentIndex);
        if (position == -1) {
            this.currentIndex = order.get(0);
        } else if (position + 1 < order.size()) {
            this.currentIndex = order.get(position + 1);
        } else if (this.repeatMode != RepeatMode.OFF) {
            this.currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track the list goes round to
     * the last unless repeat is OFF; then the current track stays and false is returned. Without a
     * current track the first in play order becomes current.
     *
     * @return whether the current track changed or was set
     */
    public boolean movePrevious() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(this.currentIndex);
        if (position == -1) {
            this.currentIndex = order.get(0);
        } else if (position > 0) {
            this.currentIndex = order.get(position - 1);
        } else if (this.repeatMode != RepeatMode.OFF) {
            this.currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /** Whether other is the same playlist, told by its id, though perhaps another instance. */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        return this == other || (this.id != null && this.id.equals(other.id));
    }

    /**
     * Builds a playlist. The activity fills one with the ids and modes; the playlist manager
     * expands one with the tracks of the resource arrays.
     */
    public static class PlaylistBuilder {

        /**
         * RESOURCES: the tracks come from the resource arrays. PENDING and RUNNING: an expander
         * that has not started adding tracks, or is adding them.
         */
        public enum SourceType {
            RESOURCES,
            PENDING,
            RUNNING
        }

        public String id;
        public String sourceId;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public SourceType sourceType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String title;
        public String description;
        public String genre;
        public String imageUrl;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        /** A builder for the activity; the context is not kept. */
        public PlaylistBuilder(Context context) {
            this.sourceType = SourceType.RESOURCES;
        }

        /** An expander for the playlist id, PENDING until tracks are added. */
        public PlaylistBuilder(String id, String sourceId) {
            this.id = id;
            this.sourceId = sourceId;
            this.sourceType = SourceType.PENDING;
        }

        /** Replaces the tracks with those of the four parallel arrays. */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds one track per entry of files, with the title, description and track type at the
         * same index. Stops early when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.sourceType = SourceType.RUNNING;
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                this.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.parse(types[i])));
            }
            this.sourceType = SourceType.RESOURCES;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.title;
            playlist.type = this.type;
            playlist.folder = ASSET_FOLDER;
            playlist.sourceId = this.sourceId;
            playlist.title = this.title;
            playlist.description = this.description;
            playlist.genre = this.genre;
            playlist.imageUrl = this.imageUrl;
            playlist.sourceType = this.sourceType;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.activityClassName = this.activityClassName;
            playlist.items = new ArrayList<>(this.items);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files dir. The player
     * state is not stored: a playlist read back is Stopped until the service says otherwise.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since 1970. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when the file is absent
         * @throws IOException when it cannot be read or is no playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            this.state = LoadState.RUNNING;
            try {
                String text;
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                this.timestamp = json.getLong("timestamp");
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.type = json.isNull("type") ? null : PlaylistType.valueOf(json.getString("type"));
                p.folder = string(json, "folder");
                p.sourceId = string(json, "sourceId");
                p.title = string(json, "title");
                p.description = string(json, "description");
                p.genre = string(json, "genre");
                p.imageUrl = string(json, "imageUrl");
                p.sourceType = json.isNull("sourceType") ? null
                        : PlaylistBuilder.SourceType.valueOf(json.getString("sourceType"));
                p.shuffleMode = json.isNull("shuffleMode") ? null : ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = json.isNull("repeatMode") ? null : RepeatMode.valueOf(json.getString("repeatMode"));
                p.activityClassName = string(json, "activityClassName");
                p.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = string(o, "title");
                    item.description = string(o, "description");
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    item.uri = string(o, "uri");
                    item.trackType = o.isNull("trackType") ? null : AudioItem.TrackType.valueOf(o.getString("trackType"));
                    p.items.add(item);
                }
                if (!json.isNull("shuffleOrder")) {
                    JSONArray order = json.getJSONArray("shuffleOrder");
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                this.playlist = p;
                if (!isCancelled()) {
                    this.state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                this.state = LoadState.FAILED;
                throw new IOException("Damaged playlist file " + filename, e);
            } catch (IOException e) {
                this.state = LoadState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist with the time of saving as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            Playlist p = this.playlist;
            this.state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                this.timestamp = System.currentTimeMillis();
                json.put("timestamp", this.timestamp);
                json.put("id", value(p.id));
                json.put("name", value(p.name));
                json.put("type", value(p.type));
                json.put("folder", value(p.folder));
                json.put("sourceId", value(p.sourceId));
                json.put("title", value(p.title));
                json.put("description", value(p.description));
                json.put("genre", value(p.genre));
                json.put("imageUrl", value(p.imageUrl));
                json.put("sourceType", value(p.sourceType));
                json.put("shuffleMode", value(p.shuffleMode));
                json.put("repeatMode", value(p.repeatMode));
                json.put("activityClassName", value(p.activityClassName));
                json.put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    AudioItem item = p.items.get(i);
                    JSONObject o = new JSONObject();
                    o.put("title", value(item.title));
                    o.put("description", value(item.description));
                    o.put("album", value(item.album));
                    o.put("artist", value(item.artist));
                    o.put("year", value(item.year));
                    o.put("uri", value(item.uri));
                    o.put("trackType", value(item.trackType));
                    items.put(o);
                }
                json.put("items", items);
                if (p.shuffleOrder != null) {
                    JSONArray order = new JSONArray();
                    for (Integer index : p.shuffleOrder) {
                        order.put(index.intValue());
                    }
                    json.put("shuffleOrder", order);
                } else {
                    json.put("shuffleOrder", JSONObject.NULL);
                }
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                this.state = LoadState.DONE;
            } catch (JSONException e) {
                this.state = LoadState.FAILED;
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                this.state = LoadState.FAILED;
                throw e;
            }
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static Object value(Object value) {
            if (value == null) {
                return JSONObject.NULL;
            }
            return value instanceof Enum ? ((Enum<?>) value).name() : value;
        }
    }
}
