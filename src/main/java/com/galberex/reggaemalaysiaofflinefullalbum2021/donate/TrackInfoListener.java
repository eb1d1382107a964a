package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

/**
 * Told when a track's tags have been read; null when the file has none.
 */
interface TrackInfoListener {
    /**
     * Implementations must check info for null before reading its fields.
     */
    void onTrackInfoFetched(TrackInfo info);
}
