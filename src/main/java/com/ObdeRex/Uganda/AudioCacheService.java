package com.ObdeRex.Uganda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains a map of URL to locally cached path of file downloaded from the URL.
 *
 * <p>Downloads are carried out by the FileDownloader service. The cache list is saved with the
 * AudioCacheSaver service and loaded with the AudioCacheLoader service. Changes are reported to
 * local clients through local broadcasts.</p>
 **/
public class AudioCacheService extends Service implements CacheListener
{
	/**
	 * Cache size for the cacheMap.
	 **/
	private static final int AUDIO_CACHE_SIZE = 1024;

	/**
	 * Cache maps registered by filename.
	 **/
	private static Map<String, AudioCacheMap> cacheRegistry;

	LocalBroadcastManager localBroadcast;
	private CacheListener.StatusListener statusListener;
	private String savingFile;
	private AudioCacheSaverReceiver saverReceiver;
	private String loadingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Number of downloads holding the foreground notification. When this number goes to zero, this
	 * Service can stopForeground().
	 */
	private int activeDownloads;
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * URIs whose downloads have been started and not yet finished.
	 **/
	private Set<String> pendingDownloads;

	/**
	 * Filename of the current cache list.
	 **/
	String currentFilename = "";

	/**
	 * Filename to load once the running save completes, or an empty string.
	 */
	private String pendingLoadFilename = "";

	/**
	 * AudioCacheMap delete operation notifications.
	 */
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public void onFileDeleted(String key, String path, boolean success) {
			if (success)
			{
				// A successful delete sends DELETED. A failure sends ERROR with a message naming
				// the path.
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in declaration order, so mapStatusListener below is still null here.
	 * Only the delete listener can be passed now, and onCreate attaches the status listener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AUDIO_CACHE_SIZE, mapListener);

	/**
	 * AudioCache status change. Broadcasts a status change to local clients; calls the
	 * statusListener if one is set.
	 */
	private CacheListener.StatusListener mapStatusListener = new CacheListener.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			// Every status change marks the list dirty. needsSave() compares this against
			// lastSaveTime.
			lastChangeTime = System.currentTimeMillis(); // signal file needs save now
			Intent intent = new Intent();
			intent.setAction("com.ObdeRex.Uganda.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ObdeRex.Uganda.extra.STATUS", status.name());
			intent.putExtra("com.ObdeRex.Uganda.extra.FILE", key);
			localBroadcast.sendBroadcast(intent);
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	private final String AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID = "audio_cache";

	static int getDefaultCacheSize() { return AUDIO_CACHE_SIZE; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
		NetworkChecker.setContext(getApplicationContext());
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			// Low importance shows the download notification without sound.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A null map, or the shared EMPTY instance, is replaced so the status listener is never
		// attached to EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(AUDIO_CACHE_SIZE, mapListener);
		}
		cacheMap.statusListener = mapStatusListener;

		// Create a broadcastReceiver for broadcasts from FileDownloader so that the cache and the
		// download notification can be updated.

		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.ObdeRex.Uganda.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.ObdeRex.Uganda.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.ObdeRex.Uganda.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.ObdeRex.Uganda.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.ObdeRex.Uganda.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		// Create a broadcastReceiver for AudioCacheSaver broadcasts on completing a save.
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.ObdeRex.Uganda.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ObdeRex.Uganda.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ObdeRex.Uganda.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcast.registerReceiver(saverReceiver, saverFilter);
				// An empty savingFile means no save is running. startSaver rejects empty names, so
				// "" never matches a real save.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.ObdeRex.Uganda.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ObdeRex.Uganda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.ObdeRex.Uganda.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ObdeRex.Uganda.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
				// As with savingFile, "" means no load is running.
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.ObdeRex.Uganda.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ObdeRex.Uganda.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ObdeRex.Uganda.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
			}
		}

	}

	/**
	 * @param intent Commands to this Service are sent this way rather than by method calls to its public
	 *               methods.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Callers must set an action, because a null action throws here.
		String action = intent.getAction();

		if (action.equals("com.ObdeRex.Uganda.AudioCache.action.START"))
		{
			// Nothing to do.
		}
		else if (action.equals("com.ObdeRex.Uganda.AudioCache.action.SAVE_CACHE"))
		{
			// Get the extra providing the filename to save. If no such extra, use the current
			// filename.

			String saveFilename = intent.getStringExtra("com.ObdeRex.Uganda.extra.FILENAME");
			// The current filename is used only when the intent has none. If both are empty,
			// startSaver returns without saving.
			if ((saveFilename == null || saveFilename.length() == 0) &&
					(currentFilename != null && currentFilename.length() > 0))
			{
				saveFilename = currentFilename;
			}

			// Only save if the cache list changed since the last save, when so requested.

			boolean onlyIfFileChanged = intent.getBooleanExtra("com.ObdeRex.Uganda.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED, the list is saved even when unchanged.
			if (!onlyIfFileChanged || needsSave())
			{
				saveFile(saveFilename);
			}
		}
		else if (action.equals("com.ObdeRex.Uganda.AudioCache.action.LOAD_CACHE"))
		{
			// Get the load filename extra or, if none, reload the current filename.

			String loadFilename = intent.getStringExtra("com.ObdeRex.Uganda.extra.FILENAME");
			if ((loadFilename == null || loadFilename.length() == 0) &&
					(currentFilename != null && currentFilename.length() > 0))
			{
				loadFilename = currentFilename;
			}

			// startLoader ignores an empty filename and a repeat of the load already running.
			startLoader(loadFilename);
		}
		else if (action.equals("com.ObdeRex.Uganda.AudioCache.action.SET_ITEM"))
		{
			// No action.
		}
		else if (action.equals("com.ObdeRex.Uganda.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.ObdeRex.Uganda.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ObdeRex.Uganda.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ObdeRex.Uganda.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ObdeRex.Uganda.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.ObdeRex.Uganda.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.ObdeRex.Uganda.extra.FROM_URI");
			deleteFile(fromUri);
		}

		// The service is not restarted with a null intent after the process is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Alternate form of startForeground that keeps the activeDownloads variable incremented.
	 */
	private void startForegroundNotification(Notification notification)
	{
		// Every download start adds one. Each completion, cancellation or error of a pending
		// download subtracts one, and stopForeground runs only at zero. Every start uses the same
		// notification id, so the notification is replaced rather than duplicated.
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves the current cache list if it changed since the last save.
	 **/
	private void saveCurrentFile()
	{
		if (needsSave())
		{
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Saves the current map to the given filename.
	 *
	 * @param filename filename of the file to save.
	 */
	final void saveFile(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * Starts an AudioCacheSaver to save the passed map to the indicated filename. Does nothing if a
	 * save to that filename is already running.
	 *
	 * @param filename filename of the file to save
	 * @param map      map to save to the file
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		// savingFile holds a single name. Starting a save to another filename while one runs
		// replaces it, and after that only the later save's broadcasts are matched by the saver
		// receiver.
		if (filename == null || filename.length() == 0 || map == null || filename.equals(savingFile))
		{
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);

		// Register the map and pass the filename to save.

		registerCache(filename, map);
		intent.putExtra("com.ObdeRex.Uganda.extra.FILENAME", filename);

		savingFile = filename; // the received broadcast will clear this field
		saveStartTime = System.currentTimeMillis();

		// startForegroundService is used for the saver. On API 26+, a service started this way
		// must call startForeground shortly after it starts.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Starts an AudioCacheLoader to load the indicated filename. Does nothing if a load of that
	 * filename is already running.
	 */
	final void startLoader(String filename)
	{
		if (filename == null || filename.length() == 0 || filename.equals(loadingFile))
		{
			return;
		}
		// Only one load or save at a time: a load asked for during a save starts when it ends.
		if (savingFile.length() > 0)
		{
			pendingLoadFilename = filename;
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ObdeRex.Uganda.extra.FILENAME", filename);

		loadingFile = filename;
		startService(intent);

		// If the load filename matches the pending filename, clear that pending filename.

		if (filename.equals(pendingLoadFilename))
		{
			pendingLoadFilename = "";
		}
	}

	/**
	 * Registers a filename with a map, or with a null map removes the registry entry of the
	 * filename. Does nothing for an empty or null filename.
	 *
	 * @param filename The filename associated with the map.
	 * @param map      The map to register, or null to remove the entry.
	 */
	public static void registerCache(String filename, AudioCacheMap map)
	{
		if (filename == null || filename.length() <= 0)
		{
			return;
		}
		else if (cacheRegistry == null)
		{
			// The registry is static and created lazily, so it lasts as long as the process and is
			// shared by every instance. ConcurrentHashMap rejects null keys and values, which the
			// checks here keep out.
			cacheRegistry = new ConcurrentHashMap<>();
		}
		if (cacheRegistry != null)
		{
			if (map != null)
			{
				cacheRegistry.put(filename, map);
			}
			else
			{
				cacheRegistry.remove(filename);
			}
		}
	}

	/**
	 * @return existing registered map for passed filename, if any; else null.
	 */
	public static AudioCacheMap findCache(String filename)
	{
		// This returns null for an empty filename or before anything has been registered.
		return ((filename != null) && (filename.length() > 0) && (cacheRegistry != null))
				? cacheRegistry.get(filename) : null;
	}

	/**
	 * Makes the map registered under the passed filename the current map. If none is registered, a
	 * new empty map is registered and the cache is loaded from the file of that name.
	 *
	 * @param filename    filename of the cache list
	 * @param keepEntries if true, the entries of the previous current map are merged into the
	 *                    selected map.
	 */
	final void selectCache(String filename, boolean keepEntries)
	{
		AudioCacheMap map = findCache(filename);
		if (map == null)
		{
			cacheMap = new AudioCacheMap(AUDIO_CACHE_SIZE, mapListener);
			// This is set before registering and loading, so status changes made while the load
			// fills the map reach clients.
			cacheMap.statusListener = mapStatusListener; // do right after ctor

			registerCache(filename, cacheMap);

			startLoader(filename);
		}
		else
		{
			// Maps taken from the registry may lack listeners, so both are reattached before the
			// map becomes current.
			map.deleteListener = mapListener;
			map.statusListener = mapStatusListener;
			// Merging is skipped when the selected map is already current, so a map is never
			// merged into itself.
			if (keepEntries && cacheMap != null && map != cacheMap)
			{
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFilename = filename;
	}

	/**
	 * True if the cache list changed since the last save.
	 **/
	private boolean needsSave()
	{
		// Both times start at 0, so a fresh service reports no need to save until the first status
		// change.
		return lastChangeTime > lastSaveTime;
	}

	private void markPending(String uri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	final boolean isPending(String uri)
	{
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}

	public final boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The builder is created once and reused. Each start resets its content text, and
			// setOnlyAlertOnce stops progress updates from alerting again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Starts downloading the URI with the FileDownloader service, unless it is already pending or,
	 * when not overwriting, already cached.
	 *
	 * @return true if downloading is queued, already pending or already cached; false otherwise.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// An already pending URI returns true without building another notification or bumping
		// activeDownloads.
		if (isPending(fromUri))
		{
			return true;
		}

		// A missing map, or a null or empty URI, returns false.
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
		{
			return false;
		}

		if (!overwrite)
		{
			// An entry counts as cached only if its file still exists on disk. Otherwise the
			// download below proceeds.
			if (cacheMap.isCached(fromUri))
			{
				String toPath = cacheMap.getFilePath(fromUri);
				File toFile = new File(toPath);
				if (toFile.exists())
				{
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyCached(fromUri, toPath);
					return true;
				}
			}
		}

		// Without a network, this returns false and leaves the item's status unchanged.
		if (NetworkChecker.isAvailable())
		{
			cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

			File directory = new File(cacheMap.getDirectory());
			// mkdirs() also returns false when the directory already exists, so its result is not
			// checked.
			directory.mkdirs(); // ensure the directory exists
			// The map records a temp path, while the downloader is given the item's file path as
			// its target.
			String toPath = cacheMap.createTempPath(fromUri);
			cacheMap.setTempPath(fromUri, toPath);

			Intent intent = new Intent(this, FileDownloader.class);

			intent.putExtra("com.ObdeRex.Uganda.extra.FROM_URI", fromUri);
			intent.putExtra("com.ObdeRex.Uganda.extra.TO_PATH", cacheMap.getFilePath(fromUri));
			intent.putExtra("com.ObdeRex.Uganda.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.ObdeRex.Uganda.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.ObdeRex.Uganda.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.ObdeRex.Uganda.extra.TIMESTAMP", System.currentTimeMillis());

			if (autoplayIntent != null)
			{
				intent.putExtra("com.ObdeRex.Uganda.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.ObdeRex.Uganda.extra.OVERWRITE", overwrite);

			// Give the FileDownloader a list of MIME types to reject, so that an HTML page
			// returned instead of an audio file is not saved.

			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.ObdeRex.Uganda.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

			// The foreground notification is started only for a download that is really queued.
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			startForegroundNotification(notification);

			startService(intent);

			// LocalBroadcastManager.sendBroadcast delivers on the main looper after this method
			// returns. A DOWNLOADING or DOWNLOADED broadcast for this URI therefore always finds
			// it already marked pending.
			markPending(fromUri);
			return true;
		}
		return false;
	}

	/**
	 * Deletes the cached file of the given key in the background.
	 *
	 * @return true if the key is cached and its deletion was handled; false otherwise.
	 */
	public final boolean deleteFile(final String filename)
	{
		if (cacheMap == null || filename == null || filename.length() <= 0)
		{
			return false;
		}

		if (cacheMap.isCached(filename))
		{
			final String path = cacheMap.getFilePath(filename);
			if (path != null && path.length() > 0)
			{
				File file = new File(path);
				if (file.exists())
				{
					FileDeleteTask fileDeleteTask = new FileDeleteTask(
							new FileDeleteTask.DeleteCallback()
							{
								@Override
								public void onDeleteResult(boolean success)
								{
									if (success)
									{
										// This reads cacheMap when the callback runs, not when the
										// delete started. If the current map changed in between,
										// the new map is updated.
										AudioCacheService.this.cacheMap.setPinned(filename, false);
										AudioCacheService.this.cacheMap.setStatus(filename, CacheItem.Status.READY);
										broadcastDeleted(filename, path);
									}
									else
									{
										broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
					fileDeleteTask.execute(path);
				}
				else
				{
					// No file to delete.

					AudioCacheService.this.cacheMap.setPinned(filename, false);
					AudioCacheService.this.cacheMap.setStatus(filename, CacheItem.Status.READY);
				}
			}
			// This returns true for any cached key, even when the path is empty and nothing was
			// done.
			return true;
		}
		return false;
	}

	public final String getCacheDirectory()
	{
		return (cacheMap != null) ? cacheMap.getDirectory() : "";
	}

	public final CacheItem getItem(String key)
	{
		// With no map, an empty item is returned rather than null.
		return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
	}

	public final boolean isTracked(String key)
	{
		return (cacheMap != null) ? cacheMap.isTracked(key) : false;
	}

	public final boolean hasCachedFile(String key)
	{
		return (cacheMap != null) ? cacheMap.isCached(key) : false;
	}

	public final void setPinned(String key, boolean isPlaying)
	{
		if (cacheMap != null)
		{
			cacheMap.setPinned(key, isPlaying);
		}
	}

	public final void setItemSize(String key, int size)
	{
		if (cacheMap != null)
		{
			cacheMap.setItemSize(key, size);
		}
	}

	public final void setStatus(String key, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	public final void setStatusAndSize(String key, int size, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatusAndSize(key, size, status);
		}
	}

	public final String getFilePath(String key)
	{
		return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
	}

	public final String getTempPath(String key)
	{
		return (cacheMap != null) ? cacheMap.getTempPath(key) : "";
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save starts after the receivers are unregistered and savingFile is cleared, so a
		// stale savingFile cannot block it. Its completion broadcast is not received here, so
		// lastSaveTime stays unchanged. startSaver registers the map under currentFilename, so the
		// map stays reachable through the static registry after cacheMap is cleared below.
		saveCurrentFile();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// After destruction, the public accessors see a null map and return defaults.
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Returns true so that onRebind() is called for later binds.
	 **/
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.ObdeRex.Uganda.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObdeRex.Uganda.extra.FROM_URI", fromUri);
		intent.putExtra("com.ObdeRex.Uganda.extra.TO_PATH", toPath);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastAlreadyCached(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.ObdeRex.Uganda.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObdeRex.Uganda.extra.FROM_URI", fromUri);
		intent.putExtra("com.ObdeRex.Uganda.extra.TO_PATH", toPath);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ObdeRex.Uganda.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObdeRex.Uganda.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ObdeRex.Uganda.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObdeRex.Uganda.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.ObdeRex.Uganda.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObdeRex.Uganda.extra.FROM_URI", fromUri);
		intent.putExtra("com.ObdeRex.Uganda.extra.TO_PATH", toPath);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.ObdeRex.Uganda.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObdeRex.Uganda.extra.FILE", "");
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.ObdeRex.Uganda.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObdeRex.Uganda.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ObdeRex.Uganda.extra.FILE", file);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Records in the preferences that the cache file of the given filename is gone.
	 **/
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					// Each cache filename has its own "notfound_" flag.
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ObdeRex.Uganda.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.ObdeRex.Uganda.extra.FILENAME");
				// Broadcasts for any save other than the one recorded in savingFile are ignored,
				// including one replaced by a later startSaver call.
				if (filename != null && filename.equals(savingFile))
				{
					// The save time is the time the save started. needsSave() is then true for
					// status changes stamped after that, including those made while it ran.
					lastSaveTime = saveStartTime;

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.ObdeRex.Uganda.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.ObdeRex.Uganda.extra.FILENAME", filename);
					localBroadcast.sendBroadcast(savedIntent);
					savingFile = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						// Only one load or save at a time. Do the load now that done saving.

						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}

			// Handle cancelled saves like completed ones, but don't update the save time.

			else if ("com.ObdeRex.Uganda.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ObdeRex.Uganda.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						// Only one load or save at a time. Do the load now that done saving.

						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}

			// Handle errors the same way as cancellation to free the file up.

			else if ("com.ObdeRex.Uganda.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ObdeRex.Uganda.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						// Only one load or save at a time. Do the load now that done saving.

						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean mergeAndDelete;
			String filename;

			String action = intent.getAction();

			// Handle a completed load of a file.

			if ("com.ObdeRex.Uganda.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				filename = intent.getStringExtra("com.ObdeRex.Uganda.extra.FILENAME");
				if (filename == null || filename.length() <= 0)
				{
					return;
				}

				// The cache file has been loaded as a map and the map so registered. If this is
				// a merge, merge the current map into the loaded one, make it current and delete
				// the merged file.

				mergeAndDelete = intent.getBooleanExtra("com.ObdeRex.Uganda.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					boolean merged;
					// A file is never merged into itself. A merge request for the current filename
					// reports nothing.
					if (filename == null || filename.length() <= 0 ||
							filename.equals(currentFilename))
					{
						// Nothing to merge.
						merged = false;
					}
					else
					{
						AudioCacheMap loadedMap = findCache(filename);
						if (loadedMap != null)
						{
							if (loadedMap != null)
							{
								loadedMap.deleteListener = mapListener;
								loadedMap.statusListener = mapStatusListener;
								if (loadedMap != cacheMap && cacheMap != null)
								{
									loadedMap.mergeFrom(cacheMap);
								}
								cacheMap = loadedMap;
								// The merged map is registered under the current filename, so
								// findCache(currentFilename) returns it from now on.
								registerCache(currentFilename, cacheMap);
							}

							File mergedFile = getFileStreamPath(filename);
							String mergedPath = mergedFile.getAbsolutePath();
							if (mergedFile.exists())
							{
								FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override
									public void onDeleteResult(boolean deleted)
									{
										// Ignored.
									}
								});
								fileDeleteTask.execute(mergedPath);
							}
							// The name is recorded as not found whether or not the background
							// delete succeeds, because the delete callback is ignored.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && cacheRegistry != null)
							{
								cacheRegistry.remove(filename);
							}
							merged = true;
						}
						else
						{
							merged = false;
						}
					}

					if (merged)
					{
						// Marking a change makes the next ONLY_IF_CHANGED save write the merged
						// list.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}

				// Not a merge, so select the loaded map if it is for the current filename.

				else
				{
					// A load that finishes for a filename that is no longer current is dropped.
					if (!filename.equals(currentFilename))
					{
						if (filename.equals(loadingFile))
						{
							loadingFile = "";
						}
						return;
					}
					// keepEntries is true, so entries gathered in the current map while the load
					// ran are merged into the loaded map.
					selectCache(filename, true);
					if (filename.equals(pendingLoadFilename))
					{
						pendingLoadFilename = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFile = "";
				}
			}

			else if ("com.ObdeRex.Uganda.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra("com.ObdeRex.Uganda.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.ObdeRex.Uganda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				filename = intent.getStringExtra("com.ObdeRex.Uganda.extra.FILENAME");

				mergeAndDelete = intent.getBooleanExtra("com.ObdeRex.Uganda.extra.MERGE_AND_DELETE", false);

				// A missing file during a merge is only recorded in the preferences. No error is
				// broadcast, and loadingFile is left as it is.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.ObdeRex.Uganda.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra("com.ObdeRex.Uganda.extra.FILENAME");

				mergeAndDelete = intent.getBooleanExtra("com.ObdeRex.Uganda.extra.MERGE_AND_DELETE", false);

				// Only report when not a merge and this was for the file we are waiting on.

				if (!mergeAndDelete && filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Convey file saves to local clients.

			if ("com.ObdeRex.Uganda.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.ObdeRex.Uganda.extra.KEY");
				if (key == null || key.length() <= 0)
				{
					return;
				}
				String path = intent.getStringExtra("com.ObdeRex.Uganda.extra.PATH");

				boolean keyIsAutoplay = intent.getBooleanExtra("com.ObdeRex.Uganda.extra.AUTOPLAY", false);

				// If there's an autoplay intent, send it.

				if (keyIsAutoplay)
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.ObdeRex.Uganda.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
					{
						try
						{
							// A cancelled PendingIntent is ignored, so the completion is still
							// broadcast.
							autoplayIntent.send();
						}
						catch (final PendingIntent.CanceledException e)
						{
						}
					}
				}

				// If the download is pending, remove it because the download has completed.

				if (isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							// An empty set is replaced by null. isPending and markPending both
							// accept a null set.
							pendingDownloads = null;
						}
					}

					AudioCacheService.this.broadcastDownloaded(key, path);

					// The count is clamped at zero. The cache list is saved before the
					// notification is dropped.
					activeDownloads -= 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentFile();
						stopForeground(true);
					}
				}
				else
				{
					// A completion for a URI that is not pending is still reported to clients, but
					// the foreground count is not touched.
					AudioCacheService.this.broadcastDownloaded(key, path);
				}
			}
			else if ("com.ObdeRex.Uganda.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.ObdeRex.Uganda.extra.KEY");
				if (key == null || key.length() <= 0)
				{
					return;
				}

				if (isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloads -= 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentFile();
						stopForeground(true);
					}
				}
			}
			else if ("com.ObdeRex.Uganda.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.ObdeRex.Uganda.extra.KEY");
				if (key == null || key.length() <= 0)
				{
					return;
				}

				if (isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloads -= 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentFile();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Receives the FileDownloader broadcasts, updates the cache map and the download notification,
	 * and sends the corresponding broadcasts of this service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Filename of the cache list the download was started for.

			String filename = intent.getStringExtra("com.ObdeRex.Uganda.extra.AUDIO_CACHE_FILENAME");
			// A download belongs to the current list when it was started for currentFilename.
			// Broadcasts from other lists are still handled when the current map tracks the URI.
			boolean currentFile = (filename != null && filename.equals(currentFilename));

			if ("com.ObdeRex.Uganda.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.ObdeRex.Uganda.extra.FROM_URI");
				if (uri == null || uri.length() <= 0 || !(currentFile || cacheMap.isTracked(uri)))
				{
					return;
				}

				String path = intent.getStringExtra("com.ObdeRex.Uganda.extra.TO_PATH");
				cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);

				// pendingDownloads is a set, so marking a URI that startDownload already marked
				// has no further effect.
				markPending(uri);

				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.ObdeRex.Uganda.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.ObdeRex.Uganda.extra.FROM_URI", uri);
				downloadingIntent.putExtra("com.ObdeRex.Uganda.extra.TO_PATH", path);
				localBroadcast.sendBroadcast(downloadingIntent);
			}

			if ("com.ObdeRex.Uganda.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.ObdeRex.Uganda.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
				{
					return;
				}

				if (currentFile || cacheMap.isTracked(uri))
				{
					String path = intent.getStringExtra("com.ObdeRex.Uganda.extra.TO_PATH");

					// Downloaded files are pinned.
					cacheMap.setPinned(uri, true);
					cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
					boolean keyIsAutoplay = intent.getBooleanExtra("com.ObdeRex.Uganda.extra.AUTOPLAY", false);
					if (keyIsAutoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.ObdeRex.Uganda.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (final PendingIntent.CanceledException e)
							{
							}
						}
					}

					// This is computed before the URI is removed from pendingDownloads. If it were
					// computed after removal, a pending download would never release its hold on
					// the foreground notification.
					boolean holdsForeground = (currentFile || isPending(uri));
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(uri, path);
					if (holdsForeground)
					{
						activeDownloads -= 1;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentFile();
							stopForeground(true);
						}
					}
				}

				// The download belongs to another cache list; let the AudioCacheUpdater record it
				// there.

				if (!currentFile)
				{
					String path = intent.getStringExtra("com.ObdeRex.Uganda.extra.TO_PATH");

					if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty()
							&& path != null && !path.isEmpty())
					{
						Intent addIntent = new Intent(
								"com.ObdeRex.Uganda.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(),
								AudioCacheUpdater.class
						);
						if (intent != null)
						{
							addIntent.putExtras(intent.getExtras());
						}
						addIntent.putExtra("com.ObdeRex.Uganda.extra.AUDIO_CACHE_FILENAME", filename);
						addIntent.putExtra("com.ObdeRex.Uganda.extra.KEY", uri);
						addIntent.putExtra("com.ObdeRex.Uganda.extra.PATH", path);
						// This service is started as a foreground service, like the saver.
						ContextCompat.startForegroundService(AudioCacheService.this, addIntent);
					}
				}
			}

			// Update the notification with the download progress.

			else if ("com.ObdeRex.Uganda.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.ObdeRex.Uganda.extra.FROM_URI");
				if (uri == null || uri.length() <= 0 || !(currentFile || cacheMap.isTracked(uri)))
				{
					return;
				}

				long total = intent.getLongExtra("com.ObdeRex.Uganda.extra.TOTAL_BYTES", 0);
				long progress = intent.getLongExtra("com.ObdeRex.Uganda.extra.PROGRESS_BYTES", 0);

				// Show the file name part of the path.

				String path = intent.getStringExtra("com.ObdeRex.Uganda.extra.TO_PATH");
				String fileName = "";
				if (path != null)
				{
					// The text after the last '/' is used. A backslash is only considered when the
					// path has no '/', and with no separator the whole path is shown. For example,
					// "/cache/ep12.mp3" gives "ep12.mp3", "dir\ep12.mp3" gives "ep12.mp3", and
					// "ep12.mp3" stays as it is.
					int position = path.lastIndexOf('/');
					if (position < 0)
					{
						position = path.lastIndexOf('\\');
					}
					if (position >= 0)
					{
						fileName = path.substring(position + 1);
					}
					else
					{
						fileName = path;
					}
				}

				Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int) total, (int) progress, false)
						.build();
				// This uses the same id as startForeground, so progress replaces the foreground
				// notification rather than adding a second one.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}

			else if ("com.ObdeRex.Uganda.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.ObdeRex.Uganda.extra.FROM_URI");
				if (uri == null || uri.length() <= 0 || !(currentFile || cacheMap.isTracked(uri)))
				{
					return;
				}

				cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
				if (currentFile || isPending(uri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloads -= 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentFile();
						stopForeground(true);
					}
				}
			}

			else if ("com.ObdeRex.Uganda.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.ObdeRex.Uganda.extra.FROM_URI");
				if (uri == null || uri.length() <= 0 || !(currentFile || cacheMap.isTracked(uri)))
				{
					return;
				}

				cacheMap.setStatus(uri, CacheItem.Status.ERROR);
				String msg = intent.getStringExtra("com.ObdeRex.Uganda.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0)
				{
					broadcastErrorMessage(uri, msg);
				}
				else
				{
					broadcastError();
				}

				if (currentFile || isPending(uri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloads -= 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentFile();
						stopForeground(true);
					}
				}
			}
		}
	}

}
