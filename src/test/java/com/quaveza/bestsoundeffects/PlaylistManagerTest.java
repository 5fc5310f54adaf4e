/*
 * Robolectric tests for the playlist service, run synchronously: each test calls onHandleIntent on
 * the test thread and collects the local broadcasts that come back, in order. The current playlist
 * is static state on the service class, so tests set or clear it before acting and read it
 * afterwards to check the result. Saved files go to the service's private file area, where a later
 * load in the same test finds them. The tests cover save/load round trips, missing and stale
 * files, expansion from resource arrays, failures without a playlist, and cancellation.
 */
package com.quaveza.bestsoundeffects;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audio499724_PlaylistManager.getActionPrefix();
    /**
     * Written out in full rather than taken from the service, so it must be changed by hand if the
     * service's extra keys change.
     */
    private static final String EXTRA = "com.quaveza.bestsoundeffects.PlaylistManager.extra.";
    /**
     * Broadcasts in the order they arrive; run() clears the list before each intent.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { got.add(i); }
    };
    private Audio499724_PlaylistManager service;

    @Before public void setUp() {
        // The current playlist is static and would otherwise carry over from an earlier test.
        Audio499724_PlaylistManager.setCurrentPlaylist(null);
        service = newService();
        IntentFilter f = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED",
                "PLAYLIST_NOT_LOADED", "ERROR"}) f.addAction(PREFIX + "broadcast." + a);
        // An intent matches a filter only if the filter holds every category the intent has, so
        // this lets broadcasts tagged with the default category still reach the receiver.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, f);
    }

    @After public void tearDown() {
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
    }

    private static Audio499724_PlaylistManager newService() {
        // create() runs onCreate only, so no intent is handled until a test calls onHandleIntent
        // or onStartCommand itself.
        return Robolectric.buildService(Audio499724_PlaylistManager.class).create().get();
    }

    private Intent intent(String action, String file) {
        // An explicit intent aimed at the service class, with no data URI; a null file leaves out
        // the FILENAME extra, as CANCEL needs.
        Intent i = new Intent(PREFIX + "action." + action, null, service, Audio499724_PlaylistManager.class);
        return file == null ? i : i.putExtra(EXTRA + "FILENAME", file);
    }

    private Intent expandIntent() {
        // Expands into exp.dat and saves afterwards; each array resource supplies one track
        // column.
        return intent("EXPAND", "exp.dat").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Returns the shared list itself, so a list kept from one call is emptied by the next.
     */
    private List<Intent> run(Intent i) {
        got.clear();
        service.onHandleIntent(i);
        // LocalBroadcastManager hands sendBroadcast deliveries to the main looper, so nothing
        // reaches the receiver until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    /**
     * The arguments come in pairs of action suffix and expected STATUS extra, with null meaning no
     * status. For example, ("PLAYLIST_EXPANDED", null, "PLAYLIST_SAVED", null) expects exactly two
     * broadcasts in that order.
     */
    private static void assertBroadcasts(List<Intent> got, String... actionAndStatus) {
        assertEquals(actionAndStatus.length / 2, got.size());
        for (int k = 0; k < got.size(); k++) {
            assertEquals(PREFIX + "broadcast." + actionAndStatus[2 * k], got.get(k).getAction());
            assertEquals(actionAndStatus[2 * k + 1], got.get(k).getStringExtra(EXTRA + "STATUS"));
        }
    }

    private static Playlist sample() {
        // Two tracks, a local mp3 file and a "stream" entry, so that the save and load path is
        // checked for both track types.
        Playlist.Builder b = new Playlist.Builder("id7", "Mix");
        b.description = "desc";
        b.version = 3;
        b.category = "fx";
        b.language = "en";
        return b.addTracks(new String[] {"a.mp3", "s"}, new String[] {"A", "S"},
                new String[] {"da", "ds"}, new String[] {"mp3", "stream"}).build();
    }

    private static void assertHeader(Playlist p) {
        // Joins all six header fields into one string, so a single failure shows every field; a
        // null field appears as "null".
        assertEquals("id7 Mix desc 3 fx en", String.join(" ", p.id, p.name, p.description,
                "" + p.version, p.category, p.language));
    }

    /**
     * The columns are, in order, file, title, description and type; the expected track count comes
     * from the first column.
     */
    private static void assertTracks(Playlist p, String[]... cols) {
        assertEquals(cols[0].length, p.tracks.size());
        for (int k = 0; k < cols[0].length; k++) {
            AudioItem t = p.tracks.get(k);
            assertArrayEquals(new String[] {cols[0][k], cols[1][k], cols[2][k], cols[3][k]},
                    new String[] {t.file, t.title, t.description, t.type});
        }
    }

    /**
     * Besides the status, checks that no expanding, loading or saving flag is still set once an
     * intent has been handled.
     */
    private void assertQueries(PlaylistStatus expected) {
        assertEquals(expected, Audio499724_PlaylistManager.getStatus(service));
        assertFalse(Audio499724_PlaylistManager.isExpanding(service));
        assertFalse(Audio499724_PlaylistManager.isLoadingOrExpanding(service));
        assertFalse(Audio499724_PlaylistManager.isSavingOrExpanding(service));
    }

    @Test public void savedPlaylistLoadsBackWithAllTracks() {
        Audio499724_PlaylistManager.setCurrentPlaylist(sample());
        List<Intent> got = run(intent("SAVE", "pl.dat"));
        assertBroadcasts(got, "PLAYLIST_SAVED", null);
        assertEquals("pl.dat", got.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertQueries(PlaylistStatus.SAVED);

        // Clearing the playlist makes sure the loaded playlist can only have come from the file.
        Audio499724_PlaylistManager.setCurrentPlaylist(null);
        got = run(Audio499724_PlaylistManager.createLoadIntent(service, "pl.dat"));
        assertBroadcasts(got, "PLAYLIST_LOADED", null);
        assertEquals("id7", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist p = Audio499724_PlaylistManager.getCurrentPlaylist();
        assertHeader(p);
        assertTracks(p, new String[] {"a.mp3", "s"}, new String[] {"A", "S"},
                new String[] {"da", "ds"}, new String[] {"mp3", "stream"});
        // A playlist just loaded reports FRESH, not SAVED.
        assertQueries(PlaylistStatus.FRESH);
    }

    @Test public void missingFileIsNotFound() {
        assertBroadcasts(run(Audio499724_PlaylistManager.createLoadIntent(service, "none.dat")),
                "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        assertNull(Audio499724_PlaylistManager.getCurrentPlaylist());
    }

    @Test public void fileOlderThanAgeLimitIsStale() throws Exception {
        Audio499724_PlaylistManager.setCurrentPlaylist(sample());
        run(intent("SAVE", "old.dat"));
        Audio499724_PlaylistManager.setCurrentPlaylist(null);
        // Relies on a saved file that begins with a big-endian long timestamp in milliseconds,
        // which is what writeLong overwrites here.
        try (RandomAccessFile f = new RandomAccessFile(service.getFileStreamPath("old.dat"), "rw")) {
            // 25 × 60 × 60 × 1000 = 90,000,000 ms, one hour past the default 24-hour limit.
            f.writeLong(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        }
        // Without the age extra the 24-hour limit applies.
        assertBroadcasts(run(intent("LOAD", "old.dat")), "PLAYLIST_NOT_LOADED", "STALE");
        assertNull(Audio499724_PlaylistManager.getCurrentPlaylist());
        // createLoadIntent disables the age check.
        assertBroadcasts(run(Audio499724_PlaylistManager.createLoadIntent(service, "old.dat")),
                "PLAYLIST_LOADED", null);
    }

    @Test public void expandAddsArrayTracksThenSaves() {
        Audio499724_PlaylistManager.setCurrentPlaylist(sample());
        List<Intent> got = run(expandIntent());
        // The expand broadcast comes first, then the save broadcast, because SAVE_AFTER_EXPANDING
        // is set.
        assertBroadcasts(got, "PLAYLIST_EXPANDED", null, "PLAYLIST_SAVED", null);
        assertEquals("id7", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("exp.dat", got.get(1).getStringExtra(EXTRA + "FILENAME"));
        Playlist p = Audio499724_PlaylistManager.getCurrentPlaylist();
        assertHeader(p);
        Resources r = service.getResources();
        // After expanding, the tracks equal the resource arrays column by column, while the header
        // from sample() is unchanged.
        assertTracks(p, r.getStringArray(R.array.playlist_files), r.getStringArray(R.array.playlist_titles),
                r.getStringArray(R.array.playlist_descriptions), r.getStringArray(R.array.playlist_track_types));
        assertQueries(PlaylistStatus.SAVED);

        Audio499724_PlaylistManager.setCurrentPlaylist(null);
        run(Audio499724_PlaylistManager.createLoadIntent(service, "exp.dat"));
        // Reloading the saved file gives back the expanded list; the expected 4 is the length of
        // the resource arrays checked above.
        assertEquals(4, Audio499724_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test public void withoutCurrentPlaylistExpandAndSaveFail() {
        // With no current playlist, expanding fails, and the save after expanding is not tried,
        // since only one broadcast arrives.
        assertBroadcasts(run(expandIntent()), "ERROR", "ERROR_EXPANDING");
        assertQueries(PlaylistStatus.ERROR_EXPANDING);
        List<Intent> got = run(intent("SAVE", "x.dat"));
        assertBroadcasts(got, "ERROR", "ERROR_SAVING");
        assertEquals("x.dat", got.get(0).getStringExtra(EXTRA + "FILENAME"));
        // A failed save leaves no file behind.
        assertFalse(service.getFileStreamPath("x.dat").exists());
    }

    @Test public void cancelEndsLoadAsCancelledLoading() {
        Audio499724_PlaylistManager.setCurrentPlaylist(sample());
        run(intent("SAVE", "c.dat"));
        Audio499724_PlaylistManager.setCurrentPlaylist(null);
        service = newService();
        // The cancel goes through onStartCommand rather than onHandleIntent, and the test relies
        // on it taking effect before the load below is handled.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        assertBroadcasts(run(Audio499724_PlaylistManager.createLoadIntent(service, "c.dat")),
                "ERROR", "CANCELLED_LOADING");
        // A cancelled load leaves the current playlist unset.
        assertNull(Audio499724_PlaylistManager.getCurrentPlaylist());
    }

    @Test public void cancelEndsExpandAsCancelledExpanding() {
        Playlist before = sample();
        Audio499724_PlaylistManager.setCurrentPlaylist(before);
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        List<Intent> got = run(expandIntent());
        assertBroadcasts(got, "ERROR", "CANCELLED_EXPANDING");
        assertEquals("id7", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertQueries(PlaylistStatus.CANCELLED_EXPANDING);
        // A cancelled expansion leaves the very same playlist object in place.
        assertSame(before, Audio499724_PlaylistManager.getCurrentPlaylist());
        // Nothing is saved, even though the intent asked for a save after expanding.
        assertFalse(service.getFileStreamPath("exp.dat").exists());
    }
}
