// Stand-in for the remote story host and the live stream's server, which can't be had here.
// A tiny HTTP/1.0 server on 127.0.0.1 that makes its stories, stream and status page from its
// own state. Run: mvn -q exec:java -Dexec.mainClass=com.syridex.hikayate.StoryServer
package com.syridex.hikayate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Serves GET /stories/NAME.wav (a tone story), /live (an endless tone stream) and /7.html (the
 * SHOUTcast v1 status line of /live).
 */
public class StoryServer {
    /** Port used by main and named by the sample track arrays. */
    static final int DEFAULT_PORT = 8606;
    /** Audio format of stories and stream: 8 kHz, 8-bit unsigned PCM, mono (64 kbps). */
    static final int SAMPLE_RATE = 8000;
    /** The stories this host has. */
    static final List<String> STORIES = Arrays.asList("remote_story", "desert_caravan", "old_well");
    /** Songs the stream goes through, one every SONG_MS. */
    static final String[] SONGS = {"The Old Well, part 1", "Desert Caravan", "Night Tales, by the fire"};
    /** How long each song of the stream lasts, in ms. */
    static final long SONG_MS = 30000;
    /** Most listeners /live takes at once. */
    static final int MAX_LISTENERS = 32;

    /** Listens on 127.0.0.1; closed by stop(). */
    private final ServerSocket serverSocket;
    /** Addresses of the connected /live listeners, one entry per connection. */
    private final List<InetAddress> listeners = new ArrayList<>();
    /** Most /live listeners connected at once so far. */
    private int peakListeners;
    /** When the server was made, in ms since the epoch; the stream's songs count from it. */
    private final long startTime = System.currentTimeMillis();

    /** Binds the server socket to 127.0.0.1:port. */
    private StoryServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts a server on 127.0.0.1:port, accepting on a daemon thread. */
    public static StoryServer start(int port) throws IOException {
        final StoryServer server = new StoryServer(port);
        Thread acceptor = new Thread(server::acceptLoop, "StoryServer:" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    /** Closes the server socket; running streams end within a tenth of a second. */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        StoryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("StoryServer on http://127.0.0.1:" + server.serverSocket.getLocalPort());
        Thread.currentThread().join();
    }

    /** Hands each connection to a daemon thread of its own until the socket is closed. */
    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> handle(socket));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one request by its path, then closes the connection; other paths get 404. */
    private void handle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // headers are not needed
            }
            String path = request.length > 1 ? request[1] : "";
            OutputStream out = s.getOutputStream();
            if (path.startsWith("/stories/") && path.endsWith(".wav")
                    && STORIES.contains(path.substring(9, path.length() - 4))) {
                String name = path.substring(9, path.length() - 4);
                int freq = 300 + Math.floorMod(name.hashCode(), 400);
                int seconds = 2 + Math.floorMod(name.hashCode() >> 8, 4);
                byte[] pcm = tone(freq, SAMPLE_RATE * seconds, 0, true);
                out.write(head("200 OK", "audio/wav", 44 + pcm.length));
                out.write(wavHeader(pcm.length));
                out.write(pcm);
            } else if (path.equals("/live")) {
                stream(s, out);
            } else if (path.equals("/7.html")) {
                byte[] page = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(head("200 OK", "text/html", page.length));
                out.write(page);
            } else {
                out.write(head("404 Not Found", "text/plain", 0));
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Sends the stream at its real rate until the client disconnects, counted as a listener. */
    private void stream(Socket s, OutputStream out) throws IOException {
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                out.write(head("503 Server Full", "text/plain", 0));
                return;
            }
            listeners.add(s.getInetAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            out.write(head("200 OK", "audio/wav", -1));
            out.write(wavHeader(0x7fffffc0));
            for (long n = 0; !serverSocket.isClosed(); n += SAMPLE_RATE / 10) {
                int song = currentSong();
                out.write(tone(330 + 110 * song, SAMPLE_RATE / 10, n, false));
                out.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            synchronized (this) {
                listeners.remove(s.getInetAddress());
            }
        }
    }

    /** Index in SONGS of the song the stream is on now. */
    private int currentSong() {
        return (int) ((System.currentTimeMillis() - startTime) / SONG_MS % SONGS.length);
    }

    /** CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG of the stream. */
    synchronized String status() {
        int bitrate = SAMPLE_RATE * 8 / 1000;
        return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + new HashSet<>(listeners).size() + "," + bitrate + "," + SONGS[currentSong()];
    }

    /** An HTTP/1.0 response head; a negative length sends no Content-Length. */
    private static byte[] head(String status, String type, int length) {
        return ascii("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\n"
                + (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + "Connection: close\r\n\r\n");
    }

    /** count samples of a sine at freq Hz from sample index from; fade: fade in and out. */
    private static byte[] tone(int freq, int count, long from, boolean fade) {
        byte[] pcm = new byte[count];
        for (int i = 0; i < count; i++) {
            double gain = fade ? Math.min(1, Math.min(i, count - i) / 200.0) : 1;
            pcm[i] = (byte) (128 + 90 * gain * Math.sin(2 * Math.PI * freq * (from + i) / SAMPLE_RATE));
        }
        return pcm;
    }

    /** A 44-byte RIFF/WAVE header for dataLength bytes of 8 kHz 8-bit mono PCM. */
    private static byte[] wavHeader(int dataLength) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put(ascii("RIFF")).putInt(36 + dataLength).put(ascii("WAVEfmt ")).putInt(16);
        h.putShort((short) 1).putShort((short) 1);              // PCM, mono
        h.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);              // sample rate, byte rate
        h.putShort((short) 1).putShort((short) 8);              // block align, bits per sample
        h.put(ascii("data")).putInt(dataLength);
        return h.array();
    }

    /** The ISO-8859-1 bytes of s. */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
