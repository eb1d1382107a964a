/*
 * Runs playlist work on the IntentService worker thread: load, expand and save intents are queued
 * and handled one at a time in onHandleIntent, while cancel is caught earlier in onStartCommand.
 * Each step records a PlaylistStatus both in a field and in a private SharedPreferences file, so
 * the static helpers such as isLoading can read progress from other components. Loading reads a
 * named file through Playlist.PlaylistLoader and, if it is not too old, stores the result in the
 * static currentPlaylist. Expanding needs that playlist first, because it rebuilds it from four
 * string-array resources through Playlist.PlaylistBuilder and can then save it. Every outcome is
 * reported as a local broadcast.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1610152092_9e293c436d_PlaylistManager extends IntentService {

    // Msg
    // For playlist actions
    static final String ACTION_LOAD = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d.PlaylistManager.action.LOAD";
    /**
     * Acted on in onStartCommand, on the main thread, so it can reach a task that is already
     * running; the same intent is still queued afterwards but does nothing in onHandleIntent.
     */
    static final String ACTION_CANCEL = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d.PlaylistManager.action.SAVE";

    // For sending broadcast messages
    static final String BROADCAST_PLAYLIST_LOADED = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finished without cancellation but gave no playlist; the status extra tells
     * receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status name, plus the file name and the playlist id when they are known.
     */
    static final String BROADCAST_ERROR = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d.PlaylistManager.broadcast.ERROR";

    // Params
    private static final String EXTRA_FILENAME = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds; a value of 0 or less turns off the staleness check in
     * loadPlaylist, and a missing extra falls back to the 24 hour default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Default max age for reusing a cached playlist
    private static final long MAX_AGE_MILLISECS = 86400000; // 24 hours


    // Current playlist
    private static Playlist currentPlaylist;
    /**
     * Holds PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * These four extras are string-array resource ids for expansion; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the file name extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences file holding the status
    private static final String PREFS_NAME = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d.PlaylistManager";

    // State
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Key under which putStatus stores the status as its enum name, which readStatus parses back
     * with valueOf.
     */
    private static final String STATUS = "STATUS";
    /**
     * The worker thread writes these fields, and onStartCommand and onDestroy read them on the
     * main thread. The loader is replaced on every load and every save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader; // nullable
    private volatile Playlist.PlaylistBuilder playlistBuilder; // nullable
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;



    /**
     * The string passed to super names the worker thread.
     */
    public Audioplayer_1610152092_9e293c436d_PlaylistManager() {
        super("Audioplayer_1610152092_9e293c436d_PlaylistManager");
    }

    /**
     * Starts this service to perform action LOAD. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent aimed at this service, carrying the LOAD action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610152092_9e293c436d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // loadPlaylist checks age only when maxAge is above 0, so a load started this way accepts
        // a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Ignore playlist age
        return intent;
    }

    /* package */ static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Gives UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
        // stored string is not a constant name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPrefix() {
        // Matches the action, broadcast and PREFS_NAME strings, but not the EXTRA keys, which use
        // a shorter prefix without the Audioplayer segment.
        return "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d.PlaylistManager.";
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        // Static, so one playlist is shared by every service instance and every caller; access is
        // not synchronized.
        Audioplayer_1610152092_9e293c436d_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Goes SAVING then SAVED with a saved broadcast. A null playlist, a null or empty name, or an
     * IOException ends in ERROR_SAVING and an error broadcast. The loader wrapping the playlist is
     * stored in playlistLoader, so a cancel during the save sets its abortMode.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = false;

        // Save playlist
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(fileName);
                    } catch (IOException e) {
                        error = true;
                        e.printStackTrace();
                    }
                }
            } else {
                error = true;
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // fileName may be null here; broadcastError then leaves out the extra.
            broadcastError(fileName, null);
        }
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is set first for this instance's own broadcasts, then the status is persisted
        // for the static readers.
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        // Store in shared preferences
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns; the worker thread blocks meanwhile and the boolean result is ignored.
                editor.commit();
            }
        }
    }

    /* package */ static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, so it reports the last status written even after the service
        // has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // A local broadcast with a category only matches IntentFilters that list that category, so
        // receivers must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Intent extras
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Must run before any intent is handled, since the broadcast methods use broadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Create broadcast manager to send and receive local application broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; an active load is only flagged through abortMode, and an
        // active expansion is aborted.
        if (status != PlaylistStatus.SAVING) { // Not abortable
            // Abort loading of playlist
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isParsing())) {
                playlistLoader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
            }
        }

        // Abort expanding of playlist
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.abort();
        }

        super.onDestroy();
    }

    /**
     * Sends the current status, so callers set the error status before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Intent extras
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOAD sets the status to LOADING before it validates the name, so a missing name goes
     * LOADING, then ERROR_LOADING.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the 24 hour default applies, so a cached file older than a
                // day comes back as STALE.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    // Copy playlist to memory
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // The builder field can be left over from an earlier expansion in this
                    // instance, so an aborted expansion also turns this load into
                    // CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isAborted()) && (this.playlistBuilder == null || !this.playlistBuilder.isAborted())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist changes only on a successful, uncancelled load.
                                currentPlaylist = playlist;

                                // Intent extras
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // loadPlaylist has already set the status, for example to STALE,
                            // NOT_FOUND or ERROR_LOADING, and the broadcast forwards it.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Intent extras
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                            // Broadcast notification
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // This branch also covers a loader that aborted without error, where
                        // loadPlaylist left the status at LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field; its id, name, title, description, artist and
                // imageUrl seed the builder.
                Playlist playlistShell = currentPlaylist;
                if (playlistShell != null) {
                    String playlistId = playlistShell.playlistId;
                    Playlist playlist = null;
                    // A missing id stays 0, and getStringArray(0) then throws
                    // Resources.NotFoundException, which is not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A null name keeps the extra's value, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        if (playlistShell != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.playlistBuilder = new Playlist.PlaylistBuilder(playlistShell.playlistId, playlistShell.name);
                                if (this.playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistBuilder.title = playlistShell.title;
                                    playlistBuilder.description = playlistShell.description;
                                    playlistBuilder.artist = playlistShell.artist;
                                    playlistBuilder.imageUrl = playlistShell.imageUrl;
                                    // The new playlist takes the tracks from the arrays and the
                                    // metadata from the shell.
                                    playlist = playlistBuilder
                                            .setTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Same cancel and abort test as for loading, but only the builder is checked.
                    if (!cancelled && (this.playlistBuilder == null || !this.playlistBuilder.isAborted())) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the shell that was read before expansion, not
                            // the built playlist.
                            AudioService.onPlaylistExpanded(playlistShell);

                            // Broadcast notification
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the shell for later saves and
                                // expansions.
                                currentPlaylist = playlist;

                                // Intent extras
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Save playlist
                            if (saveAfterExpanding) {
                                // Status then moves EXPANDED, SAVING, then SAVED or ERROR_SAVING,
                                // after the expanded broadcast has gone out.
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when nothing was loaded or set beforehand, so no playlist id is
                    // available.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null, savePlaylist immediately replaces this with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so cancel takes effect
     * while another intent is being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Abort loading of playlist
                if (playlistLoader != null) {
                    playlistLoader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
                }

                // Abort expanding of playlist
                if (playlistBuilder != null) {
                    playlistBuilder.abort();
                }

                // stopSelf() with no id stops the service whatever is still queued; the
                // IntentService onDestroy then quits its looper, so pending intents are dropped.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the status and returns the playlist only if it is fresh; otherwise it returns null. For
     * example, with maxAge 86400000 and a file stored 30 hours earlier, age is 108000000, which is
     * greater than maxAge, so it returns STALE and null. A loadedAt in the future gives a negative
     * age and is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader();
        // Published before load runs, so onStartCommand and onDestroy can flag this loader during
        // the read.
        this.playlistLoader = playlistLoader;
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isAborted() && !playlistLoader.hasError()) {
                    long ageMilliSecs = now - playlistLoader.loadedAt;
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService.
                        AudioService.setPlaylist(playlist);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
}
