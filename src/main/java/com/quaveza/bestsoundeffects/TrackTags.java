/*
 * Reads a sound file whole into memory and takes the artist, album and year from its ID3v2 tag.
 * When no usable v2 tag is found, it tries the ID3v1 tag in the last 128 bytes instead.
 */
package com.quaveza.bestsoundeffects;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The artist, album and year of a sound file: its ID3v2 tag where it has one, else its ID3v1 tag.
 */
class TrackTags {
    String artist;
    String album;
    String year;

    /**
     * Returns null when the file can't be read or has neither tag.
     */
    static TrackTags read(String path) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException ex) {
            return null;
        }
        // createTag's result is assigned to this variable, so both tag kinds are read below
        // through the same three ID3v1 getters.
        ID3v1 tag = null;
        try {
            tag = ID3v2TagFactory.createTag(bytes);
        } catch (NoSuchTagException | UnsupportedTagException | InvalidDataException ex) {
            // ID3v1 is a fixed 128-byte block at the very end of the file, so a 1000-byte file has
            // bytes 872 to 999 tried. A file shorter than 128 bytes leaves tag null and returns
            // null below.
            if (bytes.length >= 128) {
                try {
                    tag = new ID3v1Tag(Arrays.copyOfRange(bytes, bytes.length - 128, bytes.length));
                } catch (NoSuchTagException ex2) {
                    return null;
                }
            }
        }
        if (tag == null)
            return null;
        TrackTags tags = new TrackTags();
        tags.artist = tag.getArtist();
        tags.album = tag.getAlbum();
        tags.year = tag.getYear();
        return tags;
    }
}
