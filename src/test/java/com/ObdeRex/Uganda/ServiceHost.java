/*
 * Runs Android services inside Robolectric tests and records what they do. The constructor clears
 * the process-wide broadcast manager, registers a recorder for the service's broadcasts, and then
 * starts AudioCacheService. Each command or start call hands an intent to startService and then
 * calls settle, which loops until nothing is pending. Each loop idles the main looper, delivers
 * queued service starts through run, and polls the async worker pool. The broadcasts, log,
 * services and startId fields carry state across calls until stop or a new host.
 */
package com.ObdeRex.Uganda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of Android that Robolectric leaves out, for the tests and AudioCacheServiceRun: it
 * creates AudioCacheService, starts each service intent that the code starts on its class (one
 * instance a class, as Android keeps), idles the main looper and waits for the worker threads until
 * the work settles. It records the service's broadcasts.
 */
class ServiceHost
{
	static final String ACTION = "com.ObdeRex.Uganda.AudioCache.action.";
	static final String BROADCAST = "com.ObdeRex.Uganda.AudioCache.broadcast.";
	static final String EXTRA = "com.ObdeRex.Uganda.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();

	/**
	 * In order: "start" and the class of each service intent started, "broadcast", the action and
	 * the extras of each broadcast, and "notification" and the text of the download notification at
	 * each progress report.
	 */
	final List<String> log = new ArrayList<>();
	final AudioCacheService service;
	/**
	 * Maps a class name to its controller; the entry stays until stop removes it, so later starts
	 * reach the same instance.
	 */
	private final Map<String, ServiceController<?>> services = new HashMap<>();
	/**
	 * Shared by all services and incremented before use, so the first start gets id 1.
	 */
	private int startId;

	ServiceHost()
	{
		// LocalBroadcastManager is one for the process: each host starts with a new one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
		{
			filter.addAction(BROADCAST + name);
		}
		// An intent matches only when the filter holds all of its categories, so broadcasts sent
		// with CATEGORY_DEFAULT still reach the recorder.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
				log.add("broadcast " + intent.getAction() + " " + intent.getExtras());
			}
		}, filter);
		// The recorder is registered before START, so broadcasts the service sends while starting
		// are captured too.
		service = (AudioCacheService) start(new Intent(app, AudioCacheService.class).setAction(ACTION + "START"));
		// Registered after the service's receiver, so the service has updated the notification.
		IntentFilter progressFilter = new IntentFilter("com.ObdeRex.Uganda.FileDownloader.broadcast.PROGRESS");
		progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				log.add("notification " + notificationText());
			}
		}, progressFilter);
	}

	/**
	 * Sends AudioCacheService a command with extras (name, value, ...), as a client's startService
	 * does, and lets the work settle.
	 */
	void command(String name, Object... extras)
	{
		Intent intent = new Intent(app, AudioCacheService.class).setAction(ACTION + name);
		// Extras come in name/value pairs, and the value decides the putExtra overload. For
		// example, ("url", "a", "force", true) gives EXTRA+"url" = "a" and EXTRA+"force" = true.
		// An odd count or a value that is neither Boolean nor String throws.
		for (int i = 0; i < extras.length; i += 2)
		{
			if (extras[i + 1] instanceof Boolean)
			{
				intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
			}
			else
			{
				intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
			}
		}
		start(intent);
	}

	/**
	 * Starts the intent as a client's startService does and lets the work settle.
	 *
	 * @return the service the intent started
	 */
	Service start(Intent intent)
	{
		app.startService(intent);
		settle();
		// The intent must name its component, or this throws; run has stored the controller under
		// that class name.
		return services.get(intent.getComponent().getClassName()).get();
	}

	/**
	 * Starts each recorded service intent, idles the main looper and waits for the worker threads
	 * until nothing is left to do.
	 */
	void settle()
	{
		ThreadPoolExecutor workers = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The loop ends after three rounds in a row with no queued start and no active worker.
		// Each quiet round sleeps 10 ms, so settling takes at least about 30 ms. Past 3000 rounds
		// the test fails.
		for (int quiet = 0, rounds = 0; quiet < 3; rounds++)
		{
			if (rounds > 3000)
			{
				throw new AssertionError("the work did not settle");
			}
			// Idling first runs posted main-thread work, which may start further services, before
			// the queue is checked.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null)
			{
				run(intent);
				quiet = 0;
				// A delivered start resets the quiet count and skips the sleep, so chained starts
				// are handled at once.
				continue;
			}
			quiet = (workers.getActiveCount() > 0) ? 0 : quiet + 1;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void run(Intent intent)
	{
		String name = intent.getComponent().getClassName();
		ServiceController<?> controller = services.get(name);
		if (controller == null)
		{
			try
			{
				// create() runs onCreate only on the first start of a class; later starts reuse
				// this controller.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			services.put(name, controller);
		}
		log.add("start " + name);
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/**
	 * Destroys a started service, as stopService does.
	 */
	void stop(Class<? extends Service> serviceClass)
	{
		// Removing the controller makes the next start build and create a new instance. A class
		// that was never started throws here.
		services.remove(serviceClass.getName()).destroy();
	}

	/**
	 * @return the actions of the recorded broadcasts, without the common prefix.
	 */
	List<String> actions()
	{
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			// The filter admits only actions with the BROADCAST prefix, so this substring is
			// always valid.
			actions.add(intent.getAction().substring(BROADCAST.length()));
		}
		return actions;
	}

	/**
	 * @return the title, text and progress of the download notification, or null when there is none.
	 */
	String notificationText()
	{
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
		// Gives a string such as "Title: text 3/10". Missing extras show as "null" or 0.
		return (notification != null) ? notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
				+ notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
				+ notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) : null;
	}
}
