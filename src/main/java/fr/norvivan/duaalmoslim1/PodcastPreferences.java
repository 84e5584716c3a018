/*
 * Player settings lookup; getPlayerType answers PlayerType.STREAM whatever the context.
 */
package fr.norvivan.duaalmoslim1;

import android.content.Context;

/** The user's player settings. */
public final class PodcastPreferences
	{
	private PodcastPreferences()
		{
		}

	public static PlayerType getPlayerType(Context context)
		{
			return PlayerType.STREAM;
		}
	}
