/*
 * Tests the audio cache service by sending it start intents and waiting for its broadcasts,
 * against a local HTTP server with three paths: a complete audio body, an empty HTML answer, and
 * an audio body that stalls halfway until the release latch opens. Services the cache starts
 * meanwhile are taken from the shadow application's queue by runStarted, which keeps one
 * controller per class. await repeats runStarted and a main-looper idle in real time until the
 * wanted broadcast appears. It then clears the recorded broadcasts, so the next await only sees
 * later ones.
 */
package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The cache service driven by its intents, against an HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    /**
     * Shared prefix: send appends "AudioCache.action." plus the action, await appends
     * "AudioCache.broadcast." plus the name, and extras append "extra." plus the key.
     */
    private static final String PREFIX = "com.gallavo.naruto.ringtones.offline.";
    /**
     * Served whole by /tone.mp3 and twice over by /slow.mp3. The stored file is compared to it
     * byte for byte, so it only has to be recognisable, not playable.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /** The services that the cache service starts, one instance per class as Android keeps them. */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * Keeps /slow.mp3 stalled after its first copy until a test or tearDown counts it down. With a
     * count of one, it stays open for the rest of the test once released.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted in the shadow environment before any service is
        // created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, read back into base after start. A backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed content length of AUDIO.length lets the client see a complete body.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // anHtmlAnswerEndsInAnError expects the message to name "text/html" without the
            // charset parameter.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 means chunked transfer; closing the body at once sends an empty body.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Chunked transfer (length 0) lets the first copy be flushed and reach the client
            // while the handler is still waiting.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                // Waits at most 10 s of real time; after a timeout the second copy is written
                // anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping, so a /slow.mp3 handler still waiting returns at once
        // instead of holding its thread for up to 10 s.
        release.countDown();
        server.stop(0);
    }

    /**
     * Only onCreate runs here; each command arrives separately through send.
     */
    private ServiceController<AudioCacheService> startCache() {
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    private void send(ServiceController<AudioCacheService> cache, String action, String extra, String value) {
        // For example, action DOWNLOAD with extra FROM_URI gives the action
        // "...offline.AudioCache.action.DOWNLOAD" and the extra key "...offline.extra.FROM_URI".
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value);
        // Uses flags 0 and start id 1 on every call.
        cache.withIntent(intent).startCommand(0, 1);
    }

    /** Hands the intents of the services started meanwhile to those services. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        // Drains the started-service queue, so a service started while an earlier one handles its
        // intent is picked up in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!started.containsKey(name)) {
                // The first intent for a class builds and creates it; later intents reuse that
                // instance, so its state carries over between commands.
                started.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
            }
            started.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs the started services and the main looper until the cache broadcasts the action. */
    private Intent await(String action) throws Exception {
        // Real time, up to 10 s in 10 ms steps, because the download runs on threads the looper
        // idle does not drive.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
                if ((PREFIX + "AudioCache.broadcast." + action).equals(broadcast.getAction())) {
                    // Clears every recorded broadcast, including ones that came before the match,
                    // so they cannot satisfy a later await.
                    shadowOf(app).clearBroadcastIntents();
                    return broadcast;
                }
            }
        }
        // fail throws; the return only satisfies the compiler.
        fail("no " + action);
        return null;
    }

    @Test
    public void downloadStoresTheFileAndASecondRequestFindsItInTheCache() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        String uri = base + "/tone.mp3";
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        Intent downloaded = await("DOWNLOADED");
        // TO_PATH in the DOWNLOADED broadcast is where the bytes were written.
        String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.get().get(uri).complete);

        // The same URI again must be answered from the index with the same path, not downloaded
        // anew.
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void anHtmlAnswerEndsInAnError() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        String uri = base + "/missing.mp3";
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        Intent error = await("ERROR");
        assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("Unacceptable content type text/html", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.Status.ERROR, cache.get().getStatus(uri));
        // The service still reports a path for the failed URI, but no file may remain there.
        assertFalse(new File(cache.get().getPath(uri)).exists());
    }

    @Test
    public void aRunningDownloadCanBeCancelled() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        String uri = base + "/slow.mp3";
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        await("DOWNLOADING");
        // Cancels through a direct call on the instance; runStarted then delivers anything that
        // call started before the stalled body is let go.
        cache.get().cancelDownload(uri);
        runStarted();
        // Lets the server finish its body after cancelling; the status broadcast must still say
        // CANCELLED.
        release.countDown();
        assertEquals("CANCELLED", await("STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
        assertFalse(new File(cache.get().getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        String uri = base + "/tone.mp3";
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        await("DOWNLOADED");
        send(cache, "DELETE", "FROM_URI", uri);
        assertEquals(uri, await("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(new File(cache.get().getPath(uri)).exists());
        assertFalse(cache.get().isCached(uri));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        String uri = base + "/tone.mp3";
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        String path = await("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        send(cache, "DELETE", "FROM_URI", uri);
        // The service is destroyed before the delete is reported; await keeps running started
        // services and the looper, so the broadcast must come from work that outlives the
        // instance.
        cache.destroy();
        assertEquals(uri, await("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void aSavedIndexLoadsInANewService() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        send(cache, "LOAD_CACHE", "FILENAME", "tones.dat");
        // LOADED is awaited before anything was saved, so loading a missing index file must still
        // broadcast it.
        await("LOADED"); // not there yet: an empty index
        String uri = base + "/tone.mp3";
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        await("DOWNLOADED");
        String path = cache.get().getPath(uri);
        send(cache, "SAVE_CACHE", "FILENAME", "tones.dat");
        await("SAVED");
        cache.destroy();

        // A fresh instance that must rebuild the entry, path and status from the saved file alone.
        ServiceController<AudioCacheService> next = startCache();
        send(next, "LOAD_CACHE", "FILENAME", "tones.dat");
        await("LOADED");
        assertTrue(next.get().isCached(uri));
        assertEquals(path, next.get().getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, next.get().getStatus(uri));
    }
}
