/*
 * Runs the activity end to end through AppHost, against a local HTTP server that serves one sound
 * file and a stream stats page. Each test may change the stats page's status and body. The tests
 * cover the built-in playlist's first expansion and later reload, the banner's ratio, downloading
 * and tagging a tapped sound, and the info or error toast a long press gives for files, streams
 * and failing servers. The current playlist is static, so it is reset before every test.
 */
package com.quaveza.bestsoundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Audio499724Test {
    private final AppHost host = new AppHost();
    private HttpServer server;
    /**
     * Status sent with the stats page; set to 404 to test an error answer.
     */
    private int statsCode = 200;
    /**
     * A body of comma-separated values, from which the listener line checked in
     * longPressOnOtherTracksShowsTheirInfo is built; tests swap it for pages without such values.
     */
    private String statsPage = "<html><body>3,1,5,32,4,32,bell.mp3</body></html>";
    private Audio499724 activity;
    private ListView trackList;

    @Before
    public void startServer() throws Exception {
        byte[] bell = Files.readAllBytes(Paths.get("stubs/sounds/bell.mp3"));
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URLs are built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, bell.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bell);
            }
        });
        // statsCode and statsPage are read on every request, so a test can change them between
        // long presses.
        server.createContext("/7.html", exchange -> {
            byte[] page = statsPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(statsCode, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // Clearing the static playlist makes the activity start from the built-in playlist or its
        // saved file, rather than from a previous test's playlist.
        Audio499724_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stop() {
        host.stop();
        server.stop(0);
    }

    /** Launches the activity on a playlist of the test server's sounds and stream. */
    private void launchOnTestPlaylist() throws Exception {
        // Binding to port 0 and closing the socket at once leaves a port that nothing listens on,
        // so the last track's connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Four tracks: a served sound, a path the server has no handler for (it answers 404), a
        // stream on the test server whose long press reads the stats page, and a stream on the
        // closed port.
        Audio499724_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("test", "Test").addTracks(
                new String[] {base + "/bell.mp3", base + "/chime.mp3", base + "/stream", "http://127.0.0.1:" + closedPort + "/stream"},
                new String[] {"Bell", "Chime", "Radio", "Silent radio"},
                new String[] {"A bell", "A chime", "The loop", "No answer"},
                new String[] {"mp3", "mp3", "stream", "stream"}).build());
        launch();
    }

    private void launch() throws Exception {
        activity = host.launch();
        trackList = activity.findViewById(R.id.track_list);
        // Fails the test if the track list is still empty after 10 s.
        assertTrue(host.runUntil(() -> trackList.getCount() > 0, 10000));
    }

    /** Long-presses a track and returns the track info shown, or null when none is. */
    private String longPress(int position) throws Exception {
        // Both shadows are cleared so that the wait below sees only this press's dialog or toast.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        // The listener is called directly, with no row view and the position doubling as the id.
        trackList.getOnItemLongClickListener().onItemLongClick(trackList, null, position, position);
        // Waits for whichever answer comes first, an info dialog or a toast; a timeout shows up
        // only as the null returned.
        host.runUntil(() -> trackInfo() != null || ShadowToast.shownToastCount() > 0, 10000);
        return trackInfo();
    }

    private static String trackInfo() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so without this check the loading dialog would be
        // read as track info.
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheBuiltInPlaylistAndLaterStartsLoadIt() throws Exception {
        launch();
        String[] titles = activity.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, trackList.getCount());
        assertEquals(titles[3], trackList.getItemAtPosition(3));
        // The first start saves the expanded playlist to the app's private files.
        assertTrue(activity.getFileStreamPath(Audio499724.PLAYLIST_FILE).exists());

        // Clearing the in-memory playlist makes the second launch load the saved file, which it
        // reports as FRESH.
        Audio499724_PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals(PlaylistStatus.FRESH, Audio499724_PlaylistManager.getStatus(activity));
        assertEquals(titles.length, trackList.getCount());
    }

    @Test
    public void bannerKeepsItsRatioWithinItsAncestor() throws Exception {
        launch();
        View header = activity.findViewById(R.id.header);
        View banner = activity.findViewById(R.id.banner);
        // The banner's height is three quarters of the header's, within one pixel, and its
        // width-to-height ratio is 3.2, within 0.02.
        assertEquals(header.getHeight() * 0.75, banner.getHeight(), 1);
        assertEquals(320.0 / 100, (double) banner.getWidth() / banner.getHeight(), 0.02);
    }

    @Test
    public void tapDownloadsTheSoundAndLongPressShowsItsTags() throws Exception {
        launchOnTestPlaylist();
        // Tapping the first track starts its download through the cache service that the host
        // bound.
        trackList.performItemClick(null, 0, 0);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(host.runUntil(() -> cache.isDownloaded(trackListUri(0)), 10000));
        // Its size equals the served file's, so the download was written whole.
        assertEquals(Files.size(Paths.get("stubs/sounds/bell.mp3")), Files.size(Paths.get(cache.getPath(trackListUri(0)))));

        String info = longPress(0);
        // The info includes the tag lines read from the cached file; the assertion message shows
        // the full text on failure.
        assertTrue(info, info.contains("Artist: Test Tones\nAlbum: Synth Effects\nYear: 2026"));
    }

    private String trackListUri(int position) {
        return Audio499724_PlaylistManager.getCurrentPlaylist().tracks.get(position).file;
    }

    @Test
    public void longPressOnOtherTracksShowsTheirInfo() throws Exception {
        launchOnTestPlaylist();
        // The chime is not downloaded, so its info is the playlist's own title and description.
        // The radio's title comes from the stats page's song, and its description from the
        // playlist.
        assertEquals("Title: Chime\nDescription: A chime", longPress(1));
        assertEquals("Title: bell.mp3\nListeners: 3 listening (peak 5, max 32) at 32 kbps\nDescription: The loop",
                longPress(2));
    }

    @Test
    public void streamServerFailuresGiveTheToast() throws Exception {
        launchOnTestPlaylist();
        String failure = activity.getString(R.string.unable_to_get_track_info);
        // Nothing listens on the last track's port, so asking for its info ends in the toast and
        // no dialog.
        assertNull(longPress(3));
        assertEquals(failure, ShadowToast.getTextOfLatestToast());

        statsPage = "<html><body>No stats here</body></html>";
        assertNull(longPress(2));
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        // The page is kept in lastHtml even when it holds no stats.
        assertEquals(statsPage, activity.lastHtml);

        statsCode = 404;
        statsPage = "<html><body>Not found</body></html>";
        assertNull(longPress(2));
        // A 404 answer's body is kept as well; only the null result is asserted here, not the
        // toast.
        assertEquals(statsPage, activity.lastHtml);
    }

    @Test
    public void tagsFallBackToId3v1AndAreNullWithoutATag() throws Exception {
        // buzzer.mp3 is read through the ID3v1 fallback, and pom.xml, a non-audio file, has
        // neither tag.
        TrackTags tags = TrackTags.read("stubs/sounds/buzzer.mp3");
        assertEquals("Square Wave", tags.artist);
        assertEquals("1999", tags.year);
        assertNull(TrackTags.read("pom.xml"));
    }
}
