package com.cydevia.lagudadali;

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

/**
 * A list of tracks with the player's place in it (position is the current index, -1 for none),
 * its playback order and repeat mode. It is built by a PlaylistExpander and kept on disk as a
 * PlaylistFile.
 */
public class Playlist {

    public enum UpdateMode { AUTOMATIC }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Who moves on: the user (next button) or the end of a track. */
    public enum NavigationSource { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String assetFolder;
    public String ownerId;
    public String ownerName;
    public int trackCount;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public int position = -1;
    public long lastModified;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes, the order SHUFFLE plays them in. */
    public List<Integer> shuffleOrder;

    Playlist() {
    }

    /** Builds the playlist that a loaded file holds. */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        assetFolder = json.optString("assetFolder", null);
        ownerId = json.optString("ownerId", null);
        ownerName = json.optString("ownerName", null);
        trackCount = json.optInt("trackCount");
        updateMode = UpdateMode.valueOf(json.optString("updateMode", updateMode.name()));
        playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", playbackOrder.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        position = json.optInt("position", -1);
        lastModified = json.optLong("lastModified");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject entry = array.optJSONObject(i);
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = entry.optString("uri", null);
            builder.title = entry.optString("title", null);
            builder.description = entry.optString("description", null);
            builder.type = AudioItem.TrackType.valueOf(entry.optString("type", builder.type.name()));
            items.add(builder.build());
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                shuffleOrder.add(array.optInt(i));
            }
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("assetFolder", assetFolder);
        json.put("ownerId", ownerId).put("ownerName", ownerName).put("trackCount", trackCount);
        json.put("updateMode", updateMode.name()).put("playbackOrder", playbackOrder.name());
        json.put("repeatMode", repeatMode.name()).put("position", position).put("lastModified", lastModified);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name()));
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * True when the app's playlist arrays hold a remote file or a live stream: such a list is
     * kept in a file and expanded again when it gets old.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio499874_track_types)) {
            if (AudioItem.TrackType.valueOf(type) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Nothing needs preparing: playlists compare field by field and AudioItem by equals. */
    public static void prepareCompare() {
    }

    /** True for the same list (same id and name), whatever its contents. */
    public boolean matches(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    private static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public int size() {
        return (items == null) ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key of a track in the download cache: its uri. */
    public String getEntry(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(int index) {
        position = index;
    }

    public boolean isCurrentIndex(int index) {
        return position == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    /** Makes a new random order of all the tracks. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); ++i) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    private boolean isShuffled() {
        if (playbackOrder != PlaybackOrder.SHUFFLE) { return false; }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /** The step of an index in the playing order, -1 for none. */
    private int stepOf(int index) {
        if (isShuffled()) { return shuffleOrder.indexOf(index); }
        return isValidIndex(index) ? index : -1;
    }

    private int indexAt(int step) {
        return isShuffled() ? shuffleOrder.get(step) : step;
    }

    /**
     * Moves to the next track in the playing order. At the end of a track ONE_TRACK stays on it,
     * and past the last one OFF stops (returns false); otherwise the order wraps round.
     */
    public boolean next(NavigationSource source) {
        int count = size();
        if (count == 0) { return false; }
        boolean automatic = (source == NavigationSource.AUTOMATIC);
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return true;
        }
        int step = stepOf(position) + 1;
        if (step >= count) {
            if (automatic && repeatMode == RepeatMode.OFF) { return false; }
            step = 0;
        }
        position = indexAt(step);
        return true;
    }

    /** Moves to the previous track; before the first one only ALL_TRACKS wraps round. */
    public boolean previous() {
        int count = size();
        if (count == 0) { return false; }
        int step = stepOf(position) - 1;
        if (step < 0) {
            step = (repeatMode == RepeatMode.ALL_TRACKS) ? count - 1 : 0;
        }
        position = indexAt(step);
        return true;
    }

    /** Builds a playlist, from the four parallel resource arrays when expand is called. */
    public static class PlaylistExpander {

        public enum ExpansionState { PENDING, RUNNING, STARTED, FINISHED, CANCELLED }

        public volatile ExpansionState state = ExpansionState.PENDING;
        public String id;
        public String name;
        /** When null, the assets are looked for in the folder the playlist is named after. */
        public String assetFolder;
        public String ownerId;
        public String ownerName;
        public int trackCount;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;

        /** A playlist owned by this app. */
        public PlaylistExpander(Context context) {
            ownerId = context.getPackageName();
            ownerName = context.getString(R.string.app_name);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        private synchronized boolean moveTo(ExpansionState next) {
            if (state == ExpansionState.CANCELLED) { return false; }
            state = next;
            return true;
        }

        /**
         * Index i of each array describes one track. If an array is missing or the lengths
         * differ, there are no tracks; a cancel stops the expansion where it is.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!moveTo(ExpansionState.RUNNING)) { return this; }
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length
                    && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int which = 0; which < files.length; ++which) {
                    if (isCancelled()) { return this; }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[which];
                    builder.title = titles[which];
                    builder.description = descriptions[which];
                    builder.type = AudioItem.TrackType.valueOf(types[which]);
                    items.add(builder.build());
                }
                trackCount = files.length;
            }
            timestamp = System.currentTimeMillis();
            moveTo(ExpansionState.FINISHED);
            return this;
        }

        public synchronized void cancel() {
            state = ExpansionState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpansionState.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.assetFolder = (assetFolder != null) ? assetFolder : name;
            playlist.ownerId = ownerId;
            playlist.ownerName = ownerName;
            playlist.trackCount = trackCount;
            playlist.updateMode = updateMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.lastModified = timestamp;
            if (items != null) {
                playlist.items.addAll(items);
            }
            if (playbackOrder == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** A playlist kept as JSON in the app's files dir, with the time it was saved. */
    public static class PlaylistFile {

        public enum FileState { OPEN, READING, CLOSED, INVALID }

        public volatile FileState state = FileState.OPEN;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;
        JSONObject json;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True once the file was read to the end and holds a playlist (OPEN). One that holds no
         * playlist is INVALID, one closed (by the manager's CANCEL or onDestroy) during the load
         * CLOSED. A missing file throws FileNotFoundException.
         */
        public boolean isLoaded() {
            return (json != null) && (state == FileState.OPEN);
        }

        private synchronized boolean moveTo(FileState next) {
            if (state == FileState.CLOSED) { return false; }
            state = next;
            return true;
        }

        public void load(Context context, String filename) throws IOException {
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (moveTo(FileState.READING) && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
            finally {
                in.close();
            }
            if (state == FileState.CLOSED) { return; }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                moveTo(FileState.OPEN);
            }
            catch (JSONException e) {
                moveTo(FileState.INVALID);
            }
        }

        public void save(Context context, String filename) throws IOException {
            try {
                timestamp = System.currentTimeMillis();
                json = playlist.toJson().put("timestamp", timestamp);
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
        }
    }
}
