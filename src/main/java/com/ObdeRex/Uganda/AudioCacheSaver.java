/*
 * A foreground worker service, notification id 1, that looks up the registered list with
 * AudioCacheService.findCache and writes it on the thread pool.
 */
package com.ObdeRex.Uganda;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Writes the cache list registered under FILENAME to the app's private file of that name.
 * Broadcasts SAVED, or ERROR when it fails, with FILENAME.
 **/
public class AudioCacheSaver extends WorkerService
{
	public AudioCacheSaver()
	{
		super(AsyncTask.THREAD_POOL_EXECUTOR, 1);
	}

	@Override
	void work(Intent intent)
	{
		String filename = intent.getStringExtra("com.ObdeRex.Uganda.extra.FILENAME");
		String action = "com.ObdeRex.Uganda.AudioCacheSaver.broadcast.SAVED";
		try
		{
			// If no list is registered, the null from findCache makes write throw, and the
			// broadcast is ERROR.
			AudioCacheFile.write(this, filename, AudioCacheService.findCache(filename));
		}
		catch (IOException | RuntimeException e)
		{
			action = "com.ObdeRex.Uganda.AudioCacheSaver.broadcast.ERROR";
		}
		send(new Intent(action).putExtra("com.ObdeRex.Uganda.extra.FILENAME", filename));
	}
}
