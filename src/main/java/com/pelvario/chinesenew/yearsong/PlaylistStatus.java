package com.pelvario.chinesenew.yearsong;

/**
 * State of a playlist manager. Stored by name() in the manager's preferences and sent as the
 * STATUS extra, so the constant names are part of the stored format.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
