/*
 * Reads the stored player type, STREAM when none is saved; a name matching no PlayerType makes
 * valueOf throw.
 */
package com.garrofen.mukninsyaikh;

import android.content.Context;

final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences("com.garrofen.mukninsyaikh.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
