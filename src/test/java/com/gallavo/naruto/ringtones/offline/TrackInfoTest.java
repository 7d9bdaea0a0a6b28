/*
 * Tests two background tasks: Downloader, which reads a status page for a stream URL, and
 * AssetTrackInfoTask, which reads the tags of an asset. Both report through callbacks into the
 * shared list heard, and the helpers return that list. finish waits for each AsyncTask and then
 * idles the main looper, so callbacks delivered on the main thread have run before the asserts.
 * Local HttpServers serve fixed pages, and stopServers shuts them down after each test.
 */
package com.gallavo.naruto.ringtones.offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Holds every callback in arrival order: results as objects and errors as "code url" strings.
     */
    private final List<Object> heard = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    private final Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
        @Override
        public void onResult(DownloadResult result) {
            heard.add(result);
        }

        @Override
        public void onError(String url, int code) {
            heard.add(code + " " + url);
        }
    };

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            // A delay of zero stops each server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void downloaderReadsTheSevenValuesOfTheStatusPage() throws Exception {
        // Only /7.html is served while the URL ends in /stream, so a result proves the page was
        // requested at /7.html on the same host and port. The title keeps everything after the
        // sixth comma, so "Band - Song, live" survives its own comma.
        String stream = "http://127.0.0.1:" + serve("/7.html", "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>") + "/stream";
        DownloadResult result = (DownloadResult) download(stream).get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, live", result.getSongTitle());
    }

    @Test
    public void downloaderReportsAPageThatIsNoStatusLineAndAClosedPort() throws Exception {
        String other = "http://127.0.0.1:" + serve("/", "<html><body>Welcome</body></html>") + "/stream";
        // A page without a status line gives an error callback with code -3 first, then an empty
        // result.
        assertEquals(List.of("-3 " + other, DownloadResult.empty()), download(other));

        // Port 0 takes a free port; closing the socket at once leaves nothing listening there,
        // which yields code -1.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        // heard still holds the first call's callbacks, and download returns the whole list, so it
        // is cleared first.
        heard.clear();
        assertEquals(List.of("-1 " + closed, DownloadResult.empty()), download(closed));
    }

    @Test
    public void assetTaskHandsOnTheTagsOfTheAssetOrNull() throws Exception {
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("audio317421_1.ogg");
        // The tags are keyed by the same descriptor, offset and length that the task receives, so
        // the shadow retriever returns them for this asset.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2001");
        TrackInfo info = assetInfo(tagged);
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2001", info.year);

        // assetInfo reads heard.get(0), so the list must be empty before the second call.
        heard.clear();
        // No tags are registered for this asset, so the task hands on null; a size of 1 shows
        // exactly one callback arrived.
        assertNull(assetInfo(RuntimeEnvironment.getApplication().getAssets().openFd("audio317421_2.ogg")));
        assertEquals(1, heard.size());
    }

    private int serve(String path, String body) throws Exception {
        // Port 0 lets the system choose a free port, and that port is returned so the caller can
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The Content-Length is set to the byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The server is kept so that stopServers can stop it after the test.
        servers.add(server);
        return server.getAddress().getPort();
    }

    private List<Object> download(String stream) throws Exception {
        finish(new Downloader(downloadListener).execute(stream));
        return heard;
    }

    private TrackInfo assetInfo(AssetFileDescriptor asset) throws Exception {
        finish(new AssetTrackInfoTask(heard::add).execute(asset));
        // Only the first callback is returned, so callers must clear heard when an earlier call
        // left entries in it.
        return (TrackInfo) heard.get(0);
    }

    /** Waits for the background work, then runs what it posted to the main thread. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends. The main-thread callbacks run only when the
        // looper is idled, and without that heard would stay empty.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
