/*
 * Holds one playlist track as four immutable strings. Audio499724 reads type to tell a stream,
 * which is queried for stats and never downloaded, from a file.
 */
package com.quaveza.bestsoundeffects;

/**
 * One track of a playlist: the URI of its file, its title, its description and its track type
 * ("stream" for a stream).
 */
public class AudioItem {
    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(final String file, final String title, final String description, final String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
