package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

/**
 * Where a playlist manager's last request stands.
 */
enum PlaylistStatus {
    /**
     * Each group below goes from its in-progress state to its outcomes. Reordering the constants
     * changes their ordinals.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
