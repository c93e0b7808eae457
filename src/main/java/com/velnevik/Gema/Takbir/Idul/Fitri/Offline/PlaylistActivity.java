/*
 * A base screen that shows one playlist in a RecyclerView and offers a track-info item in each
 * row's context menu. A list made only of assets is built on the spot. Other lists are loaded or
 * expanded by the manager service, whose broadcasts reach playlistReceiver. Picking the info item
 * stores pendingItem and shows dialog 3, whose preparation starts a Downloader, AssetInfoTask or
 * UrlInfoTask with a listener from the subclass. showTrackInfo then fills the info fields and
 * shows dialog 2, which onPrepareDialog lays out from them.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A screen that lists its playlist and shows a track's info from its context menu: dialog 3
 * while the info is fetched, then dialog 2. The info is kept in fields here, which the screen's
 * AudioNNNNNN_TrackDownloadListener, _TrackInfoLoadedListener, _TrackInfoShowRunnable and
 * _TrackInfoErrorRunnable classes fill. Its playlist is saved as AudioNNNNNN_playlist.json.
 */
public abstract class PlaylistActivity extends AndromoActivity
        implements TrackAdapter.OnItemClickListener, TrackAdapter.OnItemContextMenuListener {
    /**
     * Prefix of the manager's extras; every request extra below is this prefix plus a name.
     */
    private static final String EXTRA = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.";

    /**
     * Static, so all these screens share one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private final int titleResId;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int typesResId;
    private final int rowLayoutResId;
    private final Class<?> manager;
    private final String managerPrefix;
    private final String actionPrefix;

    /** Track info shown in dialog 2, in this order: title, artist, album, year, stream status, description; and whether it is shown. */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /** Stream url of the last failed status fetch. */
    volatile String lastBadHtml;

    /**
     * Vertical scroll of the info view, applied each time dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * The track chosen from the context menu. It is kept until its fetch ends or is cancelled, and
     * dialog 3's preparation reads it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so onDestroy and a cancel of dialog 3 can stop it; null when none is
     * running.
     */
    InfoAsyncTask infoTask;

    /**
     * The manager's broadcasts start with managerPrefix + "broadcast.", its actions with
     * actionPrefix.
     */
    PlaylistActivity(int titleResId, int filesResId, int titlesResId, int descriptionsResId, int typesResId,
                     int rowLayoutResId, Class<?> manager, String managerPrefix, String actionPrefix) {
        this.titleResId = titleResId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.typesResId = typesResId;
        this.rowLayoutResId = rowLayoutResId;
        this.manager = manager;
        this.managerPrefix = managerPrefix;
        this.actionPrefix = actionPrefix;
    }

    /** The playlist the manager last loaded or expanded. */
    abstract Playlist managerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    abstract boolean isManagerLoading();

    /** Sets the info fields, in the order of dialog 2: title, artist, album, year, stream, description. */
    void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description, boolean showing) {
        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
        showingTrackInfo = showing;
    }

    /** The info fields, in the order of setTrackInfo. */
    String[] getTrackInfo() {
        // Returns a new array on each call, so changing it does not change the fields.
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    /** The screen's _TrackDownloadListener: it takes a live stream's status. */
    abstract Downloader.DownloadListener createStatusListener(AudioItem item);

    /** The screen's _TrackInfoLoadedListener: it takes a file's tags. */
    abstract TrackInfoListener createInfoListener(AudioItem item);

    /** The screen's _TrackInfoShowRunnable: it shows the item alone when its file cannot be read. */
    abstract Runnable createUnreadableRunnable(AudioItem item);

    /** The screen's _TrackInfoErrorRunnable: it reports that there is no track. */
    abstract Runnable createNoTrackRunnable();

    /** The fetch is over, so no task or item is left to fetch again. */
    void endFetch() {
        infoTask = null;
        pendingItem = null;
    }

    /** New track info opens at the top. */
    void scrollInfoToTop() {
        trackInfoScrollY = 0;
    }

    /** Drops the dialog 2 built for earlier info, so the next showDialog(2) builds and fills it anew. */
    void dropInfoDialog() {
        removeDialog(2);
    }

    private View trackInfoView;
    /**
     * Created along with the activity on the main thread, so posted runnables run there and may
     * touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Null until it is built in onCreate or taken from the manager, so the menu code checks for
     * null.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A loaded or expanded playlist replaces the list. Without a saved one, the list is expanded
     * from the resource arrays.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The other actions in the filter, PLAYLIST_LOADED and PLAYLIST_EXPANDED, take the
            // manager's playlist, and they are ignored while the manager has none.
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            }
            else if (managerPlaylist() != null) {
                playlist = managerPlaylist();
                refreshList();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleResId);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistReceiver, filter);

        // When every track is an asset, the list is built here synchronously and the manager is
        // never started. The key and className tie it to this subclass, for example X/playlist for
        // a class named X.
        if (!Playlist.isExpandable(this, typesResId, filesResId)) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = getClass().getSimpleName() + "/playlist";
            expander.className = getClass().getName();
            playlist = expander.withTracks(this, filesResId, titlesResId, descriptionsResId, typesResId).build();
            refreshList();
        }
        else if (!isManagerLoading()) {
            // A saved playlist up to a day old is used; the outcome arrives at playlistReceiver.
            Intent intent = new Intent(actionPrefix + "LOAD", null, this, manager);
            intent.putExtra(EXTRA + "FILENAME", getClass().getSimpleName() + "_playlist.json");
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps the task's result from being delivered to a screen that is being
        // destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * The manager builds the list from the resource arrays, saves it and sends PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = getClass().getSimpleName() + "/playlist";
        expander.className = getClass().getName();
        // Before EXPAND is sent, the manager is given an empty playlist that carries only the key,
        // the className and an id equal to the key.
        setManagerPlaylist(expander.build());

        Intent intent = new Intent(actionPrefix + "EXPAND", null, this, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", filesResId);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titlesResId);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesResId);
        intent.putExtra(EXTRA + "FILENAME", getClass().getSimpleName() + "_playlist.json");
        // Resource ids are sent rather than the array contents.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            // The first playlist creates the adapter and later ones are handed to it, so the
            // RecyclerView keeps a single adapter.
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, rowLayoutResId));
        }
        else {
            ((TrackAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /** These screens play nothing: a tap on a row does nothing. */
    @Override
    public void onItemClick(int index) {
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks the info item, and its item id is the row index, which
            // onContextItemSelected reads back.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Other groups, or a row that no longer exists, go to the default handling.
        if (item.getGroupId() == 6 && playlist != null && playlist.getItem(item.getItemId()) != null) {
            pendingItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Fills the fields from the item and the stream status, then swaps dialog 3 for dialog 2. A
     * null or empty result shows the item's title and description alone.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The fetch is over when this runs, so the task and item are cleared before the dialogs
        // change.
        infoTask = null;
        pendingItem = null;
        // Posted so the dialog work runs on the main thread, whichever thread calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dialog 3 is removed rather than dismissed, so its next showing is created
                // afresh.
                removeDialog(3);
                String nl = System.getProperty("line.separator");
                if (result != null && result != DownloadResult.empty()) {
                    // A non-empty song title is placed under the track title after a blank line.
                    // The stream text has five lines: online or offline depending on whether
                    // streamStatus is non-zero, then current and unique listeners, peak, max and
                    // bitrate.
                    setTrackInfo(result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title, "", "", "",
                            getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, result.bitrate), item.description, true);
                }
                else {
                    setTrackInfo(item.title, "", "", "", "", item.description, true);
                }
                trackInfoScrollY = 0;
                showDialog(2);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept in a field because onPrepareDialog fills it each time the dialog is
            // shown. removeDialog(2) makes the next showing inflate a fresh one.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] info = getTrackInfo();
                            // OK only marks the info as no longer shown; the fields stay as they
                            // are.
                            setTrackInfo(info[0], info[1], info[2], info[3], info[4], info[5], false);
                        }
                    })
                    .create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // A cancel of dialog 3 stops the task, drops the item and removes the dialog, so no
            // result arrives and the next showDialog(3) creates and prepares a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                    }
                    pendingItem = null;
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            String[] info = getTrackInfo();
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    info[0] != null && info[0].length() > 0 ? info[0] : getString(R.string.track_has_no_title));
            // Each section is hidden when its text is empty, so the artist, album and year
            // sections, which showTrackInfo sets empty, stay out of view there.
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, info[1]);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, info[2]);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, info[3]);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, info[4]);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, info[5]);
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the fetch; a live stream whose status page failed last
            // time is not asked again.
            AudioItem item = pendingItem;
            // No item means nothing was picked, so a runnable reports that instead of starting a
            // fetch.
            if (item == null) {
                handler.post(createNoTrackRunnable());
            }
            else if (item.source.isLiveStream()) {
                // A url equal to lastBadHtml skips the network and shows the item at once with the
                // empty result; a null url does the same.
                if (item.url != null && !item.url.equals(lastBadHtml)) {
                    Downloader downloader = new Downloader(createStatusListener(item));
                    infoTask = downloader;
                    downloader.execute(item.url);
                }
                else {
                    showTrackInfo(item, DownloadResult.empty());
                }
            }
            else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(createInfoListener(item));
                infoTask = assetTask;
                try {
                    String folder = playlist.folder;
                    // Example: folder audio and url a.mp3 open audio/a.mp3. An empty or null
                    // folder opens the url alone as the asset path.
                    assetTask.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url));
                }
                catch (IOException e) {
                    // The task never ran, so it is cleared before the item is shown on its own.
                    infoTask = null;
                    handler.post(createUnreadableRunnable(item));
                }
            }
            else {
                // Any other track has its info read from its url.
                UrlInfoTask urlTask = new UrlInfoTask(createInfoListener(item));
                infoTask = urlTask;
                urlTask.execute(item.url);
            }
        }
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // The heading, divider line and text share one visibility, which is GONE for a null or
        // empty text.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected void setContentView() {
        // Every playlist screen uses this one layout, which must contain R.id.recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed in a resource array that these screens share.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleResId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
