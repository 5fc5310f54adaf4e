/*
 * Keeps cache entries keyed by file URI in a ConcurrentHashMap, so the main thread and the service
 * worker threads can share one map. Setters create a default entry on first use, while getters
 * return a fresh, unstored empty item for an unknown key, so reading never adds an entry. read and
 * write share one binary layout: a count, then for each entry its key, status name, path, keepFile
 * and value.
 */
package com.quaveza.bestsoundeffects;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached files by key (a file's URI), read and written by the loader, saver and updater.
 */
public class AudioCacheMap {
    interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean deleteResult);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile CacheDeleteListener deleteListener;
    private final Map<String, CacheItem> entries = new ConcurrentHashMap<>();

    AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * computeIfAbsent makes creation on first use atomic, so two threads setting the same new key
     * share one CacheItem.
     */
    private CacheItem entry(String key) {
        return entries.computeIfAbsent(key, k -> new CacheItem());
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        // Setting the status it already has does nothing, so the listener hears only real changes.
        if (item.status == status)
            return;
        item.status = status;
        // The volatile field is read once, so a listener cleared between the check and the call is
        // not dereferenced as null.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    void setValue(String key, int value) {
        entry(key).value = value;
    }

    void setKeepFile(String key, boolean keepFile) {
        entry(key).keepFile = keepFile;
    }

    void setPath(String key, String path) {
        entry(key).path = path;
    }

    /**
     * Writes to an item returned for an unknown key are lost, because that item is not put in the
     * map.
     */
    CacheItem getEntry(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item : CacheItem.createEmpty();
    }

    boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    String getPath(String key) {
        return getEntry(key).path;
    }

    boolean isDownloaded(String key) {
        // A file counts as downloaded only while keepFile is set; the status is not consulted.
        return getEntry(key).keepFile;
    }

    /**
     * The app's folder under the public Music directory.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "SoundEffects").getPath();
    }

    String makePath(String key) {
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getPath();
    }

    /**
     * Other's entries replace this map's. A replaced entry that kept a file at another path has
     * that file deleted, and the result goes to deleteListener.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> otherEntry : other.entries.entrySet()) {
            String key = otherEntry.getKey();
            CacheItem replaced = entries.put(key, otherEntry.getValue());
            // Example: this map holds K kept at /a.mp3 and other holds K at /b.mp3, so /a.mp3 is
            // deleted. A replaced entry with the same path, with keepFile false or with an empty
            // path deletes nothing.
            if (replaced != null && replaced.keepFile && replaced.path.length() > 0
                    && !replaced.path.equals(otherEntry.getValue().path)) {
                boolean deleteResult = new File(replaced.path).delete();
                CacheDeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteResult(key, replaced.path, deleteResult);
            }
        }
    }

    void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Read entries are added to whatever the map already holds; a key that appears twice
            // keeps the later values.
            CacheItem item = entry(in.readUTF());
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.keepFile = in.readBoolean();
            item.value = in.readInt();
        }
    }

    void write(DataOutputStream out) throws IOException {
        // Copying first fixes the count, so the number written matches the entries that follow
        // even if another thread changes the map meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(entries);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeBoolean(item.keepFile);
            out.writeInt(item.value);
        }
    }
}
