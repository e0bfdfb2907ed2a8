/*
 * A worker service, never in the foreground since its notification id is 0, that reads one list
 * file on the thread pool, registers the map with AudioCacheService and reports the outcome by
 * local broadcast. It echoes MERGE_AND_DELETE untouched, so the receiver decides what to do with
 * the loaded list.
 */
package com.ObdeRex.Uganda;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache list file FILENAME into a new map and registers it under that name. Broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and the MERGE_AND_DELETE it was given.
 **/
public class AudioCacheLoader extends WorkerService
{
	public AudioCacheLoader()
	{
		super(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	@Override
	void work(Intent intent)
	{
		String filename = intent.getStringExtra("com.ObdeRex.Uganda.extra.FILENAME");
		String action = "com.ObdeRex.Uganda.AudioCacheLoader.broadcast.LOADED";
		try
		{
			AudioCacheService.registerCache(filename, AudioCacheFile.read(this, filename));
		}
		catch (FileNotFoundException e)
		{
			action = "com.ObdeRex.Uganda.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException | RuntimeException e)
		{
			action = "com.ObdeRex.Uganda.AudioCacheLoader.broadcast.ERROR";
		}
		send(new Intent(action)
				.putExtra("com.ObdeRex.Uganda.extra.FILENAME", filename)
				.putExtra("com.ObdeRex.Uganda.extra.MERGE_AND_DELETE",
						intent.getBooleanExtra("com.ObdeRex.Uganda.extra.MERGE_AND_DELETE", false)));
	}
}
