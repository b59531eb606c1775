/*
 * Tests the download path of AudioCacheService against a local HTTP server under Robolectric, with
 * Host driving the service, running each FileDownloader it starts and collecting the broadcasts
 * that follow. Each test starts a DOWNLOAD action, runs the queued service and then awaits named
 * broadcasts in the order the service sends them. The cache status listener fills heard, and the
 * Host subclass fills shown from the notification. The slow latch holds one response open so a
 * download can be stopped mid-body.
 */
package com.galvato.tunisie.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * Filled in serve with a pattern so the saved file can be compared byte for byte; it is served
     * in two halves of 50000 bytes.
     */
    private final byte[] audio = new byte[100000];
    /**
     * Released in stop as well as in the cancel test, so a server thread left waiting on slow.mp3
     * never blocks shutdown.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    /**
     * Entries read "text progress/max", for example "song.mp3 100000/100000" once the whole body
     * has arrived.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Statuses in the order the service reports them, across all items.
     */
    private final List<CacheItem.Status> heard = new ArrayList<>();
    private ShadowNotificationManager notifications;
    private HttpServer server;
    /**
     * Host registers its receiver after the service's receivers, so the notification read here
     * already reflects how the service handled this PROGRESS.
     */
    private final Host host = new Host() {
        @Override
        void onBroadcast(Intent intent) {
            // What the download notification shows when the service has handled a PROGRESS.
            Notification shown = notifications.getNotification(R.id.audio_download_notification);
            // Only PROGRESS broadcasts count, and only while a download notification exists.
            if (intent.getAction().endsWith(".PROGRESS") && shown != null)
                DownloadTest.this.shown.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                        + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
    };

    @Before
    public void serve() throws Exception {
        // The cast keeps the low byte, for example i = 9 gives 279, stored as 23.
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) (i * 31);
        notifications = shadowOf((NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE));
        // Set before any download starts, so the first QUEUED status is caught.
        host.service.setCacheStatusListener((key, status) -> heard.add(status));
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/missing.mp3")) {
                // A length of -1 sends no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.endsWith("/page.mp3")) {
                // A 200 reply whose body is HTML; failedDownloadsLeaveNoFile expects it to end in
                // ERROR like the 404.
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 5);
                exchange.getResponseBody().write("<p/>\n".getBytes());
            } else {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // The full length is declared up front, and the first half is flushed so the
                // client sees progress before any wait.
                exchange.sendResponseHeaders(200, audio.length);
                OutputStream body = exchange.getResponseBody();
                body.write(audio, 0, audio.length / 2);
                body.flush();
                try {
                    // slow.mp3 stalls halfway until the latch is counted down, giving
                    // aStoppedDownloadIsCancelled a window to destroy the downloader.
                    if (path.endsWith("/slow.mp3"))
                        slow.await();
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so the interrupt is wrapped.
                    throw new IOException(e);
                }
                body.write(audio, audio.length / 2, audio.length - audio.length / 2);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // The service is destroyed first, then any stalled response is released, then the server
        // stops without delay.
        host.close();
        slow.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/music/" + name;
    }

    /** Downloads a served file through the service and gives its path. */
    private String download(String name) {
        host.start("DOWNLOAD", "FROM_URI", url(name));
        host.runNext(FileDownloader.class);
        return host.await("DOWNLOADED").getStringExtra(Host.EXTRA + "TO_PATH");
    }

    private boolean downloadNotificationGone() {
        // Both must hold: the service left the foreground and the notification was removed.
        return shadowOf(host.service).isForegroundStopped() && notifications.getNotification(R.id.audio_download_notification) == null;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        // The cache must have a file name so that a save of "dl.cache" follows the download.
        host.switchToNew("dl.cache");
        PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY set, the PLAY intent is expected to be sent once the file is in.
        host.start("DOWNLOAD", "FROM_URI", url("song.mp3"), "AUTOPLAY", true, "AUTOPLAY_INTENT", play);
        host.runNext(FileDownloader.class);
        Intent downloading = host.await("DOWNLOADING");
        Intent downloaded = host.await("DOWNLOADED");
        String path = downloaded.getStringExtra(Host.EXTRA + "TO_PATH");
        assertEquals(url("song.mp3"), downloaded.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(path, downloading.getStringExtra(Host.EXTRA + "TO_PATH"));
        assertEquals(new File(host.service.currentMap.getDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // Exactly three statuses, so no extra change may slip in between.
        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), heard);
        assertTrue(host.service.isDownloaded(url("song.mp3")));
        assertEquals("song.mp3 100000/100000", shown.get(shown.size() - 1));
        assertTrue(downloadNotificationGone());
        // A finished download starts AudioCacheSaver for the current cache file.
        assertEquals("dl.cache", host.next(AudioCacheSaver.class).getStringExtra(Host.EXTRA + "FILENAME"));
        assertEquals("test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedFileIsNotFetchedAgainUnlessOverwritten() {
        String path = download("song.mp3");
        host.start("DOWNLOAD", "FROM_URI", url("song.mp3"));
        // A second request for a cached URL answers at once with the same path and starts no
        // service.
        assertEquals(path, host.await("ALREADY_IN_CACHE").getStringExtra(Host.EXTRA + "TO_PATH"));
        assertNull(shadowOf(host.application).getNextStartedService());
        assertTrue(downloadNotificationGone());

        // OVERWRITE first deletes the old file, then queues a fresh fetch.
        host.start("DOWNLOAD", "FROM_URI", url("song.mp3"), "OVERWRITE", true);
        assertEquals(path, host.await("DELETED").getStringExtra(Host.EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        host.runNext(FileDownloader.class);
        String again = host.await("DOWNLOADED").getStringExtra(Host.EXTRA + "TO_PATH");
        // The refetch is expected under a new name, and the map points at it afterwards.
        assertTrue(again.endsWith("/song-1.mp3"));
        assertEquals(again, host.service.getPath(url("song.mp3")));
    }

    @Test
    public void failedDownloadsLeaveNoFile() {
        // One bad content type and one missing file; both must leave status ERROR and no file
        // behind.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            host.start("DOWNLOAD", "FROM_URI", url(name));
            host.runNext(FileDownloader.class);
            Intent error = host.await("ERROR");
            assertEquals(url(name), error.getStringExtra(Host.EXTRA + "FILE"));
            assertNotNull(error.getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, host.service.getItem(url(name)).status);
            assertFalse(new File(host.service.getPath(url(name))).exists());
        }
        assertTrue(downloadNotificationGone());
        // An empty URL and removed storage are both refused before anything is queued.
        assertFalse(host.service.downloadFile("", false, false, null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(host.service.downloadFile(url("song.mp3"), false, false, null));
        assertTrue(downloadNotificationGone());
    }

    @Test
    public void aStoppedDownloadIsCancelled() {
        host.start("DOWNLOAD", "FROM_URI", url("slow.mp3"));
        ServiceController<FileDownloader> downloader = host.runNext(FileDownloader.class);
        host.await("PROGRESS");
        downloader.destroy();
        slow.countDown();
        // Cancellation is reported asynchronously after the stalled body is released, so the loop
        // keeps consuming STATUS_CHANGE broadcasts until the listener has heard CANCELLED.
        while (!heard.contains(CacheItem.Status.CANCELLED))
            host.await("STATUS_CHANGE");
        assertEquals(CacheItem.Status.CANCELLED, host.service.getItem(url("slow.mp3")).status);
        assertFalse(new File(host.service.getPath(url("slow.mp3"))).exists());
        assertTrue(downloadNotificationGone());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        host.switchToNew("a5.cache");
        host.start("DOWNLOAD", "FROM_URI", url("other.mp3"));
        // The job intent is taken while a5.cache is current and run only after switching to
        // b5.cache.
        Intent job = host.next(FileDownloader.class);
        host.service.switchTo("b5.cache", true);
        host.next(AudioCacheLoader.class);
        Robolectric.buildService(FileDownloader.class, job).create().startCommand(0, 1);
        // The AudioCacheUpdater writes the result into a5.cache rather than the current map, which
        // the file read below confirms.
        host.runNext(AudioCacheUpdater.class);
        Intent downloaded = host.await("DOWNLOADED");
        String path = downloaded.getStringExtra(Host.EXTRA + "TO_PATH");
        assertEquals(url("other.mp3"), downloaded.getStringExtra(Host.EXTRA + "FROM_URI"));
        AudioCacheMap a5 = AudioCacheMap.readFrom(host.application.getFileStreamPath("a5.cache"));
        assertTrue(a5.isCached(url("other.mp3")));
        assertEquals(path, a5.getPath(url("other.mp3")));
    }
}
