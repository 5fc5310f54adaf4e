/*
 * Lists the tracks of the playlist that Audio499724_PlaylistManager holds as current, and reacts
 * to taps on them. A local broadcast receiver, registered in onCreate, fills the list once a
 * playlist is loaded or expanded, and builds the built-in playlist when none could be loaded. A
 * bound AudioCacheService downloads tapped tracks. A long press shows progress dialog 3 and then
 * takes one of three paths: it fetches stream stats, reads the tags of a cached file, or uses the
 * item alone. Each path fills the trackInfo fields, joins them into trackInfoText and shows dialog
 * 2. Everything runs on the main thread except the stats fetch and the tag read, which run in
 * background tasks.
 */
package com.quaveza.bestsoundeffects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The launcher activity: lists the tracks of the current playlist, downloads a tapped track into
 * the audio cache and shows the info of a long-pressed track. Dialog 2 is the track info, dialog
 * 3 the progress while it is fetched.
 */
public class Audio499724 extends Activity implements ServiceConnection,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    static final String PLAYLIST_FILE = "playlist.dat";
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String PLAYLIST_EXTRA_PREFIX = "com.quaveza.bestsoundeffects.PlaylistManager.extra.";

    /**
     * Page text from the last stream stats fetch, written by StreamStatsCallback.
     */
    String lastHtml;
    /**
     * The six trackInfo fields are filled by one of the three info paths and then joined by
     * buildTrackInfoText; a null or empty field is left out of the text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set to true each time dialog 2 is about to be shown.
     */
    boolean showingTrackInfo;
    /**
     * Message of dialog 2. It is read only when that dialog is created, so it must be set before
     * showDialog(2).
     */
    private String trackInfoText = "";
    /**
     * The fetch or tag read started by the last long press, cancelled in onDestroy if it is still
     * running.
     */
    private AsyncTask<String, Void, ?> runningTask;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every use below checks
     * for null first.
     */
    private AudioCacheService cacheService;
    private ArrayAdapter<String> trackTitles;
    /**
     * Kept parallel to trackTitles, so row i of the list view is tracks.get(i). It stays empty
     * until showTracks runs, and the list has no rows then, so the click handlers have nothing to
     * index.
     */
    private List<AudioItem> tracks = Collections.emptyList();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED builds the built-in playlist. LOADED and EXPANDED both refill the list
            // from the current playlist, so after an expand the list shows the expanded tracks.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
                expandBuiltInPlaylist();
            else
                showTracks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ListView trackList = findViewById(R.id.track_list);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        trackList.setAdapter(trackTitles);
        trackList.setOnItemClickListener(this);
        trackList.setOnItemLongClickListener(this);

        // Each action name is the manager's prefix plus "broadcast." plus the event, which matches
        // the suffix test in playlistReceiver.
        String broadcastPrefix = Audio499724_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is sent, so the result broadcast is
        // not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // A playlist that is already current is shown at once; otherwise the manager is asked to
        // load PLAYLIST_FILE and answers with a broadcast.
        if (Audio499724_PlaylistManager.getCurrentPlaylist() != null)
            showTracks();
        else
            startService(Audio499724_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

        // The service is both started and bound. The binding is released in onDestroy, and the
        // binder arrives later in onServiceConnected.
        startService(new Intent("com.quaveza.bestsoundeffects.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) keeps the task's onPostExecute, and with it the dialog and field updates of
        // this activity, from running after destroy.
        if (runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING)
            runningTask.cancel(true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    /**
     * Rebuilds the titles in playlist order. It dereferences the current playlist, so it is called
     * only when one exists or after a load or expand broadcast.
     */
    private void showTracks() {
        tracks = Audio499724_PlaylistManager.getCurrentPlaylist().tracks;
        // Clearing first keeps old titles out when a second broadcast arrives, for example a load
        // followed by an expand.
        trackTitles.clear();
        for (AudioItem track : tracks)
            trackTitles.add(track.title);
    }

    /**
     * Makes a new playlist current and has the manager expand it with the built-in tracks and
     * save it.
     */
    private void expandBuiltInPlaylist() {
        // The new playlist is built from "builtin" and the app name and has no tracks. The EXPAND
        // request carries only resource ids for files, titles, descriptions and track types, plus
        // the file to save to.
        Audio499724_PlaylistManager.setCurrentPlaylist(
                new Playlist.Builder("builtin", getString(R.string.app_name)).build());
        Intent expand = new Intent(Audio499724_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audio499724_PlaylistManager.class);
        expand.putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to a ServiceBinder of AudioCacheService. Taps are ignored until this
        // assignment; then the cache file name and false go to switchToCache.
        cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
        cacheService.switchToCache(CACHE_FILE, false);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheService = null;
    }

    /**
     * A tap downloads the track into the cache; a stream has no end, so it is not downloaded.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // A tap before the service is bound, or on a track of type "stream", does nothing. Any
        // other type, null included, requests a download of item.file.
        if (cacheService != null && !"stream".equals(item.type))
            cacheService.downloadFile(item.file);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // The progress dialog goes up first, and every path below, failure included, removes it
        // when it ends.
        showDialog(3);
        // A stream gets the server's stats. A file that the cache reports as downloaded has its
        // tags read from the cached path in the background. Anything else is shown from the item
        // alone.
        if ("stream".equals(item.type)) {
            runningTask = new IcyInfoTask(new StreamStatsCallback(this, item)).execute(item.file);
        } else if (cacheService != null && cacheService.isDownloaded(item.file)) {
            // The callback is invoked from onPostExecute, which runs on the main thread, so it may
            // touch the dialogs.
            final TrackTagsCallback callback = new TagsCallback(this, item);
            runningTask = new AsyncTask<String, Void, TrackTags>() {
                @Override
                protected TrackTags doInBackground(String... paths) {
                    return TrackTags.read(paths[0]);
                }

                @Override
                protected void onPostExecute(TrackTags tags) {
                    callback.onTagsLoaded(tags);
                }
            }.execute(cacheService.getPath(item.file));
        } else {
            // Called on the main thread, runOnUiThread runs ShowItemInfo at once, so dialog 3 is
            // removed right after it is shown.
            runOnUiThread(new ShowItemInfo(this, item));
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 takes trackInfoText when it is created. The info paths remove it first, so each
        // showDialog(2) builds a new dialog with the current text.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // Any other id falls through to the default, which creates no dialog.
        return super.onCreateDialog(id);
    }

    /**
     * The stream server's stats arrived: null stats give the failure toast, others fill the
     * track info as the tags do, with the listeners in place of artist, album and year.
     */
    static void showStreamInfo(Audio499724 owner, AudioItem item, ListenerStats stats) {
        // Null stats come from codes -1, -2 and -3. They end here and leave the trackInfo fields
        // as they were.
        if (stats == null) {
            new ShowInfoFailure(owner).run();
            return;
        }
        owner.removeDialog(3);
        clearRunningTask(owner);
        // Example: a songTitle of "" for an item titled "Rain Radio" gives the title "Rain Radio";
        // a non-empty song title replaces the item's title.
        owner.trackInfoTitle = stats.songTitle.isEmpty() ? item.title : stats.songTitle;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // The format arguments are passed in the order current, peak, max, bitrate.
        owner.trackInfoShoutcast = owner.getString(R.string.listener_stats, stats.currentListeners,
                stats.peakListeners, stats.maxListeners, stats.bitrate);
        owner.trackInfoDescription = item.description;
        buildTrackInfoText(owner);
        owner.showingTrackInfo = true;
        // Removing dialog 2 after the text is built makes the next showDialog(2) create it anew
        // with that text.
        removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    /**
     * Builds the track info text: one labelled line for each field that is not empty.
     */
    static void buildTrackInfoText(Audio499724 owner) {
        // labels[i] names values[i], so the resource array must hold at least six labels in this
        // order: title, artist, album, year, shoutcast, description.
        String[] labels = owner.getResources().getStringArray(R.array.track_info_labels);
        String[] values = {owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum,
                owner.trackInfoYear, owner.trackInfoShoutcast, owner.trackInfoDescription};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Example: title "Rain" and description "Loop", with the other four fields empty, give
            // labels[0] + ": Rain" and labels[5] + ": Loop" on two lines.
            if (values[i] != null && values[i].length() > 0)
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
        }
        // trim drops the final newline; if all six fields are empty, the text is empty.
        owner.trackInfoText = text.toString().trim();
    }

    /**
     * Drops the reference to the finished task, so onDestroy has nothing to cancel.
     */
    static void clearRunningTask(Audio499724 owner) {
        owner.runningTask = null;
    }

    static void removeTrackInfoDialog(Audio499724 owner) {
        owner.removeDialog(2);
    }

    /**
     * Passes IcyInfoTask's results on. onHtmlReceived is called first, so lastHtml is already
     * stored when showStreamInfo runs.
     */
    static final class StreamStatsCallback implements IcyInfoTask.Callback {
        final Audio499724 owner;
        final AudioItem item;

        StreamStatsCallback(
                final Audio499724 owner,
                final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onStatsLoaded(final ListenerStats listenerStats) {
            Audio499724.showStreamInfo(this.owner, this.item, listenerStats);
        }

        @Override
        public final void onHtmlReceived(final String lastHtml, final int code) {
            // Only codes -3 and -1 store the HTML; any other code leaves the owner's lastHtml
            // unchanged.
            if (code != -3 && code != -1) {
                return;
            }
            this.owner.lastHtml = lastHtml;
        }
    }

    /**
     * Receives, on the main thread, the tags read from the cached file and shows them in dialog 2.
     */
    static final class TagsCallback implements TrackTagsCallback {
        final Audio499724 owner;
        final AudioItem item;

        TagsCallback(
                final Audio499724 owner,
                final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTagsLoaded(final TrackTags tags) {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            this.owner.removeDialog(3);
            Audio499724.clearRunningTask(this.owner);
            this.owner.trackInfoTitle = this.item.title;
            // Null tags blank the artist, album and year, so these fields are always assigned on this
            // path.
            if (tags != null) {
                this.owner.trackInfoArtist = tags.artist;
                this.owner.trackInfoAlbum = tags.album;
                this.owner.trackInfoYear = tags.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            // The title and description always come from the item, not the tags; shoutcast is always
            // cleared.
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            Audio499724.buildTrackInfoText(this.owner);
            this.owner.showingTrackInfo = true;
            Audio499724.removeTrackInfoDialog(this.owner);
            this.owner.showDialog(2);
        }
    }

    /**
     * The info path for an item that is neither a stream nor a downloaded file.
     */
    static final class ShowItemInfo implements Runnable {
        final Audio499724 owner;
        final AudioItem item;

        ShowItemInfo(
                final Audio499724 owner,
                final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // This runs without tags: artist, album, year and shoutcast are blanked, and only the
            // item's title and description fill the track info.
            this.owner.removeDialog(3);
            Audio499724.clearRunningTask(this.owner);
            Audio499724.removeTrackInfoDialog(this.owner);
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            Audio499724.buildTrackInfoText(this.owner);
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * Used when a stream stats fetch gives null stats; it does not show dialog 2 and leaves the
     * previous trackInfo text in place.
     */
    static final class ShowInfoFailure implements Runnable {
        final Audio499724 owner;

        ShowInfoFailure(final Audio499724 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the failure toast.
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
