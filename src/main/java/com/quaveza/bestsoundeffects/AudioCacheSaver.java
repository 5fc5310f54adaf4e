/*
 * Writes one registered cache map to the app-private file of the same name, on the IntentService
 * worker thread, and reports the result by local broadcast. cacheNotification is shared with
 * AudioCacheUpdater, and both use the same notification id.
 */
package com.quaveza.bestsoundeffects;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Started in the foreground: writes the registered map of FILENAME to the app-private file of
 * that name and broadcasts SAVED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they write a cache file.
     */
    static Notification cacheNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // startForeground comes before anything else, the null check included, so every request
        // runs as a foreground service.
        startForeground(R.id.audio_cache_notification, cacheNotification(this));
        if (request == null)
            return;
        String filename = request.getStringExtra("com.quaveza.bestsoundeffects.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // When no map is registered under the filename, the result is ERROR and the file is not
        // touched.
        if (cacheMap != null) {
            // MODE_PRIVATE replaces the file's previous contents.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                cacheMap.write(out);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.quaveza.bestsoundeffects.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
