/*
 * Holds an immutable playlist and the two ways one is made. FileStore reads or writes a binary
 * file holding a timestamp, six header fields, a track count and four strings per track. Builder
 * assembles a playlist from parallel arrays. Both feed the private constructor, which copies the
 * tracks into an unmodifiable list. Each helper keeps a volatile state that another thread may set
 * to CANCELLED, and the loops check it between tracks, so a cancelled load or build keeps the
 * tracks read so far. load and write must stay in step field for field, or every later read is
 * misaligned.
 */
package com.quaveza.bestsoundeffects;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its header and its tracks. It is loaded and saved by a FileStore and built by a
 * Builder.
 */
public class Playlist {
    final String id;
    final String name;
    final String description;
    final int version;
    final String category;
    final String language;
    final List<AudioItem> tracks;

    /**
     * Copies what a FileStore holds, normally after load has finished; a store whose load was
     * cancelled yields a playlist with only the tracks read so far.
     */
    Playlist(final FileStore fileStore, final Context context) {
        this(fileStore.id, fileStore.name, fileStore.description, fileStore.version,
                fileStore.category, fileStore.language, fileStore.tracks);
    }

    private Playlist(final String id, final String name, final String description, final int version,
                     final String category, final String language, final List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.category = category;
        this.language = language;
        // Copying before wrapping keeps later changes to the Builder's or FileStore's list out of
        // the playlist, and any attempt to modify the result throws.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * writeUTF throws NullPointerException on null, so every string goes through this; a null
     * field therefore reads back as an empty string, not as null.
     */
    private static String orEmpty(final String s) {
        return s == null ? "" : s;
    }

    /**
     * Reads a playlist from an app-private file, or writes one, in the same form: the time of
     * writing, the header and the tracks.
     */
    static class FileStore {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED written by another thread is seen by the loop in load at its
         * next track.
         */
        volatile State state = State.PENDING;
        long timestamp;
        private String id;
        private String name;
        private String description;
        private int version;
        private String category;
        private String language;
        private final List<AudioItem> tracks = new ArrayList<>();

        FileStore() {
        }

        FileStore(final Playlist playlist) {
            this.id = playlist.id;
            this.name = playlist.name;
            this.description = playlist.description;
            this.version = playlist.version;
            this.category = playlist.category;
            this.language = playlist.language;
            this.tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException. Reading stops once the state has been set
         * to CANCELLED meanwhile.
         */
        void load(final Context context, final String filename) throws IOException {
            // Setting RUNNING first overwrites any earlier CANCELLED, so only a cancel made after
            // load has started stops it.
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The read order must match write exactly: timestamp, id, name, description,
                // version, category, language, then the count and the tracks.
                timestamp = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                description = in.readUTF();
                version = in.readInt();
                category = in.readUTF();
                language = in.readUTF();
                // With a stored count of 3 and a cancel arriving after the first track, one track
                // is kept and the state stays CANCELLED; the unread bytes are dropped when the
                // stream closes.
                final int count = in.readInt();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // Java evaluates arguments left to right, so the four reads fill file, title,
                    // description and type in the order write stores them.
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException ex) {
                // Also reached when openFileInput throws, since resource creation is inside the
                // try, and on a truncated file through EOFException; fields read before the
                // failure stay set.
                state = State.FAILED;
                throw ex;
            }
            // A load cancelled midway stays CANCELLED rather than DONE, which is how a partial
            // track list can be told from a full one.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        void write(final DataOutputStream out) throws IOException {
            // The stamp is the time of writing, not the loaded timestamp field, so saving a loaded
            // store refreshes it.
            out.writeLong(System.currentTimeMillis());
            out.writeUTF(orEmpty(id));
            out.writeUTF(orEmpty(name));
            out.writeUTF(orEmpty(description));
            out.writeInt(version);
            out.writeUTF(orEmpty(category));
            out.writeUTF(orEmpty(language));
            // A string longer than 65535 encoded bytes makes writeUTF throw
            // UTFDataFormatException, leaving the stream partly written.
            out.writeInt(tracks.size());
            for (final AudioItem track : tracks) {
                out.writeUTF(orEmpty(track.file));
                out.writeUTF(orEmpty(track.title));
                out.writeUTF(orEmpty(track.description));
                out.writeUTF(orEmpty(track.type));
            }
        }
    }

    /**
     * Builds a playlist from a header and the tracks of four parallel arrays; cancel() stops it
     * between tracks.
     */
    static class Builder {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        volatile State state = State.PENDING;
        String description;
        int version;
        String category;
        String language;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        Builder(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Builder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                          final String[] types) {
            // A cancel made before addTracks is kept, so the loop below then adds nothing.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // Only files bounds the loop: titles, descriptions and types must be at least as long,
            // or an ArrayIndexOutOfBoundsException is thrown. A second call appends to the tracks
            // already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * Always returns a playlist, even after a cancel, holding the tracks added up to that
         * point; only the state tells whether it is complete.
         */
        Playlist build() {
            if (!isCancelled()) {
                state = State.DONE;
            }
            return new Playlist(id, name, description, version, category, language, tracks);
        }
    }
}
