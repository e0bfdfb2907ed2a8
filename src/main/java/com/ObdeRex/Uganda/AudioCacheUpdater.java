/*
 * A foreground worker service, notification id 2, that marks a finished download in a named list,
 * whether or not that list is the current one, and writes it back. It prefers the registered map,
 * so a list in use also gets the change in memory; otherwise it changes a map read from the file,
 * writes it back and does not register it.
 */
package com.ObdeRex.Uganda;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Records a finished download, KEY at PATH, as downloaded and pinned in the cache list
 * AUDIO_CACHE_FILENAME (its registered map, else the one read from its file) and writes that list's
 * file. Broadcasts SAVED, or ERROR, with the extras it was given: KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT among them.
 **/
public class AudioCacheUpdater extends WorkerService
{
	public AudioCacheUpdater()
	{
		super(AsyncTask.THREAD_POOL_EXECUTOR, 2);
	}

	@Override
	void work(Intent intent)
	{
		String filename = intent.getStringExtra("com.ObdeRex.Uganda.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ObdeRex.Uganda.extra.KEY");
		String action = "com.ObdeRex.Uganda.AudioCacheUpdater.broadcast.SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null)
			{
				// A missing file throws FileNotFoundException here, so the update ends as ERROR
				// rather than starting a new list.
				map = AudioCacheFile.read(this, filename);
			}
			// The item is put rather than set, so that a listener of the current list hears nothing.
			CacheItem item = map.getItem(key);
			item.key = key;
			item.filePath = intent.getStringExtra("com.ObdeRex.Uganda.extra.PATH");
			item.status = CacheItem.Status.DOWNLOADED;
			item.pinned = true;
			map.put(item);
			AudioCacheFile.write(this, filename, map);
		}
		catch (IOException | RuntimeException e)
		{
			action = "com.ObdeRex.Uganda.AudioCacheUpdater.broadcast.ERROR";
		}
		send(new Intent(action).putExtras(intent));
	}
}
