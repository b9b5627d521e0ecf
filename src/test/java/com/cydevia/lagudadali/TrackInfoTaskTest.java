/*
 * Tests the two metadata tasks. StreamInfoTask is pointed at a local HTTP server that serves one
 * status page. AssetInfoTask is given bundled wav assets whose tags are preset on Robolectric's
 * MediaMetadataRetriever shadow. Each run waits for the background work with get(), then idles the
 * main looper so that the listener callbacks fill results and errors. Every run must give exactly
 * one result: on failure, the error code is reported first and the shared empty metadata follows.
 */
package com.cydevia.lagudadali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private static final String TRACKS = "Audio499874/playlist_937163_804629_499874/";
    private HttpServer server;
    private final List<String> errors = new ArrayList<>();
    private final List<StreamMetadata> results = new ArrayList<>();

    @After
    public void tearDown() {
        // Tests that stop the server themselves set the field to null, so it is not stopped twice.
        if (server != null) server.stop(0);
    }

    /** Serves page as the status page 7.html and returns the stream's address beside it. */
    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the address is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only /7.html is served, so the lookup succeeds only if the task derives that status page
        // from this stream address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs the task as the player screen's live-stream branch does, to its result. */
    private void lookUp(String address) throws Exception {
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
            @Override
            public void onMetadata(StreamMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String address, int code) {
                errors.add(code + " " + address);
            }
        });
        task.execute(address).get();
        // Callbacks are posted to the main thread; without idling the looper, results would still
        // be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }

    @Test
    public void streamStatusLineIsReported() throws Exception {
        // The fields are read in order: 12 current listeners, status 1, peak 40, max 100, bitrate
        // 128. The song keeps its comma, and &amp; is decoded to &.
        lookUp(serve("<html><head><title>7</title></head>"
                + "<body>12,1,40,100,30,128,Band - Song, live &amp; loud</body></html>"));
        StreamMetadata metadata = results.get(0);
        assertEquals(List.of(), errors);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(100, metadata.currentListenersMax);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live & loud", metadata.getNowPlaying());
    }

    @Test
    public void otherPagesReportTheirCodeThenEmptyMetadata() throws Exception {
        String address = serve("<html><body><h1>Welcome</h1></body></html>");
        lookUp(address);
        // A page without a status line is reported with code -1.
        assertEquals(List.of("-1 " + address), errors);
        assertSame(StreamMetadata.empty(), results.get(0));

        // serve() replaces the server field, so the old server is stopped first.
        server.stop(0);
        errors.clear();
        results.clear();
        address = serve("<html><body>one,1,2,3,4,five,Song</body></html>");
        lookUp(address);
        // A non-numeric field ("one", "five") gives code -3.
        assertEquals(List.of("-3 " + address), errors);
        assertSame(StreamMetadata.empty(), results.get(0));
    }

    @Test
    public void unreachableServerReportsConnectionCode() throws Exception {
        String address = serve("");
        server.stop(0);
        server = null;
        lookUp(address);
        assertEquals(List.of(StreamInfoTask.ERROR_CONNECTION + " " + address), errors);
        assertSame(StreamMetadata.empty(), results.get(0));
    }

    /**
     * Registers the tags on a DataSource built from the same descriptor, offset and length as the
     * task's, so the shadowed retriever finds them. It removes the result it returns so that the
     * next call again reads index 0.
     */
    private StreamMetadata assetInfo(String name, String title, String artist) throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(TRACKS + name);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        if (title != null) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        if (artist != null) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        new AssetInfoTask(results::add).execute(fd).get();
        shadowOf(Looper.getMainLooper()).idle();
        return results.remove(0);
    }

    @Test
    public void assetTagsAreReported() throws Exception {
        StreamMetadata metadata = assetInfo("track1.wav", "Tone", "Sox");
        assertNotSame(StreamMetadata.empty(), metadata);
        assertEquals("Sox - Tone", metadata.getNowPlaying());
        // A bitrate of 705600 bits per second is reported in kilobits as 705.
        assertEquals(705, metadata.bitrate);
        // With no artist, the now-playing text is the title alone, with no separator.
        assertEquals("Tone", assetInfo("track3.wav", "Tone", null).getNowPlaying());
    }

    @Test
    public void untaggedOrUnreadableAssetGivesEmptyMetadata() throws Exception {
        // A bitrate alone, with neither title nor artist, still gives the shared empty metadata.
        assertSame(StreamMetadata.empty(), assetInfo("track2.wav", null, null));

        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(TRACKS + "track3.wav");
        // Makes reading this source throw; the task still delivers the empty metadata rather than
        // an error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(),
                fd.getStartOffset(), fd.getLength()), new IllegalArgumentException("unreadable"));
        new AssetInfoTask(results::add).execute(fd).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(StreamMetadata.empty(), results.get(0));
    }
}
