/*
 * Runs playlist work on a background worker thread: it loads a saved playlist, expands the active
 * one with tracks from string-array resources, saves a playlist to a file, and cancels work in
 * progress. Each request arrives as an intent action, and its outcome is reported back through
 * local broadcasts that carry a status name, file name or playlist id. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through the static read helpers. The static active playlist links the steps: a load sets it,
 * expansion reads and replaces it, and a save without a playlist argument writes it out.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610151648_112e861dfe_PlaylistManager extends IntentService
{
    private static final String PACKAGE_PREFIX;
    private static final String ACTION_LOAD;
    private static final String ACTION_SAVE;
    private static final String ACTION_EXPAND;
    private static final String ACTION_CANCEL;
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_PLAYLIST_EXPANDED;
    private static final String BROADCAST_PLAYLIST_SAVED;
    private static final String BROADCAST_ERROR;
    private static final String PREFIX;
    private static final String STATUS_KEY;
    private static final String PREFS_NAME;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000, one day. It applies only when a load intent has
     * no max-age extra; createLoadIntent always supplies one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcastManager;
    /**
     * Fields the worker thread and the main thread (onStartCommand, onDestroy) both touch are
     * volatile, so a cancel seen on one thread becomes visible on the other.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus currentStatus;
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist activePlaylist;

    static
    {
        // Every action, broadcast, preference and extra name starts with this package name plus a
        // dot, which keeps the keys apart from those of other components.
        PACKAGE_PREFIX = Audioplayer_1610151648_112e861dfe_PlaylistManager.class.getPackage().getName() + '.';
        ACTION_LOAD = PACKAGE_PREFIX + "Audioplayer_1610151648_112e861dfe.PlaylistManager.action.LOAD";
        ACTION_SAVE = PACKAGE_PREFIX + "Audioplayer_1610151648_112e861dfe.PlaylistManager.action.SAVE";
        ACTION_EXPAND = PACKAGE_PREFIX + "Audioplayer_1610151648_112e861dfe.PlaylistManager.action.EXPAND";
        ACTION_CANCEL = PACKAGE_PREFIX + "Audioplayer_1610151648_112e861dfe.PlaylistManager.action.CANCEL";
        BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "Audioplayer_1610151648_112e861dfe.PlaylistManager.broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "Audioplayer_1610151648_112e861dfe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "Audioplayer_1610151648_112e861dfe.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "Audioplayer_1610151648_112e861dfe.PlaylistManager.broadcast.PLAYLIST_SAVED";
        BROADCAST_ERROR = PACKAGE_PREFIX + "Audioplayer_1610151648_112e861dfe.PlaylistManager.broadcast.ERROR";
        PREFIX = PACKAGE_PREFIX + "Audioplayer_1610151648_112e861dfe.PlaylistManager.";
        STATUS_KEY = "STATUS";
        PREFS_NAME = PACKAGE_PREFIX + "Audioplayer_1610151648_112e861dfe.PlaylistManager";
        EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
        EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
        EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
        EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * Callers can build their own keys in the same namespace as this service from this value.
     */
    public static String getPrefix()
    {
        return PREFIX;
    }


    public Audioplayer_1610151648_112e861dfe_PlaylistManager()
    {
        // IntentService uses this name for its worker thread; intents are queued and handled one
        // at a time on that thread.
        super("Audioplayer_1610151648_112e861dfe_PlaylistManager");
        currentStatus = PlaylistStatus.UNKNOWN;
    }



    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610151648_112e861dfe_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means any saved playlist counts as fresh, whatever its age (see the check
        // in loadPlaylist).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    public void onCreate()
    {
        super.onCreate();
        // Created here rather than at field initialisation because the service context is only
        // usable once onCreate runs; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // The loader field also holds the saver made in savePlaylist, so the SAVING check stops
        // destruction from switching a save into cancel mode.
        if ((currentStatus != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isParsing()))
            loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
        if ((builder != null) && (builder.isPending() || builder.isRunning())) builder.abort();
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // An empty or missing name fails at once; broadcastError then leaves out the null
                // filename extra.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a load that was aborted
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isAborted()) || (builder != null && builder.isAborted()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                        broadcastPlaylistReady(playlist, filename);
                    else
                        broadcastPlaylistNotReady(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read into a local once so the whole expansion works on one playlist, even if the
                // static field is replaced meanwhile.
                Playlist currentPlaylist = activePlaylist;
                if (currentPlaylist != null)
                {
                    String currentPlaylistId = currentPlaylist.playlistId;
                    // A missing extra defaults to 0, which is not a valid resource id, so callers
                    // have to supply all four ids.
                    int audioFilePathsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesStringResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean shouldSave = !"".equals(saveToFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist builtPlaylist = null;

                    if (!cancelled)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in a field rather than a local so onStartCommand and onDestroy
                            // can abort a build that is running.
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.name);

                            if (builder != null)
                            {
                                String[] audioFilePaths = resources.getStringArray(audioFilePathsResId);
                                String trackTitles[] = resources.getStringArray(trackTitlesResId);
                                String trackDescriptions[] = resources.getStringArray(trackDescriptionsResId);
                                String trackTypesString[] = resources.getStringArray(trackTypesStringResId);

                                // Only the tracks come from the resources; the title, description,
                                // artist and image carry over from the active playlist.
                                builder.title = currentPlaylist.title;
                                builder.description = currentPlaylist.description;
                                builder.artist = currentPlaylist.artist;
                                builder.imageUrl = currentPlaylist.imageUrl;
                                builtPlaylist = builder.setTracks(audioFilePaths, trackTitles, trackDescriptions, trackTypesString).build();
                            }
                        }
                    }

                    // The cancel check comes first, so an aborted build is reported as cancelled
                    // rather than as an expansion error.
                    if (cancelled || ((builder != null) && builder.isAborted())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (builtPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastPlaylistExpanded(builtPlaylist);
                        // Saving follows the expanded broadcast, so receivers learn of the new
                        // playlist before the save's own broadcast.
                        if (shouldSave) savePlaylist(builtPlaylist, saveToFile);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING if the playlist
                // or filename is missing.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(activePlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Cancel is handled here, on the main thread, because a queued CANCEL would only reach
     * onHandleIntent after the work it is meant to stop. The flags are set at once, and the intent
     * still goes to super, where the empty CANCEL branch does nothing with it.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Only ever set to true in this class, so once set it stays true for the life of this
            // service instance.
            cancelled = true;
            if (loader != null)
                loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
            if (builder != null)
                builder.abort();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Returns a playlist only when the load succeeds and the file is fresh enough; in every other
     * case it returns null and leaves the reason in the status. Example: with maxAge 86400000 and
     * loadedAt one hour before now, age is 3600000, the playlist is accepted, status becomes FRESH
     * and AudioService gets it. An abort without an error leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {

                // Taken before load runs, so age is measured from the start of the request. A
                // loadedAt later than now gives a negative age, which counts as stale unless
                // maxAge is non-positive.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isAborted() && !loader.hasError())
                {
                    final long age = now - loader.loadedAt;
                    // a non-positive max age accepts a saved playlist of any age
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.setPlaylist(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch(final FileNotFoundException fnfe)
            {
                // This catch has to come before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(final IOException ioe)
            {


                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new loader that wraps the given playlist and replaces the loader field.
     * Success sets SAVED and sends the saved broadcast; bad input or an IOException sets
     * ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {

        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (final IOException ioe)
                {


                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory status and the persisted one in step; the broadcasts read currentStatus,
     * and other components read the preference.
     */
    private void setStatus(final PlaylistStatus status)
    {
        currentStatus = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString(key, status.name());
                // commit writes synchronously, so a readStatus call that follows sees the new
                // value.
                spe.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values only ever come from
     * name(), so valueOf can parse them back.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * True while a load or an expansion is in progress, judged from the last persisted status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is in progress, judged from the last persisted status.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * The active playlist is set before sending, so receivers that call getCurrentPlaylist already
     * get the loaded one.
     */
    private void broadcastPlaylistReady(final Playlist playlist, final String filename)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activePlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotReady(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a plain abort
        // (still LOADING) apart.
        intent.putExtra(EXTRA_STATUS, currentStatus.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with a load, the expanded playlist becomes the active one before the broadcast goes out.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activePlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Each extra is added only when it is non-null, so receivers have to check for a missing
     * filename or playlist id; the status is always present.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, currentStatus.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the static playlist shared by all instances; it is null until a load or expansion
     * succeeds or a caller sets it.
     */
    static Playlist getCurrentPlaylist() { return activePlaylist; }

    /**
     * Replaces the playlist that ACTION_SAVE writes and that ACTION_EXPAND builds on.
     */
    static void setCurrentPlaylist(final Playlist playlist) { activePlaylist = playlist; }
}
