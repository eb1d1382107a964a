/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread under the shared foreground
 * notification. It takes the map registered under AUDIO_CACHE_FILENAME, or failing that reads one
 * from the app-private file of that name. It marks KEY as cached and DOWNLOADED with PATH's file
 * name, then writes the map back to that file. One local broadcast reports the result and carries
 * all of the request's extras.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache that is no longer current (SET_DOWNLOADED): the cache
 * registered under AUDIO_CACHE_FILENAME, or else its file, gets KEY cached in PATH's file and is
 * written back. Reports SAVED, CANCELLED (no such cache) or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super( "AudioCacheUpdater" );
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        AudioCacheSaver.startForeground( this );
        // Any other action only gets the foreground start and stop around it.
        if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() ) ) {
            final String cacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUDIO_CACHE_FILENAME" );
            final String key = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.KEY" );
            final String path = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.PATH" );
            String action = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheUpdater.broadcast.CANCELLED";

            AudioCacheMap cache = AudioCacheService.findCache( cacheFilename );
            if ( null == cache ) {
                // A map read from the file is never registered; it lives only long enough to be
                // updated and written back.
                cache = new AudioCacheMap( AudioCacheService.defaultCacheSize(), null );
                try ( InputStream in = openFileInput( cacheFilename ) ) {
                    cache.readFrom( in );
                }
                catch ( FileNotFoundException e ) {
                    // With no registered map and no file, the action stays CANCELLED.
                    cache = null;
                }
                catch ( IOException e ) {
                    e.printStackTrace();
                    cache = null;
                    // Dropping the map skips the write, so a file that failed to read is not
                    // overwritten.
                    action = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheUpdater.broadcast.ERROR";
                }
            }
            if ( null != cache ) {
                cache.setCached( key, true );
                // Only the file's name is stored; getFilePath rebuilds the path under
                // getDirectory, so PATH must lie in that directory to be found again.
                cache.setFileName( key, new File( path ).getName() );
                // On a registered map this also notifies its statusListener.
                cache.setStatus( key, CacheItem.Status.DOWNLOADED );
                try ( OutputStream out = openFileOutput( cacheFilename, MODE_PRIVATE ) ) {
                    cache.writeTo( out );
                    action = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheUpdater.broadcast.SAVED";
                }
                catch ( IOException e ) {
                    e.printStackTrace();
                    action = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheUpdater.broadcast.ERROR";
                }
            }
            final Intent bIntent = new Intent( action );
            bIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Copies every extra of the request, so receivers get KEY, PATH and the cache name
            // back.
            bIntent.putExtras( intent );
            LocalBroadcastManager.getInstance( this ).sendBroadcast( bIntent );
        }
        stopForeground( true );
    }
}
