/*
 * Runs on the IntentService worker thread, one request at a time. It reads the cache file with
 * AudioCacheMap.read into a fresh map and registers that map with AudioCacheService only if the
 * whole read succeeded. The outcome goes out as a local broadcast.
 */
package com.quaveza.bestsoundeffects;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with the service and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the filename and the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null)
            return;
        String filename = request.getStringExtra("com.quaveza.bestsoundeffects.extra.FILENAME");
        String result;
        AudioCacheMap loadedCache = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            loadedCache.read(in);
            AudioCacheService.registerCache(filename, loadedCache);
            result = "LOADED";
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.quaveza.bestsoundeffects.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FILENAME", filename);
        // MERGE_AND_DELETE is copied from the request, or false when absent, for the receiver of
        // the result.
        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.quaveza.bestsoundeffects.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
