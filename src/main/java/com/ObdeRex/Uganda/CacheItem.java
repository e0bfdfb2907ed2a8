/*
 * A plain mutable record with public fields and no locking of its own. AudioCacheMap uses the copy
 * constructor so that callers get copies rather than its own items.
 */
package com.ObdeRex.Uganda;

/**
 * One cached URL: its key, the path of its downloaded file, the temp path of a download, its size,
 * status and pinned flag. A pinned item is never evicted.
 **/
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String key;
	public String filePath;
	public String tempPath = "";
	public int size;
	/**
	 * Null until a status is set.
	 */
	public Status status;
	public boolean pinned;

	CacheItem(String key, String filePath)
	{
		this.key = key;
		this.filePath = filePath;
	}

	CacheItem(CacheItem other)
	{
		this(other.key, other.filePath);
		tempPath = other.tempPath;
		size = other.size;
		status = other.status;
		pinned = other.pinned;
	}

	static CacheItem empty()
	{
		// An empty key marks the result for an unknown key; the status is null, the size 0 and the
		// item unpinned.
		return new CacheItem("", "");
	}
}
