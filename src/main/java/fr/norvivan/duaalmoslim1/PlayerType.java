package fr.norvivan.duaalmoslim1;

/** How the player gets its audio. */
public enum PlayerType
	{
		/**
		 * The only value, so every player gets its audio as a stream.
		 */
		STREAM
	}
