package com.garrofen.mukninsyaikh;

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
public class Audio559011_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.garrofen.mukninsyaikh.Audio559011.PlaylistManager.";

    private static final String PREFERENCES_PREFIX = "com.garrofen.mukninsyaikh.Audio559011.PlaylistManager";

    // INTENT ACTIONS

    // PlaylistManager actions:
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // BROADCAST INTENT ACTIONS

    // Broadcast actions:
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra for expand intents:
     * Resource id for the string arrays containing the playlist file names.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.garrofen.mukninsyaikh.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra for expand intents:
     * Resource id for the string arrays containing the playlist track titles.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.garrofen.mukninsyaikh.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra for expand intents:
     * Resource id for the string arrays containing the playlist track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garrofen.mukninsyaikh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra for expand intents:
     * Resource id for the string arrays containing the playlist track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garrofen.mukninsyaikh.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra for load, expand and save intents:
     * The local file the playlist is loaded from or saved to.
     * For broadcast intents:
     * The file that was loaded or saved, or
     * the file being processed when reporting an error.
     */
    private static final String EXTRA_FILENAME =
            "com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME";

    /**
     * Extra for broadcast intents:
     * A playlist id being loaded or reported with an error.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.garrofen.mukninsyaikh.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra for error and not-loaded broadcast intents:
     * The current status of the PlaylistManager.
     */
    private static final String EXTRA_STATUS =
            "com.garrofen.mukninsyaikh.PlaylistManager.extra.STATUS";

    /**
     * Extra for load intents:
     * The max allowed age in milliseconds, by default 1 day,
     * before a stored playlist is considered stale. Zero or less disables the check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garrofen.mukninsyaikh.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra for expand intents:
     * Whether the expanded playlist is to be saved
     * to the file supplied with EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garrofen.mukninsyaikh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    // Playlist currently loaded or expanded.
    private static Playlist currentPlaylist;

    // Helper local objects
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder expander;

    private volatile boolean cancelled;


    public Audio559011_PlaylistManager() {
        super("Audio559011_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist stored in the given file,
     * without any limit on its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio559011_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Load the playlist from the given file unless it is older than maxAge
        Playlist playlist = null;
        // A new store is created for every load, so a cancel set on it by onStartCommand or
        // onDestroy only affects this load.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            PlaylistStatus statusError = null;
            try {
                // The time is taken before loading, so a slow load does not add its own duration
                // to the measured age.
                long now = System.currentTimeMillis();
                // Load from store file
                playlistStore.load(this, filename);
                // A cancelled store leaves both playlist and statusError null, so the status stays
                // LOADING and the caller reports the cancel; an invalid one is ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.isInvalid()) {
                    long age = now - playlistStore.timestamp;
                    // A maxAge of zero or less skips the check; a negative age means the stored
                    // timestamp lies in the future, which is also treated as stale. With maxAge
                    // 86400000 (one day), a store written 90000000 ms ago is STALE.
                    if (0 < maxAge && (age < 0 || age > maxAge)) {
                        statusError = PlaylistStatus.STALE;
                    } else {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistStore.isCancelled()) {
                    statusError = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                statusError = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                statusError = PlaylistStatus.ERROR_LOADING;
            }
            if (statusError != null) {
                setStatus(statusError);
            }
        }
        return playlist;
    }

    /**
     * Status is read from shared preferences rather than the field, so callers outside the service
     * instance see the last persisted state, and the value survives the service being destroyed.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_PREFIX, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws if the stored name is not a PlaylistStatus constant, so renaming or
            // removing a constant can break reading an old stored value.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio559011_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Sets SAVING, writes the playlist, then reports SAVED or ERROR_SAVING through a broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, an empty or null filename, or a failed write, so every such
        // case reports ERROR_SAVING with the filename as given, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);

    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatusPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(
                BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    private void saveStatusPreference(String preference, PlaylistStatus playlistStatus) {
        // Persist the status in shared preferences so that it can be queried with getStatus
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_PREFIX, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(preference, playlistStatus.name());
                // commit writes synchronously, so getStatus called right after setStatus sees the
                // new value; apply would not guarantee that.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Prepare intent which is triggered if the operation fails at some state
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers must compare against PlaylistStatus
        // names.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING a running store is left alone, so a save being written is not
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.pendingAction = Playlist.PlaylistStore.Action.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist from a file and broadcast the result
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86400000 ms applies only when the extra is
                // absent; createLoadIntent always puts 0L, so playlists loaded through it never go
                // stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // A playlist that was read is still discarded if cancellation arrived during
                    // the load, so a cancelled load never replaces currentPlaylist.
                    if (!cancelled
                            && (playlistStore == null || !playlistStore.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast the loaded playlist
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(
                                        BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is static and outlives this service instance, so
                                // the next expand or save uses the playlist set here.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(loadedIntent);

                            }
                        } else {
                            // Report that no playlist could be loaded
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(
                                    BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one set by loadPlaylist, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);

                        }
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                // Reached when the filename extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist with tracks from string array resources
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The current playlist is read once, it is replaced when the expanded one is broadcast
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // A missing extra gives 0, which is never a valid resource id, so
                    // getStringArray below would throw rather than return an empty array.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a save can be requested with no
                    // filename; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check for cancel requests
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else
                    if (sourcePlaylist != null) {
                        // Build the expanded playlist from the resource arrays named in the intent extras
                        Resources resources = getResources();
                        if (resources != null) {

                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while it runs on this thread.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.name);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                expander.artist = sourcePlaylist.artist;
                                expander.album = sourcePlaylist.album;
                                expander.genre = sourcePlaylist.genre;
                                expander.cover = sourcePlaylist.cover;

                                // Expand the playlist tracks
                                playlist = expander.setTracks(
                                        files, titles, descriptions, trackTypes
                                ).build();
                            }

                        }
                    }


                    // The expander field may still hold the one from an earlier expand when this
                    // run skipped building it, so its cancelled state can decide the result here.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // The listener gets the source playlist, not the expanded one, and is
                            // told before currentPlaylist is replaced below.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                        }

                        if (playlist != null) {
                            // Broadcast the expanded playlist
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving happens after the expanded broadcast, so receivers see
                            // EXPANDED before the SAVING and SAVED or ERROR_SAVING statuses.
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled, which depends
                // on the load and expand intents processed before it.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)){
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, before any queued work,
        // which is what lets a cancel reach a load or expand already running on the handler
        // thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset on this instance, so once set every later load reports
            // CANCELLED_LOADING and every later expand reports CANCELLED_EXPANDING until the
            // service is destroyed and recreated.
            cancelled = true;
            if (playlistStore != null) playlistStore.pendingAction = Playlist.PlaylistStore.Action.CANCEL;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // CANCEL intents still go on to the base class, so they are also queued for
        // onHandleIntent, where that branch does nothing; the flags set above are what stop the
        // work.
        return super.onStartCommand(intent, flags, startId);
    }
}
