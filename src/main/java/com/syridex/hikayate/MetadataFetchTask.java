package com.syridex.hikayate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's SHOUTcast v1 status page (scheme://host:port/7.html) and parses it
 * into TrackMetadata. The page body is "CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG".
 */
class MetadataFetchTask extends TrackMetadataFetchTask<String> {
    /** Connect and read timeout in ms. */
    private static final int TIMEOUT = 10000;
    /** Most bytes read from the page; a status page is far smaller. */
    private static final int MAX_PAGE = 8192;

    /**
     * Receives the outcome of a metadata fetch.
     */
    public interface Callbacks {
        /** The metadata was read. */
        void onFetchSuccess(TrackMetadata metadata);

        /** The metadata could not be read; error is one of TrackMetadataFetchTask.ERROR_*. */
        void onFetchError(int error);
    }

    /**
     * @param callbacks receives the result or the error
     */
    MetadataFetchTask(Callbacks callbacks) {
        super(callbacks);
    }

    /**
     * Fetches and parses the status page of the stream URL in urls[0].
     */
    @Override
    protected TrackMetadata doInBackground(String... urls) {
        if ((urls == null) || (urls.length == 0) || (urls[0] == null)) {
            error = ERROR_CONNECTION;
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // SHOUTcast v1 sends the stream instead of the page unless the client looks like a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return null;
            }

            TrackMetadata metadata = parse(readPage(connection.getInputStream()));
            if (metadata == null) {
                error = ERROR_MALFORMED;
            }
            return metadata;
        } catch (IOException | ClassCastException e) {
            error = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The status page URL of a stream: same scheme, host and port, path /7.html.
     */
    static URL statusUrl(String streamUrl) throws MalformedURLException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    /**
     * Parses a status page. Tags are dropped; the text must hold six integers and the song title
     * (which may contain commas), separated by commas. Returns null when it does not.
     */
    static TrackMetadata parse(String page) {
        if (page == null) {
            return null;
        }

        String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }

        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.online = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = parts[6].trim();
        return metadata;
    }

    /**
     * Reads at most MAX_PAGE bytes of the page as UTF-8 and closes the stream.
     */
    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((out.size() < MAX_PAGE) && ((count = in.read(buffer)) != -1)) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
