package fr.norvivan.duaalmoslim1;

/** What a playlist manager is doing or last did; stored and sent by name. */
public enum PlaylistStatus
	{
		/**
		 * Constants are stored and sent by name, so renaming one breaks values already stored or
		 * in flight.
		 */
		UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
		EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVED, ERROR_SAVING
	}
