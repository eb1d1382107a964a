package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

/**
 * Keeps the playlist the player is on, as the playlist managers hand it over.
 */
final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    /** A playlist just loaded from its file. */
    static void setPlaylist(Playlist loaded) {
        playlist = loaded;
    }

    /** The shell of a playlist just expanded: it carries the playlist's id and names. */
    static void onPlaylistExpanded(Playlist shell) {
        // Replaces any loaded playlist. The player screen takes its title line from whichever
        // playlist was set last.
        playlist = shell;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
