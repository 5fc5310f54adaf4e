/*
 * Runs playlist loading, expansion and saving on the single worker thread of an IntentService, one
 * queued request at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in the status field and under the "STATUS" key in private SharedPreferences,
 * so the static helpers can answer status queries from any component without binding. Load stores
 * its result in the static currentPlaylist; expand rebuilds that playlist with tracks from four
 * string-array resources and may then save it; save writes it to an app-private file. A cancel
 * request is caught in onStartCommand on the main thread and sets the cancelled flag and the
 * cancel states of playlistLoader and playlistExpander, which the worker checks after each step.
 */
package com.quaveza.bestsoundeffects;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio499724_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds only the "STATUS" key, written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME =
            "com.quaveza.bestsoundeffects.Audio499724.PlaylistManager";
    private static final String EXTRA_PREFIX =
            "com.quaveza.bestsoundeffects.PlaylistManager.extra.";
    /**
     * Request actions carry "action." and outcome broadcasts carry "broadcast." after the prefix;
     * getActionPrefix must be static because these initializers call it.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int; it is the default
     * age limit when a load intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final int MaxPlaylistAge = 24 * 60 * 60 * 1000;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change its state
     * while the worker thread is inside load or write.
     */
    private volatile Playlist.FileStore playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel request and never reset in this class, so every later load or
     * expand handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared by all instances and outlives onDestroy for as long as the process
     * lives.
     */
    private static Playlist currentPlaylist;

    public Audio499724_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio499724_PlaylistManager");
    }

    /**
     * Builds an explicit intent addressed to this service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent=new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio499724_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Cause any age not to be enforced:
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, FAILED state, stale data, a missing file or an IO error. Status is
     * updated for all but a cancel; the FAILED state counts as an IO error.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // A new loader for each load replaces the previous one, so a cancel from onStartCommand
        // reaches the file read that is running now.
        this.playlistLoader = new Playlist.FileStore();
        if (this.playlistLoader != null) {
            try {
                // Read before loading, so the age is measured from the request rather than from
                // the end of the read. Example: maxAge 86,400,000 and the file was stamped
                // 90,000,000 ms earlier, giving age 90,000,000, which is STALE; a negative age
                // from a stamp in the future is also STALE.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // The status is left at LOADING here; onHandleIntent sees the cancelled loader and
                // sets CANCELLED_LOADING.
                if (this.playlistLoader.isCancelled()) {
                    return playlist;
                }
                if (this.playlistLoader.state == Playlist.FileStore.State.FAILED) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                final long age = currentTimeMillis - this.playlistLoader.timestamp;
                // Check the age first:
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // AudioService is told about the new playlist before onHandleIntent broadcasts it.
                playlist = new Playlist(this.playlistLoader, this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                playlist = null;
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex2) {
                ex2.printStackTrace();
                playlist = null;
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so callers outside the worker thread see the latest status
     * committed by setStatus; with nothing stored yet it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status=PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.quaveza.bestsoundeffects.Audio499724.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. Otherwise the FileStore goes RUNNING then DONE or FAILED, and any IOException
     * from opening, writing, flushing or closing ends in the same error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.FileStore(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                final Playlist.FileStore fileStore = this.playlistLoader;
                fileStore.state = Playlist.FileStore.State.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    dataOutputStream =
                            new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                    fileStore.write(dataOutputStream);
                    fileStore.state = Playlist.FileStore.State.DONE;
                } catch (IOException ex) {
                    fileStore.state = Playlist.FileStore.State.FAILED;
                    // The FAILED state is recorded before the rethrow, and the outer catch turns
                    // the exception into ERROR_SAVING.
                    throw ex;
                } finally {
                    // Flush and close run on success and on failure alike, and close runs even
                    // when flush fails.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }
                    }
                }
                // Reached only when the write, flush and close all succeeded.
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the value is written to disk before setStatus returns and
     * getStatus called afterwards sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The current status name travels in EXTRA_STATUS so receivers can tell which step failed;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before it delivers any intent, so broadcaster is set before
        // onHandleIntent uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a file write in progress is not
        // marked cancelled; only PENDING or RUNNING work is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == Playlist.FileStore.State.PENDING || this.playlistLoader.state == Playlist.FileStore.State.RUNNING)) {
            this.playlistLoader.state = Playlist.FileStore.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Builder.State.PENDING || this.playlistExpander.state == Playlist.Builder.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // Required implementation for an IntentService:
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents without the extra get the one-day limit, while createLoadIntent passes 0 to
            // turn the check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MaxPlaylistAge);
            if (filename != null && ! "".equals(filename)) {
                final Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Three cancel sources are checked: the instance flag from onStartCommand and the
                // loader's and expander's own cancel states. Any one of them turns the result into
                // CANCELLED_LOADING instead of loaded or not loaded.
                if (!this.cancelled
                        && (this.playlistLoader == null || !this.playlistLoader.isCancelled())
                        && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver calling getCurrentPlaylist gets
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                    // No playlist and no cancel: loadPlaylist has already set STALE, NOT_FOUND or
                    // ERROR_LOADING, and that status is sent in EXTRA_STATUS.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // Reached when the filename extra is missing or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // A local copy, so a setCurrentPlaylist call from another thread cannot switch
            // playlists in the middle of expansion.
            final Playlist currentPlaylist = Audio499724_PlaylistManager.currentPlaylist;
            String playlistId = null;
            Playlist expandedPlaylist;
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
                // All four extras must name string-array resources; if one is missing, the default
                // id 0 makes getStringArray throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is null, which passes this test, so saving can still be
                // requested; savePlaylist then rejects the null and reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                } else if (this.cancelled || currentPlaylist == null) {
                    expandedPlaylist = null;
                } else {
                    final Resources resources = this.getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        // The builder starts from the current playlist's id and name; description,
                        // version, category and language are copied across before the resource
                        // tracks are added.
                        this.playlistExpander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
                        if (this.playlistExpander == null) {
                            expandedPlaylist = null;
                        } else {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.description = currentPlaylist.description;
                            this.playlistExpander.version = currentPlaylist.version;
                            this.playlistExpander.category = currentPlaylist.category;
                            this.playlistExpander.language = currentPlaylist.language;
                            expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that arrived while build was running.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist from before expansion, and the static field
                    // is switched to the expanded one only after that call.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio499724_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Saving starts after the expanded broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
            } else {
                expandedPlaylist = null;
            }
            // Reached when there is no current playlist, resources is null or build returned null.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again itself; a null current playlist or a missing filename
            // ends in ERROR_SAVING.
            this.savePlaylist(Audio499724_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            // The cancel was already applied in onStartCommand; the queued copy of the intent does
            // nothing here.
            return;
        }
    }

    // Cancel requests take effect at once instead of waiting in the intent queue
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, and the volatile fields carry these
        // changes to the worker thread. The intent is still passed to super, so it is queued and
        // later ignored in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.FileStore.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
