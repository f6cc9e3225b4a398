/*
 * Lists every state a playlist manager can report, grouped by the load, expand and save steps,
 * with UNKNOWN coming before any step.
 */
package com.mivorio.dev661033.app964542;

/**
 * The state of a playlist manager, stored by name in its shared preferences and sent in the
 * STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
