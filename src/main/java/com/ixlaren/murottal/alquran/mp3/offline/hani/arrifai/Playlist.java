package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile reads and writes it as an app private file, and
 * PlaylistExpander makes it from the track arrays of the app's resources.
 */
public class Playlist {

    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final String description;
    public final String author;
    public final String category;
    public final String artwork;
    public final List<Track> tracks;

    private Playlist(String id, String name, String description, String author, String category,
                     String artwork, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.author = author;
        this.category = category;
        this.artwork = artwork;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    Playlist(PlaylistFile file, Context context) {
        this(file.id, file.name, file.description, file.author, file.category, file.artwork,
                new ArrayList<Track>(file.tracks));
    }

    /**
     * The file form of a playlist: the time it was written, the playlist's fields and its tracks.
     * Its state may be set to CANCELLED from another thread while it loads.
     */
    public static final class PlaylistFile {

        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        private String id;
        private String name;
        private String description;
        private String author;
        private String category;
        private String artwork;
        private final List<Track> tracks = new ArrayList<Track>();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            description = playlist.description;
            author = playlist.author;
            category = playlist.category;
            artwork = playlist.artwork;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the app's private file. A missing file throws FileNotFoundException. Reading
         * stops between tracks once the state is CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                id = readString(in);
                name = readString(in);
                description = readString(in);
                author = readString(in);
                category = readString(in);
                artwork = readString(in);
                int count = in.readInt();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new Track(readString(in), readString(in), readString(in),
                            readString(in)));
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = FileState.FINISHED;
            }
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            writeString(out, id);
            writeString(out, name);
            writeString(out, description);
            writeString(out, author);
            writeString(out, category);
            writeString(out, artwork);
            out.writeInt(tracks.size());
            for (Track track : tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        // A null string is stored as a false flag, any other as true followed by its text.
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types. It
     * can be cancelled from another thread while it adds tracks.
     */
    public static final class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String author;
        public String category;
        public String artwork;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<Track>();
        private boolean mismatched;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per array entry. Arrays that are missing or of different lengths add
         * nothing and make build return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (files == null || titles == null || descriptions == null || trackTypes == null ||
                    titles.length != files.length || descriptions.length != files.length ||
                    trackTypes.length != files.length) {
                mismatched = true;
                return this;
            }
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            if (isCancelled() || mismatched) {
                return null;
            }
            state = ExpanderState.FINISHED;
            return new Playlist(id, name, description, author, category, artwork,
                    new ArrayList<Track>(tracks));
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
