package com.cydevia.lagudadali;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page, 7.html beside the stream's address: one line of
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title. A failure is reported to the Listener's onError from the background thread, and
 * the result is then StreamMetadata.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public interface Listener {
        void onMetadata(StreamMetadata metadata);
        void onError(String address, int code);
    }

    /** The server answered with a page that holds no status line. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -2;
    /** The status line's numbers don't parse. */
    static final int ERROR_BAD_STATUS_LINE = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener errorListener;

    public StreamInfoTask(InfoListener listener) {
        super(listener);
        errorListener = null;
    }

    public StreamInfoTask(final Listener listener) {
        super(new InfoListener() {
            @Override
            public void onCompleted(StreamMetadata metadata) {
                listener.onMetadata(metadata);
            }
        });
        errorListener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        String address = params[0];
        String page;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(address), "7.html").openConnection();
            // A SHOUTcast server sends the stream itself, not the page, to anything but a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(address, ERROR_NOT_STATUS_PAGE);
            }
            // The page is short; read no more than that, in case a stream answers instead.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[4096];
            int length = 0;
            int count;
            while (length < buffer.length
                    && (count = reader.read(buffer, length, buffer.length - length)) > 0) {
                length += count;
            }
            reader.close();
            page = new String(buffer, 0, length);
        } catch (IOException e) {
            return fail(address, ERROR_CONNECTION);
        } finally {
            if (connection != null) connection.disconnect();
        }

        Matcher matcher = BODY.matcher(page);
        String line = Html.fromHtml(matcher.find() ? matcher.group(1) : page).toString().trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7) return fail(address, ERROR_NOT_STATUS_PAGE);
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.currentListenersMax = metadata.maxListeners;
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return fail(address, ERROR_BAD_STATUS_LINE);
        }
        metadata.nowPlaying = fields[6].trim();
        return metadata;
    }

    private StreamMetadata fail(String address, int code) {
        if (errorListener != null) errorListener.onError(address, code);
        return StreamMetadata.empty();
    }
}
