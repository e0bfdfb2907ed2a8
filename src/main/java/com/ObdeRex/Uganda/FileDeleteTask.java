/*
 * Runs one File.delete on the thread pool, then posts the outcome through a main-looper Handler,
 * so the callback always runs on the main thread.
 */
package com.ObdeRex.Uganda;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread. A file that is
 * already gone counts as deleted.
 **/
class FileDeleteTask
{
	interface DeleteCallback
	{
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	void execute(final String path)
	{
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
		{
			File file = new File(path);
			// A non-empty directory is neither deleted nor gone, so it reports false.
			final boolean success = file.delete() || !file.exists();
			mainHandler.post(() -> callback.onDeleteResult(success));
		});
	}
}
