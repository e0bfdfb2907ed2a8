/*
 * Serializes cache lists to the app's private files and back with DataOutputStream and
 * DataInputStream, so read and write must keep the same fields, order and types. Both methods lock
 * the class, so within this process a read waits for a write in progress, and two writes never
 * interleave; the loader, saver and updater services all go through here.
 */
package com.ObdeRex.Uganda;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Reads and writes cache lists as the app's private files of their names: the number of items,
 * then for each item, least recently used first, its key, file path, temp path, size, status name
 * ("" for none) and pinned flag.
 **/
final class AudioCacheFile
{
	private AudioCacheFile()
	{
	}

	static synchronized AudioCacheMap read(Context context, String filename) throws IOException
	{
		// Items are put one by one in file order, least recently used first, which rebuilds the
		// access order. Each put can evict: a file listing more items than the default size keeps
		// only the last ones read, plus pinned earlier ones, and the evicted files are deleted
		// with no listener told.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			// A zero or negative count gives an empty map; a file that ends early throws
			// EOFException, an IOException.
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = new CacheItem(in.readUTF(), in.readUTF());
				item.tempPath = in.readUTF();
				item.size = in.readInt();
				String status = in.readUTF();
				// The empty string stands for a null status; an unknown name makes valueOf throw
				// IllegalArgumentException.
				item.status = status.isEmpty() ? null : CacheItem.Status.valueOf(status);
				item.pinned = in.readBoolean();
				map.put(item);
			}
		}
		return map;
	}

	static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException
	{
		if (map == null)
		{
			throw new IOException("No cache list is registered as " + filename);
		}
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			// items() copies under the map's lock, so the count written always matches the items
			// that follow even if the map changes meanwhile.
			List<CacheItem> items = map.items();
			out.writeInt(items.size());
			for (CacheItem item : items)
			{
				out.writeUTF(item.key);
				out.writeUTF(item.filePath);
				out.writeUTF(item.tempPath);
				out.writeInt(item.size);
				// writeUTF cannot take null, so a null status is written as the empty string that
				// read turns back into null.
				out.writeUTF(item.status == null ? "" : item.status.name());
				out.writeBoolean(item.pinned);
			}
		}
	}
}
