package com.syridex.hikayate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current selection and the play modes that decide how the
 * selection advances. Built from the track arrays by PlaylistBuilder, or read back from the
 * playlist manager's file by PlaylistLoader.
 */
public class Playlist {
    /** Order in which tracks follow each other. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** What happens when a track ends: stop at the last one, repeat it, or wrap to the first. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a playlist came about; AUTOMATIC = made by the app from its track arrays. */
    public enum PlaylistOrigin { AUTOMATIC }

    /** Why the selection advances: MANUAL = the user asked for it, AUTOMATIC = a track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Identity of the playlist; two playlists with the same id are the same playlist. */
    String id;
    /** Name of the playlist. */
    String name;
    /** Texts shown around the list; may be null. */
    String header, description, title, footer;
    /** Folder inside the assets that holds the ASSET tracks. */
    String audioFolder;
    /** How the playlist came about; may be null. */
    PlaylistOrigin origin;
    /** What the tracks were built from; may be null. */
    PlaylistBuilder.SourceType source;
    /** SHUFFLE plays in shuffleOrder, SEQUENTIAL in list order. */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Position of the current item within shuffleOrder; -1 when there is none. */
    int shuffleIndex = -1;
    /** What happens when a track ends; see RepeatMode. */
    RepeatMode repeatMode = RepeatMode.OFF;
    /** How many times the current track has been repeated by RepeatMode.ONE_TRACK. */
    int repeatCount;
    /** The tracks, in list order. */
    List<AudioItem> items = new ArrayList<AudioItem>();
    /** The play order used while shuffling: every item index exactly once. */
    List<Integer> shuffleOrder = new ArrayList<Integer>();
    /** Playback state of the service for this playlist, copied in when handed over. */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Index of the selected item; -1 = none. */
    private int currentIndex = -1;

    /** An empty playlist, for the builder and the loader to fill in. */
    private Playlist() {
    }

    /**
     * Makes the playlist the loader read from its file, or an empty one when it read nothing.
     * The context is not needed: everything comes from the file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = (loader != null) ? loader.playlist : null;
        if (loaded != null) {
            id = loaded.id;
            name = loaded.name;
            header = loaded.header;
            description = loaded.description;
            title = loaded.title;
            footer = loaded.footer;
            audioFolder = loaded.audioFolder;
            origin = loaded.origin;
            source = loaded.source;
            shuffleMode = loaded.shuffleMode;
            shuffleIndex = loaded.shuffleIndex;
            repeatMode = loaded.repeatMode;
            repeatCount = loaded.repeatCount;
            items = new ArrayList<AudioItem>(loaded.items);
            shuffleOrder = new ArrayList<Integer>(loaded.shuffleOrder);
            currentIndex = loaded.currentIndex;
        }
    }

    /**
     * A playlist is expandable when any entry of R.array.Audio606100_track_types is "remote" or
     * "live": its stories then come from outside the app, so the playlist is kept in the playlist
     * manager's file and Refresh can renew it. Otherwise it is built straight from the arrays.
     */
    public static boolean isExpandable(Context context) {
        if (context == null) {
            return false;
        }
        for (String name : context.getResources().getStringArray(R.array.Audio606100_track_types)) {
            TrackType type = TrackType.fromName(name);
            if ((type == TrackType.REMOTE) || (type == TrackType.LIVE_STREAM)) {
                return true;
            }
        }
        return false;
    }

    /** Number of items; 0 when items is null. */
    public int size() {
        return (items != null) ? items.size() : 0;
    }

    /** True when index points at an item of the list. */
    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    /**
     * @return the item at index, or null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the uri of the item at index, or null for an index outside the list.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * @return the index of the selected item, or -1 when none is selected.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * @return the selected item, or null when none is selected.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when index is that of the selected item; false when none is selected. */
    public boolean isCurrentIndex(int index) {
        return (currentIndex != -1) && (index == currentIndex);
    }

    /**
     * Selects the item at index; an index outside the list clears the selection. Moving to
     * another item restarts the repeat count.
     */
    public void setCurrentIndex(int index) {
        int newIndex = isValidIndex(index) ? index : -1;
        if (newIndex != currentIndex) {
            repeatCount = 0;
        }
        currentIndex = newIndex;
        shuffleIndex = shuffleOrder.indexOf(newIndex);
    }

    /**
     * @return true when other is the same playlist (same id), even if its fields differ; false
     * for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && ((other == this) || ((id != null) && id.equals(other.id)));
    }

    /**
     * Makes a new random play order holding every item index once.
     */
    public void shuffle() {
        List<Integer> order = sequence(size());
        Collections.shuffle(order);
        shuffleOrder = order;
        shuffleIndex = order.indexOf(currentIndex);
    }

    /**
     * Moves the selection to the next item of the play order (shuffleOrder while shuffling).
     * MANUAL always moves and wraps at the end. AUTOMATIC keeps the item with
     * RepeatMode.ONE_TRACK, wraps with ALL_TRACKS and stops at the last item with OFF. With no
     * selection the first item of the play order is selected.
     *
     * @return false when the selection did not move: an empty list, or the end with OFF.
     */
    public boolean moveToNext(AdvanceMode mode) {
        int count = size();
        if (count == 0) {
            return false;
        }
        boolean automatic = (mode == AdvanceMode.AUTOMATIC);
        if (automatic && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            repeatCount++;
            return true;
        }
        int next = currentPosition() + 1;
        if (next >= count) {
            if (automatic && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            next = 0;
        }
        setCurrentIndex(indexAt(next));
        return true;
    }

    /**
     * Moves the selection to the previous item of the play order; from the first item, or with no
     * selection, it wraps to the last.
     *
     * @return false only for an empty list.
     */
    public boolean moveToPrevious() {
        int count = size();
        if (count == 0) {
            return false;
        }
        int previous = currentPosition() - 1;
        if (previous < 0) {
            previous = count - 1;
        }
        setCurrentIndex(indexAt(previous));
        return true;
    }

    /** Item index at a position of the play order. */
    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    /** Position of the selected item in the play order; -1 when none is selected. */
    private int currentPosition() {
        if ((shuffleMode != ShuffleMode.SHUFFLE) || (currentIndex == -1)) {
            return currentIndex;
        }
        if ((shuffleIndex >= 0) && (shuffleIndex < shuffleOrder.size())
                && (shuffleOrder.get(shuffleIndex) == currentIndex)) {
            return shuffleIndex;
        }
        // the order was replaced (e.g. copied from another playlist): look the item up
        return shuffleOrder.indexOf(currentIndex);
    }

    /** The indexes 0 to count - 1 in order. */
    private static List<Integer> sequence(int count) {
        List<Integer> order = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). Made from
     * a Context, the playlist's id and name are taken from path; made from (id, name), those are
     * used. Can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        /** What the tracks are built from. */
        public enum SourceType { RESOURCE_ARRAYS }

        /** Progress of the build; CANCELLED stops it. */
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** Id and name for the playlist; null when made from a Context (then taken from path). */
        private final String id;
        /** Name for the playlist; used only with an id, else the name is path. */
        private final String name;
        /** Where the playlist belongs, e.g. "Audio606100/playlist_0". */
        String path;
        /** What the tracks are built from; copied to the playlist, may be null. */
        SourceType source;
        /** How the playlist came about; copied to the playlist, may be null. */
        PlaylistOrigin origin;
        /** Modes for the playlist; null gives SEQUENTIAL and OFF. */
        ShuffleMode shuffleMode;
        /** Repeat mode for the playlist; null gives OFF. */
        RepeatMode repeatMode;
        /** Class name of the activity that owns the playlist. */
        String ownerClassName;
        /** Texts shown around the list, copied to the playlist; may be null. */
        String header, description, title, footer;
        /** Written by cancel() from the main thread, hence volatile. */
        volatile State state = State.PENDING;
        /** The tracks added so far. */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The context is not kept: the tracks come from the arrays handed to setTracks.
         */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        /** Builds the playlist with this id and name. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces the tracks with those of the arrays; see addTracks.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds one track per entry of files, with the title, description and type (a string of
         * R.array.Audio606100_track_types) at the same index; missing entries give null and FILE.
         * Stops early once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            if (files != null) {
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                            TrackType.fromName(at(types, i))));
                }
            }
            return this;
        }

        /**
         * @return the playlist, with no selection and its ASSET tracks in the assets folder
         * "audio"; null when cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : path;
            playlist.name = (id != null) ? name : path;
            playlist.header = header;
            playlist.description = description;
            playlist.title = title;
            playlist.footer = footer;
            playlist.audioFolder = "audio";
            playlist.origin = origin;
            playlist.source = source;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.items = new ArrayList<AudioItem>(items);
            playlist.shuffleOrder = sequence(items.size());
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffleMode = ShuffleMode.SHUFFLE;
                playlist.shuffle();
            }
            state = State.DONE;
            return playlist;
        }

        /** Stops the build: addTracks stops adding and build returns null. Any thread. */
        public void cancel() {
            state = State.CANCELLED;
        }

        /** True once cancel() was called. */
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The entry at index, or null when values is null or too short. */
        private static String at(String[] values, int index) {
            return ((values != null) && (index < values.length)) ? values[index] : null;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder.
     */
    public static class PlaylistLoader {
        /** Progress of a load or save; the manager sets CANCELLED from the main thread. */
        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /** Written from the main thread by the manager, hence volatile. */
        volatile State state = State.PENDING;
        /** When the file was saved, in ms since the epoch. */
        long timestamp;
        /** The playlist to save, or the one last loaded. */
        private Playlist playlist;

        /** A loader for load(); it holds no playlist until one is loaded. */
        public PlaylistLoader() {
        }

        /** A loader for save(), holding the playlist to write. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** True while the state is CANCELLED. */
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist saved in filename. A cancelled load keeps nothing.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when it can't be read or doesn't hold a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); (n != -1) && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = fromJson(json);
                if (!isCancelled()) {
                    playlist = loaded;
                    timestamp = json.getLong("timestamp");
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist given to the constructor to filename, stamped with the current time.
         *
         * @throws IOException when there is no playlist or the file can't be written.
         */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            state = State.RUNNING;
            long now = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Could not write the playlist", e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            timestamp = now;
            state = State.DONE;
        }

        /** The playlist as JSON, stamped with timestamp (ms since the epoch). */
        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("trackType", item.trackType.name()));
            }
            // put() leaves out null values, and text() reads a missing key back as null
            return new JSONObject().put("timestamp", timestamp).put("id", p.id).put("name", p.name)
                    .put("header", p.header).put("description", p.description).put("title", p.title)
                    .put("footer", p.footer).put("audioFolder", p.audioFolder)
                    .put("origin", nameOf(p.origin)).put("source", nameOf(p.source))
                    .put("shuffleMode", nameOf(p.shuffleMode)).put("repeatMode", nameOf(p.repeatMode))
                    .put("repeatCount", p.repeatCount).put("currentIndex", p.currentIndex)
                    .put("shuffleOrder", new JSONArray(p.shuffleOrder)).put("items", items);
        }

        /**
         * The playlist written by toJson. Throws JSONException for a missing required key or a
         * shuffle order that is not one entry per item index.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.header = text(json, "header");
            p.description = text(json, "description");
            p.title = text(json, "title");
            p.footer = text(json, "footer");
            p.audioFolder = text(json, "audioFolder");
            p.origin = enumOf(PlaylistOrigin.class, json, "origin");
            p.source = enumOf(PlaylistBuilder.SourceType.class, json, "source");
            p.shuffleMode = enumOf(ShuffleMode.class, json, "shuffleMode");
            p.repeatMode = enumOf(RepeatMode.class, json, "repeatMode");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                        enumOf(TrackType.class, o, "trackType"));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                p.items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
            if (!p.shuffleOrder.containsAll(sequence(p.items.size())) || (order.length() != p.items.size())) {
                throw new JSONException("The shuffle order does not cover the items");
            }
            p.setCurrentIndex(json.getInt("currentIndex"));
            p.repeatCount = json.getInt("repeatCount");
            return p;
        }

        /** The constant's name, or null for null. */
        private static String nameOf(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }

        /** The string at key, or null when the key is missing or null. */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        /**
         * The constant of type named at key, or null when the key is missing or null; an unknown
         * name throws IllegalArgumentException.
         */
        private static <E extends Enum<E>> E enumOf(Class<E> type, JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
        }
    }
}
