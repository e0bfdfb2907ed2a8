/*
 * Each whitespace-separated command becomes one host.command call. After an echo of the command,
 * it prints the lines the host logged during that call, then the host's notification text.
 */
package com.ObdeRex.Uganda;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: runs AudioCacheService under Robolectric, sends it each command of the system
 * property "commands" (NAME=value, ... as in DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE=list1)
 * as an intent with the action com.ObdeRex.Uganda.AudioCache.action.NAME and the one extra that the
 * action reads, and prints what follows: the services started, the broadcasts and the download
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceRun
{
	private static final List<String> FROM_URI = Arrays.asList("DOWNLOAD", "DELETE");
	private static final List<String> FILENAME = Arrays.asList("SAVE_CACHE", "LOAD_CACHE");

	@Test
	public void run()
	{
		ServiceHost host = new ServiceHost();
		// With no property, the split gives one empty string, which is skipped, so nothing runs.
		for (String command : System.getProperty("commands", "").trim().split("\\s+"))
		{
			if (command.isEmpty())
			{
				continue;
			}
			// Limit 2 keeps any later = signs in the value, so a URI with a query stays whole; a
			// bare name gets an empty value.
			String[] parts = command.split("=", 2);
			String value = (parts.length > 1) ? parts[1] : "";
			System.out.println("> " + command);
			// The log size before the command marks where its own lines start.
			int from = host.log.size();
			if (FROM_URI.contains(parts[0]))
			{
				host.command(parts[0], "FROM_URI", value);
			}
			else if (FILENAME.contains(parts[0]))
			{
				host.command(parts[0], "FILENAME", value);
			}
			else
			{
				host.command(parts[0]);
			}
			for (String line : host.log.subList(from, host.log.size()))
			{
				System.out.println(line);
			}
			System.out.println("foreground notification: " + host.notificationText());
		}
	}
}
