/*
 * Holds the mutable state of one cache entry. A new item starts READY, with an empty path,
 * keepFile false and value 0; the fields are volatile so a write on one thread is seen by others.
 */
package com.quaveza.bestsoundeffects;

/**
 * One cached file: its status, where it is stored, whether the file is kept, and a value that
 * callers set.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public volatile Status status = Status.READY;
    public volatile String path = "";
    public volatile boolean keepFile;
    public volatile int value;

    static CacheItem createEmpty() {
        return new CacheItem();
    }
}
