/*
 * Delivers the result of reading a file's tags to whoever asked for them.
 */
package com.quaveza.bestsoundeffects;

/**
 * Takes the tags read from a cached file, or null when it has none.
 */
interface TrackTagsCallback {
    void onTagsLoaded(TrackTags tags);
}
