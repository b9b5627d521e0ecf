package com.cydevia.lagudadali;

/** What the playlist manager did last; kept in its shared preferences by name. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING, SAVED, ERROR_SAVING
}
