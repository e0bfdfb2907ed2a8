/*
 * Holds one cache list in an access-ordered LinkedHashMap guarded by the map's own monitor; every
 * read hands out copies, so callers never hold a live item. The setters create an item for an
 * unknown key, which may evict another. setStatus and setStatusAndSize notify the status listener
 * after leaving the lock, while put and mergeFrom stay silent. Eviction hands each dropped file to
 * FileDeleteTask, whose result reaches the delete listener on the main thread.
 */
package com.ObdeRex.Uganda;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Cache items by key in least-recently-used order, at most size of them: past that, the least
 * recently used item that is not pinned is dropped and its file deleted off the main thread.
 *
 * <p>It is read and written from worker threads as well as the main thread. The listeners are
 * called outside its lock.</p>
 **/
public class AudioCacheMap
{
	interface FileDeleteListener
	{
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * With size zero, any unpinned item put into it is evicted at once.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Volatile because they are set on one thread and read by callbacks on others; each is read
	 * once into a local before its null check.
	 */
	volatile CacheListener.StatusListener statusListener;
	volatile FileDeleteListener deleteListener;

	private final int size;

	/**
	 * In access order: iteration starts at the least recently used item.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	AudioCacheMap(int size, FileDeleteListener deleteListener)
	{
		this.size = size;
		this.deleteListener = deleteListener;
	}

	synchronized boolean isTracked(String key)
	{
		// containsKey is not an access in a LinkedHashMap, so this leaves the order alone.
		return items.containsKey(key);
	}

	/**
	 * True if the item's download completed.
	 */
	synchronized boolean isCached(String key)
	{
		// get counts as an access, so merely asking moves the item to the most recently used end;
		// getItem and the path getters do the same.
		CacheItem item = items.get(key);
		return item != null && (item.status == CacheItem.Status.DOWNLOADED || item.status == CacheItem.Status.READY);
	}

	/**
	 * @return a copy of the item, or an empty item for an unknown key.
	 */
	synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? new CacheItem(item) : CacheItem.empty();
	}

	synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		// An unknown key gets the path its item would be given, without adding the item.
		return (item != null) ? item.filePath : pathFor(key);
	}

	synchronized String getTempPath(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item.tempPath : "";
	}

	synchronized void setTempPath(String key, String path)
	{
		// item() adds an unknown key, so this can start tracking a key and evict another.
		item(key).tempPath = path;
	}

	/**
	 * The path a download of the key's file is written to before it replaces the file.
	 */
	String createTempPath(String key)
	{
		// The same suffix that FileDownloader adds to its TO_PATH for the file it writes first.
		return getFilePath(key) + ".part";
	}

	/**
	 * The folder of the downloaded files: on Android, java.io.tmpdir is the app's cache directory.
	 */
	String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	void setStatus(String key, CacheItem.Status status)
	{
		synchronized (this)
		{
			item(key).status = status;
		}
		notifyStatus(key, status);
	}

	void setStatusAndSize(String key, int size, CacheItem.Status status)
	{
		synchronized (this)
		{
			CacheItem item = item(key);
			item.size = size;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	synchronized void setPinned(String key, boolean pinned)
	{
		item(key).pinned = pinned;
	}

	synchronized void setItemSize(String key, int size)
	{
		item(key).size = size;
	}

	/**
	 * Puts the other map's items into this one; for a key both hold, the other's item wins.
	 */
	void mergeFrom(AudioCacheMap other)
	{
		// other.items() copies under other's lock and each put takes this map's lock on its own,
		// so the two locks are never held together. The items arrive in other's order, end up most
		// recently used and may evict this map's unpinned items.
		for (CacheItem item : other.items())
		{
			put(item);
		}
	}

	/**
	 * @return copies of the items, least recently used first.
	 */
	synchronized List<CacheItem> items()
	{
		List<CacheItem> copies = new ArrayList<>(items.size());
		for (CacheItem item : items.values())
		{
			copies.add(new CacheItem(item));
		}
		return copies;
	}

	/**
	 * Adds or replaces the item of its key, without telling the status listener.
	 */
	synchronized void put(CacheItem item)
	{
		// The object itself is stored, not a copy. A key already present counts as accessed and
		// moves to the most recently used end.
		items.put(item.key, item);
		evict();
	}

	/**
	 * Callers hold the lock. An unknown key gets a fresh item with null status, size 0 and pinned
	 * false, and adding it may evict.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem(key, pathFor(key));
			items.put(key, item);
			evict();
		}
		return item;
	}

	/**
	 * Drops least recently used unpinned items while the map holds more than its size, deleting
	 * their files and telling the delete listener.
	 */
	private void evict()
	{
		// Walks from the least recently used end, skipping pinned items; if all are pinned, the
		// walk runs out and the map stays over size. Example: size 2 holding a (pinned), b and c:
		// a is skipped, b is removed, and the count drops to 2, which ends the loop.
		Iterator<CacheItem> iterator = items.values().iterator();
		while (items.size() > size && iterator.hasNext())
		{
			final CacheItem item = iterator.next();
			if (!item.pinned)
			{
				iterator.remove();
				// Only the removal happens under the lock; the delete runs on the thread pool. The
				// listener is read when the result arrives, so whichever listener is registered
				// then is told.
				new FileDeleteTask(success ->
				{
					FileDeleteListener listener = deleteListener;
					if (listener != null)
					{
						listener.onFileDeleted(item.key, item.filePath, success);
					}
				}).execute(item.filePath);
			}
		}
	}

	/**
	 * A file in the directory named from the key: a name-based UUID of the whole key, which differs
	 * for different keys, then the key's last segment.
	 */
	private String pathFor(String key)
	{
		// Example: the key s/dir/a b.mp3 gives the last segment a b.mp3, which becomes a_b.mp3, so
		// the name is the UUID of the whole key, then _a_b.mp3. A key with no slash uses all of
		// itself, since lastIndexOf returns -1.
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + "_" + name).getPath();
	}

	private void notifyStatus(String key, CacheItem.Status status)
	{
		CacheListener.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}
}
