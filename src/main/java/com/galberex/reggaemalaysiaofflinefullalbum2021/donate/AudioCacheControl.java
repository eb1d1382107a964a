/*
 * Declares what a client may ask of an audio cache addressed by source URI. It covers recording
 * progress and status under a file name, starting or cancelling downloads, and asking whether an
 * item exists or is cached. It also covers deleting or pinning an item and resolving its cache
 * name, its file path and the cache directory. StatusListener is the callback for status changes,
 * and the interface keeps no state of its own.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.app.PendingIntent;

/**
 * What a client can ask of the audio cache.
 */
public interface AudioCacheControl {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged( String fName, CacheItem.Status status );
    }

    void setProgress( String fName, int percent );

    void setProgressAndStatus( String fName, int percent, CacheItem.Status status );

    void setStatus( String fName, CacheItem.Status status );

    boolean download( String fromUri );

    boolean startDownload( String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent );

    void cancelDownload( String fromUri );

    boolean hasItem( String fromUri );

    boolean isCached( String fromUri );

    boolean deleteItem( String fromUri );

    void setPinned( String fromUri, boolean pinned );

    String getFilePath( String fromUri );

    String getCacheName( String fromUri );

    String getCacheDirectory();

    CacheItem getItem( String fromUri );
}
