/*
 * Keeps one working cache map of audio entries keyed by source URI. It drives worker services for
 * downloads and for loading, saving and updating cache files, and those services report back
 * through local broadcasts. Requests arrive as start intents or as bound calls through the
 * AudioCacheApi methods, and four inner receivers registered in onCreate turn worker results into
 * entry statuses and AudioCache broadcasts. savingFile and loadingFile block a repeat save or load
 * of a busy file. activeDownloads and pendingDownloads hold the service in the foreground until
 * the last tracked download ends, which then triggers saveIfChanged.
 */
package com.quaveza.bestsoundeffects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache: it downloads files through the FileDownloader,
 * loads and saves cache files and broadcasts the status of cached items.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it is shared by all instances and outlives this service. It is created on the
     * first registration, so getCache returns null before then. Keys are cache file names, and
     * values are the maps saved or loaded under them.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Stores the map under the name, or removes the name when cache is null. A null or empty name
     * is ignored. For example, registerCache("a", null) drops the entry for "a" and leaves the
     * rest.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null)
            return;
        if (cache != null)
            cacheRegistry.put(filename, cache);
        else
            cacheRegistry.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(filename);
        return null;
    }

    /**
     * The flag lives in the private "AudioCacheService" preferences under "notfound_" plus the
     * name, and defaults to false. The name must be non-null because its length is read without a
     * check. An empty name gives false without opening the preferences.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean result = false;
        if (filename.length() > 0)
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null)
                result = sharedPrefs.getBoolean("notfound_"+filename, false);
        }
        return result;
    }

    /**
     * Sets the flag read by isNotFound, and nothing in this class clears it again. apply() updates
     * the in-memory preferences at once and writes them to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_"+filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Receives the cache map's delete results. Success becomes a DELETED broadcast with key and
     * path. Failure becomes an ERROR broadcast whose message is the formatted resource string
     * containing the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleteResult)
        {
            if (deleteResult)
            {   // broadcast message stating the deleted file's name
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The working cache that every accessor below uses. Its status listener is attached in
     * onCreate and by the switching code. It is replaced when another cache file becomes current,
     * and it is null after onDestroy, which the accessors check.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);
    /**
     * Cache file the working cache belongs to, empty until switchToCache sets it. Saves that fall
     * back to it do nothing while it is empty, since startSaving ignores empty names.
     */
    String currentFile = "";
    /**
     * Millisecond timestamps behind hasUnsavedChanges. lastChangeTime is stamped by each status
     * change and each applied load, saveStartTime when a save is started, and lastSaveTime copies
     * saveStartTime when that save reports SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the file being saved or loaded, or empty when idle. It is set when a worker is
     * started and is used both to refuse a second request for the same file and to ignore results
     * for any other file.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A load to run once the running save ends. Every saver outcome starts it and clears it, and
     * loadFile clears it when it starts that same file directly.
     */
    private String pendingLoadFile = "";
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads started by downloadFile that have not yet ended; while it is above zero
     * the service stays in the foreground. Each ending event for a pending download lowers it, and
     * it is clamped at zero.
     */
    private int activeDownloads;
    /**
     * URIs of downloads in flight. The set is created on first use and reset to null when emptied,
     * so null and empty mean the same here.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional listener set through setStatusListener. It gets every status change after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.StatusListener externalListener;

    public AudioCacheService() {
    }

    /**
     * Each bind gets a new binder wrapping this instance, through which clients reach the
     * AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the notification channel, makes sure a working cache exists with the status listener
     * attached, and registers the four result receivers with the local broadcast manager. Each
     * receiver is registered only while its field is null, so none is registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The download notification posts to channel
        // "audio_cache", so the channel must exist before any download enters the foreground. It
        // has low importance, no lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notifyChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notifyChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notifyChannel.setShowBadge(false);
            notifyChannel.enableLights(false);
            notifyChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notifyChannel);
        }
        // A null map or the EMPTY map is replaced by a fresh one bound to the delete callback.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteCallback);
        // Attached here rather than in the field initializer, because statusListener is declared
        // after cache and is still null when cache is first built.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quaveza.bestsoundeffects.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quaveza.bestsoundeffects.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quaveza.bestsoundeffects.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quaveza.bestsoundeffects.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quaveza.bestsoundeffects.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quaveza.bestsoundeffects.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quaveza.bestsoundeffects.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quaveza.bestsoundeffects.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress; the loader below does the same for loadingFile.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quaveza.bestsoundeffects.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quaveza.bestsoundeffects.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quaveza.bestsoundeffects.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quaveza.bestsoundeffects.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quaveza.bestsoundeffects.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quaveza.bestsoundeffects.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quaveza.bestsoundeffects.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no worker result can reach this instance during
     * teardown or after cache is nulled.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was cleared just above, so the busy check in startSaving cannot block this
        // final save even if an earlier save never reported back.
        saveIfChanged();
        // The map may still be held in the static registry after a save. Its listeners are
        // therefore detached so it stops calling back into the destroyed service.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action. The intent and its action are dereferenced without
     * checks, so both must be present. START and SET_ITEM only keep the service started.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.quaveza.bestsoundeffects.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.quaveza.bestsoundeffects.AudioCache.action.SAVE_CACHE"))
        {
            // Without a FILENAME extra, the current cache file is used; if that is also empty,
            // startSaving ignores the save. With ONLY_IF_CHANGED set, the save runs only when a
            // change is newer than the start of the last completed save.
            String filename = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.quaveza.bestsoundeffects.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCacheFile(filename);
        }
        else if (action.equals("com.quaveza.bestsoundeffects.AudioCache.action.LOAD_CACHE"))
        {
            // Uses the same file-name fallback as SAVE_CACHE. loadFile ignores a name that is
            // still empty and a file that is already being loaded.
            String filename = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            }
            loadFile(filename);
        }
        else if (action.equals("com.quaveza.bestsoundeffects.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.quaveza.bestsoundeffects.AudioCache.action.DOWNLOAD"))
        {
            // Missing boolean extras default to false. A missing URI arrives as null, which
            // downloadFile rejects by returning false.
            String fileUri = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quaveza.bestsoundeffects.extra.OVERWRITE", false);
            boolean downloadAndPlay = intent.getBooleanExtra("com.quaveza.bestsoundeffects.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaveza.bestsoundeffects.extra.AUTOPLAY_INTENT");

            downloadFile(fileUri, overwrite, downloadAndPlay, autoplayIntent);
        }
        else if (action.equals("com.quaveza.bestsoundeffects.AudioCache.action.DELETE"))
        {
            // Deletion needs a non-empty URI whose entry is downloaded; deleteCachedFile lists the
            // other conditions.
            String fileUri = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FROM_URI");
            deleteCachedFile(fileUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Built once and reused, so every download and progress update changes the same ongoing
     * notification. setOnlyAlertOnce keeps those updates from alerting again.
     */
    private NotificationCompat.Builder getDownloadNotification()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set, so tracking the same URI twice (downloadFile and the DOWNLOADING event both do)
     * leaves a single entry.
     */
    private void trackPendingDownload(String fileUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fileUri);
    }

    /**
     * Returns false for a null URI and while no download is tracked.
     */
    final boolean isPendingDownload(String fileUri)
    {
        return (pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri));
    }

    private boolean hasUnsavedChanges()
    {
        // Both times start at 0, so this stays false until a status change or a load stamps
        // lastChangeTime. When SAVED arrives, lastSaveTime takes the time that save started, so
        // changes made while it ran still count as unsaved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Every status change made by the working map first stamps lastChangeTime, which keeps
     * hasUnsavedChanges true until a later save completes. The change then goes out as
     * STATUS_CHANGE with the status name and entry key, and finally reaches the external listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status newStatus)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.quaveza.bestsoundeffects.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.STATUS", newStatus.name());
            broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FILE", fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (externalListener != null)
                externalListener.onStatusChanged(fileName, newStatus);
        }
    };

    /**
     * Saves to the current cache file only when a change is newer than the last completed save.
     * With an empty current file, startSaving does nothing.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Saves even without changes, but is still subject to the busy check in startSaving.
     */
    final void saveCacheFile(String filename)
    {
        startSaving(filename, cache);
    }

    /**
     * Marks the file as loading before starting the loader, so a repeat request made before the
     * result arrives is refused by the check above. The loader reports back to
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename)
    {
        if (filename == null || filename.length() <= 0)
            return;
        // a load of this file is already in progress
        if (filename.equals(loadingFile))
            return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.quaveza.bestsoundeffects.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loadIntent);

        if (filename.equals(pendingLoadFile))
            pendingLoadFile = "";
    }

    /**
     * Refuses empty names, a null map, and a file whose save is still running. The map is
     * registered under the file name first, because the saver intent carries only that name.
     * saveStartTime is taken at the start, not at completion. Example: a change at 100 ms, a save
     * started at 200 and another change at 250 give lastSaveTime 200 on SAVED, and 250 > 200 keeps
     * the later change unsaved.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap)
    {
        if (filename == null || filename.length() <= 0 || cacheMap == null)
            return;
        // a save of this file is already in progress
        if (filename.equals(savingFile))
            return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cacheMap);
        saveIntent.putExtra("com.quaveza.bestsoundeffects.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        // On API 26 and later, a service started this way must call startForeground soon after it
        // starts.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes the cache for filename the working cache. If no map is registered under that name, a
     * fresh empty one is registered and becomes working at once while a load starts; the LOADED
     * result later calls this method again. If a map is registered, it takes this service's
     * listeners. When merge is set and it differs from the working map, mergeFrom is called with
     * the working map before the swap. currentFile is updated in both cases.
     */
    final void switchToCache(String filename, boolean merge)
    {
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null)
        {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        }
        else
        {
            loadedCache.deleteListener = deleteCallback;
            loadedCache.statusListener = statusListener;
            if (merge && cache != null && loadedCache != cache)
                loadedCache.mergeFrom(cache);
            cache = loadedCache;
        }
        currentFile = filename;
    }

    public final void setStatusListener(StatusListener listener)
    {
        externalListener = listener;
    }

    /**
     * Each accessor here forwards to the working map. Once cache is null after onDestroy, they do
     * nothing or return a neutral value: an empty item, false or an empty path.
     */
    public final void setValue(String key, int value)
    {
        if (cache != null)
            cache.setValue(key, value);
    }

    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setKeepFile(String key, boolean keepFile)
    {
        if (cache != null)
            cache.setKeepFile(key, keepFile);
    }

    public final CacheItem getEntry(String key)
    {
        if (cache != null)
            return cache.getEntry(key);
        return CacheItem.createEmpty();
    }

    public final boolean hasEntry(String key)
    {
        if (cache != null)
            return cache.hasEntry(key);
        return false;
    }

    public final boolean isDownloaded(String key)
    {
        if (cache != null)
            return cache.isDownloaded(key);
        return false;
    }

    public final String getPath(String key)
    {
        if (cache != null)
            return cache.getPath(key);
        return "";
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fileUri)
    {
        return downloadFile(fileUri, false, false, null);
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file on disk, or a
     * new download was started. Returns false for a null or empty URI, no working map, or no
     * connection. A pending URI returns true before any other check, so overwrite has no effect on
     * it.
     */
    public final boolean downloadFile(String fileUri, boolean overwrite, boolean downloadAndPlay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(fileUri))
            return true;

        if (cache != null && fileUri != null && fileUri.length() > 0)
        {
            // An entry marked downloaded only counts when its file still exists; otherwise the
            // code falls through and downloads it again. A hit resets the status to READY and
            // broadcasts ALREADY_IN_CACHE with the stored path instead.
            if (!overwrite && cache.isDownloaded(fileUri))
            {
                String filePath = cache.getPath(fileUri);
                if (new File(filePath).exists())
                {
                    cache.setStatus(fileUri, CacheItem.Status.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.quaveza.bestsoundeffects.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FROM_URI", fileUri);
                    broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected())
            {
                // The entry is set to QUEUED and given its target path before the downloader
                // starts, so the TO_PATH extra below reads the path just stored. mkdirs creates
                // the cache directory if it is missing, and its result is not checked.
                cache.setStatus(fileUri, CacheItem.Status.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                String filePath = cache.makePath(fileUri);
                cache.setPath(fileUri, filePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.quaveza.bestsoundeffects.extra.FROM_URI", fileUri);
                downloadIntent.putExtra("com.quaveza.bestsoundeffects.extra.TO_PATH", cache.getPath(fileUri));
                downloadIntent.putExtra("com.quaveza.bestsoundeffects.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.quaveza.bestsoundeffects.extra.AUTOPLAY", downloadAndPlay);
                // Records which cache file was current when the download started. The result
                // handlers compare it with currentFile to decide whether the working map or the
                // updater handles the result.
                downloadIntent.putExtra("com.quaveza.bestsoundeffects.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.quaveza.bestsoundeffects.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.quaveza.bestsoundeffects.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite argument only decides whether the cache check above is skipped;
                // the downloader always receives false here.
                downloadIntent.putExtra("com.quaveza.bestsoundeffects.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.quaveza.bestsoundeffects.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                Notification notification = getDownloadNotification().setContentText("").build();
                // The counter is raised and foreground mode entered only for a download that
                // starts, so that its end can lower it again.
                ++activeDownloads;
                // Every download uses the same notification id, so each call replaces the content
                // of the one ongoing notification with an empty text line, which PROGRESS events
                // later fill in.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                // Tracked after starting, so a repeat request for the same URI returns true at the
                // top until an ending event removes it.
                trackPendingDownload(fileUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false unless there is a working map, a non-empty URI, a connection, and an entry
     * marked downloaded; otherwise it returns true, even before the delete finishes. If the file
     * exists, FileDeleteTask deletes it. Its callback then resets the entry and broadcasts
     * DELETED, or broadcasts ERROR on failure.
     */
    public final boolean deleteCachedFile(final String fileUri)
    {
        if (cache != null && fileUri != null && fileUri.length() > 0
                && ConnectivityChecker.isConnected() && cache.isDownloaded(fileUri))
        {
            final String filePath = cache.getPath(fileUri);
            if (filePath != null && filePath.length() > 0)
            {
                if (new File(filePath).exists())
                {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean deleteResult)
                        {
                            if (deleteResult)
                            {
                                cache.setKeepFile(fileUri, false);
                                cache.setStatus(fileUri, CacheItem.Status.READY);
                                broadcastDeleted(fileUri, filePath);
                                return;
                            }
                            broadcastFileError(fileUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                    return true;
                }
                // The file is already gone, so only the entry is reset (not kept, back to READY)
                // and nothing is broadcast. An empty stored path skips even this.
                cache.setKeepFile(fileUri, false);
                cache.setStatus(fileUri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. Used for save failures, load failures
     * and download failures that carry no message.
     */
    final void broadcastEmptyError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaveza.bestsoundeffects.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends DOWNLOADED with the source URI and local path, from both the downloader path and the
     * updater path.
     */
    final void broadcastDownloaded(String fileUri, String filePath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaveza.bestsoundeffects.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FROM_URI", fileUri);
        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaveza.bestsoundeffects.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastFileError(String fromUri, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaveza.bestsoundeffects.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * LOADED carries the cache file name, not an entry key.
     */
    final void broadcastLoaded(String key)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaveza.bestsoundeffects.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FILENAME", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends CANCELLED for a save or load, keyed by the cache file name.
     */
    final void broadcastCancelled(String key)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaveza.bestsoundeffects.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FILENAME", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles results of saves started by startSaving. Each outcome is honored only when its
     * FILENAME matches savingFile, so late results of another save are dropped. Each honored
     * outcome frees the saver and starts any load that was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.quaveza.bestsoundeffects.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction))
            {
                String key = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FILENAME");
                if (key == null || !key.equals(savingFile))
                    return;

                // Only success moves lastSaveTime, and only to the time this save began, so
                // changes made while it ran stay unsaved.
                lastSaveTime = saveStartTime;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.quaveza.bestsoundeffects.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FILENAME", key);
                broadcastManager.sendBroadcast(broadcastIntent);

                // mark the saver as not busy saving
                savingFile = "";

                if (pendingLoadFile != null && pendingLoadFile.length() > 0)
                {
                    loadFile(pendingLoadFile);
                    pendingLoadFile = "";
                }
            }
            else if ("com.quaveza.bestsoundeffects.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction))
            {
                String key = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FILENAME");
                if (key == null || !key.equals(savingFile))
                    return;

                // A cancelled save leaves lastSaveTime alone, so its changes still count as
                // unsaved and the next saveIfChanged starts a save again.
                broadcastCancelled(key);

                // mark the saver as not busy saving
                savingFile = "";

                if (pendingLoadFile != null && pendingLoadFile.length() > 0)
                {
                    loadFile(pendingLoadFile);
                    pendingLoadFile = "";
                }
            }
            else if ("com.quaveza.bestsoundeffects.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction))
            {
                String key = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FILENAME");
                if (key == null || !key.equals(savingFile))
                    return;

                // The failure is reported without the file name, and lastSaveTime stays as it was,
                // so the changes still count as unsaved.
                broadcastEmptyError();

                // mark the saver as not busy saving
                savingFile = "";

                if (pendingLoadFile != null && pendingLoadFile.length() > 0)
                {
                    loadFile(pendingLoadFile);
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles results of loads started by loadFile. LOADED is handled in one of three ways: merged
     * into the working cache when MERGE_AND_DELETE is set, switched to when it is the current
     * file, or only clearing the busy mark when it is just the file being loaded. The other
     * outcomes are dropped unless they match loadingFile or are merge requests.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.quaveza.bestsoundeffects.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction))
            {
                String key = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FILENAME");
                if (key == null || key.length() <= 0)
                    return;

                final boolean doMergeAndDelete = intent.getBooleanExtra("com.quaveza.bestsoundeffects.extra.MERGE_AND_DELETE", false);
                if (doMergeAndDelete)
                {   // merge the loaded cache with the current one, then delete the loaded file
                    boolean doSave = false;
                    // Only a file other than the current one, with a map registered under its
                    // name, is merged. Otherwise nothing happens and no LOADED is sent.
                    // loadingFile is not touched in this branch.
                    if (key != null && key.length() > 0 && !key.equals(currentFile))
                    {
                        AudioCacheMap loadedCache = getCache(key);
                        if (loadedCache != null)
                        {
                            loadedCache.deleteListener = deleteCallback;
                            loadedCache.statusListener = statusListener;
                            if (loadedCache != cache && cache != null)
                                loadedCache.mergeFrom(cache);
                            cache = loadedCache;
                            // The merged map becomes the working cache and is registered under the
                            // current file name, so the next save writes it there.
                            registerCache(currentFile, cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the merged source file is then deleted. The delete
                            // result is ignored.
                            File file = getFileStreamPath(key);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists())
                            {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onResult(boolean deleteResult)
                                    {
                                        // the result is not used
                                    }
                                }).execute(filePath);
                            }
                            // The source file is flagged as not found and its registry entry is
                            // dropped, so the merged data lives only under the current file.
                            markNotFound(AudioCacheService.this, key);
                            if (key != null && key.length() > 0 && cacheRegistry != null)
                                cacheRegistry.remove(key);
                            doSave = true;
                        }
                    }
                    if (doSave)
                    {
                        // Stamping the change time makes the merged content count as unsaved, so a
                        // later saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                    }
                }
                else if (key.equals(currentFile))
                {
                    // With merge true, the working map (possibly the empty one switchToCache
                    // created while loading) is passed to mergeFrom on the loaded map. The change
                    // stamp below then makes the result count as unsaved.
                    switchToCache(key, true);

                    if (key.equals(pendingLoadFile))
                        pendingLoadFile = "";

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(key);

                    // mark the loader as not busy loading
                    loadingFile = "";
                }
                else if (key.equals(loadingFile))
                {
                    // A file that is not current stays registered for a later switch; the loader
                    // is free for the next load all the same.
                    loadingFile = "";
                }
            }
            else if ("com.quaveza.bestsoundeffects.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction))
            {
                String key = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FILENAME");
                // Only a cancel of the load in progress is reported, and it frees the loader.
                if (key == null || !key.equals(loadingFile))
                    return;

                broadcastCancelled(key);

                // mark the loader as not busy loading
                loadingFile = "";
            }
            else if ("com.quaveza.bestsoundeffects.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction))
            {
                // For a merge request, the missing source file is only flagged as not found, with
                // no change to loadingFile and no broadcast; markNotFound ignores a null or empty
                // name. Otherwise the case is reported like an error for the file being loaded.
                String key = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FILENAME");
                final boolean doMergeAndDelete = intent.getBooleanExtra("com.quaveza.bestsoundeffects.extra.MERGE_AND_DELETE", false);
                if (doMergeAndDelete)
                    markNotFound(AudioCacheService.this, key);
                else
                {
                    if (key == null || !key.equals(loadingFile))
                        return;

                    broadcastEmptyError();

                    // mark the loader as not busy loading
                    loadingFile = "";
                }
            }
            else if ("com.quaveza.bestsoundeffects.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction))
            {
                // Merge errors are dropped silently. Other errors count only for the file being
                // loaded and are reported as an empty ERROR that frees the loader.
                String key = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FILENAME");
                final boolean doMergeAndDelete = intent.getBooleanExtra("com.quaveza.bestsoundeffects.extra.MERGE_AND_DELETE", false);
                if (doMergeAndDelete)
                {   // errors while merging are not reported
                }
                else
                {
                    if (key == null || !key.equals(loadingFile))
                        return;

                    broadcastEmptyError();

                    // mark the loader as not busy loading
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from the downloader. An event is acted on only when the download was started
     * for the current cache file or its URI has an entry in the working map. The map is never null
     * here, because onDestroy unregisters this receiver before clearing it. Each ending event of a
     * pending download lowers activeDownloads, and the last one saves changes and leaves the
     * foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String broadcastAction = intent.getAction();
            final String audioCacheFile = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.AUDIO_CACHE_FILENAME");
            // False when the download carried no cache file name or when another cache file has
            // become current since it started.
            final boolean isCurrentCacheFile = (audioCacheFile != null && audioCacheFile.equals(currentFile));
            if ("com.quaveza.bestsoundeffects.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction))
            {
                final String fromUri = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // only accept events for the current cache file or for entries of the current cache
                    if (isCurrentCacheFile || cache.hasEntry(fromUri))
                    {
                        final String path = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.TO_PATH");
                        // Tracks the URI here too, so a download this instance did not start still
                        // counts as pending for the ending checks below.
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        trackPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.quaveza.bestsoundeffects.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.quaveza.bestsoundeffects.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction))
            {
                final String fromUri = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // only accept events for the current cache file or for entries of the current cache
                if (isCurrentCacheFile || cache.hasEntry(fromUri))
                {
                    final String toPath = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.TO_PATH");
                    // The keep flag is set first and the status second, so the STATUS_CHANGE
                    // broadcast for DOWNLOADED goes out after the flag is in place.
                    cache.setKeepFile(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // Autoplay sends the caller's PendingIntent; a cancelled one is ignored.
                    final boolean downloadAndPlay = intent.getBooleanExtra("com.quaveza.bestsoundeffects.extra.AUTOPLAY", false);
                    if (downloadAndPlay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaveza.bestsoundeffects.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // Computed before the URI leaves pendingDownloads, since afterwards
                    // isPendingDownload would return false and the counter would not drop.
                    final boolean isPending = (isCurrentCacheFile
                            || isPendingDownload(fromUri));
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (isPending)
                    {
                        // Example: two started downloads give a count of 2. The first DOWNLOADED
                        // drops it to 1 and the notification stays. The second reaches 0, saves
                        // changes and removes the notification. The clamp to 0 covers a
                        // current-file download this instance never counted.
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true/*removeNotification*/);
                        }
                    }
                }

                // Runs whether or not the block above ran, as long as the download's cache file is
                // not current. The cache file name, URI and path must all be present.
                if (!isCurrentCacheFile)
                {   // let the updater record the download in the cache file it was started for
                    String toPath = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.TO_PATH");
                    if (audioCacheFile == null || audioCacheFile.isEmpty()
                            || fromUri == null || fromUri.isEmpty()
                            || toPath == null || toPath.isEmpty())
                        return;
                    // The updater gets every extra of the downloader's broadcast plus the cache
                    // file name, key and path, and reports back to AudioCacheUpdaterReceiver.
                    Intent eventIntent = new Intent("com.quaveza.bestsoundeffects.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        eventIntent.putExtras(intent.getExtras());
                    eventIntent.putExtra("com.quaveza.bestsoundeffects.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                    eventIntent.putExtra("com.quaveza.bestsoundeffects.extra.KEY", fromUri);
                    eventIntent.putExtra("com.quaveza.bestsoundeffects.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, eventIntent);
                }
            }
            else if ("com.quaveza.bestsoundeffects.FileDownloader.broadcast.PROGRESS".equals(broadcastAction))
            {
                final String fromUri = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // only accept events for the current cache file or for entries of the current cache
                if (!isCurrentCacheFile && !cache.hasEntry(fromUri))
                    return;
                // Missing byte counts default to 0, and both counts are narrowed to int for
                // setProgress.
                final long progress = intent.getLongExtra("com.quaveza.bestsoundeffects.extra.PROGRESS_BYTES", 0);
                final long total = intent.getLongExtra("com.quaveza.bestsoundeffects.extra.TOTAL_BYTES", 0);
                // Shows the part after the last slash, or failing that the last backslash. For
                // example, "/a/b/clip.mp3" becomes "clip.mp3", and a path with neither separator
                // is shown whole.
                String filename = "";
                final String filePath = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.TO_PATH");
                if (filePath != null)
                {
                    filename = filePath;
                    int lastSlash = filePath.lastIndexOf('/');
                    if (lastSlash < 0)
                        lastSlash = filePath.lastIndexOf('\\');
                    if (lastSlash >= 0)
                        filename = filePath.substring(lastSlash + 1);
                }
                Notification notification = getDownloadNotification()
                        .setContentText(filename)
                        .setProgress((int)total, (int)progress, false).build();
                // Uses the same id as startForeground, so this updates the foreground notification
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.quaveza.bestsoundeffects.FileDownloader.broadcast.CANCELLED".equals(broadcastAction))
            {
                final String fromUri = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // only accept events for the current cache file or for entries of the current cache
                if (!isCurrentCacheFile && !cache.hasEntry(fromUri))
                    return;
                // Unlike DOWNLOADED, a cancel sends no broadcast of its own; only the status
                // listener's STATUS_CHANGE goes out.
                cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                final boolean isPending = (isCurrentCacheFile
                        || isPendingDownload(fromUri));
                if (isPending)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true/*removeNotification*/);
                    }
                }
            }
            else if ("com.quaveza.bestsoundeffects.FileDownloader.broadcast.ERROR".equals(broadcastAction))
            {
                final String fromUri = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // only accept events for the current cache file or for entries of the current cache
                if (!isCurrentCacheFile && !cache.hasEntry(fromUri))
                    return;
                // The error goes out with the downloader's message when there is one, otherwise as
                // an empty ERROR, before the pending accounting below.
                cache.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.ERROR_MESSAGE");
                if (errorMessage == null || errorMessage.length() <= 0)
                {
                    broadcastEmptyError();
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.quaveza.bestsoundeffects.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.ERROR_MESSAGE", errorMessage);
                    broadcastIntent.putExtra("com.quaveza.bestsoundeffects.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                final boolean isPending = (isCurrentCacheFile
                        || isPendingDownload(fromUri));
                if (isPending)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true/*removeNotification*/);
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater started for downloads whose cache file was not current. A
     * download counted in downloadFile whose URI has no entry in the working map skips the
     * accounting in FileDownloaderReceiver. It therefore stays pending until this receiver sees
     * the result, which then lowers the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.quaveza.bestsoundeffects.AudioCacheUpdater.broadcast.SAVED".equals(broadcastAction))
            {
                String keyValue = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.KEY");
                if (keyValue == null || keyValue.length() <= 0)
                    return;
                String filePath = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.PATH");

                // Autoplay is also sent from here, using the PendingIntent carried in the updater
                // result's extras.
                boolean downloadAndPlay = intent.getBooleanExtra("com.quaveza.bestsoundeffects.extra.AUTOPLAY", false);
                if (downloadAndPlay)
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaveza.bestsoundeffects.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                    {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException cex) {
                        }
                    }
                }

                // Only a download that is still pending lowers the counter. For any other key,
                // DOWNLOADED is only broadcast.
                if (isPendingDownload(keyValue))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(keyValue);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(keyValue, filePath);
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true/*removeNotification*/);
                    }
                }
                else
                {
                    broadcastDownloaded(keyValue, filePath);
                }
            }
            else if ("com.quaveza.bestsoundeffects.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastAction))
            {
                // CANCELLED and ERROR only settle pending downloads and send no broadcast of their
                // own.
                String keyValue = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.KEY");
                if (keyValue == null || keyValue.length() <= 0
                        || !isPendingDownload(keyValue))
                    return;

                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(keyValue);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                --activeDownloads;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    stopForeground(true/*removeNotification*/);
                }
            }
            else if ("com.quaveza.bestsoundeffects.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction))
            {
                String keyValue = intent.getStringExtra("com.quaveza.bestsoundeffects.extra.KEY");
                if (keyValue == null || keyValue.length() <= 0
                        || !isPendingDownload(keyValue))
                    return;

                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(keyValue);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                --activeDownloads;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    stopForeground(true/*removeNotification*/);
                }
            }
        }
    }
}
