/*
 * Robolectric tests of DOWNLOAD against a JDK HttpServer on a free loopback port. They cover a
 * full download that is recorded and pinned, a repeat that finds the file cached, an HTML answer
 * that is rejected, a download stopped midway, no network or an empty URI, autoplay, and a
 * download that finishes after the current list changed. Each test instance starts its own server,
 * which is stopped after the test.
 */
package com.ObdeRex.Uganda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 2, 3 and 9: download, autoplay, and a download recorded in another list; against a server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * 100000 bytes is well over one 8192-byte read, so a download spans many blocks, and
	 * /stopped.mp3 can be stopped after its first 1000.
	 */
	private static final byte[] AUDIO = new byte[100_000];

	static
	{
		Arrays.fill(AUDIO, (byte) 7);
	}

	private final HttpServer server = serve();
	private final ServiceHost host = new ServiceHost();
	private final AudioCacheService service = host.service;

	/**
	 * Serves AUDIO as audio/mpeg, a page for a path that ends with .html, and for /stopped.mp3 stops
	 * the FileDownloader after the first bytes.
	 */
	private HttpServer serve()
	{
		try
		{
			// Port 0 lets the system pick a free port, which url() reads back.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange ->
			{
				String path = exchange.getRequestURI().getPath();
				boolean html = path.endsWith(".html");
				byte[] body = html ? "<html></html>".getBytes() : AUDIO;
				exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
				// A fixed length is sent, so the downloader sees 100000 as its total.
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					int start = 0;
					// The first 1000 bytes are flushed, then the handler waits until the main
					// thread has stopped FileDownloader, and only then sends the rest.
					if (path.equals("/stopped.mp3"))
					{
						start = 1000;
						out.write(body, 0, start);
						out.flush();
						CountDownLatch stopped = new CountDownLatch(1);
						// Posted to the main looper because this handler runs on a server thread.
						new Handler(Looper.getMainLooper()).post(() ->
						{
							host.stop(FileDownloader.class);
							stopped.countDown();
						});
						// Capped at ten seconds, so a post that never runs cannot hang the server
						// thread.
						stopped.await(10, TimeUnit.SECONDS);
					}
					out.write(body, start, body.length - start);
				}
				catch (InterruptedException e)
				{
					// Wrapped because the handler may throw only IOException.
					throw new IOException(e);
				}
			});
			server.start();
			return server;
		}
		catch (IOException e)
		{
			// A server that cannot start fails the test instance while it is being built.
			throw new AssertionError(e);
		}
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void downloadSavesTheFileThenFindsItInTheCache() throws IOException
	{
		// A list is selected first so the finished download is saved to a file, which is checked
		// at the end.
		service.selectCache("downloads", false);
		host.settle();
		host.broadcasts.clear();
		String uri = url("/show/ep12.mp3");

		host.command("DOWNLOAD", "FROM_URI", uri);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		CacheItem item = service.getItem(uri);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.pinned);
		// Three status changes come around the downloader's DOWNLOADING and DOWNLOADED, and SAVED
		// ends the sequence once the list has been written.
		assertEquals("[STATUS_CHANGE, STATUS_CHANGE, DOWNLOADING, STATUS_CHANGE, DOWNLOADED, SAVED]", host.actions().toString());
		String fileName = new File(service.getFilePath(uri)).getName();
		// The notification names the file, not the URI, and more text follows the name.
		assertTrue(host.log.toString(), host.log.toString().contains("notification Downloading: " + fileName + " "));
		// Once the download ends, the service has left the foreground and no notification text
		// remains.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(host.notificationText());
		assertTrue(AudioCacheFile.read(host.app, "downloads").isCached(uri));

		host.broadcasts.clear();
		// A second DOWNLOAD of a cached URI starts no transfer: the status becomes READY and
		// ALREADY_IN_CACHE is broadcast.
		host.command("DOWNLOAD", "FROM_URI", uri);
		assertEquals("[STATUS_CHANGE, ALREADY_IN_CACHE]", host.actions().toString());
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anHtmlAnswerIsAnErrorAndLeavesNoFile()
	{
		String uri = url("/page.html");
		host.command("DOWNLOAD", "FROM_URI", uri);
		// The page comes as text/html with a charset, so the message carries the full header,
		// while the check used only the media type.
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
		Intent error = host.broadcasts.get(host.broadcasts.size() - 1);
		assertEquals(ServiceHost.BROADCAST + "ERROR", error.getAction());
		assertEquals(uri, error.getStringExtra(ServiceHost.EXTRA + "FILE"));
		assertEquals("Unacceptable content type text/html; charset=utf-8", error.getStringExtra(ServiceHost.EXTRA + "ERROR_MESSAGE"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aStoppedDownloadIsCancelledAndLeavesNoFile()
	{
		String uri = url("/stopped.mp3");
		// The server stops FileDownloader after 1000 bytes, so neither the file nor its .part
		// remains and the item ends CANCELLED.
		host.command("DOWNLOAD", "FROM_URI", uri);
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getFilePath(uri) + ".part").exists());
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		assertFalse(host.actions().contains("DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void noNetworkOrAnEmptyUriStartsNothing()
	{
		// The empty URI is tried while the network is still up; then the network is removed for a
		// real URL. Neither starts FileDownloader, shows a notification or tracks the URL.
		host.command("DOWNLOAD", "FROM_URI", "");
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		host.command("DOWNLOAD", "FROM_URI", url("/offline.mp3"));
		assertFalse(host.log.toString(), host.log.toString().contains("FileDownloader"));
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertFalse(service.isTracked(url("/offline.mp3")));
	}

	@Test
	public void autoplaySendsThePendingIntentOnceTheFileIsThere()
	{
		// The PendingIntent sends a plain broadcast with action play, which Robolectric records.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		host.start(new Intent(host.app, AudioCacheService.class)
				.setAction(ServiceHost.ACTION + "DOWNLOAD")
				.putExtra(ServiceHost.EXTRA + "FROM_URI", url("/autoplay.mp3"))
				.putExtra(ServiceHost.EXTRA + "AUTOPLAY", true)
				.putExtra(ServiceHost.EXTRA + "AUTOPLAY_INTENT", play));
		// The first broadcast the app sent is the autoplay one, and the file is cached by then.
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(service.hasCachedFile(url("/autoplay.mp3")));
	}

	@Test
	public void aDownloadThatEndsAfterTheListChangedIsRecordedInItsOwnList() throws IOException
	{
		service.selectCache("first", false);
		host.settle();
		String uri = url("/first.mp3");
		// The list is switched right after the call and before settling, so the transfer finishes
		// while second is current.
		service.download(uri);
		service.selectCache("second", false);
		host.broadcasts.clear();
		host.settle();

		// The URI is recorded in first's file as downloaded and pinned, and never enters the now
		// current second list.
		assertFalse(service.isTracked(uri));
		CacheItem item = AudioCacheFile.read(host.app, "first").getItem(uri);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.pinned);
		assertTrue(host.actions().contains("DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
