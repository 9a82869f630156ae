package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

/**
 * The player's side of the playlist manager: the hooks it calls when a playlist has been loaded
 * or expanded. Each keeps that playlist as the one the player works from. No media player is part
 * of this project.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
