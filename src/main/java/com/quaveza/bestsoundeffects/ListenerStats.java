/*
 * Holds the listener counts, bitrate and current song title read from a stream server's stats
 * page.
 */
package com.quaveza.bestsoundeffects;

/**
 * What a stream server's stats page tells of its listeners and the song it plays.
 */
class ListenerStats {
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle;
}
