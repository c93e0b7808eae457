/*
 * Names each stage and outcome of loading, expanding and saving a playlist; UNKNOWN belongs to
 * none of the three.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

/**
 * What a playlist manager last did. It is stored by name in the manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
