package com.garrofen.mukninsyaikh;

/**
 * Status of a playlist manager, kept in its preferences under "STATUS" and sent by name.
 */
public enum PlaylistStatus
{
	/**
	 * Statuses are stored and sent by name, so renaming a constant breaks saved values.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
