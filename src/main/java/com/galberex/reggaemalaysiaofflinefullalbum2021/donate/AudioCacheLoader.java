/*
 * Runs as an IntentService, so load requests are handled one at a time on a worker thread. It
 * opens the app-private file named by the FILENAME extra and reads it into a fresh AudioCacheMap
 * sized by AudioCacheService.defaultCacheSize. It then registers the map under that same name.
 * Whatever the outcome, one local broadcast follows, carrying the file name and the echoed
 * MERGE_AND_DELETE flag.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new cache, registers it under that name and
 * reports LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super( "AudioCacheLoader" );
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        final String cacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME" );
        String action;
        try ( InputStream in = openFileInput( cacheFilename ) ) {
            // No delete listener is attached, yet eviction still works while reading: a file with
            // more lines than the default size drops the earliest-read items and deletes their
            // files, unreported.
            final AudioCacheMap cache = new AudioCacheMap( AudioCacheService.defaultCacheSize(), null );
            cache.readFrom( in );
            // Registration happens only after the whole file has been read, so a failed read
            // leaves nothing registered under the name.
            AudioCacheService.registerCache( cacheFilename, cache );
            action = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheLoader.broadcast.LOADED";
        }
        catch ( FileNotFoundException e ) {
            action = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch ( IOException e ) {
            e.printStackTrace();
            // Reached for read failures and also for malformed lines, which readFrom reports as
            // IOException.
            action = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent bIntent = new Intent( action );
        bIntent.addCategory( Intent.CATEGORY_DEFAULT );
        bIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME", cacheFilename );
        // The flag is only passed on, defaulting to false; this service does not act on it.
        bIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.MERGE_AND_DELETE",
                          intent.getBooleanExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.MERGE_AND_DELETE", false ) );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( bIntent );
    }
}
