/*
 * Runs an Android service that keeps a named audio cache in memory, downloads items into it, and
 * saves and loads it through helper services. Requests arrive as start intents or as direct calls
 * through the AudioCacheControl methods. Downloads, saves, loads and cross-cache updates are each
 * handed to a separate service, and their results come back as local broadcasts. Four inner
 * receivers handle those broadcasts, update the current cache and rebroadcast events for the UI.
 * Shared state includes currentCache and currentName, the savingName and loadingName guards, the
 * pending-download set with the active-download count that keeps the service in the foreground,
 * and a static registry of caches by name. Unsaved changes are found by comparing the last change
 * time with the start time of the last completed save.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache and orchestrates downloads into it.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Count of downloads that currently hold the service in the foreground.
     * startForegroundNotification raises it and finishDownload lowers it, clamping at zero. When
     * it reaches zero, a save is started if there are unsaved changes and the foreground
     * notification is removed.
     */
    private int  activeDownloads;
    /**
     * The notification manager.
     */
    private NotificationManager notificationManager;
    /**
     * The file downloaded receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The current AudioCache name.
     * If there is no current then this is empty.
     */
    private String              currentName = "";
    /**
     * The name of the AudioCache being saved.
     */
    private String              savingName;
    /**
     * The name of the AudioCache being loaded.
     */
    private String              loadingName;
    /**
     * Name of a cache to load once the save in flight ends. Each saver outcome (SAVED, CANCELLED
     * or ERROR) starts this load if the name is non-empty. startLoading and a LOADED reply for the
     * same name clear it, so the load is requested at most once per setting.
     */
    private String              pendingLoadName = "";

    /**
     * Local broadcast manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * AudioCacheSaver broadcast receiver.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * AudioCacheUpdater broadcast receiver.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The UI notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional foreign status listener.
     */
    private AudioCacheControl.StatusListener externalListener;

    /**
     * Receives LOADED, FILE_NOT_FOUND, CANCELLED and ERROR replies from the loader service. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Wall-clock time of the last status change in the current cache, or of a completed load or
     * merge. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last save that reported SAVED, not the time the reply arrived.
     * Both times start at zero, so a fresh service reports no unsaved changes until something
     * changes.
     */
    private long lastSaveTime;
    /** When the save in flight was started; its SAVED result stamps lastSaveTime with this. */
    private long savingTime;

    /**
     * Keys of downloads that this service counts as under way. The set is created lazily and reset
     * to null when emptied. Membership, or in FileDownloaderReceiver an event naming the current
     * cache, decides whether a finished, cancelled or failed download lowers activeDownloads.
     */
    private Set<String> pendingDownloads;

    /**
     * Caches by name, shared by every instance of the service because the map is static. It is
     * created on first registration as a ConcurrentHashMap, which rejects null keys and values.
     * registerCache and findCache skip null and empty names before touching it, and registering a
     * null cache removes the entry.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Callback for when files are deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Declared above currentCache because field initializers run in textual order.
        // currentCache's initializer passes this listener, so declaring it later would pass null.
        @Override
        public final void onDeleted( final String fname, final String path, final boolean deleted ) {
            // A successful delete is rebroadcast as DELETED with the file name and path. A failed
            // delete becomes an ERROR broadcast whose message, built from the
            // unable_to_delete_file string, names the path.
            if ( deleted ) {
                broadcastDeleted( fname, path );
            }
            else {
                broadcastErrorMessage( fname, getString( R.string.unable_to_delete_file, path ) );
            }
        }
    };

    /**
     * The currently active AudioCacheMap.
     */
    private AudioCacheMap currentCache = new AudioCacheMap( DEFAULT_CACHE_SIZE, deleteListener );

    /**
     * Listen for status changes in the underlying cache & broadcast
     * so that any UI can update.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged( final String fName, final CacheItem.Status status ) {

            // Every status change counts as an unsaved change, so a later saveIfChanged, or an
            // ONLY_IF_CHANGED save request, will write the cache.
            updateChangeTime();

            broadcastStatus( fName, status );

            // externalListener is called only when it is set. The broadcast above goes out either
            // way.
            if ( null != externalListener ) {
                externalListener.onStatusChanged( fName, status );
            }
        }
    };

    /**
     * A compile-time constant, so the currentCache initializer above can use it even though it is
     * declared later.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Put the service in the foreground with the given notification
     * and count one more active download.
     *
     * @param bNotification Progress notification.
     */
    private void startForegroundNotification(Notification bNotification) {
        // The count rises on every call, including repeated calls that reuse the same notification
        // id, and each rise must be matched by one finishDownload. Reusing
        // R.id.audio_download_notification replaces the notification already shown instead of
        // adding another.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, bNotification);
    }

    private void updateChangeTime() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    private void updateSaveTime() {
        // Uses the time the save started, not the current time. Example: a save starts at 1200, a
        // change happens at 1500, and SAVED arrives at 2000. lastSaveTime becomes 1200, so
        // hasUnsavedChanges stays true and the next save writes the later change.
        this.lastSaveTime = this.savingTime;
    }

    private void updateDownloaded( final String audioCacheFilename,
                                   final String fromUri,
                                   final String toPath,
                                   final Intent cachingUpdateAvailableIntent )
    {
        // All three strings must be non-null and non-empty. Otherwise no update is sent and
        // nothing is reported.
        if ( null != audioCacheFilename && !audioCacheFilename.isEmpty() &&
             null != fromUri && !fromUri.isEmpty() &&
             null != toPath && !toPath.isEmpty() )
        {
            final Intent updateCacheIntent = new Intent( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheUpdater.class );
            if ( null != cachingUpdateAvailableIntent ) {
                // The downloader's extras are copied first and the three keys below then overwrite
                // any same-named values. Extras such as AUTOPLAY and AUTOPLAY_INTENT therefore
                // reach the updater, and the updater receiver reads those same keys from its SAVED
                // broadcast.
                updateCacheIntent.putExtras( cachingUpdateAvailableIntent.getExtras() );
            }

            // The updater gets the cache name, the item key and its path under
            // AUDIO_CACHE_FILENAME, KEY and PATH. The updater receiver reads KEY and PATH back.
            updateCacheIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUDIO_CACHE_FILENAME", audioCacheFilename );
            updateCacheIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.KEY", fromUri );
            updateCacheIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.PATH", toPath );

            // ContextCompat starts the updater as a foreground service on Android O and later, and
            // as a plain service before that.
            ContextCompat.startForegroundService( this, updateCacheIntent );
        }
    }

    /**
     * Sets a boolean flag in the private AudioCacheService preferences, keyed by notfound_ plus
     * the name; for example, cacheA gets notfound_cacheA. loadAndMerge reads the same key and
     * skips that cache from then on. Null or empty names are ignored, and apply writes the change
     * asynchronously.
     */
    private static void markNotFound( final Context context, final String cacheFilename ) {
        if ( null != cacheFilename && cacheFilename.length() > 0 ) {
            final SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if ( null != prefs ) {
                final SharedPreferences.Editor editor = prefs.edit();
                if ( null != editor ) {
                    editor.putBoolean( "notfound_" + cacheFilename, true );
                    editor.apply();
                }
            }
        }
    }

    /**
     * Register a cache in the static cache registry.
     * @param name Name of the cache.
     * @param cache Cache instance or null to remove.
     */
    public static void registerCache( final String name, final AudioCacheMap cache ) {
        // Null or empty names are ignored. Registering an existing name replaces the earlier
        // cache.
        if ( null != name && name.length() > 0 ) {
            if ( null == AudioCacheService.cacheRegistry ) {
                AudioCacheService.cacheRegistry = new ConcurrentHashMap<>();
            }
            if ( null != AudioCacheService.cacheRegistry ) {
                if ( null != cache ) {
                    AudioCacheService.cacheRegistry.put( name, cache );
                } else {
                    AudioCacheService.cacheRegistry.remove( name );
                }
            }
        }
    }

    /**
     * Look up a cache in the static cache registry.
     * @param name Name of the cache.
     * @return Instance of the cache if found, else null.
     */
    public static AudioCacheMap findCache( final String name ) {
        // Returns null for a null or empty name, and when nothing has been registered yet.
        if ( null != name && name.length() > 0 && null != AudioCacheService.cacheRegistry ) {
            return AudioCacheService.cacheRegistry.get( name );
        }
        return null;
    }

    /**
     * Load a cache file so that it gets merged into the current cache.
     * Nothing is done if the cache was marked as not found before
     * or if it is the current cache.
     *
     * @param cacheFilename The cache filename.
     */
    public final void loadAndMerge( final String cacheFilename ) {
        // cacheFilename must not be null, because it is dereferenced before any check.
        if ( cacheFilename.length() > 0 ) {
            boolean proceed = false;
            if ( cacheFilename.length() > 0 ) {
                final SharedPreferences prefs = getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
                if ( null != prefs ) {
                    // proceed holds the not-found flag. It is true only when the cache was marked
                    // missing earlier, and in that case nothing is loaded.
                    proceed = prefs.getBoolean( "notfound_" + cacheFilename, false );
                }
            }
            if ( !proceed ) {
                // The current cache is never loaded to be merged into itself.
                if ( !cacheFilename.equals( currentName ) ) {
                    final Intent loadCache =
                            new Intent( this,
                                        AudioCacheLoader.class );
                    loadCache.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME", cacheFilename );
                    // The loader receiver takes the merge path (mergeCache) when its LOADED reply
                    // carries MERGE_AND_DELETE true. A FILE_NOT_FOUND reply with that flag marks
                    // the cache not found.
                    loadCache.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.MERGE_AND_DELETE", true );
                    // The merge result arrives later as a loader broadcast. loadingName is not
                    // set, so this request neither blocks nor is blocked by startLoading.
                    startService( loadCache );
                }
            }
        }
    }

    /**
     * Switch to a different cache.
     * If there is a currently open cache then it is registered and saved first.
     *
     * @param name Cache name.
     */
    public final void switchTo( final String name ) {
        // Empty names are ignored, and a null name throws here.
        if ( name.length() > 0 ) {

            if ( null != currentCache ) {

                // Switching to the current name does nothing, not even a save.
                if ( name.equals( currentName ) ) {
                    return;
                }

                // With no current name, the items held so far are carried into the new cache (copy
                // true). There is no named cache to save.
                if ( null == currentName || currentName.length() <= 0 ) {
                    selectCache( name, true );
                    return;
                }

                // Always ensure the old cache is registered
                // so that it may be found and reused later.
                registerCache( currentName, currentCache );

                // Saves the outgoing cache under its own name before selectCache replaces
                // currentCache and currentName. saveCache reads currentCache, so it must run
                // first.
                saveCache( currentName );
            }

            // Reached with copy false after saving, or directly when currentCache is null. In both
            // cases the old items are not merged into the target.
            selectCache( name, false );
        }
    }

    /**
     * When no cache is registered under the name, a fresh cache is made and a load is started. When
     * one is registered, it is reused. Either way, copy decides whether the present items are merged
     * into it.
     */
    private void selectCache( final String name, final boolean copy ) {
        // Example: switching to a name already registered in this process reuses its cache without
        // a load. A first-time name misses and takes the new-cache branch, which starts a load.
        AudioCacheMap loaded = AudioCacheService.findCache( name );
        if ( null == loaded ) {
            // create an entirely new cache including a new
            // listener callback.
            final AudioCacheMap held = currentCache;
            // The new cache is built with deleteListener. statusListener is assigned only after
            // any merge from the held cache.
            currentCache = new AudioCacheMap( DEFAULT_CACHE_SIZE, deleteListener );
            if ( copy && null != held ) {
                currentCache.mergeFrom( held );
            }
            currentCache.statusListener = statusListener;
            // Registered before the load starts, so findCache returns this cache under the name
            // while the load is in flight. The LOADED handler's own selectCache call finds
            // whatever is registered under the name by then.
            registerCache( name, currentCache );
            // startLoading skips the request if a load of this name is already in flight.
            startLoading( name );
        }
        else {
            // use an existing cache
            // hook callbacks & replace current if needed.
            loaded.deleteListener = deleteListener;
            // Both listeners are pointed back at this service. A registered cache may still carry
            // listeners from when it was last current, or have them cleared by onDestroy, since
            // the registry outlives each service instance.
            loaded.statusListener = statusListener;

            if ( copy ) {
                // The identity check keeps a cache from merging into itself when the registered
                // cache is already current.
                if ( null != currentCache && loaded != currentCache ) {
                    // merge items from current into it
                    loaded.mergeFrom( currentCache );
                }
            }
            currentCache = loaded;
        }
        // currentName changes on both branches, and only after currentCache has been set.
        currentName = name;
    }

    /**
     * Returns true only when a cache registered under cacheFilename, other than the current name,
     * was found and folded in. That cache receives the current items, becomes currentCache and is
     * re-registered under currentName. Its old registry entry is removed, its file is deleted, and
     * it is marked not found. Returns false with no changes when the name is empty, is current, or
     * is not registered.
     */
    private boolean mergeCache( final String cacheFilename ) {
        boolean merged = false;

        if ( null != cacheFilename && cacheFilename.length() > 0 ) {

            if ( !cacheFilename.equals( currentName ) ) {

                final AudioCacheMap preloaded = AudioCacheService.findCache( cacheFilename );
                if ( null != preloaded ) {

                    if ( null != preloaded) {
                        // use an existing cache
                        // hook callbacks & replace current if needed.
                        preloaded.deleteListener = deleteListener;
                        preloaded.statusListener = statusListener;

                        if ( null != currentCache &&
                             preloaded != currentCache )
                        {
                            // merge items from current into it
                            preloaded.mergeFrom( currentCache );
                        }

                        // From here currentName refers to the merged cache. The caller's
                        // updateChangeTime then makes the next saveIfChanged write it under that
                        // name.
                        currentCache = preloaded;

                        // Always ensure the old cache is registered
                        // so that it may be found and reused later.
                        registerCache( currentName, currentCache );
                    }

                    // remove the cache file as we don't need it anymore
                    final File cacheFile = getFileStreamPath( cacheFilename );
                    final String path = cacheFile.getAbsolutePath();
                    // The delete result is ignored. The not-found mark below is written whether or
                    // not the file existed or was removed.
                    if ( cacheFile.exists() ) {
                        new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete( final boolean deleted ) {
                            }
                        } ).execute( path );
                    }

                    // Mark as not found so that it's not reloaded any further
                    markNotFound( this, cacheFilename );

                    // Drop the merged cache from the registry.
                    if ( null != AudioCacheService.cacheRegistry ) {
                        // Runs after registerCache above, so only the cacheFilename entry goes.
                        // The same object stays reachable under currentName.
                        AudioCacheService.cacheRegistry.remove( cacheFilename );
                    }

                    merged = true;
                }
            }

        }

        return merged;
    }

    /**
     * Save the current cache unconditionally.
     * @param cacheFilename Filename of the cached file.
     */
    private void saveCache( final String cacheFilename ) {
        // Saves even when nothing has changed. startSaving still skips null or empty names and a
        // name that is already being saved.
        startSaving( cacheFilename, currentCache );
    }

    /**
     * Saves go under currentName.
     */
    private void saveIfChanged() {
        // Example: lastChangeTime 1500 and lastSaveTime 1200 gives true and starts a save; equal
        // times start nothing.
        if ( hasUnsavedChanges() ) {
            startSaving( currentName, currentCache );
        }
    }

    private void startSaving( final String cacheFilename, final AudioCacheMap cacheMap ) {
        // savingName holds one name at a time. A request for a different name overwrites it, and
        // the reply for the earlier save then no longer matches and is ignored by the saver
        // receiver.
        if ( null != cacheFilename && cacheFilename.length() > 0 &&
             null != cacheMap &&
             !cacheFilename.equals( savingName ) )
        {
            final Intent saveCache =
                    new Intent( this,
                                AudioCacheSaver.class );

            // Ensure the cache is registered
            registerCache( cacheFilename, cacheMap );

            // Only the name goes into the intent. The cache itself was registered just above under
            // that name, so findCache returns it while the save runs.
            saveCache.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME", cacheFilename );
            savingName = cacheFilename;
            // Stamped at request time. A SAVED reply copies it into lastSaveTime, so changes made
            // while the save runs still count as unsaved.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService( this, saveCache );
        }
    }

    /**
     * loadingName blocks a second load of the same name until a matching loader reply clears it. A
     * LOADED reply clears it only when the name is still current.
     */
    final void startLoading( final String cacheFilename ) {
        if ( null != cacheFilename && cacheFilename.length() > 0 &&
             !cacheFilename.equals( loadingName ) )
        {
            final Intent loadCache =
                    new Intent( this,
                                AudioCacheLoader.class );
            loadCache.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME", cacheFilename );
            // Set before startService. The loader receiver clears it on a matching reply, and
            // onDestroy clears it too.
            loadingName = cacheFilename;
            startService( loadCache );

            // No longer pending if this cache is the pending one
            if ( cacheFilename.equals( this.pendingLoadName ) ) {
                this.pendingLoadName = "";
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict, so a change stamped in the same millisecond as the save's
        // start counts as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Each caller sets the content text, and PROGRESS updates also set
        // progress, before build. Values set by one call carry into the next unless replaced.
        if ( null == this.notificationBuilder ) {

            // The channel id audio_cache must match the channel created in onCreate for the
            // notification to appear on Android O and later.
            this.notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                    .setContentTitle( getString( R.string.status_downloading ) )
                    .setCategory( Notification.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false )
            ;
        }

        return this.notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so marking a key twice keeps one entry and a single removal
     * clears it.
     */
    private void markPending( final String fromUri ) {
        if ( null == pendingDownloads ) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add( fromUri );
    }

    /**
     * Check to see if the given key matches a download that originated
     * within this session.
     *
     * @param fromUri The key to locate.
     * @return True if pending, else false.
     */
    final boolean isPending( final String fromUri ) {
        final boolean bPending;

        // Null-safe for both the set and the key. Returns false once the set has been emptied and
        // reset to null.
        if ( null != this.pendingDownloads &&
             null != fromUri &&
             this.pendingDownloads.contains( fromUri ) )
        {
            bPending = true;
        }
        else {
            bPending = false;
        }

        return bPending;
    }

    /**
     * Dropping the emptied set restores the null state that isPending and markPending expect.
     */
    private void removePending( final String fromUri ) {
        if ( null != pendingDownloads ) {
            pendingDownloads.remove( fromUri );
            if ( pendingDownloads.isEmpty() ) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero, so an extra finish cannot leave a negative count for a later download to
     * make up. At zero, unsaved changes are saved first, then stopForeground(true) removes the
     * notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if ( activeDownloads <= 0 ) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground( true );
        }
    }

    static String getFileName( final String uri ) {
        if ( null == uri ) return "";
        int startIndex = uri.lastIndexOf( '/' );
        if ( startIndex < 0 ) startIndex = uri.lastIndexOf( '\\' );
        String fileName = uri;
        if ( startIndex >= 0 ) {
            fileName = fileName.substring( startIndex + 1 );
        }
        return fileName;
    }

    @Override
    public IBinder onBind( Intent intent ) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>( this );
    }

    @Override
    public void onCreate() {
        // Order matters here. broadcastManager must exist before the receivers below register with
        // it, and currentCache gets statusListener before any event can arrive.
        super.onCreate();

        // get the local broadcast manager for connecting
        // to local broadcasts.
        this.broadcastManager = LocalBroadcastManager.getInstance( this );

        // system service for notifications.
        this.notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // create notification channel if needed
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Notification channels exist only from Android O onward. This low-importance, silent
            // channel is the audio_cache channel named in getNotificationBuilder, and creating it
            // again on a later onCreate is allowed.
            final NotificationChannel chan = new NotificationChannel( "audio_cache",
                                                                      getString( R.string.audio_manager_notification_channel ),
                                                                      NotificationManager.IMPORTANCE_LOW );
            chan.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            chan.setShowBadge( false );
            chan.enableLights( false );
            chan.enableVibration( false );
            notificationManager.createNotificationChannel( chan );
        }

        // if no cache is active then create one
        if ( null == this.currentCache || this.currentCache == AudioCacheMap.EMPTY ) {
            // A missing or EMPTY cache is replaced with a fresh one. A cache created by the field
            // initializer is kept.
            this.currentCache = new AudioCacheMap( defaultCacheSize(), this.deleteListener );
        }
        // Attached on every create, whichever cache is current.
        this.currentCache.statusListener = this.statusListener;

        // Register for couple of downloader-related events.
        if ( null == this.downloaderReceiver ) {
            // Each receiver is registered only if it is not already set, and onDestroy unregisters
            // and nulls it. A destroy followed by a new create therefore registers each receiver
            // once.
            IntentFilter filter = new IntentFilter( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.ERROR" );
            // With CATEGORY_DEFAULT in the filter, a broadcast matches only if it has no category
            // or only this one. Every broadcast this service sends adds it.
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            this.downloaderReceiver = new FileDownloaderReceiver();

            if ( null != this.downloaderReceiver ) {
                this.broadcastManager.registerReceiver( this.downloaderReceiver, filter );
            }
        }

        // Register for saver-related events.
        if ( null == this.saverReceiver ) {
            IntentFilter filter = new IntentFilter( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            this.saverReceiver = new AudioCacheSaverReceiver();

            if ( null != this.saverReceiver ) {
                this.broadcastManager.registerReceiver( this.saverReceiver, filter );
                // savingName starts as an empty string here rather than null.
                this.savingName = "";
            }
        }

        // Register for loader-related events.
        if ( null == this.loaderReceiver ) {
            IntentFilter filter = new IntentFilter( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if ( null != this.loaderReceiver ) {
                this.broadcastManager.registerReceiver( this.loaderReceiver, filter );
                // loadingName likewise starts as an empty string.
                this.loadingName = "";
            }
        }

        // Register for caching update events
        if ( null == this.updaterReceiver ) {
            IntentFilter filter = new IntentFilter( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheUpdater.broadcast.SAVED" );
            filter.addAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if ( null != this.updaterReceiver ) {
                this.broadcastManager.registerReceiver( this.updaterReceiver, filter );
            }
        }
    }

    /**
     * Package-level access to DEFAULT_CACHE_SIZE (1024), which onCreate uses when it builds a
     * cache.
     */
    static int defaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Every broadcast here goes through LocalBroadcastManager, so only receivers inside this app
     * process see it. The status is sent as its enum constant name, so receivers compare strings.
     */
    private void broadcastStatus( final String fName, final CacheItem.Status status ) {
        final Intent statusIntent = new Intent();

        //Set the action for the intent
        statusIntent.setAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.STATUS_CHANGE" );
        statusIntent.addCategory( Intent.CATEGORY_DEFAULT );

        //Add the data to the intent
        statusIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.STATUS", status.name() );
        statusIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILE", fName );

        this.broadcastManager.sendBroadcast( statusIntent );
    }

    /**
     * DOWNLOADED carries the original key and the file path. It is sent both for downloads
     * finished in the current cache and for updates applied to another cache.
     */
    final void broadcastDownloaded( final String fromUri, final String path ) {
        final Intent bIntent = new Intent();

        //Set the action for the intent
        bIntent.setAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.DOWNLOADED" );
        bIntent.addCategory( Intent.CATEGORY_DEFAULT );

        //Add the data to the intent
        bIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI", fromUri );
        bIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TO_PATH", path );

        this.broadcastManager.sendBroadcast( bIntent );
    }

    /**
     * Sent after a selected load or a successful merge.
     */
    final void broadcastLoaded( final String fname ) {
        final Intent bIntent = new Intent();

        //Set the action for the intent
        bIntent.setAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.LOADED" );
        bIntent.addCategory( Intent.CATEGORY_DEFAULT );

        //Add the data to the intent
        bIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME", fname );

        this.broadcastManager.sendBroadcast( bIntent );
    }

    /**
     * Generic failure for saves, loads and downloads that have no message. FILE is an empty
     * string, so receivers reading it do not get null.
     */
    final void broadcastError() {
        final Intent failIntent = new Intent();

        //Set the action for the intent
        failIntent.setAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.ERROR" );
        failIntent.addCategory( Intent.CATEGORY_DEFAULT );

        failIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILE", "" );

        this.broadcastManager.sendBroadcast( failIntent );
    }

    /**
     * Uses the same ERROR action as broadcastError but adds ERROR_MESSAGE and the item's name.
     * Receivers tell the two apart by the message extra.
     */
    final void broadcastErrorMessage( final String fname, final String message ) {
        final Intent failIntent = new Intent();

        //Set the action for the intent
        failIntent.setAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.ERROR" );
        failIntent.addCategory( Intent.CATEGORY_DEFAULT );

        failIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.ERROR_MESSAGE", message );
        failIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILE", fname );

        this.broadcastManager.sendBroadcast( failIntent );
    }

    /**
     * Sent instead of starting a download when the item is cached and its file exists.
     */
    private void broadcastAlreadyInCache( final String fromUri, final String path ) {
        final Intent bIntent = new Intent();

        //Set the action for the intent
        bIntent.setAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.ALREADY_IN_CACHE" );
        bIntent.addCategory( Intent.CATEGORY_DEFAULT );

        //Add the data to the intent
        bIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI", fromUri );
        bIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TO_PATH", path );

        this.broadcastManager.sendBroadcast( bIntent );
    }

    /**
     * Used by both the map's delete listener and deleteItem's completion callback.
     */
    final void broadcastDeleted( final String fromUri, final String path ) {
        final Intent bIntent = new Intent();

        //Set the action for the intent
        bIntent.setAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.DELETED" );
        bIntent.addCategory( Intent.CATEGORY_DEFAULT );

        //Add the data to the intent
        bIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI", fromUri );
        bIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TO_PATH", path );

        this.broadcastManager.sendBroadcast( bIntent );
    }

    /**
     * Shared by save and load cancellations. FILENAME holds the cache name.
     */
    final void broadcastCancelled( final String fname ) {
        final Intent cancelledIntent = new Intent();

        //Set the action for the intent
        cancelledIntent.setAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.CANCELLED" );
        cancelledIntent.addCategory( Intent.CATEGORY_DEFAULT );

        //Add the data to the intent
        cancelledIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME", fname );

        this.broadcastManager.sendBroadcast( cancelledIntent );
    }

    /**
     * Sent only for the save whose name matched savingName.
     */
    private void broadcastSaved( final String fname ) {
        final Intent savedIntent = new Intent();

        //Set the action for the intent
        savedIntent.setAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.SAVED" );
        savedIntent.addCategory( Intent.CATEGORY_DEFAULT );

        //Add the data to the intent
        savedIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME", fname );

        this.broadcastManager.sendBroadcast( savedIntent );
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the final save, so this instance handles no saver
        // reply for that save.
        if ( null != this.downloaderReceiver ) {
            this.broadcastManager.unregisterReceiver( this.downloaderReceiver );
            this.downloaderReceiver = null;
        }

        if ( null != this.saverReceiver ) {
            this.broadcastManager.unregisterReceiver( this.saverReceiver );
            this.saverReceiver = null;
            this.savingName = "";
        }

        if ( null != this.loaderReceiver ) {
            this.broadcastManager.unregisterReceiver( this.loaderReceiver );
            this.loaderReceiver = null;
            this.loadingName = "";
        }

        if ( null != this.updaterReceiver ) {
            this.broadcastManager.unregisterReceiver( this.updaterReceiver );
            this.updaterReceiver = null;
        }

        // Starts a save only if the last change is newer than the start time of the last completed
        // save.
        saveIfChanged();

        if ( null != this.currentCache ) {
            // The cache may stay reachable through the static registry. Clearing its listeners
            // stops it from calling back into this destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        // After this, the AudioCacheControl methods that check currentCache fall back to their
        // empty defaults.
        this.currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind( final Intent intent ) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        // Expects a non-null intent with an action. START_NOT_STICKY, returned below, means the
        // system does not recreate the service with a null intent after killing it.
        final String action = intent.getAction();
        // START only creates the service or keeps it running; it changes no state.
        if ( action.equals( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.action.START" ) ) {
        }
        else if ( action.equals( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.action.SAVE_CACHE" ) ) {
            String cacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME" );
            // A missing or empty FILENAME falls back to currentName. If both are empty,
            // startSaving ignores the request.
            if ( null == cacheFilename || cacheFilename.length() == 0 ) {
                if ( null != this.currentName && this.currentName.length() > 0 ) {
                    cacheFilename = this.currentName;
                }
            }

            // ONLY_IF_CHANGED true turns the request into a conditional save. Absent or false, the
            // cache is saved whatever hasUnsavedChanges says.
            boolean saveIt = !intent.getBooleanExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.ONLY_IF_CHANGED", false );

            if ( !saveIt ) {
                saveIt = hasUnsavedChanges();
            }

            if ( saveIt ) {
                saveCache( cacheFilename );
            }
        }
        else if ( action.equals( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.action.LOAD_CACHE" ) ) {
            String cacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME" );
            // Uses the same fallback to currentName. startLoading then ignores null or empty names
            // and a name that is already loading.
            if ( null == cacheFilename || cacheFilename.length() == 0 ) {
                if ( null != this.currentName && this.currentName.length() > 0 ) {
                    cacheFilename = this.currentName;
                }
            }

            startLoading( cacheFilename );
        }
        else if ( action.equals( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.action.SET_ITEM" ) ) {
            // ignored
        }
        else if ( action.equals( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.action.DOWNLOAD" ) ) {
            // Only FROM_URI matters to startDownload's checks; the other extras default to false
            // and null.
            final String fromUri = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI" );
            final boolean overwrite = intent.getBooleanExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.OVERWRITE", false );
            final boolean autoPlay = intent.getBooleanExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUTOPLAY", false );
            final PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUTOPLAY_INTENT" );

            startDownload( fromUri, overwrite, autoPlay, autoPlayIntent );
        }
        else if ( action.equals( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.action.DELETE" ) ) {
            final String fromUri = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI" );
            // The boolean result is discarded. Outcomes reach listeners only as broadcasts.
            deleteItem( fromUri );
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved( final Intent rootIntent ) {
        super.onTaskRemoved( rootIntent );
    }

    @Override
    public final void setProgress( String fName, int percent ) {

        if ( null != this.currentCache ) {
            // These three setters forward to the current cache and do nothing after onDestroy has
            // cleared it.
            this.currentCache.setProgress( fName, percent );
        }
    }

    @Override
    public final void setProgressAndStatus( String fName, int percent, CacheItem.Status status ) {

        if ( null != this.currentCache ) {
            this.currentCache.setProgressAndStatus( fName, percent, status );
        }
    }

    @Override
    public final void setStatus( String fName, CacheItem.Status status ) {

        if ( null != this.currentCache ) {
            this.currentCache.setStatus( fName, status );
        }
    }

    @Override
    public final boolean download( String fromUri ) {
        // A plain download: no overwrite and no autoplay.
        return startDownload( fromUri, false, false, null );
    }

    @Override
    public final boolean startDownload( final String fromUri,
                                        final boolean overwrite,
                                        final boolean autoPlay,
                                        final PendingIntent autoPlayIntent )
    {
        // Returns true when the key is already pending, when the item is cached with an existing
        // file, or when a download was handed to FileDownloader. Returns false for an empty key,
        // no network, or no current cache. Trace for a cache hit: activeDownloads goes from 0 to
        // 1, the key is not pending, and finishDownload returns it to 0, saving if changed and
        // leaving the foreground.
        boolean success = false;

        // A pending key is neither counted again nor requested again.
        if ( isPending( fromUri ) ) {
            success = true;
        }
        else {
            // Start in foreground
            startForegroundNotification( getNotificationBuilder().setContentText( "" ).build() );

            // The count was raised before any of these checks, so every path out of this block
            // must reach the isPending test at the end.
            if ( null != this.currentCache &&
                 null != fromUri &&
                 fromUri.length() > 0 )
            {
                // overwrite only bypasses this cached-copy check. The downloader itself is always
                // sent OVERWRITE false below.
                if ( !overwrite && this.currentCache.isCached( fromUri ) ) {
                    // already in cache
                    String existingPath = this.currentCache.getFilePath( fromUri );
                    // A cached entry whose file is gone falls through to a fresh download.
                    success = new File( existingPath ).exists();
                    if ( success ) {
                        this.currentCache.setStatus( fromUri, CacheItem.Status.READY );
                        broadcastAlreadyInCache( fromUri, existingPath );
                    }
                }

                if ( !success ) {
                    // not already in cache or doesn't exist
                    // so start downloading.

                    if ( ConnectivityChecker.isNetworkAvailable() ) {
                        // QUEUED is set before the request leaves, so cancelDownload can already
                        // act on it.
                        this.currentCache.setStatus( fromUri, CacheItem.Status.QUEUED );
                        // The mkdirs result is ignored; the call has no effect when the directory
                        // already exists.
                        new File( this.currentCache.getDirectory() ).mkdirs();

                        // Assign a cache file name for the item
                        final String filename = this.currentCache.generateFileName( fromUri );
                        this.currentCache.setFileName( fromUri, filename );

                        final Intent downloadFile =
                                new Intent( this,
                                            FileDownloader.class );

                        // Add download parameters.
                        downloadFile.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI", fromUri );
                        downloadFile.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TO_PATH", this.currentCache.getFilePath( fromUri ) );
                        downloadFile.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.ACCEPT_HEADER", "audio/*" );
                        downloadFile.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUTOPLAY", autoPlay );
                        // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of downloader
                        // broadcasts with currentName. A match is handled as current, and any
                        // other name is forwarded to the updater.
                        downloadFile.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUDIO_CACHE_FILENAME", this.currentName );
                        downloadFile.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TIMESTAMP", System.currentTimeMillis() );

                        if ( null != autoPlayIntent ) {
                            downloadFile.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUTOPLAY_INTENT", autoPlayIntent );
                        }
                        downloadFile.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.OVERWRITE", false );

                        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add( "text/html" );

                        downloadFile.putStringArrayListExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.UNACCEPTABLE_MIME_TYPES",
                                                              unacceptableMimeTypes );

                        // The key is marked pending right after this request, so the isPending
                        // check below keeps this download's count until a receiver finishes it.
                        startService( downloadFile );

                        // Mark the download as pending.
                        markPending( fromUri );

                        success = true;
                    }
                }
            }

            // Only a download under way takes the count back down when it ends.
            if ( !isPending( fromUri ) ) {
                // Example: with the network down, success is false and no pending mark is made, so
                // the count raised above is taken back. The service leaves the foreground if
                // nothing else is running.
                finishDownload();
            }
        }
        return success;
    }

    @Override
    public final void cancelDownload( final String fromUri ) {
        // Only queued or downloading items are cancelled; other states and empty keys do nothing.
        // The CANCELLED branch of FileDownloaderReceiver changes the status and the active count;
        // this method changes neither.
        if ( null != this.currentCache &&
             null != fromUri &&
             fromUri.length() > 0 )
        {
            final CacheItem.Status status = this.currentCache.getStatus( fromUri );
            if ( status == CacheItem.Status.QUEUED ||
                 status == CacheItem.Status.DOWNLOADING )
            {
                // Cancel a queued or running download.
                final Intent intent = new Intent( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.action.CANCEL",
                                                  null,
                                                  getApplicationContext(),
                                                  FileDownloader.class );
                intent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI", fromUri );
                intent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TIMESTAMP", System.currentTimeMillis() );
                intent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUDIO_CACHE_FILENAME", this.currentName );
                startService( intent );
            }
        }
    }

    @Override
    public final boolean hasItem( final String fromUri ) {
        boolean ret = false;

        if ( null != this.currentCache ) {
            // Answers from the current cache only; other registered caches are not consulted.
            ret = this.currentCache.hasItem( fromUri );
        }
        return ret;
    }

    @Override
    public final boolean isCached( final String fromUri ) {
        boolean ret = false;

        if ( null != this.currentCache ) {
            ret = this.currentCache.isCached( fromUri );
        }
        return ret;
    }

    @Override
    public final boolean deleteItem( final String fromUri ) {

        boolean success = false;

        // Returns true only when there is a current cache, the key is non-empty, the network is
        // available and the item is cached; each check runs only if the previous one passed. True
        // means the delete was started or the entry was reset, not that the file is gone, which
        // the callback learns later.
        success = null != this.currentCache &&
                  null != fromUri &&
                  fromUri.length() > 0;

        if ( success ) {
            success = ConnectivityChecker.isNetworkAvailable();
        }

        if ( success ) {
            success = this.currentCache.isCached( fromUri );
        }

        if ( success ) {
            final String cachedFilePath = this.currentCache.getFilePath( fromUri );

            if ( null != cachedFilePath && cachedFilePath.length() > 0 ) {
                // ensure that the cached file exists & don't try to delete
                // if it doesn't (which would be a NOOP)
                if ( new File( cachedFilePath ).exists() ) {
                    final AudioCacheMap cache = this.currentCache;
                    new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete( final boolean deleted ) {
                            // The callback changes the entry in the cache that started the delete,
                            // even if the service has since switched caches or been destroyed.
                            if ( deleted ) {
                                cache.setCached( fromUri, false );
                                cache.setStatus( fromUri, CacheItem.Status.READY );
                                broadcastDeleted( fromUri, cachedFilePath );
                            }
                            else {
                                // Report that the file was not deleted
                                broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, cachedFilePath ) );
                            }
                        }
                    } ).execute( cachedFilePath );
                }
                else {
                    // File doesn't exist but still need to set cache status.
                    currentCache.setCached( fromUri, false );
                    // A missing file gets the same cache reset as a successful delete but sends no
                    // DELETED broadcast.
                    currentCache.setStatus( fromUri, CacheItem.Status.READY );
                }
            }
        }
        return success;
    }

    @Override
    public final void setPinned( final String fromUri, final boolean pinned ) {
        if ( null != this.currentCache ) {
            // Pinning sets the same cached flag that downloads and deletes set.
            this.currentCache.setCached( fromUri, pinned );
        }
    }

    @Override
    public final String getFilePath( final String fromUri ) {
        // Returns an empty string, not null, when there is no current cache; otherwise whatever
        // the cache returns.
        String ret = "";

        if ( null != this.currentCache ) {
            ret = this.currentCache.getFilePath( fromUri );
        }
        return ret;
    }

    @Override
    public final String getCacheName( final String fromUri ) {
        String ret = "";

        if ( null != this.currentCache ) {
            ret = this.currentCache.getCacheName( fromUri );
        }
        return ret;
    }

    @Override
    public final String getCacheDirectory() {
        String ret = "";

        if ( null != this.currentCache ) {
            ret = this.currentCache.getDirectory();
        }

        return ret;
    }

    @Override
    public final CacheItem getItem( final String fromUri ) {
        // Returns CacheItem.empty() only when there is no current cache. With a cache, the map's
        // result is returned as is.
        CacheItem theItem = null;
        if ( null != this.currentCache ) {
            theItem = this.currentCache.getItem( fromUri );
        }
        else {
            theItem = CacheItem.empty();
        }
        return theItem;
    }

    /**
     * Broadcast receiver for FileDownloader events.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent ) {

            // Each branch handles an event only when it names the current cache (wasCurrent) or
            // the current cache holds the key. The action tests are separate ifs, but an intent
            // has one action, so at most one runs.
            final String action = intent.getAction();
            final String receivedCacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUDIO_CACHE_FILENAME" );
            // A null or missing cache name never counts as current.
            final boolean wasCurrent = null != receivedCacheFilename && receivedCacheFilename.equals( currentName );

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {

                final String fromUri = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI" );
                if ( null != fromUri && fromUri.length() > 0 ) {

                    // Only process downloading file for the currently active cache
                    // OR if the current cache holds the item.
                    if ( wasCurrent || currentCache.hasItem( fromUri ) ) {

                        final String filepath = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TO_PATH" );
                        currentCache.setStatus( fromUri, CacheItem.Status.DOWNLOADING );

                        // Remember that this is pending. A download this service did not start is
                        // counted here, so that its end takes back only its own count.
                        if ( !isPending( fromUri ) ) {
                            startForegroundNotification( getNotificationBuilder().setContentText( "" ).build() );
                        }
                        // Marking after the check raises the count once per key. A second
                        // DOWNLOADING for the same key finds it pending and raises nothing.
                        markPending( fromUri );

                        final Intent downloadingIntent = new Intent();

                        //Set the action for the intent
                        downloadingIntent.setAction( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.DOWNLOADING" );
                        downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        //Add the data to the intent
                        downloadingIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI", fromUri );
                        downloadingIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TO_PATH", filepath );

                        // Rebroadcast as the cache's own DOWNLOADING event, with the key and
                        // target path.
                        broadcastManager.sendBroadcast( downloadingIntent );
                    }
                }
            }

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {

                final String fromUri = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI" );

                if ( null != fromUri && fromUri.length() > 0 ) {

                    // Only process downloaded file for the currently active cache
                    // OR if the current cache holds the item.
                    if ( wasCurrent || currentCache.hasItem( fromUri ) ) {

                        final String toPath = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TO_PATH" );

                        // Set before the autoplay intent is sent and before the DOWNLOADED
                        // broadcast.
                        currentCache.setCached( fromUri, true );
                        currentCache.setStatus( fromUri, CacheItem.Status.DOWNLOADED );

                        boolean autoPlay = intent.getBooleanExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUTOPLAY", false );
                        if ( autoPlay ) {
                            PendingIntent playItIntent = intent.getParcelableExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUTOPLAY_INTENT" );
                            if ( null != playItIntent ) {
                                try {
                                    // A PendingIntent cancelled by its creator throws
                                    // CanceledException. That case is ignored and the download
                                    // still completes.
                                    playItIntent.send();
                                }
                                catch ( PendingIntent.CanceledException cex ) {
                                }
                            }
                        }

                        // Check pending list EVERY TIME.
                        final boolean wasPending = wasCurrent || isPending( fromUri );

                        // This is no longer pending.
                        removePending( fromUri );

                        // wasPending was read before removePending, since removal makes isPending
                        // false. An event naming the current cache lowers the count even when its
                        // key was not marked, and finishDownload's clamp keeps the count at zero
                        // or above.
                        broadcastDownloaded( fromUri, toPath );

                        if ( wasPending ) {
                            finishDownload();
                        }
                    }

                    // For another cache, pass the update to the AudioCacheUpdater.
                    if ( !wasCurrent ) {
                        // Runs for any event naming another cache, even when the current cache
                        // also held the key and was updated above. The updater receives the
                        // downloader's extras plus the cache name, key and path.
                        final String toPath = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TO_PATH" );
                        updateDownloaded( receivedCacheFilename, fromUri, toPath, intent );
                    }
                }
            }

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI" );
                if ( null != fromUri && fromUri.length() > 0 ) {
                    if ( wasCurrent || currentCache.hasItem( fromUri ) ) {

                        // Both byte counts default to 0 and are narrowed to int for setProgress,
                        // whose first argument is the maximum. Example: 5,000,000 of 10,000,000
                        // bytes shows the bar at half.
                        final long progressBytes = intent.getLongExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.PROGRESS_BYTES", 0 );
                        final long totalBytes = intent.getLongExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TOTAL_BYTES", 0 );

                        final String fileName;
                        String path = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TO_PATH" );
                        if ( null != path ) {
                            // Only the last path segment is shown; for example, /data/cache/b.mp3
                            // shows b.mp3.
                            fileName = getFileName( path );
                        }
                        else {
                            fileName = "";
                        }

                        final Notification note = getNotificationBuilder()
                                .setContentText( fileName )
                                .setProgress( (int) totalBytes, (int) progressBytes, false )
                                .build();

                        // Posted under the same id as the foreground notification, so it updates
                        // that notification in place.
                        notificationManager.notify( R.id.audio_download_notification, note );

                    }
                }
            }

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI" );
                if ( null != fromUri && fromUri.length() > 0 ) {
                    if ( wasCurrent || currentCache.hasItem( fromUri ) ) {
                        // A cancelled item keeps its entry, with status CANCELLED. The count falls
                        // only for downloads counted as under way.
                        currentCache.setStatus( fromUri, CacheItem.Status.CANCELLED );

                        final boolean wasPending = wasCurrent || isPending( fromUri );
                        if ( wasPending ) {
                            removePending( fromUri );
                            finishDownload();
                        }
                    }
                }
            }

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.ERROR".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI" );
                if ( null != fromUri && fromUri.length() > 0 ) {
                    if ( wasCurrent || currentCache.hasItem( fromUri ) ) {
                        // The status is set first, then the error is broadcast: with ERROR_MESSAGE
                        // when one is present, otherwise the generic error.
                        currentCache.setStatus( fromUri, CacheItem.Status.ERROR );

                        String errorMessage = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.ERROR_MESSAGE" );
                        if ( null != errorMessage && errorMessage.length() > 0 ) {
                            broadcastErrorMessage( fromUri, errorMessage );
                        }
                        else {
                            broadcastError();
                        }

                        final boolean wasPending = wasCurrent || isPending( fromUri );
                        if ( wasPending ) {
                            removePending( fromUri );
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for receiving completion of the
     * cache saving operation.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent ) {

            final String action = intent.getAction();

            // Replies are matched on savingName, so a reply for a save that has since been
            // replaced changes nothing. Only SAVED moves lastSaveTime. All three outcomes clear
            // savingName, so the same name can be saved again, and start the pending load if one
            // is set.
            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                String cacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME" );
                if ( null != cacheFilename && cacheFilename.equals( savingName ) ) {
                    // updateSaveTime copies savingTime, the start time of this save.
                    updateSaveTime();
                    broadcastSaved( cacheFilename );
                    savingName = "";
                    if ( null != pendingLoadName && pendingLoadName.length() > 0 ) {
                        startLoading( pendingLoadName );
                        pendingLoadName = "";
                    }
                }
            }

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                String cacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME" );
                if ( null != cacheFilename && cacheFilename.equals( savingName ) ) {
                    // A cancelled save leaves lastSaveTime alone, so hasUnsavedChanges stays as it
                    // was.
                    broadcastCancelled( cacheFilename );
                    savingName = "";
                    if ( null != pendingLoadName && pendingLoadName.length() > 0 ) {
                        startLoading( pendingLoadName );
                        pendingLoadName = "";
                    }
                }
            }

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                String cacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME" );
                if ( null != cacheFilename && cacheFilename.equals( savingName ) ) {
                    // A failed save also leaves lastSaveTime alone, so the next saveIfChanged
                    // tries again.
                    broadcastError();
                    savingName = "";
                    if ( null != pendingLoadName && pendingLoadName.length() > 0 ) {
                        startLoading( pendingLoadName );
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes chosen by the MERGE_AND_DELETE extra. Plain loads select
     * the cache when it is current, and merge loads started by loadAndMerge are folded into the
     * current cache through mergeCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
                String cacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME" );

                if ( null != cacheFilename && cacheFilename.length() > 0 ) {

                    final boolean mergeAndDelete = intent.getBooleanExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.MERGE_AND_DELETE", false );
                    if ( mergeAndDelete ) {
                        // LOADED is broadcast only when the merge happened. updateChangeTime marks
                        // the merged items as unsaved under currentName.
                        if ( mergeCache( cacheFilename ) ) {
                            updateChangeTime();
                            broadcastLoaded( cacheFilename );
                        }
                    }
                    else {
                        // Only process if current
                        if ( cacheFilename.equals( currentName ) ) {
                            // copy true merges the current cache's items into the cache registered
                            // under this name, unless the two are the same object.
                            selectCache( cacheFilename, true );

                            // No longer pending if this cache is the pending one
                            if ( cacheFilename.equals( pendingLoadName ) ) {
                                pendingLoadName = "";
                            }
                            // Loaded items count as unsaved changes.
                            updateChangeTime();
                            broadcastLoaded( cacheFilename );
                            loadingName = "";
                        }
                    }
                }
            }

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                String cacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME" );
                if ( null != cacheFilename && cacheFilename.equals( loadingName ) ) {
                    broadcastCancelled( cacheFilename );
                    loadingName = "";
                }
            }

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
                final String cacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME" );
                final boolean mergeAndDelete = intent.getBooleanExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.MERGE_AND_DELETE", false );
                if ( mergeAndDelete ) {
                    // this is the merge-and-delete action so mark the cache as not found
                    markNotFound( AudioCacheService.this, cacheFilename );
                }
                else {
                    // Only a plain load that is still the one in flight reports an error and
                    // clears loadingName.
                    if ( null != cacheFilename && cacheFilename.equals( loadingName ) ) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                final String cacheFilename = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILENAME" );
                final boolean mergeAndDelete = intent.getBooleanExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.MERGE_AND_DELETE", false );
                // Failed merge loads are dropped. No not-found mark is written, so loadAndMerge
                // may request them again.
                if ( !mergeAndDelete ) {
                    if ( null != cacheFilename && cacheFilename.equals( loadingName ) ) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for caching updater intents.
     * Screens for SAVE, CANCELLED & ERROR events but
     * doesn't do much with them other than unblock pending queue.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent ) {

            // Reads KEY and PATH, the keys updateDownloaded wrote. Unlike FileDownloaderReceiver,
            // there is no current-cache test here; only a pending key lowers the active count.
            final String action = intent.getAction();

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.KEY" );

                if ( null != fromUri && fromUri.length() > 0 ) {
                    final String toPath = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.PATH" );

                    boolean autoPlay = intent.getBooleanExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUTOPLAY", false );
                    if ( autoPlay ) {
                        PendingIntent playItIntent = intent.getParcelableExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.AUTOPLAY_INTENT" );
                        if ( null != playItIntent ) {
                            try {
                                playItIntent.send();
                            }
                            catch ( PendingIntent.CanceledException cex ) {
                            }
                        }
                    }

                    // Check pending list EVERY TIME.
                    final boolean wasPending = isPending( fromUri );

                    // This is no longer pending.
                    removePending( fromUri );

                    // The DOWNLOADED broadcast goes out whether or not the key was pending. The
                    // current cache's entry is not touched here.
                    broadcastDownloaded( fromUri, toPath );

                    if ( wasPending ) {
                        finishDownload();
                    }
                }
            }

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.KEY" );

                if ( null != fromUri && fromUri.length() > 0 ) {
                    // Cancelled updates only release the pending count; nothing is broadcast.
                    final boolean wasPending = isPending( fromUri );
                    if ( wasPending ) {
                        removePending( fromUri );
                        finishDownload();
                    }
                }
            }

            if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.KEY" );

                if ( null != fromUri && fromUri.length() > 0 ) {
                    // Failed updates likewise only release the pending count, with no broadcast.
                    final boolean wasPending = isPending( fromUri );
                    if ( wasPending ) {
                        removePending( fromUri );
                        finishDownload();
                    }
                }
            }
        }
    }
}
