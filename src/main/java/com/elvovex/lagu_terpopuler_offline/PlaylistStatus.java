/*
 * Names every stage of a playlist request: loading, expanding and saving each have an in-progress
 * value and their own success, error or cancelled end.
 */
package com.elvovex.lagu_terpopuler_offline;

/**
 * The state of a playlist service's last request. The names are stored in shared preferences and
 * read back with valueOf, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
