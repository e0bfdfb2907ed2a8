/*
 * Robolectric tests of the bound interface, the DELETE command and eviction. Each test gets a
 * fresh ServiceHost and the service object from the ServiceBinder its onBind returns, calls the
 * service directly, lets the host settle, then checks items, files on disk and the recorded
 * broadcast actions.
 */
package com.ObdeRex.Uganda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1, 4 and 5: start and bind, delete, evict.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private final ServiceHost host = new ServiceHost();

	/**
	 * Unchecked because the type argument of ServiceBinder is erased at runtime.
	 */
	@SuppressWarnings("unchecked")
	private final AudioCacheService service = ((ServiceBinder<AudioCacheService>) host.service.onBind(new Intent())).getService();

	private static File createFile(String path) throws IOException
	{
		File file = new File(path);
		// The parent folders are made first since the cache directory need not exist; a file
		// already there counts as created.
		file.getParentFile().mkdirs();
		assertTrue(file.exists() || file.createNewFile());
		return file;
	}

	@Test
	public void boundClientSetsAndReadsItems()
	{
		String key = "http://127.0.0.1/bound/a.mp3";
		// This creates the item; QUEUED does not count as cached, so hasCachedFile is false.
		service.setStatusAndSize(key, 12, CacheItem.Status.QUEUED);
		assertFalse(service.hasCachedFile(key));
		service.setStatus(key, CacheItem.Status.DOWNLOADED);
		service.setPinned(key, true);
		// setPinned and setItemSize broadcast nothing, so only the two status changes are expected
		// below.
		service.setItemSize(key, 34);
		host.settle();

		CacheItem item = service.getItem(key);
		assertEquals(34, item.size);
		assertTrue(item.pinned);
		assertTrue(service.isTracked(key));
		assertTrue(service.hasCachedFile(key));
		assertEquals("", service.getTempPath(key));
		assertTrue(service.getFilePath(key).startsWith(service.getCacheDirectory()));
		// Two keys with the same last segment, a.mp3, still get different paths from the UUID of
		// the whole key.
		assertNotEquals(service.getFilePath(key), service.getFilePath("http://127.0.0.1/other/a.mp3"));
		// An unknown key gives the empty item rather than null.
		assertEquals("", service.getItem("http://127.0.0.1/unknown.mp3").key);
		assertFalse(service.isTracked("http://127.0.0.1/unknown.mp3"));

		assertEquals("[STATUS_CHANGE, STATUS_CHANGE]", host.actions().toString());
		assertEquals("DOWNLOADED", host.broadcasts.get(1).getStringExtra(ServiceHost.EXTRA + "STATUS"));
		assertEquals(key, host.broadcasts.get(1).getStringExtra(ServiceHost.EXTRA + "FILE"));
	}

	@Test
	public void deleteRemovesTheFileOrReportsThePath() throws IOException
	{
		String key = "http://127.0.0.1/delete/a.mp3";
		// The item is downloaded and pinned, and a real file is made at the path the service
		// reports, so the delete has something to remove.
		service.setStatus(key, CacheItem.Status.DOWNLOADED);
		service.setPinned(key, true);
		File file = createFile(service.getFilePath(key));
		host.settle();
		host.broadcasts.clear();

		// A delete needs no network.
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the delete still runs, so DELETE does not wait on NetworkChecker.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		host.command("DELETE", "FROM_URI", key);
		assertFalse(file.exists());
		// After the delete the item is unpinned, and a status change comes before DELETED.
		assertFalse(service.getItem(key).pinned);
		assertEquals("[STATUS_CHANGE, DELETED]", host.actions().toString());
		assertEquals(key, host.broadcasts.get(1).getStringExtra(ServiceHost.EXTRA + "FROM_URI"));

		// A directory that is not empty can't be deleted.
		String failing = "http://127.0.0.1/delete/b.mp3";
		service.setStatus(failing, CacheItem.Status.DOWNLOADED);
		String path = service.getFilePath(failing);
		// A file inside the path makes it a non-empty directory, which File.delete refuses, so
		// this delete fails.
		createFile(path + "/inside");
		host.settle();
		host.broadcasts.clear();

		host.command("DELETE", "FROM_URI", failing);
		assertTrue(new File(path).exists());
		// A failed delete broadcasts only ERROR, with the key as FILE and a message naming the
		// path.
		assertEquals("[ERROR]", host.actions().toString());
		assertEquals(failing, host.broadcasts.get(0).getStringExtra(ServiceHost.EXTRA + "FILE"));
		assertEquals("Unable to delete file " + path, host.broadcasts.get(0).getStringExtra(ServiceHost.EXTRA + "ERROR_MESSAGE"));
		// The child goes first because the directory can be deleted only once empty, so no files
		// are left behind.
		new File(path + "/inside").delete();
		new File(path).delete();
	}

	@Test
	public void pastTheCacheSizeTheLeastRecentlyUsedUnpinnedItemGoes() throws IOException
	{
		String pinned = "http://127.0.0.1/evict/0.mp3";
		String evicted = "http://127.0.0.1/evict/1.mp3";
		// Added first, the pinned key is the least recently used, so eviction has to skip it.
		service.setStatus(pinned, CacheItem.Status.DOWNLOADED);
		service.setPinned(pinned, true);
		service.setStatus(evicted, CacheItem.Status.DOWNLOADED);
		File file = createFile(service.getFilePath(evicted));
		// Example: with default size N, keys 0 to N make N + 1 items, one too many; 0 is pinned,
		// so 1, the next least recently used, is evicted.
		for (int i = 2; i <= AudioCacheService.getDefaultCacheSize(); i++)
		{
			service.setStatus("http://127.0.0.1/evict/" + i + ".mp3", CacheItem.Status.READY);
		}
		// The file and the DELETED broadcast are checked only after settling, since the file is
		// deleted on another thread.
		host.settle();

		assertFalse(service.isTracked(evicted));
		assertFalse(file.exists());
		assertTrue(service.isTracked(pinned));
		assertTrue(service.isTracked("http://127.0.0.1/evict/2.mp3"));
		Intent deleted = host.broadcasts.get(host.broadcasts.size() - 1);
		assertEquals(ServiceHost.BROADCAST + "DELETED", deleted.getAction());
		assertEquals(evicted, deleted.getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
	}
}
