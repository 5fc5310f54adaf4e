/*
 * Exercises AudioCacheService and its helper services without their worker threads. pump idles the
 * main looper and hands every started intent to one instance of each service on the test thread. A
 * receiver on the local broadcast manager records the service's broadcasts and the download
 * notification's text. A local HTTP server serves a 20000-byte sound and an HTML page posing as a
 * sound. The tests cover downloading, the already-cached path, errors and offline, deletion,
 * saving and loading cache files with merging, a cache switch during a download, and the bound
 * API. The static cache registry and connectivity state are reset after each test.
 */
package com.quaveza.bestsoundeffects;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for extra, action and broadcast names; each full name is a prefix plus a suffix
     * such as FROM_URI or DOWNLOADED.
     */
    private static final String EXTRA = "com.quaveza.bestsoundeffects.extra.";
    private static final String ACTION = "com.quaveza.bestsoundeffects.AudioCache.action.";
    private static final String BROADCAST = "com.quaveza.bestsoundeffects.AudioCache.broadcast.";
    /**
     * The served sound: 20000 bytes, all set to 7 in setUp and compared byte for byte with the
     * cached file.
     */
    private static final byte[] BELL = new byte[20000];

    private Application app;
    private HttpServer server;
    private String bell, page;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private FileDownloader downloader;
    private AudioCacheLoader loader;
    private AudioCacheSaver saver;
    private AudioCacheUpdater updater;
    /**
     * Every broadcast except progress, in arrival order; sent searches it newest first.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * The download notification's text as it stood at the latest progress broadcast.
     */
    private String progressText;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (i.getAction().endsWith("PROGRESS")) {   // the service has already handled it
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progressText = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            } else got.add(i);
        }
    };

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // BELL is static, so it is refilled here for every test.
        Arrays.fill(BELL, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/bell.mp3", "audio/mpeg", BELL);
        serve("/page.mp3", "text/html", "<html>no</html>".getBytes());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        bell = base + "/bell.mp3";
        page = base + "/page.mp3";
        // Only the cache service keeps its controller, so that tearDown can destroy it. The four
        // helpers are created once and only ever have onHandleIntent called, by pump.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        updater = Robolectric.buildService(AudioCacheUpdater.class).create().get();
        // The filter takes the downloader's progress broadcast and the cache service's result
        // broadcasts.
        IntentFilter f = new IntentFilter("com.quaveza.bestsoundeffects.FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
            f.addAction(BROADCAST + a);
        // An intent matches a filter only if the filter lists all of the intent's categories, so
        // this lets through broadcasts that carry the default category; intents with no category
        // match anyway.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
    }

    @After public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();   // unregisters the service's receivers from the shared manager
        server.stop(0);
        // A connectivity broadcast without EXTRA_NO_CONNECTIVITY restores the connected state,
        // undoing the offline step of htmlAnswerIsAnErrorAndOfflineStartsNothing before the next
        // test.
        new ConnectivityChecker().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The cache registry is static and outlives each test, so both file names are
        // unregistered.
        for (String n : new String[] {"a.cache", "b.cache"})
            AudioCacheService.registerCache(n, null);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, ex -> {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
    }

    @SuppressWarnings("unchecked")
    private AudioCacheApi api() {
        // onBind returns a ServiceBinder whose service is the same instance the test drives; the
        // cast is unchecked.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** Idles the main looper and runs every started service intent in its service until none is left. */
    private void pump() {
        // The 200-round cap ends a chain of services that keep starting one another. Each round
        // idles the looper first, so broadcasts and posted work run before the next intent.
        for (int n = 0; n < 200; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(app).getNextStartedService();
            if (i == null) return;
            String c = i.getComponent().getClassName();
            // Services are matched by the class name's suffix, and each helper's onHandleIntent
            // runs on the test thread in start order. Any other intent goes to the cache service.
            if (c.endsWith(".FileDownloader")) downloader.onHandleIntent(i);
            else if (c.endsWith(".AudioCacheLoader")) loader.onHandleIntent(i);
            else if (c.endsWith(".AudioCacheSaver")) saver.onHandleIntent(i);
            else if (c.endsWith(".AudioCacheUpdater")) updater.onHandleIntent(i);
            else service.onStartCommand(i, 0, 1);
        }
        fail("services kept starting");
    }

    /** Pumps until the condition holds, for background work such as FileDeleteTask (at most 5 s). */
    private void await(BooleanSupplier cond) throws InterruptedException {
        // 500 rounds of a pump and a 10 ms sleep give background work about 5 s.
        for (int n = 0; n < 500; n++) {
            pump();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    private Intent sent(String action) {
        // Searching newest first means a repeated broadcast yields its latest extras; the result
        // is null when none arrived.
        for (int k = got.size() - 1; k >= 0; k--)
            if (got.get(k).getAction().equals(BROADCAST + action)) return got.get(k);
        return null;
    }

    private AudioCacheMap readCache(String name) throws Exception {
        // A throwaway map filled from the saved file, so the test checks what was written rather
        // than what the service holds in memory.
        AudioCacheMap m = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(app.openFileInput(name))) { m.read(in); }
        return m;
    }

    private Intent cacheIntent(String action) {
        // An explicit intent to the cache service, whose action is the prefix plus the given name,
        // with no data.
        return new Intent(ACTION + action, null, app, AudioCacheService.class);
    }

    private void downloadBell() {
        // downloadFile returns true when a download is started or the file is already cached; pump
        // then runs the download to completion.
        assertTrue(api().downloadFile(bell));
        pump();
        assertTrue(service.isDownloaded(bell));
    }

    @Test public void downloadIntentFetchesFileNotifiesAutoplaysAndEndsForeground() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", bell)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        // The service enters the foreground with the download notification before any work runs.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        pump();

        AudioCacheApi api = api();
        // The cached file is named after the URL's last path segment, inside the cache directory.
        String path = new File(service.cache.getDirectory(), "bell.mp3").getPath();
        assertEquals(path, api.getPath(bell));
        assertArrayEquals(BELL, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getEntry(bell).status);
        assertTrue(api.isDownloaded(bell));
        assertEquals(bell, sent("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The progress notification showed the file name.
        assertEquals("bell.mp3", progressText);
        assertTrue(shadowOf(service).isForegroundStopped());
        // With AUTOPLAY set, the given PendingIntent is sent once the download ends, which shows
        // up here as its broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

        got.clear();   // asking again: no new download
        // A second request also returns true but starts no service.
        assertTrue(api.downloadFile(bell));
        assertNull(shadowOf(app).getNextStartedService());
        // LocalBroadcastManager delivers on the main looper, so ALREADY_IN_CACHE arrives only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, sent("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(sent("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test public void htmlAnswerIsAnErrorAndOfflineStartsNothing() throws Exception {
        assertTrue(api().downloadFile(page));
        pump();
        // The server answers with text/html, which counts as a failure: ERROR is broadcast, the
        // entry holds ERROR and no file is left at its path.
        assertNotNull(sent("ERROR"));
        assertNull(sent("DOWNLOADED"));
        assertEquals(CacheItem.Status.ERROR, service.getEntry(page).status);
        assertFalse(service.isDownloaded(page));
        assertFalse(new File(service.getPath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no connectivity, downloadFile returns false without starting a service or creating
        // an entry.
        new ConnectivityChecker().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertFalse(api().downloadFile(bell));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasEntry(bell));
    }

    @Test public void deleteIntentRemovesCachedFile() throws Exception {
        downloadBell();
        File file = new File(service.getPath(bell));
        assertTrue(file.exists());
        // Deletion finishes on a background task, so the test waits for DELETED instead of pumping
        // once.
        service.onStartCommand(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", bell), 0, 1);
        await(() -> sent("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(file.getPath(), sent("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // The entry is kept but reset to READY, and isDownloaded turns false.
        assertEquals(CacheItem.Status.READY, service.getEntry(bell).status);
        assertFalse(service.isDownloaded(bell));
    }

    @Test public void saveAndLoadCacheMergesEntriesMadeDuringLoad() throws Exception {
        // Switches the service to a.cache; the pump runs whatever the switch starts.
        service.switchToCache("a.cache", false);
        pump();
        AudioCacheApi api = api();
        api.setValue("k1", 7);
        api.setKeepFile("k1", true);
        api.setStatus("k1", CacheItem.Status.DOWNLOADED);
        // SAVE_CACHE writes the current map to its file, and readCache then shows the value on
        // disk.
        service.onStartCommand(cacheIntent("SAVE_CACHE"), 0, 1);
        pump();
        assertEquals("a.cache", sent("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(7, readCache("a.cache").getEntry("k1").value);

        got.clear();   // nothing changed since the save
        // With ONLY_IF_CHANGED and no change since the save, no saver is started.
        service.onStartCommand(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        Thread.sleep(5);   // change times have millisecond resolution

        // The map that is current before the load, kept to show that the load replaces it.
        AudioCacheMap placeholder = service.cache;
        service.onStartCommand(cacheIntent("LOAD_CACHE"), 0, 1);
        // k2 is set after LOAD_CACHE starts but before the loader runs in pump, so the loaded map
        // must hold it alongside k1 from the file.
        api.setStatus("k2", CacheItem.Status.QUEUED);   // made while the load runs
        pump();
        assertEquals("a.cache", sent("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertNotSame(placeholder, service.cache);
        // The loaded map becomes the service's own and is registered under its file name.
        assertSame(service.cache, AudioCacheService.getCache("a.cache"));
        assertEquals(7, api.getEntry("k1").value);
        assertTrue(api.isDownloaded("k1"));
        assertEquals(CacheItem.Status.QUEUED, api.getEntry("k2").status);

        // k2 changed after the last save, so ONLY_IF_CHANGED saves this time and the file now
        // holds it.
        service.onStartCommand(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        pump();
        assertEquals(CacheItem.Status.QUEUED, readCache("a.cache").getEntry("k2").status);
    }

    @Test public void mergeAndDeleteFoldsOtherCacheFileIntoCurrent() throws Exception {
        // b.cache is written with one entry, kb = 3, in the same map format the service reads.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setValue("kb", 3);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("b.cache", Context.MODE_PRIVATE))) {
            other.write(out);
        }
        service.switchToCache("a.cache", false);
        pump();
        api().setStatus("ka", CacheItem.Status.QUEUED);

        // MERGE_AND_DELETE folds b.cache's entries into the current map and then deletes the file;
        // the deletion is awaited below.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "b.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        File bFile = app.getFileStreamPath("b.cache");
        await(() -> !bFile.exists());
        AudioCacheMap merged = AudioCacheService.getCache("a.cache");
        assertSame(service.cache, merged);
        assertEquals(3, merged.getEntry("kb").value);
        // ka, set before the merge, survives it.
        assertEquals(CacheItem.Status.QUEUED, merged.getEntry("ka").status);
        assertNull(AudioCacheService.getCache("b.cache"));
        // b.cache is left unregistered and recorded as not found, while LOADED still names it.
        assertTrue(AudioCacheService.isNotFound(app, "b.cache"));
        assertEquals("b.cache", sent("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test public void loadOfACacheFileThatIsNotCurrentCanBeRepeated() throws Exception {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("b.cache", Context.MODE_PRIVATE))) {
            new AudioCacheMap(null).write(out);
        }
        service.switchToCache("a.cache", false);
        pump();
        // Runs twice, unregistering b.cache before each load, to check that a second load of the
        // same non-current file is carried out and registers the file again.
        for (int n = 0; n < 2; n++) {
            AudioCacheService.registerCache("b.cache", null);
            service.onStartCommand(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "b.cache"), 0, 1);
            pump();
            assertNotNull(AudioCacheService.getCache("b.cache"));
        }
    }

    @Test public void downloadFinishingAfterSwitchIsRecordedInItsOwnCacheFile() throws Exception {
        service.switchToCache("a.cache", false);
        pump();
        // The download is queued under a.cache, and the switch to b.cache happens before pump runs
        // it.
        assertTrue(api().downloadFile(bell));
        service.switchToCache("b.cache", false);
        pump();

        // After the switch, the entry is not in the current map. The finished download is written
        // to a.cache's file instead, marked DOWNLOADED, with keepFile set and its file present.
        assertFalse(service.hasEntry(bell));
        CacheItem item = readCache("a.cache").getEntry(bell);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.keepFile);
        assertTrue(new File(item.path).exists());
        assertEquals(bell, sent("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test public void boundApiSetsEntriesAndReportsEachStatusChangeOnce() {
        AudioCacheApi api = api();
        List<String> heard = new ArrayList<>();
        // The listener hears each status change once, so setting QUEUED twice gives a single
        // report.
        api.setStatusListener((key, status) -> heard.add(key + "=" + status));
        assertFalse(api.hasEntry("k"));
        api.setValue("k", 5);
        api.setKeepFile("k", true);
        api.setStatus("k", CacheItem.Status.QUEUED);
        api.setStatus("k", CacheItem.Status.QUEUED);
        api.setStatus("k", CacheItem.Status.DOWNLOADING);
        assertEquals(Arrays.asList("k=QUEUED", "k=DOWNLOADING"), heard);
        assertTrue(api.hasEntry("k"));
        CacheItem e = api.getEntry("k");
        assertEquals(5, e.value);
        assertEquals(CacheItem.Status.DOWNLOADING, e.status);
        // Here isDownloaded follows keepFile, not the status: it is true while the entry is
        // DOWNLOADING with keepFile set, and false once keepFile is cleared.
        assertTrue(api.isDownloaded("k"));
        // An entry made only through setters has an empty path.
        assertEquals("", api.getPath("k"));
        api.setKeepFile("k", false);
        assertFalse(api.isDownloaded("k"));
    }
}
