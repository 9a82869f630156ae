package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import static com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.Audio150950_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Audio150950_PlaylistManagerTest {

    private static final String EXTRA = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.PlaylistManager.extra.";
    private static final String LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = getPrefix() + "broadcast.ERROR";

    private final Application context = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private ServiceController<Audio150950_PlaylistManager> service;
    private int startId;

    @Before
    public void setUp() {
        broadcasts = new Broadcasts(context, LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        service = Robolectric.buildService(Audio150950_PlaylistManager.class).create();
    }

    private void start(Intent intent) {
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent action(String name) {
        return new Intent(getPrefix() + "action." + name, null, context, Audio150950_PlaylistManager.class);
    }

    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Recitations");
        expander.description = "Three surahs";
        expander.author = "Reciter";
        expander.category = "Quran";
        expander.artwork = "cover.png";
        return expander.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"First"},
                new String[]{"audio/mpeg"}).build();
    }

    private static void assertSameFields(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        assertEquals(expected.description, actual.description);
        assertEquals(expected.author, actual.author);
        assertEquals(expected.category, actual.category);
        assertEquals(expected.artwork, actual.artwork);
    }

    private void save(String filename) {
        start(action("SAVE").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(filename, broadcasts.await(SAVED).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void savedPlaylistLoadsFresh() {
        Playlist playlist = playlist();
        setCurrentPlaylist(playlist);
        save("fresh.playlist");
        assertTrue(context.getFileStreamPath("fresh.playlist").exists());
        setCurrentPlaylist(null);

        start(newLoadIntent(context, "fresh.playlist"));
        assertEquals("p1", broadcasts.await(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSameFields(playlist, getCurrentPlaylist());
        assertEquals("First", getCurrentPlaylist().tracks.get(0).description);
        assertEquals(LoadStatus.FRESH, getStatus(context));
    }

    @Test
    public void failedLoadsReportTheirStatus() throws Exception {
        setCurrentPlaylist(playlist());
        save("stale.playlist");
        Thread.sleep(20);
        start(newLoadIntent(context, "stale.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", broadcasts.await(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        start(newLoadIntent(context, "missing.playlist"));
        Intent notFound = broadcasts.await(NOT_LOADED, 2);
        assertEquals("NOT_FOUND", notFound.getStringExtra(EXTRA + "STATUS"));
        assertEquals("missing.playlist", notFound.getStringExtra(EXTRA + "FILENAME"));

        start(newLoadIntent(context, ""));
        assertEquals("ERROR_LOADING", broadcasts.await(ERROR).getStringExtra(EXTRA + "STATUS"));
        assertTrue(broadcasts.all(LOADED).isEmpty());
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        Playlist source = playlist();
        setCurrentPlaylist(source);
        start(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.playlist"));

        assertEquals("p1", broadcasts.await(EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcasts.await(SAVED);
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertSameFields(source, expanded);
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        Playlist.Track last = expanded.tracks.get(titles.length - 1);
        assertEquals("003.mp3", last.file);
        assertEquals(titles[titles.length - 1], last.title);
        assertEquals("Surah 3", last.description);
        assertEquals("audio/mpeg", last.type);

        setCurrentPlaylist(null);
        start(newLoadIntent(context, "expanded.playlist"));
        broadcasts.await(LOADED);
        Playlist loaded = getCurrentPlaylist();
        assertSameFields(source, loaded);
        assertEquals(titles.length, loaded.tracks.size());
        assertEquals("Surah 3", loaded.tracks.get(titles.length - 1).description);
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        setCurrentPlaylist(null);
        start(action("EXPAND"));
        assertEquals("ERROR_EXPANDING", broadcasts.await(ERROR).getStringExtra(EXTRA + "STATUS"));
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
        assertEquals("ERROR_SAVING", broadcasts.await(ERROR, 2).getStringExtra(EXTRA + "STATUS"));
        assertFalse(context.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() {
        setCurrentPlaylist(playlist());
        save("cancel.playlist");
        Broadcasts.startThenCancel(service, newLoadIntent(context, "cancel.playlist"), action("CANCEL"));
        assertEquals("CANCELLED_LOADING", broadcasts.await(ERROR).getStringExtra(EXTRA + "STATUS"));

        service = Robolectric.buildService(Audio150950_PlaylistManager.class).create();
        Broadcasts.startThenCancel(service, action("EXPAND"), action("CANCEL"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.await(ERROR, 2).getStringExtra(EXTRA + "STATUS"));
        assertTrue(broadcasts.all(LOADED).isEmpty());
        assertTrue(broadcasts.all(EXPANDED).isEmpty());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "EXPANDED"};
        boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), 0)
                    .edit().putString("STATUS", statuses[i]).commit();
            assertEquals(statuses[i], expected[i][0], isExpanding(context));
            assertEquals(statuses[i], expected[i][1], isLoadingOrExpanding(context));
            assertEquals(statuses[i], expected[i][2], isSavingOrExpanding(context));
        }
    }
}
