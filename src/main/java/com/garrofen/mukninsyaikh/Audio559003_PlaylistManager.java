/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each request is an
 * intent whose action is the prefix plus LOAD, EXPAND, SAVE or CANCEL. CANCEL is acted on in
 * onStartCommand on the main thread, while the others run one at a time in onHandleIntent. Every
 * status change is kept in a field and also written to private SharedPreferences, so the static
 * helpers can report progress without a service instance. Results go out as local broadcasts, and
 * the loaded or expanded playlist is held in a static field that getCurrentPlaylist exposes.
 */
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

public class Audio559003_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors; it is replaced only after a successful
     * load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because they are written on the worker thread in onHandleIntent
     * and read or signalled from the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store for the current load or save; savePlaylist reuses this field, so a cancel
     * request can reach a write as well as a read.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and checked in onHandleIntent; nothing in this class clears it once
     * set.
     */
    private volatile boolean cancelled;

    public Audio559003_PlaylistManager() {
        super("Audio559003_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist, so a stored
     * playlist is read whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio559003_PlaylistManager.class);
        intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the last status written by setStatus, or UNKNOWN when none was stored; the stored
     * text must match an enum constant name, since valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }
    
    public static String getPrefix() {
        return "com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active store is told to cancel only when the status is not SAVING, so a write started
        // by savePlaylist is allowed to run on.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.pendingAction = Playlist.PlaylistStore.Action.CANCEL;
            }
        }
        // The builder is cancelled whatever the status, so a pending expansion ends when the
        // service is destroyed.
        if (expander != null && (expander.isExpanding() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, which is 24 hours; buildLoadIntent
                // always sets 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // dropped if CANCEL arrived in the meantime.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            currentPlaylist = playlist;
                            broadcastPlaylistLoaded(filename);
                        }
                    } else {
                        // The broadcast carries the status loadPlaylist left behind, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id falls back to 0 when its extra is missing, and 0 names no resource,
                    // so callers must set all four ids for getStringArray below to find the
                    // arrays.
                    final int contentFilesResId = intent.getIntExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME");
                    // A null filename still gives true here when the flag is set; savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist updatedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that CANCEL or onDestroy can stop a build that
                            // is under way.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                // Build the expanded playlist from the track resource arrays.
                                final String[] contentFiles = resources.getStringArray(contentFilesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageName = playlist.imageName;
                                expander.author = playlist.author;
                                expander.language = playlist.language;
                                updatedPlaylist = expander.setTracks(contentFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled build is reported as a cancel even when build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (updatedPlaylist != null) {
                        // The status becomes EXPANDED before the static playlist is swapped, so
                        // AudioService is handed the playlist as it was before expansion.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (updatedPlaylist != null) {
                            currentPlaylist = updatedPlaylist;
                            broadcastPlaylistExpanded();
                        }
                        // Saving runs inline on this worker thread, so after the expanded
                        // broadcast the status moves on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(updatedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME");
                // Writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.pendingAction = Playlist.PlaylistStore.Action.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the id from the static playlist, which onHandleIntent sets just before calling this.
     */
    private void broadcastPlaylistLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME", filename);
        final Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
            intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name so receivers can tell why nothing was loaded.
        intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either argument may be null and is then left out of the intent; the status name lets
     * receivers tell a cancel from an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded() {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        final Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
            intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isInvalid()) {
                    // loading was cancelled or failed; the caller reports a cancel
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old,
                    // ageMillis is 90000000, which is above the limit, so the status is STALE and
                    // null is returned. A timestamp in the future gives a negative age, which also
                    // counts as stale.
                    final long ageMillis = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only on a fresh read; stale, missing and failed
                        // loads skip it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty filename, is rejected before any store is
        // created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so that a CANCEL during the write can set its pending
            // action.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Each change is persisted at once, so readStatus sees it from any component.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }
    
    private void putStatusPref(String tag, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(tag, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before the broadcast that follows.
                prefEdit.commit();
            }
        }
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * running service but report whatever status was last written.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
