package com.syridex.hikayate;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS (TOTAL_BYTES 0 when the server sends no length), then DOWNLOADED,
 * CANCELLED or ERROR, each with FROM_URI and AUDIO_CACHE_FILENAME. Without OVERWRITE a file
 * already at TO_PATH counts as downloaded. The data goes to TO_PATH + ".part" first, so TO_PATH only ever holds a
 * complete download. The CANCEL action is handled at once on the main thread: it drops a waiting
 * download or aborts the running one.
 */
public class FileDownloader extends Service {

    /** Least time in ms between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Runs the downloads one after another. */
    private ExecutorService executor;
    /** Posts the end of each download back to the main thread. */
    private Handler mainHandler;

    /** Guards waiting, running, connection and cancelRunning (main thread and worker). */
    private final Object lock = new Object();
    /** Download intents handed to the worker that have not started yet. */
    private final List<Intent> waiting = new ArrayList<>();
    /** Uri of the download running now, or null. */
    private String running;
    /** Connection of the running download, or null before it is opened. */
    private HttpURLConnection connection;
    /** True once the running download was asked to stop. */
    private boolean cancelRunning;

    /** Downloads handed to the worker and not finished; main thread only. */
    private int unfinished;
    /** Id of the latest start, for stopSelf; main thread only. */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        HttpURLConnection toClose;
        synchronized (lock) {
            waiting.clear();
            cancelRunning = true;
            toClose = connection;
        }
        if (toClose != null) {
            toClose.disconnect();
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null && "com.syridex.hikayate.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancel(intent.getStringExtra("com.syridex.hikayate.extra.FROM_URI"));
        } else if (intent != null) {
            synchronized (lock) {
                waiting.add(intent);
            }
            unfinished++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            unfinished--;
                            stopIfIdle();
                        }
                    });
                }
            });
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    /** Stops the service (up to the latest start) once no download is unfinished. */
    private void stopIfIdle() {
        if (unfinished <= 0) {
            stopSelf(lastStartId);
        }
    }

    /**
     * Aborts the running download of fromUri (its worker then reports CANCELLED), or drops a
     * waiting one and reports CANCELLED now. Other uris are ignored.
     */
    private void cancel(String fromUri) {
        if (fromUri == null) {
            return;
        }
        HttpURLConnection toClose = null;
        Intent dropped = null;
        synchronized (lock) {
            if (fromUri.equals(running)) {
                cancelRunning = true;
                toClose = connection;
            } else {
                for (Intent intent : waiting) {
                    if (fromUri.equals(intent.getStringExtra("com.syridex.hikayate.extra.FROM_URI"))) {
                        dropped = intent;
                        break;
                    }
                }
                waiting.remove(dropped);
            }
        }
        if (toClose != null) {
            // unblocks the worker's read, which then fails and sees the cancel
            toClose.disconnect();
        }
        if (dropped != null) {
            send(result("CANCELLED", dropped));
        }
    }

    /** True once the running download was asked to stop. */
    private boolean isCancelled() {
        synchronized (lock) {
            return cancelRunning;
        }
    }

    /**
     * Worker thread: runs one download unless it was cancelled while waiting.
     */
    private void download(Intent intent) {
        synchronized (lock) {
            if (!waiting.remove(intent)) {
                return;
            }
            running = intent.getStringExtra("com.syridex.hikayate.extra.FROM_URI");
            cancelRunning = false;
        }
        try {
            send(fetch(intent));
        } finally {
            synchronized (lock) {
                running = null;
                connection = null;
            }
        }
    }

    /**
     * @return the closing broadcast of the download (DOWNLOADED, CANCELLED or ERROR)
     */
    private Intent fetch(Intent intent) {
        String fromUri = intent.getStringExtra("com.syridex.hikayate.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.syridex.hikayate.extra.TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            return error(intent, "No uri or path to download");
        }
        File target = new File(toPath);
        if (target.exists() && !intent.getBooleanExtra("com.syridex.hikayate.extra.OVERWRITE", false)) {
            return downloaded(intent);
        }
        Intent downloading = result("DOWNLOADING", intent);
        downloading.putExtra("com.syridex.hikayate.extra.TO_PATH", toPath);
        send(downloading);

        File part = new File(toPath + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fromUri).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.syridex.hikayate.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                conn.setRequestProperty("Accept", accept);
            }
            synchronized (lock) {
                connection = conn;
            }
            int code = conn.getResponseCode();
            if (isCancelled()) {
                return result("CANCELLED", intent);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return error(intent, "HTTP " + code + " " + conn.getResponseMessage() + ": " + fromUri);
            }
            String type = conn.getContentType() != null ? conn.getContentType() : "";
            type = type.split(";")[0].trim().toLowerCase(Locale.US);
            List<String> unacceptable = intent.getStringArrayListExtra("com.syridex.hikayate.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String mime : unacceptable) {
                    if (type.equalsIgnoreCase(mime)) {
                        return error(intent, "Unacceptable content type " + type + ": " + fromUri);
                    }
                }
            }
            long total = 0;
            try {
                total = Long.parseLong(conn.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                // unknown length: total stays 0
            }
            File folder = part.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            long bytes = 0;
            long sent = -1;
            long sentAt = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!isCancelled() && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.nanoTime() / 1000000;
                    if (sent < 0 || now - sentAt >= PROGRESS_INTERVAL_MS) {
                        send(progress(intent, bytes, total));
                        sent = bytes;
                        sentAt = now;
                    }
                }
            }
            if (isCancelled()) {
                return result("CANCELLED", intent);
            }
            if (bytes != sent) {
                send(progress(intent, bytes, total));
            }
            if (total > 0 && bytes < total) {
                return error(intent, "Download ended after " + bytes + " of " + total + " bytes: " + fromUri);
            }
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                return error(intent, "Cannot write " + toPath);
            }
            return downloaded(intent);
        } catch (IOException | RuntimeException e) {
            if (isCancelled()) {
                return result("CANCELLED", intent);
            }
            return error(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            part.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * @return a broadcast FileDownloader.broadcast.name for the download intent, with FROM_URI and
     * AUDIO_CACHE_FILENAME
     */
    private Intent result(String name, Intent intent) {
        Intent broadcastIntent = new Intent("com.syridex.hikayate.FileDownloader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.FROM_URI", intent.getStringExtra("com.syridex.hikayate.extra.FROM_URI"));
        broadcastIntent.putExtra("com.syridex.hikayate.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("com.syridex.hikayate.extra.AUDIO_CACHE_FILENAME"));
        return broadcastIntent;
    }

    /** @return ERROR for the download, with message as ERROR_MESSAGE */
    private Intent error(Intent intent, String message) {
        Intent broadcastIntent = result("ERROR", intent);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.ERROR_MESSAGE", message);
        return broadcastIntent;
    }

    /** @return PROGRESS with PROGRESS_BYTES, TOTAL_BYTES (0 when unknown) and TO_PATH */
    private Intent progress(Intent intent, long bytes, long total) {
        Intent broadcastIntent = result("PROGRESS", intent);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.PROGRESS_BYTES", bytes);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.TOTAL_BYTES", total);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.TO_PATH", intent.getStringExtra("com.syridex.hikayate.extra.TO_PATH"));
        return broadcastIntent;
    }

    /**
     * @return DOWNLOADED with TO_PATH, and AUTOPLAY and AUTOPLAY_INTENT echoed
     */
    private Intent downloaded(Intent intent) {
        Intent broadcastIntent = result("DOWNLOADED", intent);
        broadcastIntent.putExtra("com.syridex.hikayate.extra.TO_PATH", intent.getStringExtra("com.syridex.hikayate.extra.TO_PATH"));
        broadcastIntent.putExtra("com.syridex.hikayate.extra.AUTOPLAY", intent.getBooleanExtra("com.syridex.hikayate.extra.AUTOPLAY", false));
        Parcelable autoPlayIntent = intent.getParcelableExtra("com.syridex.hikayate.extra.AUTOPLAY_INTENT");
        if (autoPlayIntent != null) {
            broadcastIntent.putExtra("com.syridex.hikayate.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        return broadcastIntent;
    }

    /** Broadcasts to the app's local receivers. */
    private void send(Intent broadcastIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
