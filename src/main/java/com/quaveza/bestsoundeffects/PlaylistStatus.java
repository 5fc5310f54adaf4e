/*
 * Names each step and outcome of loading, expanding and saving a playlist, so a running request
 * can be told from a finished, failed or cancelled one.
 */
package com.quaveza.bestsoundeffects;

/**
 * The states of the playlist manager's requests, stored by name in its shared preferences.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
