/*
 * Tests an audio cache service in two ways: by sending it action intents and by calling its
 * methods directly. The audio comes from a local HTTP server on a free port, and every response
 * declares a 40000-byte body. The server records each request's Accept header. Paths starting with
 * /page are answered as text/html. Paths starting with /slow stall after 1000 bytes until the test
 * opens a latch. One local broadcast receiver keeps the cache broadcasts in received, and for each
 * downloader PROGRESS broadcast it records the progress shown in the download notification.
 * Helpers build action intents, pick received broadcasts by name, poll a condition while idling
 * the main looper, and write or read cache files through AudioCacheMap.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Jobs 4-12 of the audio cache (JOBS.md): AudioCacheService driven through its actions and its
 * binder's methods, with {@link Host} playing the system's part and the audio served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Ends in a dot, so action, broadcast and extra names are formed by plain concatenation, for
     * example PKG + "AudioCache.action.DOWNLOAD".
     */
    private static final String PKG = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.";
    private static final String EXTRA = PKG + "extra.";
    /**
     * Only the length matters, not the contents. The tests compare the downloaded file's size and
     * the last notified progress against 40000.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * One entry per request that reached the server, in arrival order. Its size tells whether a
     * download was answered from the cache without a fetch.
     */
    private final List<String> accepts = new ArrayList<>();
    private final List<Integer> notifiedProgress = new ArrayList<>();
    /**
     * Opened by the /slow handler once 1000 bytes are flushed, so the cancel test knows the
     * transfer is under way before it cancels.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Lets the stalled /slow handler send the remaining 39000 bytes. tearDown opens it too, so no
     * handler is left waiting during server stop.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is 40000 on every path, including /page and the stalled /slow
            // response.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    body.write(AUDIO, 0, 1000);
                    body.flush();
                    slowRequested.countDown();
                    // The wait is bounded at 10 seconds. Its result is ignored, so on timeout the
                    // rest of the body is still written.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    body.write(AUDIO, 1000, AUDIO.length - 1000);
                } else {
                    body.write(AUDIO);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag swallowed by the catch so the server thread can
                // still see it.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        host = new Host();
        service = host.service(AudioCacheService.class.getName());

        IntentFilter filter = new IntentFilter();
        // These are the names that received(name) later filters on. PROGRESS is registered
        // separately below because it goes to notifiedProgress instead of received.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED",
                "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + name);
        }
        filter.addAction(PKG + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    // The service's own receiver, registered first, has updated its notification.
                    Notification note = notifications().getNotification(R.id.audio_download_notification);
                    // Reads EXTRA_PROGRESS from the notification posted under
                    // R.id.audio_download_notification. The final entry is expected to equal the
                    // full 40000 bytes.
                    notifiedProgress.add(note.extras.getInt(Notification.EXTRA_PROGRESS));
                } else {
                    received.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opened before the server stops, so a /slow handler still parked in await returns at
        // once.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    private static Intent action(String name) {
        // setClass aims the intent explicitly at AudioCacheService. The action name selects which
        // operation it asks for.
        return new Intent(PKG + "AudioCache.action." + name).setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    private List<Intent> received(String name) {
        // Keeps only intents whose action is exactly that broadcast, in arrival order, so get(0)
        // is the first one of that kind.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(PKG + "AudioCache.broadcast." + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void assertNotDownloading() {
        // A finished or aborted download must both have left the foreground and have removed its
        // notification; each download test ends with this check.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds. Each turn idles the main
        // looper so work posted from background threads is delivered, then the final assert fails
        // if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs a full download for the file and asserts it was cached. Tests use the returned path as
     * their starting point.
     */
    private String downloaded(String file) {
        service.download(url(file));
        host.run();
        assertTrue(service.isCached(url(file)));
        return service.getFilePath(url(file));
    }

    private void writeCacheFile(String name, String... keys) throws Exception {
        // Each key is marked cached with file name saved.mp3, then the map is written to the app's
        // private file in the format readCacheFile reads back.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        for (String key : keys) {
            cache.setCached(key, true);
            cache.setFileName(key, "saved.mp3");
        }
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            cache.writeTo(out);
        }
    }

    private AudioCacheMap readCacheFile(String name) throws Exception {
        // Reads a cache file the service wrote so tests can inspect what it saved without going
        // through the service.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(name)) {
            cache.readFrom(in);
        }
        return cache;
    }

    @Test
    public void downloadFetchesTheAudioIntoTheCacheAndAutoplays() throws Exception {
        // FLAG_IMMUTABLE is accepted on every API level. The test then expects test.PLAY to be the
        // first broadcast the app sent, which shows autoplay fired after the download.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("a.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.run();

        String path = service.getFilePath(url("a.mp3"));
        assertTrue(path.endsWith(".mp3"));
        assertEquals(AUDIO.length, Files.size(new File(path).toPath()));
        assertEquals("audio/*", accepts.get(0));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("a.mp3")).status);
        assertEquals(1, received("DOWNLOADING").size());
        assertEquals(path, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(Integer.valueOf(AUDIO.length), notifiedProgress.get(notifiedProgress.size() - 1));
        assertNotDownloading();
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void anItemAlreadyCachedIsAnsweredFromTheCache() throws Exception {
        String path = downloaded("a.mp3");

        // A repeat download returns true but makes no second request: accepts still has one entry,
        // and the answer is ALREADY_IN_CACHE with status READY.
        assertTrue(service.download(url("a.mp3")));
        host.run();

        assertEquals(1, accepts.size());
        assertEquals(path, received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(url("a.mp3")).status);
        assertNotDownloading();
    }

    @Test
    public void aDownloadThisServiceDidNotStartEndsOnlyItsOwnCount() {
        // A named cache is made current so that the fake broadcasts below, carrying
        // AUDIO_CACHE_FILENAME "count-cache", are taken as belonging to it.
        service.switchTo("count-cache");
        host.run();
        service.download(url("a.mp3"));
        // These broadcasts describe another URL's download finishing. The service records
        // other.mp3 as cached but stays in the foreground, because its own a.mp3 download still
        // counts until host.run() lets it finish.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PKG + "FileDownloader.broadcast." + name)
                    .putExtra(EXTRA + "FROM_URI", url("other.mp3")).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "count-cache"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isCached(url("other.mp3")));
        assertFalse(shadowOf(service).isForegroundStopped());

        host.run();
        assertNotDownloading();
    }

    @Test
    public void anUnacceptableContentTypeEndsInError() {
        // page.mp3 is served as text/html. The download must end in ERROR whose message names that
        // type and whose FILE extra is the URL, with no DOWNLOADED broadcast.
        service.download(url("page.mp3"));
        host.run();

        assertEquals(CacheItem.Status.ERROR, service.getItem(url("page.mp3")).status);
        assertFalse(service.isCached(url("page.mp3")));
        assertTrue(received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(url("page.mp3"), received("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(received("DOWNLOADED").isEmpty());
        assertNotDownloading();
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesThePartialFile() throws Exception {
        service.download(url("slow.mp3"));
        // The downloader is driven by hand to control timing. Start id 1 begins the slow transfer,
        // and start id 2 delivers the cancel while the server is stalled after 1000 bytes.
        FileDownloader downloader = host.service(FileDownloader.class.getName());
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));

        service.cancelDownload(url("slow.mp3"));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Letting the server finish its response keeps the handler from hanging. The test then
        // waits for the item to reach CANCELLED.
        slowRelease.countDown();

        await(() -> service.getItem(url("slow.mp3")).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(url("slow.mp3")));
        // getFilePath still answers for a cancelled item, and the partial file at that path must
        // be gone.
        assertFalse(new File(service.getFilePath(url("slow.mp3"))).exists());
        assertNotDownloading();
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsThePathItCouldNotDelete() throws Exception {
        String path = downloaded("a.mp3");
        // DELETE sent as an action intent completes asynchronously, so the test polls for DELETED
        // before checking the file.
        app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", url("a.mp3")));
        host.run();
        await(() -> !received("DELETED").isEmpty());
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url("a.mp3")));

        String otherPath = downloaded("b.mp3");
        // Replacing the file with a non-empty directory makes the delete fail. deleteItem still
        // returns true, but the service must report ERROR naming that path and keep the item
        // cached.
        new File(otherPath).delete();
        new File(otherPath, "inside").mkdirs();
        assertTrue(service.deleteItem(url("b.mp3")));
        await(() -> received("ERROR").size() == 1);
        assertTrue(received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains(otherPath));
        assertTrue(service.isCached(url("b.mp3")));

        String lastPath = downloaded("c.mp3");
        service.deleteItem(url("c.mp3"));
        // onDestroy runs right after deleteItem, and the pending deletion is still expected to
        // finish and broadcast DELETED.
        service.onDestroy();
        await(() -> received("DELETED").size() == 2);
        assertFalse(new File(lastPath).exists());
    }

    @Test
    public void saveWritesTheCacheFileOnlyIfChangedWhenAsked() throws Exception {
        service.switchTo("save-cache");
        host.run();
        // Pinning and setting READY count as changes, so the first ONLY_IF_CHANGED save writes the
        // file. The second save, with nothing changed, broadcasts no further SAVED.
        service.setPinned(url("a.mp3"), true);
        service.setStatus(url("a.mp3"), CacheItem.Status.READY);

        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(1, received("SAVED").size());
        assertTrue(readCacheFile("save-cache").isCached(url("a.mp3")));

        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(1, received("SAVED").size());

        // Without ONLY_IF_CHANGED and with FILENAME given, the save happens regardless, so SAVED
        // goes from 1 to 2.
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save-cache"));
        host.run();
        assertEquals(2, received("SAVED").size());

        // A change after the saver has written the file, but before its result arrives, is unsaved.
        service.onStartCommand(action("SAVE_CACHE"), 0, 0);
        // The saver's intent is handled directly, so the file is written at that moment and its
        // result arrives later through host.run().
        host.<AudioCacheSaver>service(AudioCacheSaver.class.getName()).onHandleIntent(shadowOf(app).getNextStartedService());
        // Advancing the clock by 1 ms separates the change below from the moment of the save, so
        // it must still count as unsaved.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        service.setStatus(url("b.mp3"), CacheItem.Status.READY);
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        // Two more SAVED arrive, 2 to 4: one from the directly run save and one from the
        // ONLY_IF_CHANGED save that picks up b.mp3.
        assertEquals(4, received("SAVED").size());
        assertTrue(readCacheFile("save-cache").hasItem(url("b.mp3")));
    }

    @Test
    public void loadReadsTheCacheFileAndAMissingFileIsAnError() throws Exception {
        // Switching to a cache with no file yet gives exactly one ERROR and no LOADED.
        service.switchTo("load-cache");
        host.run();
        assertEquals(1, received("ERROR").size());
        assertTrue(received("LOADED").isEmpty());

        // The file holds one entry, cached with file name saved.mp3. LOAD_CACHE must report LOADED
        // with that file name and expose the entry through isCached and getCacheName.
        writeCacheFile("load-cache", url("saved.mp3"));
        app.startService(action("LOAD_CACHE"));
        host.run();

        assertEquals("load-cache", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(url("saved.mp3")));
        assertEquals("saved.mp3", service.getCacheName(url("saved.mp3")));
    }

    @Test
    public void switchSavesTheOldCacheAndReusesItLater() throws Exception {
        // held.mp3 is set before the first switch and is expected later in switch-one's saved
        // file, next to a.mp3 downloaded after the switch.
        service.setStatus(url("held.mp3"), CacheItem.Status.READY);
        service.switchTo("switch-one");
        downloaded("a.mp3");

        // Switching away saves switch-one and leaves the current cache without a.mp3. Switching
        // back loads the saved entry again.
        service.switchTo("switch-two");
        host.run();
        assertTrue(readCacheFile("switch-one").isCached(url("a.mp3")));
        assertTrue(readCacheFile("switch-one").hasItem(url("held.mp3")));
        assertFalse(service.hasItem(url("a.mp3")));

        service.switchTo("switch-one");
        host.run();
        assertTrue(service.isCached(url("a.mp3")));
    }

    @Test
    public void mergeTakesInAnotherCacheFileAndNeverLoadsItAgain() throws Exception {
        service.switchTo("merge-main");
        host.run();
        // both.mp3 appears in both places: cached in the other file but DOWNLOADED locally. After
        // the merge the local entry stands, not cached, status DOWNLOADED and cache name "", while
        // other.mp3 comes in cached.
        writeCacheFile("merge-other", url("other.mp3"), url("both.mp3"));
        service.setStatus(url("both.mp3"), CacheItem.Status.DOWNLOADED);

        service.loadAndMerge("merge-other");
        host.run();
        assertTrue(service.isCached(url("other.mp3")));
        assertFalse(service.isCached(url("both.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("both.mp3")).status);
        assertEquals("", service.getCacheName(url("both.mp3")));
        assertEquals("merge-other", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // The merged file is removed after loading, so a second loadAndMerge of it starts no
        // service at all.
        await(() -> !app.getFileStreamPath("merge-other").exists());

        service.loadAndMerge("merge-other");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsWrittenIntoItsFile() throws Exception {
        service.switchTo("update-first");
        host.run();
        // The download is queued for update-first, and the switch happens before host.run(). Its
        // result must go into update-first's file, not into the now-current cache.
        service.download(url("a.mp3"));
        service.switchTo("update-second");
        host.run();

        assertFalse(service.hasItem(url("a.mp3")));
        AudioCacheMap first = readCacheFile("update-first");
        assertTrue(first.isCached(url("a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url("a.mp3")));
        assertEquals(url("a.mp3"), received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertNotDownloading();
    }

    @Test
    public void itemsTakeTheirStateAndEachStatusChangeIsBroadcast() {
        String key = url("item.mp3");
        assertFalse(service.hasItem(key));
        // An unknown key gives a placeholder item with key "" rather than null.
        assertEquals("", service.getItem(key).key);

        service.setProgressAndStatus(key, 50, CacheItem.Status.DOWNLOADING);
        service.setProgress(key, 70);
        service.setStatus(key, CacheItem.Status.DOWNLOADED);
        service.setPinned(key, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(70, service.getItem(key).progress);
        assertTrue(service.isCached(key));
        // Four changes produce only two STATUS_CHANGE broadcasts, DOWNLOADING then DOWNLOADED. The
        // setProgress and setPinned calls add none.
        assertEquals(2, received("STATUS_CHANGE").size());
        assertEquals("DOWNLOADED", received("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, received("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void theLeastRecentlyUsedItemPastTheSizeIsDroppedWithItsFile() throws Exception {
        String path = downloaded("a.mp3");
        assertEquals(new File(path).getParent(), service.getCacheDirectory());
        // b.mp3 has a file name but no file on disk. Evicting it must give no DELETED and no
        // ERROR, so exactly one DELETED, for a.mp3, is expected.
        service.setStatus(url("b.mp3"), CacheItem.Status.CANCELLED);
        service.getItem(url("b.mp3")).fileName = "no-file.mp3";

        // Adding defaultCacheSize() fresh items pushes out the two least recently used entries,
        // a.mp3 and b.mp3, while item0.mp3 stays.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus(url("item" + i + ".mp3"), CacheItem.Status.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.hasItem(url("a.mp3")));
        assertFalse(service.hasItem(url("b.mp3")));
        assertFalse(new File(path).exists());
        assertEquals(path, received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, received("DELETED").size());
        assertTrue(received("ERROR").isEmpty());
        assertTrue(service.hasItem(url("item0.mp3")));
    }
}
