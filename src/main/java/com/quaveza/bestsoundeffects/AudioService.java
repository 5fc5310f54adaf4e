/*
 * Holds in one static field the playlist last passed to it, whether it came from loading or from
 * expanding; each call replaces the previous one.
 */
package com.quaveza.bestsoundeffects;

/**
 * Stand-in for the app's player, which is not part of this code: it only keeps the playlist that
 * the playlist manager hands it.
 */
public class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
