/*
 * Runs the stats request on a background thread and keeps the page text and a result code in
 * fields. onPostExecute then passes them to the callback before the parsed stats. The page is
 * searched for its first stats line, and only current, peak, max, bitrate and song title are kept
 * from it.
 */
package com.quaveza.bestsoundeffects;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the stats page (/7.html) of the stream server at the given stream URL. On the main
 * thread it hands over the page with a code (0 parsed, -1 no stats line, -2 no answer, -3 an HTTP
 * error status), then the stats, or null when none were parsed.
 */
class IcyInfoTask extends AsyncTask<String, Void, ListenerStats> {
    interface Callback {
        void onStatsLoaded(ListenerStats listenerStats);

        void onHtmlReceived(String html, int code);
    }

    // current,status,peak,max,unique,bitrate,song title
    private static final Pattern STATS_LINE =
            Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),([^<]*)");

    private final Callback callback;
    private String html;
    private int code;

    IcyInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(streamUrls[0]);
            connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            // A status of 400 or above reads the error body; a 3xx status falls through and reads
            // the normal body.
            if (status >= 400) {
                html = readAll(connection.getErrorStream());
                code = -3;
                return null;
            }
            html = readAll(connection.getInputStream());
            // Example: "12,1,40,100,30,128,Song<" yields current 12, peak 40, max 100, bitrate 128
            // and title "Song"; groups 2 and 5 are skipped.
            Matcher matcher = STATS_LINE.matcher(html);
            if (!matcher.find()) {
                code = -1;
                return null;
            }
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(matcher.group(1));
            stats.peakListeners = Integer.parseInt(matcher.group(3));
            stats.maxListeners = Integer.parseInt(matcher.group(4));
            stats.bitrate = Integer.parseInt(matcher.group(6));
            stats.songTitle = matcher.group(7).trim();
            code = 0;
            return stats;
        } catch (IOException | NumberFormatException ex) {
            html = null;
            code = -2;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats listenerStats) {
        // html and code are set in doInBackground, and AsyncTask makes them visible here once it
        // has finished.
        callback.onHtmlReceived(html, code);
        callback.onStatsLoaded(listenerStats);
    }

    private static String readAll(InputStream in) throws IOException {
        // getErrorStream can return null, which gives an empty page.
        if (in == null)
            return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) > 0)
                out.write(buffer, 0, count);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
