/*
 * Stand-in for the app's sound server and its stream server, which can't be had here.
 * Run: java stubs/SoundServer.java PORT FOLDER
 * - /NAME serves the file NAME of FOLDER (the host of the sound files).
 * - /stream plays the .mp3 files of FOLDER in a loop, at BITRATE, to each listener it really has,
 *   all on one timeline, as a radio stream does.
 * - /7.html reports "current,status,peak,max,unique,bitrate,song title" in its body, the form a
 *   stream server's stats page has: the file that the timeline is playing is the song title.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class SoundServer {
    static final int BITRATE = 32;
    static final int BYTES_PER_SECOND = BITRATE * 1000 / 8;
    static final int MAX_LISTENERS = 32;

    final File folder;
    final File[] tracks;
    final byte[][] trackBytes;
    final long totalBytes;
    final long start = System.currentTimeMillis();
    int listeners;
    int peakListeners;
    final Set<String> uniqueListeners = new HashSet<>();

    SoundServer(File folder) throws IOException {
        this.folder = folder;
        tracks = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        if (tracks == null || tracks.length == 0)
            throw new IOException("no .mp3 files in " + folder);
        Arrays.sort(tracks);
        trackBytes = new byte[tracks.length][];
        long total = 0;
        for (int i = 0; i < tracks.length; i++) {
            trackBytes[i] = Files.readAllBytes(tracks[i].toPath());
            total += trackBytes[i].length;
        }
        totalBytes = total;
    }

    /** The byte of the looped tracks that the timeline plays now. */
    long position() {
        return (System.currentTimeMillis() - start) * BYTES_PER_SECOND / 1000 % totalBytes;
    }

    /** The index of the track at a position of the loop, and its offset in it. */
    int[] locate(long position) {
        int track = 0;
        while (position >= trackBytes[track].length) {
            position -= trackBytes[track].length;
            track++;
        }
        return new int[] {track, (int) position};
    }

    void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type",
                file.getName().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void serveStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/html", "<html><body>Server full</body></html>");
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        // A quarter of a second of sound at a time, from where the timeline is now.
        try (OutputStream out = exchange.getResponseBody()) {
            long position = position();
            while (true) {
                int[] at = locate(position);
                int count = Math.min(BYTES_PER_SECOND / 4, trackBytes[at[0]].length - at[1]);
                out.write(trackBytes[at[0]], at[1], count);
                out.flush();
                position = (position + count) % totalBytes;
                Thread.sleep(count * 1000L / BYTES_PER_SECOND);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener hung up
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    void serveStats(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + BITRATE + "," + tracks[locate(position())[0]].getName();
        }
        send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SoundServer sounds = new SoundServer(new File(args[1]).getCanonicalFile());
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", sounds::serveFile);
        server.createContext("/stream", sounds::serveStream);
        server.createContext("/7.html", sounds::serveStats);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("SoundServer on port " + args[0] + ", serving " + sounds.folder);
    }
}
