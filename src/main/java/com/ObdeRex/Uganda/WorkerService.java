/*
 * Base of the loader, saver, updater and downloader services. onStartCommand queues each command
 * on the subclass's executor, and each finished command calls stopSelf with its own start id.
 * Results go out through LocalBroadcastManager, so only receivers registered in this process hear
 * them.
 */
package com.ObdeRex.Uganda;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.Executor;

/**
 * A started service that does the work of each command on an executor, off the main thread,
 * reports it with local broadcasts and stops itself once the work of its latest command is done.
 * One started with startForegroundService calls startForeground at once.
 **/
abstract class WorkerService extends Service
{
	private final Executor executor;

	/**
	 * Id of the foreground notification, or 0 for a service that is not started in the foreground.
	 */
	private final int notificationId;

	WorkerService(Executor executor, int notificationId)
	{
		this.executor = executor;
		this.notificationId = notificationId;
	}

	/**
	 * Does the work of one command; runs on the executor.
	 */
	abstract void work(Intent intent);

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		// Runs on the main thread for every command before the work is queued, so the foreground
		// call is never delayed by earlier work.
		if (notificationId != 0)
		{
			// The channel is AudioCacheService's.
			startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setOngoing(true)
					.build());
		}
		executor.execute(() ->
		{
			work(intent);
			// stopSelf(startId) has no effect once a newer command has arrived, so a command
			// received after this one keeps the service alive.
			stopSelf(startId);
		});
		// A killed process does not bring the service back to redo commands.
		return START_NOT_STICKY;
	}

	/**
	 * Sends a local broadcast, category DEFAULT.
	 */
	final void send(Intent intent)
	{
		// Every category of an intent must appear in a receiver's filter, so receivers have to
		// list DEFAULT to hear these.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
