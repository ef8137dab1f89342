/*
 * Holds a playlist's metadata and its ordered tracks, and offers two ways to get one. PlaylistFile
 * stores it as JSON together with a write time in an app-private file and reads it back.
 * PlaylistExpander builds a fresh one from parallel string arrays. Both move through the same
 * State values: PENDING, then RUNNING, then FINISHED. Either can be cancelled from another thread
 * and notices at its next check. PlaylistFile can also end FAILED, which callers must check,
 * because open does not throw for malformed content.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public String infoUrl;
    /**
     * Defaults to 0, and is saved and restored as an int.
     */
    public int version;
    /**
     * Final, so callers fill this list rather than replacing it; fromJson and build add tracks in
     * order.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from one of the app's private files, or writes one to it. The file holds
     * the playlist as JSON, together with the time at which it was written.
     */
    public static class PlaylistFile {
        /**
         * Also used by PlaylistExpander for its own state.
         */
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * The services set this to CANCELLED from the main thread while the file is read.
         */
        public volatile State state = State.PENDING;
        /**
         * The time at which the playlist read by open was written, in milliseconds.
         */
        public long timestamp;
        /**
         * Null for a PlaylistFile made with the no-argument constructor until an open succeeds.
         */
        private Playlist playlist;

        /**
         * Use this form with open to read a stored playlist.
         */
        public PlaylistFile() {
        }

        /**
         * Use this form with write to store the given playlist.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist in the named file. Content that is not a playlist leaves this task
         * failed; a cancel while it reads leaves it cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file can't be read.
         */
        public void open(Context context, String name) throws IOException {
            // A cancel before the start leaves the state CANCELLED and returns without throwing.
            if (isCancelled()) return;
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            // A missing file throws FileNotFoundException from openFileInput, which this catch
            // turns into FAILED before rethrowing.
            try (Reader reader = new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // Cancel is checked before each read, and the loop ends when read returns -1 at
                // end of file.
                for (int n; !isCancelled() && (n = reader.read(buffer)) > 0; ) {
                    text.append(buffer, 0, n);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // After a cancel, nothing is parsed, and the playlist and timestamp keep their
            // previous values.
            if (isCancelled()) return;
            try {
                JSONObject json = new JSONObject(text.toString());
                // Set before the playlist is parsed, so content whose playlist fails to parse can
                // still change timestamp while the state becomes FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = State.FINISHED;
            } catch (JSONException e) {
                // Missing timestamp, playlist, tracks or trackId, or text that is not JSON, ends
                // here without throwing. Callers see it only through isFailed.
                state = State.FAILED;
            }
        }

        /**
         * The context is not used. The result is the playlist given to the constructor or read by
         * the last successful open.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Stores the playlist and the current time in the named file.
         */
        public void write(Context context, String name) throws IOException {
            // Does not check for a cancel first.
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = State.FINISHED;
            } catch (JSONException e) {
                // Wrapping lets callers handle one exception type. The finally block then marks
                // the task FAILED.
                throw new IOException(e);
            } finally {
                // Any exception leaves the state RUNNING, so it becomes FAILED here. After a
                // successful write, FINISHED stays.
                if (state == State.RUNNING) state = State.FAILED;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * org.json drops a key whose value is null, so null fields are omitted. fromJson's
         * optString with a null fallback then restores them as null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("trackId", item.trackId)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("source", item.source)
                        .put("imageUrl", item.imageUrl)
                        .put("trackType", item.trackType));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author)
                    .put("category", playlist.category)
                    .put("infoUrl", playlist.infoUrl)
                    .put("version", playlist.version)
                    .put("tracks", tracks);
        }

        /**
         * id, title, the other metadata and the track strings are optional. version defaults to 0.
         * tracks and each track's trackId are required and throw JSONException when missing.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.infoUrl = json.optString("infoUrl", null);
            playlist.version = json.optInt("version");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.trackId = track.getInt("trackId");
                item.title = track.optString("title", null);
                item.description = track.optString("description", null);
                item.source = track.optString("source", null);
                item.imageUrl = track.optString("imageUrl", null);
                item.trackType = track.optString("trackType", null);
                playlist.tracks.add(item);
            }
            return playlist;
        }
    }

    /**
     * Builds a new playlist with the given id, title and metadata from arrays of tracks.
     */
    public static class PlaylistExpander {
        /**
         * Set directly before build; build copies them onto the new playlist.
         */
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public String infoUrl;
        public int version;
        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Volatile, so a cancel from another thread is seen inside build's loop.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays run in parallel: one track for each file.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // The arrays are kept by reference, not copied. addTracks must be called before build,
            // because files is null until then. The other three arrays must be at least as long as
            // files, or build throws; extra entries are ignored.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns the new playlist, or null when cancelled.
         */
        public Playlist build() {
            // A cancel before the start returns null and keeps the state CANCELLED.
            if (isCancelled()) return null;
            state = PlaylistFile.State.RUNNING;
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.infoUrl = infoUrl;
            playlist.version = version;
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel partway through drops the partly built
                // playlist and returns null.
                if (isCancelled()) return null;
                AudioItem item = new AudioItem();
                // Ids are the array indexes, so three files give tracks 0, 1 and 2 in files order.
                item.trackId = i;
                item.source = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                // Every track gets the playlist's image.
                item.imageUrl = imageUrl;
                playlist.tracks.add(item);
            }
            state = PlaylistFile.State.FINISHED;
            return playlist;
        }

        /**
         * May be called from any thread. It takes effect at build's next check, and a playlist
         * already returned by build is unaffected.
         */
        public void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }
    }
}
