/*
 * Robolectric tests of the list files: saving on command and on destroy, selecting and loading a
 * list, a load that waits for a save, and merging another list into the current one. Each runs
 * against a fresh ServiceHost and checks the files through AudioCacheFile.read as well as the
 * broadcast actions.
 */
package com.ObdeRex.Uganda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 6, 7 and 8: save, select and load, merge.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheListTest
{
	private static final String A = "http://127.0.0.1/list/a.mp3";
	private static final String B = "http://127.0.0.1/list/b.mp3";

	private final ServiceHost host = new ServiceHost();
	private final AudioCacheService service = host.service;

	/**
	 * Makes a list current and empties the record of broadcasts; a list without a file gives ERROR.
	 */
	private void select(String filename)
	{
		service.selectCache(filename, false);
		host.settle();
		host.broadcasts.clear();
	}

	@Test
	public void saveWritesTheListWhenAskedAndWhenChanged() throws IOException
	{
		service.setStatus(A, CacheItem.Status.DOWNLOADED);
		service.setPinned(A, true);
		// The saved file must hold the item's status, pin and path exactly as the service has
		// them.
		host.command("SAVE_CACHE", "FILENAME", "save1");
		assertTrue(host.actions().contains("SAVED"));
		CacheItem saved = AudioCacheFile.read(host.app, "save1").getItem(A);
		assertEquals(CacheItem.Status.DOWNLOADED, saved.status);
		assertTrue(saved.pinned);
		assertEquals(service.getFilePath(A), saved.filePath);

		// Unchanged since the save: nothing to do.
		host.broadcasts.clear();
		// With ONLY_IF_CHANGED and nothing changed since the last save, nothing is broadcast, not
		// even SAVED.
		host.command("SAVE_CACHE", "FILENAME", "save1", "ONLY_IF_CHANGED", true);
		assertEquals("[]", host.actions().toString());

		// The current list, changed, is saved when the service is destroyed.
		select("save2");
		service.setStatus(B, CacheItem.Status.READY);
		// Stopping AudioCacheService and then settling lets the save made on destroy write save2
		// before it is read back.
		host.stop(AudioCacheService.class);
		host.settle();
		assertTrue(AudioCacheFile.read(host.app, "save2").isTracked(B));
	}

	@Test
	public void selectAndLoadBringTheListBackOrReportItsAbsence()
	{
		select("load1");
		service.setStatus(A, CacheItem.Status.DOWNLOADED);
		// With no FILENAME, SAVE_CACHE saves the current list, load1, as the later load of load1
		// shows.
		host.command("SAVE_CACHE");
		// Dropping the registration means selecting load1 again has to read it from its file
		// rather than reuse the map.
		AudioCacheService.registerCache("load1", null);
		select("other");
		assertFalse(service.isTracked(A));

		service.selectCache("load1", false);
		host.settle();
		assertTrue(service.isTracked(A));
		assertEquals("[LOADED]", host.actions().toString());
		assertEquals("load1", host.broadcasts.get(0).getStringExtra(ServiceHost.EXTRA + "FILENAME"));

		host.broadcasts.clear();
		// With no FILENAME, LOAD_CACHE loads the current list again.
		host.command("LOAD_CACHE");
		assertEquals("[LOADED]", host.actions().toString());

		host.broadcasts.clear();
		// A list with no file is reported as ERROR, yet its name still becomes current.
		service.selectCache("missing", false);
		host.settle();
		assertEquals("[ERROR]", host.actions().toString());
		assertEquals("missing", service.currentFilename);
	}

	@Test
	public void aLoadAskedForDuringASaveWaitsForIt()
	{
		select("busy");
		service.setStatus(A, CacheItem.Status.DOWNLOADED);
		host.settle();
		host.broadcasts.clear();
		// Both are called with no settle between them, so the save is still pending when the load
		// is asked for.
		service.saveFile("busy");
		service.startLoader("busy");
		List<Intent> started = shadowOf(host.app).getAllStartedServices();
		// Only the saver has started; the loader waits, and after settling SAVED comes before
		// LOADED.
		assertEquals(1, started.size());
		assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());

		host.settle();
		assertEquals("[SAVED, LOADED]", host.actions().toString());
		assertTrue(service.isTracked(A));
	}

	@Test
	public void mergeAndDeleteMergesTheOtherListIntoTheCurrentOne()
	{
		select("merged");
		service.setStatus(B, CacheItem.Status.DOWNLOADED);
		host.command("SAVE_CACHE");
		select("main");
		service.setStatus(A, CacheItem.Status.DOWNLOADED);
		host.settle();
		host.broadcasts.clear();

		// The loader is started directly with MERGE_AND_DELETE, while main is the current list.
		host.start(new Intent(host.app, AudioCacheLoader.class)
				.putExtra(ServiceHost.EXTRA + "FILENAME", "merged")
				.putExtra(ServiceHost.EXTRA + "MERGE_AND_DELETE", true));
		assertTrue(service.isTracked(A));
		assertTrue(service.isTracked(B));
		assertEquals("[LOADED]", host.actions().toString());
		// After the merge, the merged list's file is deleted, a notfound_ flag for it is set in
		// the service's preferences, and it is no longer registered.
		assertFalse(host.app.getFileStreamPath("merged").exists());
		assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_merged", false));
		assertEquals(null, AudioCacheService.findCache("merged"));
	}
}
