/*
 * Checks MetadataFetchTask's parsing of a SHOUTcast status page, its status-url derivation, and a
 * real fetch over loopback that first succeeds and then fails once the server is closed. fetch
 * runs the task, writes whichever callback fires into result or error, and polls until one is set.
 */
package com.syridex.hikayate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTest {
    /**
     * Set by the callbacks; null means the callback has not run yet.
     */
    private TrackMetadata result;
    private Integer error;

    @Test
    public void parsesStatusPage() throws Exception {
        // The title after the sixth comma keeps its own comma, so the line splits into at most
        // seven fields.
        TrackMetadata m = MetadataFetchTask.parse("<html><body>3,1,10,100,2,128,Tale, part one</body></html>");
        // Fields map in order: current 3, online 1, peak 10, max 100, unique 2, bitrate 128.
        assertEquals("[3, 1, 10, 100, 2, 128]", java.util.Arrays.toString(new int[] {
                m.currentListeners, m.online, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate }));
        assertEquals("Tale, part one", m.getSongTitle());
        // The stream's path /live is replaced by /7.html on the same host and port.
        assertEquals("http://localhost:8606/7.html", MetadataFetchTask.statusUrl("http://localhost:8606/live").toString());
        assertEquals("", TrackMetadata.empty().getSongTitle());
    }

    @Test
    public void rejectsMalformedPage() {
        // A body without the comma fields, one with a non-numeric field, and a null page each
        // parse to null.
        assertNull(MetadataFetchTask.parse("<html><body>server offline</body></html>"));
        assertNull(MetadataFetchTask.parse("<html><body>3,1,x,100,2,128,Song</body></html>"));
        assertNull(MetadataFetchTask.parse(null));
    }

    @Test
    public void fetchesPageOrReportsError() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread serve = new Thread(() -> {
                try (Socket s = server.accept()) {
                    // One read drains the request before the reply, which then ends when the
                    // socket closes.
                    s.getInputStream().read(new byte[4096]);
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>1,1,1,5,1,64,Song</body></html>"
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // the test fails on the missing result
                }
            });
            serve.start();
            String stream = "http://127.0.0.1:" + server.getLocalPort() + "/live";
            fetch(stream);
            assertEquals("Song", result.getSongTitle());
            assertEquals(64, result.bitrate);
            serve.join(5000);
            // The server thread accepts only once; closing the socket makes the second fetch fail
            // to connect, which must map to ERROR_CONNECTION.
            server.close();
            fetch(stream);
            assertEquals(Integer.valueOf(TrackMetadataFetchTask.ERROR_CONNECTION), error);
        }
    }

    /**
     * Both fields are cleared so an earlier fetch's outcome can't satisfy this one.
     */
    private void fetch(String url) throws InterruptedException {
        result = null;
        error = null;
        new MetadataFetchTask(new MetadataFetchTask.Callbacks() {
            @Override
            public void onFetchSuccess(TrackMetadata metadata) {
                result = metadata;
            }

            @Override
            public void onFetchError(int code) {
                error = code;
            }
        }).execute(url);
        // Waits at most 100 × 50 ms = 5 s, idling the main looper on each pass so callbacks posted
        // to it can run; on timeout both fields stay null and the caller's assertion fails.
        for (int i = 0; i < 100 && result == null && error == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
