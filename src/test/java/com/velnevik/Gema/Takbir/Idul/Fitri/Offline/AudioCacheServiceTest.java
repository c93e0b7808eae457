/*
 * Tests the cache service by sending it intents directly and then running each helper service it
 * starts on the test thread, as the system would. A local HTTP server serves a 40000-byte track
 * and an HTML page, and the tests check item state, the file on disk and the saved cache. Starting
 * and handling are kept apart so that cancels can reach a FileDownloader before its queued
 * downloads run.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action prefix; it must match the strings the service reads.
     */
    private static final String ACTION = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.";
    /**
     * Extra key prefix, which likewise must match the service's keys.
     */
    private static final String EXTRA = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.";

    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            // The body is all zeros; only its length of 40000 is checked after download.
            byte[] body = new byte[40000];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Answers 200 with text/html, which the download test expects to end as an error with no
        // file saved.
        server.createContext("/login", exchange -> {
            byte[] body = "<html>sign in</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // Only create runs, so the service handles nothing until start sends it an intent.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void start(String action, String extra, String value) {
        // Calls onStartCommand directly with start id 1; the helper services it starts are only
        // recorded on the application's shadow.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    /** The host's part: runs the next service the cache service started, as Android would. */
    private Intent runStartedService(Class<? extends IntentService> type) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails if the next recorded service is another type, so calls must follow the order in
        // which services were started.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        handle(Robolectric.buildService(type, intent).create().get(), intent);
        return intent;
    }

    private static void handle(IntentService started, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is found by reflection; getDeclaredMethod only finds
        // it if the concrete class declares it.
        Method handle = started.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(started, intent);
        // Then runs what the handling posted to the main looper, so callbacks land before the
        // assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loadsACacheFile() throws Exception {
        // Writes a cache file with one flagged item first, so LOAD_CACHE has something to read.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setItemPath(base + "/a.mp3", "/x/1.mp3");
        saved.setItemFlag(base + "/a.mp3", true);
        saved.save(app, "audio_cache.dat");

        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        runStartedService(AudioCacheLoader.class);
        AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(loaded.isAvailable(base + "/a.mp3"));
        // The name is the last part of the saved path: /x/1.mp3 gives 1.mp3.
        assertEquals("1.mp3", loaded.getItemName(base + "/a.mp3"));
    }

    @Test
    public void downloadsARemoteTrackIntoTheCacheAndSavesIt() throws Exception {
        String url = base + "/track.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        runStartedService(FileDownloader.class);
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A finished download leaves the item flagged, and its file holds all 40000 bytes.
        assertTrue(item.flagged);
        assertEquals(40000, new File(service.getFilePath(url)).length());
        // A second DOWNLOAD of a URL that is already downloaded must stop the service's foreground
        // state.
        start("DOWNLOAD", "FROM_URI", url);
        assertTrue(shadowOf(service).isForegroundStopped());

        start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        runStartedService(AudioCacheSaver.class);
        // Reloading from the file shows the cache was written to disk, not just kept in memory.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isAvailable(url));
    }

    @Test
    public void aPageThatAnswersHtmlIsAnError() throws Exception {
        String url = base + "/login";
        start("DOWNLOAD", "FROM_URI", url);
        runStartedService(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        // A rejected download leaves no file behind.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void cancelsADownload() throws Exception {
        String url = base + "/track.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        // Takes the download intent without handling it, so the cancel can arrive first.
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // The cancel reaches the downloader through onStartCommand while the download is still
        // waiting, as a queued start would.
        downloader.onStartCommand(cancel, 0, 2);
        handle(downloader, download);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void everyCancelOfAQueuedDownloadHolds() throws Exception {
        // Query strings make three distinct URLs that the same handler serves.
        String[] urls = { base + "/track.mp3?1", base + "/track.mp3?2", base + "/track.mp3?3" };
        Intent[] downloads = new Intent[urls.length];
        for (int i = 0; i < urls.length; i++) {
            start("DOWNLOAD", "FROM_URI", urls[i]);
            downloads[i] = shadowOf(app).getNextStartedService();
        }
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, downloads[0]).create().get();
        // Each cancel is delivered to the same downloader before any download runs, with start ids
        // that keep increasing.
        service.cancelDownload(urls[1]);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        service.cancelDownload(urls[2]);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 5);
        // Handles all three downloads in order; only the first, which was not cancelled, should
        // finish.
        for (Intent download : downloads) {
            handle(downloader, download);
        }
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(urls[0]).state);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(urls[1]).state);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(urls[2]).state);
        assertFalse(new File(service.getFilePath(urls[1])).exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String url = base + "/track.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        runStartedService(FileDownloader.class);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        start("DELETE", "FROM_URI", url);
        // Deletion completes asynchronously, so the test polls up to 200 times at 10 ms (about two
        // seconds), running the main looper each time until the flag clears.
        for (int i = 0; i < 200 && service.getItem(url).flagged; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(file.exists());
        assertFalse(service.getItem(url).flagged);
        // Deleting returns the item to READY and unflags it rather than removing it.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }
}
