/*
 * Runs on the serial executor, so downloads go one after another. Each streams an HTTP response
 * into a .part file beside TO_PATH and renames it into place only once the whole body has been
 * read. onDestroy on the main thread sets stopped, which the copy loop polls, turning a stop into
 * CANCELLED. The finally block always disconnects and deletes the .part file, and exactly one
 * final broadcast follows it.
 */
package com.ObdeRex.Uganda;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one URL at a time. The bytes go to a temp file that then
 * replaces TO_PATH. Broadcasts DOWNLOADING when the transfer starts, PROGRESS while it copies, then
 * DOWNLOADED, ERROR with an ERROR_MESSAGE, or CANCELLED when this service is stopped while a transfer
 * runs. Each broadcast carries the extras of the command: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT among them.
 **/
public class FileDownloader extends WorkerService
{
	/**
	 * Minimum time between two PROGRESS broadcasts of a transfer.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * Volatile so the copy loop on the worker thread sees the write made in onDestroy on the main
	 * thread.
	 */
	private volatile boolean stopped;

	public FileDownloader()
	{
		super(AsyncTask.SERIAL_EXECUTOR, 0);
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}

	@Override
	void work(Intent request)
	{
		String toPath = request.getStringExtra("com.ObdeRex.Uganda.extra.TO_PATH");
		File tempFile = new File(toPath + ".part");
		String action = "com.ObdeRex.Uganda.FileDownloader.broadcast.DOWNLOADED";
		String message = null;
		HttpURLConnection connection = null;
		try
		{
			// A malformed URI throws MalformedURLException, an IOException, and ends as ERROR.
			connection = (HttpURLConnection) new URL(request.getStringExtra("com.ObdeRex.Uganda.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra("com.ObdeRex.Uganda.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Integer division keeps the hundreds digit: 204 gives 2 and passes, while 304 gives 3
			// and fails with the code and message.
			if (code / 100 != 2)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.ObdeRex.Uganda.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				throw new IOException("Unacceptable content type " + contentType);
			}

			send(new Intent("com.ObdeRex.Uganda.FileDownloader.broadcast.DOWNLOADING").putExtras(request));
			// -1 when the server sends no length, and that value goes out as TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile))
			{
				byte[] buffer = new byte[8192];
				long progress = 0;
				long reportedAt = 0;
				int count;
				// stopped is tested before each read, so a stop ends the loop without another
				// read; read returns -1 at end of stream.
				while (!stopped && (count = in.read(buffer)) >= 0)
				{
					out.write(buffer, 0, count);
					progress += count;
					// Example: a first read of 8192 bytes gives progress 8192, equal to count, so
					// it is sent; later blocks are sent only once 250 ms have passed since the
					// last report.
					long now = System.currentTimeMillis();
					// The first block is always reported.
					if (progress == count || now - reportedAt >= PROGRESS_INTERVAL_MILLIS)
					{
						reportedAt = now;
						send(new Intent("com.ObdeRex.Uganda.FileDownloader.broadcast.PROGRESS")
								.putExtras(request)
								.putExtra("com.ObdeRex.Uganda.extra.TOTAL_BYTES", total)
								.putExtra("com.ObdeRex.Uganda.extra.PROGRESS_BYTES", progress));
					}
				}
			}
			// A stop leaves a partial .part file for the finally block to delete and never touches
			// TO_PATH.
			if (stopped)
			{
				action = "com.ObdeRex.Uganda.FileDownloader.broadcast.CANCELLED";
			}
			else if (!tempFile.renameTo(new File(toPath)))
			{
				throw new IOException("Unable to move the download to " + toPath);
			}
		}
		catch (IOException e)
		{
			action = "com.ObdeRex.Uganda.FileDownloader.broadcast.ERROR";
			// Some IOExceptions carry no message, so toString, with the class name, is the
			// fallback.
			message = (e.getMessage() != null) ? e.getMessage() : e.toString();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
			// After a successful rename the .part file no longer exists and this does nothing;
			// otherwise it removes the partial body.
			tempFile.delete();
		}

		// Built after the finally block, so the .part file is already gone when receivers hear the
		// result.
		Intent result = new Intent(action).putExtras(request);
		if (message != null)
		{
			result.putExtra("com.ObdeRex.Uganda.extra.ERROR_MESSAGE", message);
		}
		send(result);
	}
}
