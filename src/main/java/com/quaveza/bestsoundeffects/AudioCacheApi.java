/*
 * Declares what a bound client calls on the audio cache: per-key setters and queries of cache
 * entries, requests to download or delete a file by its URI, and a listener that is told of status
 * changes.
 */
package com.quaveza.bestsoundeffects;

import android.app.PendingIntent;

/**
 * What bound callers use of the audio cache service.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status newStatus);
    }

    void setStatusListener(StatusListener listener);

    void setValue(String key, int value);

    void setStatus(String key, CacheItem.Status status);

    void setKeepFile(String key, boolean keepFile);

    CacheItem getEntry(String key);

    boolean hasEntry(String key);

    boolean isDownloaded(String key);

    String getPath(String key);

    boolean downloadFile(String fileUri);

    boolean downloadFile(String fileUri, boolean overwrite, boolean downloadAndPlay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fileUri);
}
