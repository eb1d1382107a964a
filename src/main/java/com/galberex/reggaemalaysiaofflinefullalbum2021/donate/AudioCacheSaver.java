/*
 * Runs each save request on the IntentService worker thread inside a foreground notification. It
 * looks up the map registered in AudioCacheService under the FILENAME extra. If there is one, it
 * writes that map over the app-private file of the same name. A local broadcast carrying the file
 * name reports the outcome, and then the notification is removed.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name, in the
 * foreground, and reports SAVED, CANCELLED (nothing registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super( "AudioCacheSaver" );
    }

    /**
     * Puts a service started with startForegroundService in the foreground, on the audio cache's
     * notification channel.
     */
    static void startForeground( final Service service ) {
        // Shared with AudioCacheUpdater; the notification goes on the audio_cache channel, uses
        // the R.id value as its id and shows no timestamp.
        service.startForeground( R.id.audio_cache_notification,
                                 new NotificationCompat.Builder( service, "audio_cache" )
                                         .setContentTitle( service.getString( R.string.status_saving ) )
                                         .setSmallIcon( android.R.drawable.stat_sys_upload )
                                         .setShowWhen( false )
                                         .build() );
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        // Called first, since a service started with startForegroundService must enter the
        // foreground promptly.
        startForeground( this );
        final String cacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME" );
        final AudioCacheMap cache = AudioCacheService.findCache( cacheFilename );
        // Stays CANCELLED when nothing is registered under the name, and then no file is touched.
        String action = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheSaver.broadcast.CANCELLED";
        if ( null != cache ) {
            try ( OutputStream out = openFileOutput( cacheFilename, MODE_PRIVATE ) ) {
                cache.writeTo( out );
                action = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheSaver.broadcast.SAVED";
            }
            catch ( IOException e ) {
                e.printStackTrace();
                action = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheSaver.broadcast.ERROR";
            }
        }
        final Intent bIntent = new Intent( action );
        bIntent.addCategory( Intent.CATEGORY_DEFAULT );
        bIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME", cacheFilename );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( bIntent );
        // Runs on every path, after the broadcast, and removes the notification.
        stopForeground( true );
    }
}
