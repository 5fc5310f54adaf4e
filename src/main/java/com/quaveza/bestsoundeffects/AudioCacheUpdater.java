/*
 * Marks one key as downloaded in a named cache file, on the IntentService worker thread. It edits
 * the map registered under that filename if there is one, otherwise a map read from the file, then
 * rewrites the whole file. A request with any other action is dropped without a broadcast.
 */
package com.quaveza.bestsoundeffects;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Started in the foreground: records a finished download (KEY at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, and broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.quaveza.bestsoundeffects.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.cacheNotification(this));
        if (request == null || !"com.quaveza.bestsoundeffects.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()))
            return;
        String filename = request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so its users see the entry at once and its
            // status listener is called.
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    cacheMap.read(in);
                } catch (FileNotFoundException ex) {
                    // no file yet: it is written with this entry alone
                }
            }
            // The path and keepFile are set before the status, so a listener told DOWNLOADED
            // already finds both in place.
            cacheMap.setPath(key, request.getStringExtra(EXTRA_PREFIX + "PATH"));
            cacheMap.setKeepFile(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Any read or write failure ends as ERROR; a missing file alone does not.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                cacheMap.write(out);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.quaveza.bestsoundeffects.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras, KEY, PATH and AUDIO_CACHE_FILENAME included, go on the result
        // so a receiver can match it to its request.
        broadcastIntent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
