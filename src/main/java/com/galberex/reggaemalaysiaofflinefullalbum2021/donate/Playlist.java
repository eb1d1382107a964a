/*
 * Holds a playlist's names, image URL and tracks as AudioItems, and nests two helpers that fill
 * one in. PlaylistLoader saves a playlist as one JSON object in an app-private file, with a
 * savedAt timestamp, and reads it back. Its abortMode, step and error fields are volatile, so
 * another thread can poll a load or cancel it. PlaylistBuilder assembles a playlist from parallel
 * arrays; another thread can abort it, and then build returns null.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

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
import java.util.List;

/**
 * A playlist: its id and names, and its tracks.
 */
public class Playlist {

    /**
     * Only the id and name are fixed at construction. The other strings default to empty and the
     * track list starts empty, for the loader or builder to fill.
     */
    public final String playlistId;
    public final String name;
    public String title = "";
    public String description = "";
    public String artist = "";
    public String imageUrl = "";
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String playlistId, String name) {
        this.playlistId = playlistId;
        this.name = name;
    }

    /**
     * Loads a playlist from the app's private file, or saves one to it, as JSON that also holds
     * the time it was saved. A load checks abortMode between its steps.
     */
    public static class PlaylistLoader {

        public enum AbortMode { NONE, CANCEL }

        private enum Step { IDLE, LOADING, PARSING }

        /**
         * Another thread sets CANCEL here. Load checks it after each 8 KiB read and before each
         * track.
         */
        public volatile AbortMode abortMode = AbortMode.NONE;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public volatile long loadedAt;

        private volatile Step step = Step.IDLE;
        private volatile boolean error;
        /**
         * Set by the constructor for saving, or replaced on a parse that completes. It keeps its
         * old value when a load aborts before parsing, hits a JSON error or throws an IOException.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file into memory and decodes it as UTF-8 only after every byte is
         * collected, so a multi-byte character split across two reads still decodes. A missing
         * file makes openFileInput throw FileNotFoundException, which propagates. The finally
         * block returns step to IDLE on every exit.
         */
        public void load(Context context, String fileName) throws IOException {
            try {
                step = Step.LOADING;
                final String text;
                try (InputStream in = context.openFileInput(fileName)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) >= 0 && !isAborted()) {
                        bytes.write(buffer, 0, read);
                    }
                    text = bytes.toString(StandardCharsets.UTF_8.name());
                }
                // An abort during reading returns before parsing, leaving playlist and loadedAt as
                // they were.
                if (isAborted()) {
                    return;
                }
                step = Step.PARSING;
                try {
                    // Every key is required. A missing one makes getString or getLong throw
                    // JSONException, which sets error and leaves playlist unchanged.
                    JSONObject json = new JSONObject(text);
                    Playlist loaded = new Playlist(json.getString("playlistId"), json.getString("name"));
                    loaded.title = json.getString("title");
                    loaded.description = json.getString("description");
                    loaded.artist = json.getString("artist");
                    loaded.imageUrl = json.getString("imageUrl");
                    JSONArray tracks = json.getJSONArray("tracks");
                    for (int i = 0; i < tracks.length() && !isAborted(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        loaded.tracks.add(new AudioItem(track.getString("file"), track.getString("title"),
                                track.getString("description"), track.getString("type")));
                    }
                    loadedAt = json.getLong("savedAt");
                    playlist = loaded;
                } catch (JSONException e) {
                    error = true;
                }
            } finally {
                step = Step.IDLE;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist, so only a loader built with one or after a successful load can save.
         * MODE_PRIVATE replaces any earlier file of that name. The keys written here must match
         * those load reads.
         */
        public void save(Context context, String fileName) throws IOException {
            try {
                JSONObject json = new JSONObject()
                        .put("savedAt", System.currentTimeMillis())
                        .put("playlistId", playlist.playlistId)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("artist", playlist.artist)
                        .put("imageUrl", playlist.imageUrl);
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.fileUrl)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.trackType));
                }
                json.put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                // Wrapping the JSONException means callers of save only deal with IOException.
                throw new IOException(e);
            }
        }

        public boolean isAborted() {
            return abortMode == AbortMode.CANCEL;
        }

        public boolean isLoading() {
            return step == Step.LOADING;
        }

        public boolean isParsing() {
            return step == Step.PARSING;
        }

        public boolean hasError() {
            return error;
        }
    }

    /**
     * Builds a playlist from its id, names and the four arrays of its tracks, one track an index.
     */
    public static class PlaylistBuilder {

        private enum State { PENDING, RUNNING, DONE, ABORTED }

        private final String playlistId;
        private final String name;
        public String title = "";
        public String description = "";
        public String artist = "";
        public String imageUrl = "";

        /**
         * Moves from PENDING to RUNNING to DONE; abort can switch it to ABORTED at any point.
         */
        private volatile State state = State.PENDING;
        /**
         * Empty by default, so build without setTracks makes a playlist with no tracks and never
         * reads the three null arrays.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * The arrays are parallel: index i of each makes track i. The other three must be at least
         * as long as files, or build throws ArrayIndexOutOfBoundsException. They are kept by
         * reference, not copied.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * @return The playlist, or null when the builder was aborted.
         */
        public Playlist build() {
            // Checking and setting under the lock means an abort that comes before this point
            // always yields null.
            synchronized (this) {
                if (state == State.ABORTED) {
                    return null;
                }
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist(playlistId, name);
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            // The volatile state is read on every pass, so an abort from another thread stops the
            // loop early.
            for (int i = 0; i < files.length && state != State.ABORTED; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // This second check makes any abort during the loop, even after the last track, return
            // null rather than a partial playlist.
            synchronized (this) {
                if (state == State.ABORTED) {
                    return null;
                }
                state = State.DONE;
            }
            return playlist;
        }

        public synchronized void abort() {
            state = State.ABORTED;
        }

        public boolean isAborted() {
            return state == State.ABORTED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
