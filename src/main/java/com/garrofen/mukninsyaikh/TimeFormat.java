package com.garrofen.mukninsyaikh;

import java.util.Locale;

final class TimeFormat
{
	private TimeFormat()
	{
	}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from an hour on; a negative time is "0:00".
	 */
	static String format(int ms)
	{
		// Seconds are truncated: 3 725 999 ms gives 3725 s, "1:02:05"; 59 999 ms gives "0:59".
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
