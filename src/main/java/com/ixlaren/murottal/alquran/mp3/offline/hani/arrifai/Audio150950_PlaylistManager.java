/*
 * Runs playlist load, expand, save and cancel requests as a background service and reports each
 * outcome through in-app broadcasts. Load, expand and save run one after another on the service's
 * worker thread. Cancel takes effect in onStartCommand on the main thread by flagging the active
 * loader or expander. The static currentPlaylist carries the result between steps: a load sets it,
 * an expand reads and replaces it, and a save writes it out. Each step records its LoadStatus in a
 * field and in SharedPreferences, so other components can query progress through getStatus and its
 * helpers.
 */
package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, the class gets every queued intent in onHandleIntent one at a time on a
 * single worker thread, so a load, an expand and a save never overlap with each other.
 */
public class Audio150950_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /**
     * Extra keys are literal strings with their own prefix, so changing getPrefix changes the
     * action and broadcast names but not these keys.
     */
    private static final String EXTRA_FILENAME =
            "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; only onStartCommand sets it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus and is sent as EXTRA_STATUS in NOT_LOADED and ERROR
     * broadcasts.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by loading and saving: whichever ran last leaves its PlaylistFile here for cancel and
     * onDestroy to act on.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any one service instance; other classes reach it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio150950_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio150950_PlaylistManager");
    }

    /**
     * Static because the static action and broadcast constants are built from it; with its
     * trailing dot removed it also names the SharedPreferences file.
     */
    public static String getPrefix() {
        return "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.Audio150950.PlaylistManager.";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                // Recorded before any work, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(LoadStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a file older than one day counts as stale; newLoadIntent
                // passes 0 instead.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Any cancel signal wins over the result, so a playlist that did load is
                    // dropped and currentPlaylist keeps its old value.
                    if (cancelled || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so a receiver calling getCurrentPlaylist
                        // already sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Read into a local so the whole expansion works from one source playlist even if
                // the static field is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = sourcePlaylist.id;

                    // Callers must supply all four ids; a missing extra leaves 0, which is not a
                    // valid resource id, and getStringArray would then throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field, not a local, so a cancel request or onDestroy
                            // can stop it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);

                                // The expanded playlist inherits the source's metadata; only its
                                // tracks come from the resource arrays.
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                expander.artwork = sourcePlaylist.artwork;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander is reported as CANCELLED_EXPANDING even when build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Status is EXPANDED before AudioService is notified and before the
                        // broadcast goes out.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving runs after the EXPANDED broadcast and then sends its own SAVED or
                        // ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever currentPlaylist holds now; if nothing was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader is cancelled by setting its state directly.
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which also stops a pending or running
                // expander.
                stopSelf();
            }
        }

        // The cancel intent is still queued here and later reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers the broadcasts only inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is left alone, so destroying the service does not
        // mark the write cancelled.
        if (status != LoadStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistFile.FileState.PENDING ||
                        loader.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING; a
     * cancelled load returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before reading, so the read time does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.state ==
                        Playlist.PlaylistFile.FileState.FAILED) {
                    // A failed load ends in ERROR_LOADING; the caller reports a cancelled one.
                    if (loader.state == Playlist.PlaylistFile.FileState.FAILED) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // For example, now 10,000 and timestamp 4,000 give an age of 6,000, which is stale
                // under a maxAge of 5,000; a timestamp later than now gives a negative age and is
                // also treated as stale.
                long fileAge = now - loader.timestamp;

                // A non-positive maxAge disables the staleness check.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(LoadStatus.STALE);
                    return null;
                }

                // AudioService is told about the playlist only after the status has become FRESH.
                result = new Playlist(loader, this);
                setStatus(LoadStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist to the app's private file storage through a buffered DataOutputStream,
     * then broadcasts PLAYLIST_SAVED or an error with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);

            // Replaces the loader field, so onDestroy's check on status SAVING applies to this
            // write.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                DataOutputStream dos = null;
                loader.state = Playlist.PlaylistFile.FileState.RUNNING;

                try {
                    try {
                        // MODE_PRIVATE replaces any existing file of that name.
                        dos = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        loader.write(dos);
                        loader.state = Playlist.PlaylistFile.FileState.FINISHED;
                    } catch (IOException e) {
                        // Marks the file FAILED and rethrows so the outer catch still sends the
                        // error broadcast.
                        loader.state = Playlist.PlaylistFile.FileState.FAILED;
                        throw e;
                    } finally {
                        // Flushes the buffer, then closes the stream even if the flush throws; an
                        // IOException from either also reaches the outer catch.
                        if (dos != null) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }

                    // SAVED is recorded only after the stream has been flushed and closed.
                    setStatus(LoadStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Stores the status in the field and under key STATUS in the prefix-named preferences file;
     * commit writes it synchronously, so getStatus calls made right afterwards read the new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(
                0, getPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status saved by setStatus; returns UNKNOWN if no status has been saved yet.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getPrefix()
                        .substring(0, getPrefix().length() - 1),
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = LoadStatus.valueOf(prefs.getString("STATUS",
                    LoadStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * True while a load or an expand has started and not yet recorded its outcome.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = getStatus(context);

        return loadStatus == LoadStatus.LOADING ||
                loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = getStatus(context);

        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a load request with maxAge 0, which turns off the staleness check so a file of any
     * age loads.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio150950_PlaylistManager.class);
        intent.putExtra(Audio150950_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio150950_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Sends the current status as the reason. Load and save failures pass the filename and expand
     * failures pass the playlist id; a null argument leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
