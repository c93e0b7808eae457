package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Displays the current Audio528280 track list.
 */
public class Audio528280 extends AndromoActivity implements View.OnClickListener, TrackAdapter.OnItemClickListener, TrackAdapter.OnItemContextMenuListener
{
    private static boolean initialized = true;
    // Stores which activity to use when navigating to the parent.
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to resume the pending sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils, and both share paths pass
     * it to getAppName for their fallback text.
     */
    int appNameId = -1;
    /**
     * Last toolbar swatch color, used as the control bar background; it keeps its default until
     * onToolbarSwatchReady delivers a color other than -1.
     */
    private int toolbarColor;

    // Pending permission.
    private static final int PENDING_PERMISSION_NONE = -1;
    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm) of the action waiting on a permission,
     * kept across the asynchronous dialog, settings-screen and permission callbacks;
     * PENDING_PERMISSION_NONE when nothing waits.
     */
    private int pendingPermissionType = PENDING_PERMISSION_NONE;
    /**
     * Track position paired with pendingPermissionType; -1 together with PENDING_PERMISSION_NONE
     * means no pending action, and onActivityResult retries only when both are set.
     */
    private int pendingPermissionPosition = -1;

    // Default player type for app.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Text last put in the track title view, mirrored by setTrackTitle so it can be saved in the
     * instance state and compared with the no_track string.
     */
    private String statusText;
    /**
     * Replaced in three places: onServiceConnected adopts the service's instance when it describes
     * the same list, and the loaded and expanded broadcasts install the manager's stored copy, so
     * code should read it from the field each time.
     */
    private Playlist playlist;

    /**
     * Looked up again in refreshPlaybackUi and set to null in onStop, so broadcast handlers that
     * run before the next refresh must check it for null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Cached title view; setting it to null in playTrack or onStop makes setTrackTitle look it up
     * again and lets refreshPlaybackUi rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Play and pause are shown alternately by updatePlayPauseButtons; both are looked up lazily
     * because the control bar comes from a ViewStub that onCreate inflates.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toast for transient messages.
    private Toast toast = null;

    // Accent colors.
    private int accentColor = 0xdfffffff;
    /**
     * Color for inactive shuffle and repeat indicators; applyThemeColors sets it to the accent
     * blended with the toolbar theme, or to the accent itself when no toolbar theme attribute is
     * found.
     */
    private int secondaryColor = 0xdfffffff;

    // Service binding for play, pause, stop, etc.
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so onStart
     * does not bind a second time and onStop unbinds even when onServiceConnected has not run yet.
     */
    private boolean bindRequested = false;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding;
     * callers check it for null or go through isPlayingCurrentPlaylist, which does.
     */
    private AudioService audioService;

    // Broadcast receivers.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each start registers exactly one of each.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager.
    private LocalBroadcastManager localBroadcastManager;

    // App preferences.
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates one long-press menu entry and the matching handler in onContextItemSelected;
     * all start true and nothing in this class changes them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share action stays in the options menu; it is separate from
     * shareEnabled, which gates the per-track share entry.
     */
    private boolean shareOptionEnabled = true;

    // Cache service.
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop, so a running background pass ends at its next isCancelled
     * check and skips its redraw.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheApi;

    // Track info dialog.
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Dialog ids for showDialog: TRACK_INFO_DIALOG_ID is the info dialog, TRACK_INFO_WAIT_ID the
     * wait dialog whose preparation in onPrepareDialog starts the fetch.
     */
    private static final int TRACK_INFO_WAIT_ID = 3;
    /**
     * Content view of the info dialog, created in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, saved across recreation and reapplied
     * after layout in onPrepareDialog; reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; each section is hidden when its text is null or empty.
     * showTrackInfo fills title, stream info and description and clears artist, album and year.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. onCreate uses it to
     * load the stored list with a max age of 0 instead of one day, and onSaveInstanceState saves
     * it.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task; cancelled when the wait dialog is cancelled or the activity is
     * destroyed, and set to null by showTrackInfo and endFetch once the fetch ends.
     */
    InfoAsyncTask trackInfoTask;
    /**
     * URL for which isNewHtml returns false, so a live stream with this URL skips the metadata
     * download and shows its info at once with an empty result; restored in onCreate and saved in
     * onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    // Flag to determine if the list can change.
    private boolean playlistExpandable;

    // Toolbar refresh button.
    private boolean autoPlayOnStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * Refresh item of the options menu, or null before the menu is built or when the refresh
     * action was removed; startRefreshProgress falls back to startProgressWhenReady in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Parked progress request: set when progress must start before the menu exists, replayed in
     * onCreateOptionsMenu, and saved in the instance state so a recreation during an expand keeps
     * the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it becomes true only for expandable
     * lists and is restored from the saved state on recreation.
     */
    private boolean needRefreshAction;

    // Blinking of the current time while paused.
    private boolean titleVisible = false;

    // RecyclerView handling
    protected RecyclerView recyclerView;
    /**
     * saveListPosition and restoreListPosition use it to store and scroll back to the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Handler reference.
    private final Handler handler = new Handler();

    // Keep track of device rotation.
    private int lastRotation = -1;

    // Track index when auto-play is activated.
    private int autoPlayTrackIndex = -1;

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 means no swatch color, so the control bar background is changed only for a real color;
     * the accent colors are reapplied either way, and applyThemeColors treats an accent of -1 as a
     * request to read the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        // Set content background color.
        if (color != -1)
        {
            this.toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Dynamic service connection.
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs after bindService connects. It refreshes the controls first, then reconciles the
        // lists: if the service already holds a non-empty list that isSameAs ours, the service's
        // instance is adopted so its current track is kept; if the service has none, ours is
        // handed over. Only then are pending shortcut or play-on-start requests served, so
        // playTrack works on the reconciled list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;
            Audio528280.this.refreshPlaybackUi();

            // A paused service on this list blinks the current time, the same as the Paused
            // broadcast does in AudioServiceReceiver.
            if (audioService != null && Audio528280.this.isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                Audio528280.this.startTitleBlink();
            }

            // Assign playlist to the service.
            if (playlist != null && audioService != null)
            {
                // Use the service instance first or set it if it doesn't exist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is not the same list is left alone: ours is
                // neither adopted nor pushed, so the other list keeps playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Use the service instance -- it may have a song/position playing.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Update the list.
                        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter is pointed at the adopted instance so the rows show the
                            // same list object the service plays.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no list or an empty one, so ours becomes the service's list
                    // with start index 0 and auto start off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Check for an auto play shortcut.
                if (autoPlayTrackIndex >= 0)
                {
                    // A shortcut track wins over play-on-start, and both flags are cleared so a
                    // later reconnect does not play again. refreshList performs the same checks
                    // when the list arrives after the service; whichever runs first with both
                    // present consumes the flags.
                    Audio528280.this.playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                // Check for a play-on-start situation.
                else if (autoPlayOnStart)
                {
                    // Fresh start without a shortcut plays the first track.
                    Audio528280.this.playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // Restore indicators.
            Audio528280.this.updateShuffleIndicator(Audio528280.this.getShuffleMode());
            // The indicators read the stored preference first, so they show the saved modes even
            // before any list is known.
            Audio528280.this.updateRepeatIndicator(Audio528280.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    // Cache service connection.
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // When connected, points the cache service at the shared cache file and folds this
        // activity's own cache file into it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheBound = true;

            // The shared file is selected before the merge so the activity file's entries are
            // merged into it.
            audioCacheService.switchCurrentFile("audio_cache.dat");

            // Merge the activity's own cache file.
            audioCacheService.mergeAndDelete("Audio528280_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };

    // Blinks the current time display.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        // Each tick toggles the current-time view; titleVisible holds the state to apply next, so
        // starting from false the first tick hides the view and the second shows it.
        // stopTitleBlink forces the view visible but leaves titleVisible as it is.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (titleVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    // Playback seek bar.
    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service position once a second while it plays: it reposts itself on the seek
        // bar only while isPlaying is true, so it ends by itself after pause or stop, and it also
        // ends once onStop has cleared the seek bar.
        @Override
        public final void run()
        {
            // Sanity check.
            if (audioService != null)
            {
                // Get current position.
                if (seekBar != null)
                {
                    // Update seek bar.
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position; the time then reads 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        Audio528280.this.setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        Audio528280.this.setCurrentTime("0:00");
                    }

                    // The next run is scheduled on the seek bar's message queue, one second later.
                    if (audioService.isPlaying())
                    {
                        // Update again in a second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title, then the non-empty artist, album and year in parentheses,
     * comma-separated, then the URL for remote items, all wrapped in the listening_to template.
     * For example title T, no artist, album A and year Y give "T (A, Y)". An untitled item uses
     * its URL alone, and a null item yields the template around an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // present, so a bare title never gets an empty pair.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                else
                {
                    text = title;
                }

                // Remote items get their URL appended after a space.
                if (item.isRemote() )
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else
            {
                // No title: fall back to the URL, which is used here whether or not the item is
                // remote.
                String fileName = item.url;
                if (fileName != null && fileName.length() > 0)
                {
                    text = item.url;
                }
            }
        }

        // Fill template.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets up the views first, then restores saved state, reads the launch intent and finally
     * obtains the list. If the manager is idle, an expandable list is loaded from its stored file
     * and arrives by broadcast, while a fixed list is built at once from the resource arrays; if
     * the manager is busy, no request is sent and its pending broadcast delivers the list. Binding
     * the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get shared local broadcast manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title.
        this.setToolbarTitle(R.string.Audio528280_activity_title);

        // Inflate play controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of being given
            // the stub's inflated id, so later lookups by that id still find the control bar.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Capture button.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // Capture button.
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Get the recycler view and bind to the adapter.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes need not
        // relayout it.
        this.recyclerView.setHasFixedSize(true);

        // Set the layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Sanity check.
        if (appNameId == -1)
        {
            appNameId = AppUtils.getAppNameId(this);
        }

        // Local flags for the list decision below; gettingTrackInfo is true when a restored fetch
        // item shows the wait dialog was open.
        boolean gettingTrackInfo = false;
        boolean fromNotification = false;

        // Restore instance state.
        if (savedInstanceState != null)
        {
            // Track info state is restored before the list step so that step can see whether info
            // is showing or being fetched.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title goes back into the view at once; refreshPlaybackUi replaces it with
            // the service title only when the view was dropped or the text is the no_track string.
            if (statusText != null)
            {
                // Restore saved text
                this.setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check intent params.
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // -1 means no shortcut track. The shortcut track is taken on a fresh start only, so a
            // recreation after rotation does not play it again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playback on a fresh start unless opened from the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Check loading or expanding status.
        if(!Audio528280_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The type and file arrays decide between the two paths below: an expandable list goes
            // through the manager service, a fixed one is built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio528280_track_types, R.array.Audio528280_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;

                // Reload a stored playlist unless track info is showing or pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Builds the fixed list synchronously from the four resource arrays with the saved
                // shuffle and repeat modes; its key and class name are the same values
                // expandPlaylist uses, so both paths build comparable lists.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio528280/playlist_0";
                expander = expander.withTracks(this, R.array.Audio528280_track_files, R.array.Audio528280_track_titles, R.array.Audio528280_track_descriptions,
                        R.array.Audio528280_track_types);
                expander.mode = Playlist.PlaylistMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();

                // audioService is still null here because binding only starts in onStart, so
                // refreshList leaves the auto-play flags for onServiceConnected.
                this.refreshList();
            }
        }
        else
        {
            // The manager is busy and will deliver the list by broadcast; the flags are computed
            // only on a fresh start, while a recreation keeps the restored values.
            if(savedInstanceState == null)
            {
                // Initialize the needs flags.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio528280_track_types, R.array.Audio528280_track_files);

                // Starting from scratch, show the action bar options like refresh.
                needRefreshAction = playlistExpandable;
            }

            // An expand in progress restarts the spinner; the menu does not exist yet, so this
            // only parks the request in startProgressWhenReady.
            if(Audio528280_PlaylistManager.isExpanding(this))
            {
                // Make sure the refresh action is showing progress.
                startRefreshProgress();
            }
        }

        // Volume control settings.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad area.
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Initialize the accent colors.
        applyThemeColors(-1);
    }

    // Load the track list from a JSON file.
    private void loadPlaylist(long maxAge)
    {
        // Start service to load the stored playlist.
        Intent i = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.action.LOAD", null, this, Audio528280_PlaylistManager.class);
        // maxAge is in milliseconds: onCreate and onRestart pass 86400000, which is 24 × 60 × 60 ×
        // 1000, one day, and onCreate passes 0 while track info is showing or pending. The manager
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in PlaylistManagerReceiver.
        i.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", "Audio528280_playlist.json");
        i.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(i);
    }

    private void savePlaylist()
    {
        Intent i = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.action.SAVE", null, this, Audio528280_PlaylistManager.class);
        i.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", "Audio528280_playlist.json");
        // The list travels through the manager's static current-playlist slot, not through the
        // intent, so it is placed there before the service is started with only the file name.
        Audio528280_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(i);
    }

    /**
     * Receives a finished fetch. The task and item are cleared at once so a save or recreation
     * does not restart the fetch, and the dialog work is posted to the handler created with the
     * activity, so it runs on the activity's thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove "Getting Info" dialog.
                    Audio528280.this.removeDialog(Audio528280.TRACK_INFO_WAIT_ID);

                    // Compile Shoutcast info.
                    String shoutcastInfo;
                    // DownloadResult.empty() is compared by identity and stands for no stream
                    // metadata, as passed for a repeated live-stream request.
                    if (result != null && result != DownloadResult.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                        {
                            // Title and current song are separated by two line breaks, giving the
                            // item title, a blank line, then the song title.
                            Audio528280.this.trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
                        }
                        else
                        {
                            Audio528280.this.trackInfoTitle = item.title;
                        }
                        // streamStatus 0 selects the offline text and any other value the online
                        // text; current and unique listeners, peak, maximum and bitrate follow,
                        // one per line.
                        shoutcastInfo = Audio528280.this.getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                Audio528280.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak +
                                Audio528280.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak +
                                Audio528280.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak +
                                Audio528280.this.getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        Audio528280.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    Audio528280.this.trackInfoShoutcast = shoutcastInfo;
                    // Sections a stream result does not supply are cleared so values from an
                    // earlier track do not show.
                    Audio528280.this.trackInfoArtist = "";
                    Audio528280.this.trackInfoAlbum = "";
                    Audio528280.this.trackInfoYear = "";
                    Audio528280.this.trackInfoDescription = item.description;

                    // Reset scrolling position.
                    Audio528280.this.trackInfoScrollY = 0;

                    // Show the track info dialog and force refresh.
                    Audio528280.this.showingTrackInfo = true;
                    // showDialog reuses the dialog once created, and onPrepareDialog fills it from
                    // the fields set above each time.
                    Audio528280.this.showDialog(Audio528280.TRACK_INFO_DIALOG_ID);
                    Audio528280.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current icon with the accent color; other modes restore the shuffle
     * drawable with the secondary color. The colors come from applyThemeColors, so an indicator
     * updated before it runs uses the field defaults.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling the same object
     * at most once, then updates the indicator and stores the mode under PLAYLIST_MODE, which
     * getShuffleMode reads before anything else. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Set the mode for the playlist instance.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        // Get the service instance playlist.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            // Set the service instance mode.
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // isSameInstance stops one shared object from being shuffled twice; an equivalent
                // but separate list in the service gets its own shuffle.
                if (this.playlist == null || !servicePlaylist.isSameInstance(this.playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update UI.
        this.updateShuffleIndicator(mode);

        // Save mode.
        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Save shuffle mode to the preferences.
                editor.putString("PLAYLIST_MODE", mode.name());

                // Commit the edits.
                editor.commit();
            }
        }

        // Display message
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the accent color with their own drawables; OFF and any other
     * mode use the secondary color with the plain repeat drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told the new mode even when it plays another list, and the
     * activity's list gets the mode directly; the mode is stored under REPEAT_MODE and the
     * indicator updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Change the service repeat mode.
        if (this.audioService != null)
        {
            // Update the service.
            this.audioService.setRepeatMode(mode);
        }

        // Update the instance too.
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        // Update UI.
        this.updateRepeatIndicator(mode);

        // Save mode.
        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Save repeat mode to the preferences.
                editor.putString("REPEAT_MODE", mode.name());

                // Commit the edits.
                editor.commit();
            }
        }

        // Display message
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * Second step of setting a sound, run once WRITE_SETTINGS is available: it checks storage
     * write permission. If granted, the job starts at once and the pending fields are cleared;
     * otherwise the sound type doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set, and the position waits in
     * pendingPermissionPosition.
     */
    private void setTypeWithPermission(int type, int position)
    {
        this.pendingPermissionType = type;
        this.pendingPermissionPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // With a rationale, the confirm dialog's OK button sends the request; the cancel
                // button, back or an outside tap drops the pending action.
                this.showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int btn)
                    {
                        switch (btn)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio528280.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio528280.this.pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio528280.this.pendingPermissionType = Audio528280.this.PENDING_PERMISSION_NONE;
                                Audio528280.this.pendingPermissionPosition = -1;
                                break;

                            default:
                                // Canceled, do nothing.
                                Audio528280.this.pendingPermissionType = Audio528280.this.PENDING_PERMISSION_NONE;
                                Audio528280.this.pendingPermissionPosition = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio528280.this.pendingPermissionType = Audio528280.this.PENDING_PERMISSION_NONE;
                        Audio528280.this.pendingPermissionPosition = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission already granted.
            switch (type)
            {
                // Type codes 1, 2 and 3 mean ringtone, notification and alarm. The same numbers
                // are the context-menu group ids (onCreateItemMenu) and the permission
                // request codes (onRequestPermissionsResult), so all three places must change
                // together.
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The pending fields are cleared only on this granted path; the request paths keep
            // them for the later callback.
            this.pendingPermissionType = Audio528280.this.PENDING_PERMISSION_NONE;
            this.pendingPermissionPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and must switch on the button id; cancelListener covers
     * back or outside taps, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Yes/No.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * One Toast is kept and reused, so a new message replaces the text of the one on screen; null
     * or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Show the toast.
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Sanity check.
            if (this.toast != null)
            {
                // Render message and show it.
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Show/hide play/pause
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Switch UI to playing state
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // Pause shows only when the playing flag is set and the service plays this activity's
        // list; a service playing another list leaves play visible.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (showPause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Checks whether a cached file exists for the given file name.
    private boolean hasCachedFile(String fileName)
    {
        // False when the cache service is absent or the name is null or empty; otherwise true only
        // when the service's path for the name exists on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Apply the color swatch and other colors based on theme.
     *
     * @param themeColor Color of newly selected theme.
     */
    private void applyThemeColors(int themeColor)
    {
        // Sanity check.
        if (themeColor == -1)
        {
            // Get the toolbar theme.
            int themeResId = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
            // An input of -1 asks for the toolbar theme's foreground color; if the theme attribute
            // resolves to 0, accentColor keeps its previous value, starting from the field
            // default.
            if (themeResId != 0)
            {
                this.accentColor = ThemeUtils.foregroundColor(ThemeUtils.getThemedContext(Audio528280.this, themeResId));
            }
        }
        else
        {
            // Use the incoming color.
            this.accentColor = themeColor;
        }

        // Default secondary color to accent color.
        this.secondaryColor = this.accentColor;

        // Get secondary color.
        int themeResId = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
        // The secondary color is blended from the toolbar theme and the accent, so it changes
        // whenever the accent does.
        if (themeResId != 0)
        {
            this.secondaryColor = ThemeUtils.blend(ThemeUtils.getThemedContext(Audio528280.this, themeResId), this.accentColor);
        }

        // Accent color for play and pause buttons.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set play state text to accent color.
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }

        // Set the track controller colors.
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators take the secondary color here; updateShuffleIndicator and
        // updateRepeatIndicator later retint an active mode with the accent.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Handles the control bar buttons. Play hands the activity's list to the service and starts at
     * the list's current index; prev and next go through the service only while it plays this
     * list, and otherwise just move the list's current index and redraw, so the choice is kept for
     * the next play.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (this.audioService != null)
                    {
                        // Set the playlist.
                        audioService.setPlaylist(playlist);
                        // startIndex is reset and the list's current index, or 0 without a list,
                        // travels as TRACK_INDEX with player type 0, the same type sent in
                        // onStart.
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // isPlayingCurrentPlaylist has already checked audioService for null, so the
                    // service is used directly in this branch.
                    if (this.isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio528280.this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (this.playlist != null)
                        {
                            // previous and advance(MANUAL) move the current index without starting
                            // playback; the redraw shows the new selection.
                            this.playlist.previous();

                            // Refresh list.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (this.isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (this.playlist != null)
                        {
                            // Advance the playlist.
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                            // Refresh the list.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode mode = this.getShuffleMode();
                    // Any mode other than SEQUENTIAL counts as on, so the button always toggles
                    // between SHUFFLE and SEQUENTIAL.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        // Turning on.
                        String message = this.getString(R.string.audio_shuffle_is_on);
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                    }
                    else
                    {
                        // Turning off.
                        String message = this.getString(R.string.audio_shuffle_is_off);
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                    }
                }
                break;

                case R.id.indicator_repeat:
                {
                    // Get current repeat mode.
                    Playlist.RepeatMode mode = this.getRepeatMode();

                    // Advance to the next mode
                    switch (mode)
                    {
                        // Each press steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
                        // ALL_TRACKS back to OFF, each step announced by a toast.
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other row tap plays that row through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Sanity check index.
        if (position < 0)
        {
            return;
        }

        // Play the selected item.
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's current index, then plays the adapter's item at that position through the
     * service; the item only confirms that the position holds a track, and the intent carries just
     * the index. Without a connected service nothing plays, although the index has moved.
     */
    private void playTrack(int position)
    {
        // Advance the playlist if it exists.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // Get selected track.
        TrackAdapter adapter = (TrackAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null)
        {
            if (this.audioService != null)
            {
                // Update the service and play.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", position);
                startService(intent);

                // Force new title to be set.
                trackTitleView = null;

                // Bind service.
                if (!this.serviceBound)
                {
                    // Not bound yet: binding with the play intent connects, and onServiceConnected
                    // then refreshes the controls; trackTitleView was nulled above so the refresh
                    // takes the title from the service.
                    bindRequested = true;
                    bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Builds the long-press menu: the group id names the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track position, which
     * onContextItemSelected decodes. An invalid position gets no entries.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);

            if (item != null)
            {
                // Context menu.
                menu.setHeaderTitle(item.title);

                // Track info.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; hasPhoneRadio counts a missing telephony
            // manager as having one.
            if (this.ringtoneEnabled && this.hasPhoneRadio())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the menu item: the group selects the action and the item id is the track position.
     * An id of -1 carries no position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Check for bad position.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Get the group.
        int groupId = item.getGroupId();

        // Track info.
        if (groupId == 6)
        {
            // Group 6 only records the item and opens the wait dialog; onPrepareDialog for that
            // dialog starts the actual fetch.
            if (this.playlist != null)
            {
                // Get the item.
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem != null)
                {
                    // Capture pending track info item.
                    this.trackInfoItem = audioItem;

                    // Show the wait dialog.
                    this.showDialog(Audio528280.TRACK_INFO_WAIT_ID);
                }
            }
            return true;
        }

        // Handle various groups...
        switch (groupId)
        {
            case 1:
                // Set ringtone.
                if (this.ringtoneEnabled)
                {
                    // WRITE_SETTINGS comes first; when it is missing, requestWriteSettings stores
                    // type and position, and onActivityResult continues with setTypeWithPermission
                    // once access is granted.
                    if (this.canWriteSettings())
                    {
                        this.setTypeWithPermission(1, id);
                    }
                    else
                    {
                        this.requestWriteSettings(1, id);
                    }
                }
                break;

            case 2:
                // Set notification.
                if (this.notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setTypeWithPermission(2, id);
                    }
                    else
                    {
                        this.requestWriteSettings(2, id);
                    }
                }
                break;

            case 3:
                // Set alarm.
                if (this.alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setTypeWithPermission(3, id);
                    }
                    else
                    {
                        this.requestWriteSettings(3, id);
                    }
                }
                break;

            case 4:
                // Send with intent.
                if (shareEnabled)
                {
                    // Start intent.
                    Intent i = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // Create post from track info or item.
                            String text = describeTrack(audioItem);
                            // An empty description falls back to the listening_to template around
                            // the app name.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
                            }

                            // Create the intent for sharing.
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            // Bad track index.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Start the activity.
                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                break;

            default:
            {
                Intent i;
                // tracked marks actions that start playback or a download-and-play, so only those
                // reach the analytics calls at the end.
                boolean tracked = false;

                // Handle actions from item popups.
                switch (groupId)
                {
                    // Groups 11 to 19 are never added in onCreateItemMenu. In every group
                    // the menu item id is the track position, the same convention
                    // onCreateItemMenu uses.
                    case 14:
                    case 15:
                        this.playTrack(id);
                        tracked = true;
                        break;

                    // Pause and stop act only when this list is the one in the service and the
                    // position is its current track; otherwise the item is ignored.
                    case 16:
                        if (this.audioService != null && this.playlist != null)
                        {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                            {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoStart(false);
                                i = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                                this.startService(i);
                            }
                        }
                        break;

                    case 17:
                        if (this.audioService != null && this.playlist != null)
                        {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                            {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoStart(false);
                                i = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                                this.startService(i);
                            }
                        }
                        break;

                    // Restart from the beginning: the current track seeks to 0, and in both
                    // branches the cache service's integer for the item's URL is set to 0 when the
                    // service is present. The list redraws only when one of these happened.
                    case 18:
                        boolean updateList = false;
                        if (this.audioService != null && this.playlist != null)
                        {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                            {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoStart(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.setItemInt(this.playlist.urlAt(id), 0);
                                }
                                updateList = true;
                            }
                            else if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setItemInt(this.playlist.urlAt(id), 0);
                                updateList = true;
                            }
                        }
                        if (updateList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    // Downloads a cacheable, non-live item, directly through a connected cache
                    // service or by starting that service with a DOWNLOAD intent and autoplay off.
                    case 12:
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                            {
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.download(audioItem.url);
                                }
                                else
                                {
                                    i = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", audioItem.url);
                                    i.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY", false);
                                    this.startService(i);
                                }
                            }
                        }
                        break;

                    // Download and play afterwards: a PLAY intent for the audio service carries
                    // the track index, list id, manager prefix, title and a pending load intent
                    // for reloading the list, and is wrapped in a PendingIntent for the cache
                    // service to fire. Each PendingIntent takes a fresh code from
                    // RequestCodes.next() so it is not matched with an earlier one.
                    case 11:
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                            {
                                int pendingIntentRequestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;

                                // Build pending intent to come back and play the downloaded file.
                                Intent playIntent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                // Set the playlist manager prefix.
                                playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_MANAGER_PREFIX", Audio528280_PlaylistManager.getActionPrefix());

                                // Set the title if it is not empty.
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TITLE", title);
                                }

                                // Create a load intent to reload the playlist.
                                Intent loadIntent = Audio528280_PlaylistManager.createLoadIntent(this, "Audio528280_playlist.json");
                                playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                // Create the pending intent.
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);

                                // Make sure pending intent was created.
                                if (autoPlayIntent != null)
                                {
                                    if (this.audioCacheService != null)
                                    {
                                        this.audioCacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
                                    }
                                    else
                                    {
                                        // Create the service intent.
                                        i = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", audioItem.url);
                                        i.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY", true);
                                        i.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        this.startService(i);
                                    }
                                    tracked = true;
                                }
                                else
                                {
                                    // Report the failure.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Deletes the item's cached file, through a connected cache service or by a
                    // DELETE intent.
                    case 19:
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null)
                            {
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.deleteCachedFile(audioItem.url);
                                }
                                else
                                {
                                    i = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", audioItem.url);
                                    this.startService(i);
                                }
                            }
                        }
                        break;

                    // Cancelling a download needs a connected cache service; without one the item
                    // is ignored.
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null)
                            {
                                this.audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;

                    // Unknown groups go to the superclass and skip the analytics calls.
                    default:
                        return super.onContextItemSelected(item);
                }

                if (tracked)
                {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
        }

        // Handled.
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three types below.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Final step of setting a sound: checks that external storage is mounted, that the position is
     * valid, that the item is not a live stream and, for a ringtone, that the device has a phone
     * radio, then hands the item, the list's folder and the type to SetRingtoneService. Each
     * failure shows a toast instead.
     */
    private void startSetRingtone(int position, int type)
    {
        // Need external storage.
        if (!isExternalStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // Get the item
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null)
            {
                // Live streams are refused before the radio check, so a live stream on a
                // radio-less device reports the live-stream reason.
                if (item.source.isLiveStream())
                {
                    // Live stream. Cannot be set as ringtone, notification, or alarm.
                    Toast.makeText(Audio528280.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    // Device has no phone radio. Cannot be set as ringtone but can be set as notification or alarm.
                    Toast.makeText(Audio528280.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    // Create intent.
                    Intent intent = new Intent(Audio528280.this, SetRingtoneService.class);
                    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
            {
                // Bad track index.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state and is restored by onCreate.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    // Updates the seek bar, times, title and buttons from the service state.
    private void refreshPlaybackUi()
    {
        // Brings the control bar in line with the service. While the service plays this list the
        // bar is enabled, sized to the track and positioned, the progress loop starts if playing,
        // and drags seek. Otherwise everything resets to 0:00 and no_track, the blink stops and
        // the rows redraw. Nothing happens when the layout has no seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }

                    // -1 means no position yet, shown as 0:00 with the bar at its start.
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second loop; progressUpdater reposts itself while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Attached on each refresh; setting a new listener replaces the earlier one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // fromUser excludes the updates made by progressUpdater and the
                        // broadcasts, so only drags seek; the time label follows a drag even when
                        // the service plays another list.
                        if (fromUser && audioService != null)
                        {
                            if (Audio528280.this.isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            Audio528280.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Reached without a service or when it plays another list: the whole bar shows the
            // idle state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    /**
     * Stops only once the time view is known, and then forces it visible so the blink cannot leave
     * it hidden.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Passes a newly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Moves a freshly loaded list into the service without losing the service's track. Callers
        // have already put the new list in the playlist field. A service list that is not
        // isEqualTo that field and not isSameAs the new list leaves the service untouched; a null
        // service list means the new list is set directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Reset the random number generator.
                Playlist.isEnabled();
                // Equal lists skip the index step and only copy the play state.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Get the current service index.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index still points at its current item, say index 3, then
                    // 3 is applied to the new list as is; when it is -1 or points elsewhere, the
                    // current item is looked up in the new list, first as an item and then by its
                    // URL.
                    if (serviceIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        // Get the current item from the service.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // Set the stored index.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        // An index that is -1 or outside the new list leaves the new list's own
                        // index unchanged.
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Update the play state.
                newPlaylist.playerState = audioService.getState();
            }

            // Set the playlist in the service.
            audioService.setPlaylist(newPlaylist);
            // Start index 0 as everywhere a list is handed to the service.
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the scroll row and the list's current track and player state whenever the activity
     * leaves the foreground.
     */
    @Override
    public void onPause()
    {
        // Super.
        super.onPause();

        // Save the list position.
        this.saveListPosition();

        // Clear flag used to test for recreation vs retained instance.
        this.retainingInstance = false;
    }

    /**
     * Return from the system write-settings screen. When access is now granted and an action is
     * pending, continue with the storage permission step; otherwise drop the pending action. The
     * granted state is read from canWriteSettings rather than from resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (this.canWriteSettings())
                {
                    if (this.pendingPermissionType != PENDING_PERMISSION_NONE && this.pendingPermissionPosition != -1)
                    {
                        // Sanity check passed, so set type.
                        setTypeWithPermission(this.pendingPermissionType, this.pendingPermissionPosition);
                    }
                }
                else
                {
                    this.pendingPermissionType = PENDING_PERMISSION_NONE;
                    this.pendingPermissionPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels a running info fetch and drops the references to the fetch item and the service;
     * unbinding already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        // Stop "Getting Info" AsyncTask.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        // Clear references.
        trackInfoItem = null;

        // Clear target service.
        this.audioService = null;

        // Call super.
        super.onDestroy();
    }

    /**
     * Layout for this screen; onCreate expects it to hold the recycler, the music_controls stub
     * and the ad area.
     */
    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the toolbar menu, removing share or refresh when their flags are off. This is where
     * refreshMenuItem becomes available, so a spinner request parked earlier by
     * startRefreshProgress is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate our menu.
        MenuInflater menuInflater = this.getMenuInflater();

        // Create options menu.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Disable sharing if option disabled.
        if (this.shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Always show the share action.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Check playlist needs refreshing.
        if (this.needRefreshAction)
        {
            // Capture refresh menu item.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Restore a pending progress action.
            if (this.startProgressWhenReady)
            {
                this.startRefreshProgress();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them after the mode is set;
     * repeat items count as handled only when a list exists, and a click without one is left to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Default handled flag.
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // See what option was pressed.
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // Share prefers the service's current title, skipping the no_track text, and
                // appends the URL of a remote item; without a service track it describes the
                // list's current item, and failing both it uses the app name.
                String text = "";

                // Build intent.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    // Get currently playing track.
                    String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    // Append URL if track is shareable.
                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item1.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // Get selected track.
                    text = describeTrack(this.playlist.getCurrentItem());
                }

                // Create generic text if it doesn't exist yet.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                // Create the intent for sharing.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

                // Start the intent.
                this.startActivity(sharingIntent);

                // Handled.
                handled = true;
            }
            break;

            // The scroll row is saved before expanding so refreshList can restore it when the
            // expanded list arrives.
            case R.id.refresh:
            {
                // Save the position.
                this.saveListPosition();

                // Refresh the list.
                this.expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            // Always reports that there is no current track, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // Handled.
                handled = true;
                break;

            // Sends stop whether or not the service plays this list.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // Stop.
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. A base
     * list with the same key, modes and class name as onCreate's travels through the manager's
     * static slot, the arrays go as resource ids, and the spinner starts; PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio528280_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Get the playlist key and build.
        expander.key = "Audio528280/playlist_0";
        expander.mode = Playlist.PlaylistMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio528280_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528280_track_files);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528280_track_titles);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528280_track_descriptions);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528280_track_types);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", "Audio528280_playlist.json");
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service.
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Puts the current list into the adapter, creating the adapter on first use, restores the
     * saved scroll row, then serves pending auto-play. The flags are cleared once both a list and
     * a service were present, whether or not playback started. Nothing happens before onCreate has
     * found the recycler.
     */
    private void refreshList()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        // Set the list data.
        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as the adapter's row click and long-press menu listener.
            TrackAdapter adapter = new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio528280);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position.
        this.restoreListPosition();

        // Check for a current valid service.
        if (this.playlist != null && this.audioService != null)
        {
            // Check if play should switch to the new playlist.
            if (this.autoPlayTrackIndex >= 0)
            {
                // A shortcut track interrupts playback only while the service is stopped, or is
                // paused on a different playlist. It never interrupts a track that is actively
                // playing. The shortcut index is cleared either way.
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches))
                {
                    // Use play track, which switches and starts.
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else
            {
                // Nothing pending: return with autoPlayOnStart still false.
                if (!this.autoPlayOnStart)
                {
                    return;
                }
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches))
                {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // Private preferences holding PLAYLIST_MODE and REPEAT_MODE; the list position is kept
        // apart in the activity's own getPreferences file.
        return this.getSharedPreferences("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preference first, then the list, then the service, then OFF; loadRepeatMode returns null
     * only when no preferences object is returned, so the later fallbacks apply only then.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null)
        {
            // Try the playlist if it's valid.
            if (this.playlist != null)
            {
                mode = this.playlist.repeatMode;
            }
            // Try the service instance.
            else if (this.audioService != null)
            {
                mode = this.audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preference, list, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null)
        {
            // Try the playlist if it's valid.
            if (this.playlist != null)
            {
                mode = this.playlist.shuffleMode;
            }
            // Try the service instance.
            else if (this.audioService != null)
            {
                mode = this.audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key yields OFF; a stored string that is not a RepeatMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        // Set mode.
        Playlist.RepeatMode mode = null;

        // Check prefs.
        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null)
        {
            // Get the repeat mode from the preferences and convert it to enum.
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Set mode.
        Playlist.ShuffleMode mode = null;

        // Check prefs.
        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null)
        {
            // Get the shuffle mode from the preferences and convert it to enum.
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        // Check for existing position.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Get list position.
            int index = preferences.getInt("listIndex", 0);

            // Position to previous location.
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row plus, when a list exists, its player state name and
     * current index, in the activity's private preferences.
     */
    private void saveListPosition()
    {
        // Get the current position.
        if (layoutManager != null)
        {
            // Get first visible and set default to start of list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // row 0.
            if (index == -1)
            {
                index = 0;
            }

            // Get shared preferences.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Also save the playlist options.
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list isSameAs the activity's, whatever the playback state; the UI
     * uses it to ignore service activity for other lists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean matches = false;

        // Check if the audio service and playlist exist.
        if (this.audioService != null && this.playlist != null)
        {
            // Get the current service playlist.
            matches = this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return matches;
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // The permission only exists from Android 6.0 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First step when WRITE_SETTINGS is missing: stores the pending action, asks for confirmation
     * and, on OK, opens the system screen with REQUEST_WRITE_SETTINGS so onActivityResult can
     * resume; cancel or back drops the action.
     */
    private void requestWriteSettings(int type, int position)
    {
        // Store request.
        this.pendingPermissionType = type;
        this.pendingPermissionPosition = position;

        // Show confirmation.
        String message = getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int btn)
            {
                switch (btn)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects this app's page in the system write-settings
                        // screen.
                        i.setData(Uri.parse("package:com.velnevik.Gema.Takbir.Idul.Fitri.Offline"));
                        startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio528280.this.pendingPermissionType = Audio528280.this.PENDING_PERMISSION_NONE;
                        Audio528280.this.pendingPermissionPosition = -1;
                        break;

                    default:
                        // Canceled, do nothing.
                        Audio528280.this.pendingPermissionType = Audio528280.this.PENDING_PERMISSION_NONE;
                        Audio528280.this.pendingPermissionPosition = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener()
                              {
                                  @Override
                                  public final void onCancel(DialogInterface dialog)
                                  {
                                      Audio528280.this.pendingPermissionType = Audio528280.this.PENDING_PERMISSION_NONE;
                                      Audio528280.this.pendingPermissionPosition = -1;
                                  }
                              }
        );
    }

    /**
     * Defaults to true when no TelephonyManager is returned; otherwise false only for
     * PHONE_TYPE_NONE. The menu hides the ringtone entry and startSetRingtone refuses ringtones
     * when it is false.
     */
    private boolean hasPhoneRadio()
    {
        boolean hasPhoneRadio = true;

        // Manager will be null for devices that are not Android phones.
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            // Check the phone type.
            hasPhoneRadio = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneRadio;
    }

    // Check if external storage is mounted.
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as the progress indicator; before the menu exists,
     * the request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        // Attempt to refresh.
        if(this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            // Delay to the onCreateOptionsMenu call.
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when there is one and always clears the parked request, so a
     * finished expand does not restart the spinner when the menu is rebuilt.
     */
    private void stopRefreshProgress()
    {
        // Hide progress.
        if(this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio528280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the info dialog texts and scroll,
     * the refresh flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Capture the pending track info item.
        if(this.trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // Save data needed to load the track info view.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            // The scroll offset is saved only while the info dialog shows with its scroll view;
            // otherwise onCreate reads back 0.
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Save the current scrolling offset.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 are the sound types sent by setTypeWithPermission; a grant continues
     * with startSetRingtone for the stored position. An empty result array, as on cancellation,
     * counts as denied, and every outcome clears the pending action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set the ringtone for the selected item.
                    this.startSetRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set the notification sound for the selected item.
                    this.startSetRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set the alarm sound for the selected item.
                    this.startSetRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending permission flags;
        this.pendingPermissionType = PENDING_PERMISSION_NONE;
        this.pendingPermissionPosition = -1;
    }

    /**
     * Creates each managed dialog once; showDialog reuses it until removeDialog, while
     * onPrepareDialog runs on every showDialog to fill the info dialog or start the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                // Get a reference to the info dialog view.
                trackInfoView = LayoutInflater.from(Audio528280.this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState work on it directly.
                dialog = new AlertDialog.Builder(Audio528280.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button)
                                    {
                                        Audio528280.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio528280.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case TRACK_INFO_WAIT_ID:
            {
                // Display a modal "Please wait..." dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the wait dialog stops the fetch and forgets the item, so neither a
                // save nor a recreation resumes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Stop AsyncTask.
                        if (Audio528280.this.trackInfoTask != null)
                        {
                            Audio528280.this.trackInfoTask.cancel(true);
                            Audio528280.this.trackInfoTask = null;
                            Audio528280.this.trackInfoItem = null;

                            // Remove the dialog.
                            Audio528280.this.removeDialog(Audio528280.TRACK_INFO_WAIT_ID);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, shows each section only when its text is non-empty, with heading,
     * divider and text sharing one visibility, then restores the description scroll. For the wait
     * dialog, starts the fetch for trackInfoItem: live streams download stream metadata unless the
     * URL matches lastBadHtml, asset items read the bundled file, and others read their URL.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Display dialogs.
        switch (dialogId)
        {
            case TRACK_INFO_DIALOG_ID:
                // Set the track info.
                if (this.showingTrackInfo && this.trackInfoView != null)
                {
                    TextView textView;
                    int visibility;

                    // Track info title.
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, if available.
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(visibility);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(visibility);
                        }
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(visibility);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(visibility);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(visibility);
                        }
                    }

                    // Album, if available.
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(visibility);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(visibility);
                        }
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(visibility);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(visibility);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(visibility);
                        }
                    }

                    // Year, if available.
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(visibility);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(visibility);
                        }
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(visibility);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(visibility);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(visibility);
                        }
                    }

                    // Shoutcast info, if available.
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(visibility);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(visibility);
                        }
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(visibility);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(visibility);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(visibility);
                        }
                    }

                    // Track info description, if available.
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(visibility);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(visibility);
                        }
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(visibility);

                            // Restore scrolling the same offset.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling before layout would be limited by the old content
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(visibility);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(visibility);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(visibility);
                        }
                    }
                }
                break;

            case TRACK_INFO_WAIT_ID:
                // Get the pending item.
                final AudioItem item = this.trackInfoItem;
                // With no pending item an error runnable is posted instead of starting a fetch.
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        String url = item.url;
                        // A URL equal to lastBadHtml skips the network and shows the info at once
                        // with an empty result.
                        if (isNewHtml(url))
                        {
                            // Update reference.
                            this.trackInfoItem = item;

                            // Download the stream info.
                            Downloader downloader = new Downloader(new Audio528280_TrackDownloadListener(this, item));
                            trackInfoTask = downloader;

                            // Start execution and continue to onPostExecute.
                            downloader.execute(new String[] {url});
                        }
                        else
                        {
                            // Show the info immediately as a repeat request.
                            this.showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        // Update reference.
                        this.trackInfoItem = item;

                        // Set the listener.
                        Audio528280_TrackInfoLoadedListener downloadListener = new Audio528280_TrackInfoLoadedListener(this, item);

                        // Asset items read metadata from a descriptor for the bundled file; other
                        // items are read from their URL by UrlInfoTask.
                        if (item.isAsset())
                        {
                            // Create the asset metadata task.
                            AssetInfoTask assetInfoTask = new AssetInfoTask(downloadListener);
                            this.trackInfoTask = assetInfoTask;

                            // Start execution and continue to onPostExecute.
                            try
                            {
                                String trackFile = item.url;
                                String audioFolder = this.playlist.folder;
                                // Asset paths are relative to the list's folder when it has one:
                                // folder F and file a.mp3 open F/a.mp3.
                                if (audioFolder != null && !"".equals(audioFolder))
                                {
                                    trackFile = audioFolder + "/" + trackFile;
                                }

                                // Execute the task.
                                assetInfoTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(trackFile)});
                            }
                            catch (IOException ioe)
                            {
                                // Clear the state.
                                ioe.printStackTrace();
                                // openFd failed: clear the fetch state and show the item's own
                                // title and description.
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;

                                // Show the title and description alone.
                                if (this.handler != null)
                                {
                                    this.handler.post(new Audio528280_TrackInfoShowRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Create the Audio File Info task.
                            UrlInfoTask urlInfoTask = new UrlInfoTask(downloadListener);
                            this.trackInfoTask = urlInfoTask;

                            // Start execution and continue to onPostExecute.
                            urlInfoTask.execute(new String[] {item.url});
                        }
                    }
                }
                else
                {
                    // Display error.
                    if (this.handler != null)
                    {
                        this.handler.post(new Audio528280_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The fetch is over, so no task or item is left to save or fetch again.
     */
    void endFetch()
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * New track info opens at the top.
     */
    void scrollInfoToTop()
    {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops the dialog 2 built for earlier info, so the next showDialog(2) builds and fills it anew.
     */
    void dropInfoDialog()
    {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    private boolean isNewHtml(String url)
    {
        // False for null and for the URL in lastBadHtml; true for any other URL, including when
        // lastBadHtml is null.
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * On return to an expandable list, follows the manager's stored status: EXPANDED starts a new
     * expand, SAVED reloads the stored file with a one-day max age, and any other status leaves
     * the list alone.
     */
    @Override
    protected void onRestart()
    {
        // Call super.
        super.onRestart();

        // Check loading or expanding status.
        if (this.playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio528280_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio service with a START intent unless a bind is already pending, and registers
     * the three local receivers if absent; onStop undoes both. The controls are refreshed at once
     * from the last known service reference, and onServiceConnected refreshes them again.
     */
    @Override
    public void onStart()
    {
        // Call super.
        super.onStart();

        // Get player type.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start service so it is not NULL when we try and restore the seek bar.
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            // Player type 0 is the same value sent with play requests elsewhere in this class.
            Intent startIntent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio broadcast receiver.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        // Service-based set ringtone receiver.
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Service-based loading/expanding receiver.
        if(this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refresh the playback controls.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers, drops the cached title view and seek bar so
     * the next start looks them up again, and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist.
        if (this.playlistExpandable && !Audio528280_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }

        // Stop the cache sync task.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind the audio service.
        if (this.serviceBound || this.bindRequested)
        {
            // Unbinding also covers a bind that is still pending, since bindService registered the
            // connection when it was called.
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // Unregister receivers.
        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the activity's list, takes
     * the current shuffle and repeat modes, is synced into the service and shown; matched,
     * computed before the swap, is true when the service held no list or the old one, and then the
     * new list is also set in the service. A load is saved again and refreshes the controls, a
     * missing stored file starts an expand, and an expand or an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if the play service matches.
                boolean matched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get the shuffle and repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the stored playlist.
                Playlist storedPlaylist = Audio528280_PlaylistManager.getCurrentPlaylist();
                if(storedPlaylist != null)
                {
                    // The modes were read before the swap from the preferences or the old list, so
                    // the stored copy's own modes are overwritten.
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the service playlist.
                    syncServicePlaylist(playlist);

                    // Shown only after syncServicePlaylist, so the adapter gets the list with the
                    // service's current index already applied.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // Set the playlist in the service.
                    if(matched)
                    {
                        // Repeats the hand-over done inside syncServicePlaylist, setting the list
                        // in the service again when matched.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Build the intent and start the service.
                expandPlaylist();
            }
            else if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check if the play service matches.
                boolean matched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get the shuffle and repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the stored playlist.
                Playlist storedPlaylist = Audio528280_PlaylistManager.getCurrentPlaylist();
                if(storedPlaylist != null)
                {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the service playlist.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Set the playlist in the service.
                    if(matched)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Reset the refresh icon.
                stopRefreshProgress();
            }
            else if(!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528280.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Check status.
                String value = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS");
                // The status extra is a PlaylistStatus name; only ERROR_EXPANDING is acted on.
                if(value != null)
                {
                    // Convert status value.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    // Handle the expanding error.
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            // Expanding failed. Stop the refresh progress icon.
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reflects audio service broadcasts in the control bar, but only while the service plays this
     * activity's list. STATE_CHANGED drives the buttons, the blink and a row redraw;
     * POSITION_CHANGED moves the bar and time; NOW_PLAYING_TEXT_CHANGED sets the title, blank
     * while stopped unless the no_track text shows; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get intent action.
            String action = intent.getAction();

            // Only handle broadcasts for the current playlist.
            if (!Audio528280.this.isPlayingCurrentPlaylist())
            {
                return;
            }

            // Check for state change.
            if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.STATE_CHANGED".equals(action))
            {
                // Get new state.
                String state = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.STATE");
                intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be an exact PlaybackState name; a missing extra
                // throws NullPointerException and an unknown name IllegalArgumentException.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

                // Process state change.
                switch (playerState)
                {
                    case Stopped:
                        // Make sure the play bar is displayed properly.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        // Reset state to defaults.
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        Audio528280.this.setCurrentTime("0:00");

                        // Hide pause button and show play.
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // Clear the now playing track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            Audio528280.this.setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                        {
                            Audio528280.this.setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        Audio528280.this.setCurrentTime("0:00");
                        break;

                    // Playing re-reads duration and position through refreshPlaybackUi, which also
                    // restarts the progress loop, before the buttons switch.
                    case Playing:
                        // Hide play button then show pause.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Hide pause button then show play.
                        updatePlayPauseButtons(false);
                        // Paused starts the blink; Stopped, Preparing and Playing stop it.
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so those that depend on the playback state
                // are updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update seek bar position.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio528280.this.setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Set the track title.
                String nowPlayingText = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    // No "Now Playing" text.
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null) &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    // Reset text if it changed while the service is currently not playing.
                    nowPlayingText = "";
                }
                Audio528280.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // Show error.
                    Audio528280.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass over the activity's list that reconciles the cache service's records with
     * disk and playback. A flagged or DOWNLOADED entry keeps or gains its flag only while caching
     * is allowed and its file exists, otherwise loses the flag or drops to NONE; queued downloads
     * restart when allowed; PLAYING or STREAMING entries other than the current track become
     * STOPPED; the current track gets PLAYING, STREAMING or PAUSED. It returns whether anything
     * changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio528280 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changes = false;

            // Sanity check.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // allowDownloads decides whether cached files count as present, and allowPreloads
                // whether queued downloads are restarted.
                boolean allowDownloads = NetworkChecker.isCacheEnabled();
                boolean allowPreloads = NetworkChecker.isDownloadAllowed();

                // Check service state.
                if (activity.audioService != null)
                {
                    // Matched means the service plays this list; only then is any item treated as
                    // the current track.
                    boolean audioServiceMatched = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays some other playlist, every item is compared with
                    // AudioItem.empty(). The later `audioServiceMatched && currentTrack` test
                    // ensures no item is treated as the current track in that case.
                    AudioItem currentItem = audioServiceMatched ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;

                            // Check if this is the current item.
                            boolean currentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                // Get the cache item.
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Check the flag and fix the state if necessary.
                                if (cacheItem.flagged)
                                {
                                    // The flag is cleared unless caching is allowed and the file
                                    // exists; a flagged entry whose file was deleted loses its
                                    // flag but keeps its state.
                                    if (!(allowDownloads && activity.hasCachedFile(cacheItem.fileName)))
                                    {
                                        // File removed. Clear flag.
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changes = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (allowDownloads && activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        // Update cache to set the flag.
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        // File removed. Clear the state.
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    // changes is set even when the flag is only confirmed, so any
                                    // DOWNLOADED entry leads to a redraw.
                                    changes = true;
                                }

                                // Get the state.
                                CacheItem.CacheState state = cacheItem.state;

                                if (allowPreloads && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Restart a queued download.
                                    if (item.isCacheable() && !item.source.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!audioServiceMatched || !currentTrack))
                                {
                                    // Playback stopped, change to stopped state.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // Update playing file.
                            if (audioServiceMatched && currentTrack)
                            {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused: the current track's record is
                                    // left as it is and nothing is marked as changed.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, playState);
                                changes = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the flag and DOWNLOADED checks run; no play states
                    // are touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                // Get the cache item.
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Check the flag and fix the state if necessary.
                                if (cacheItem.flagged)
                                {
                                    if (allowDownloads && activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        // Flag confirmed: nothing changed, so the changes mark is
                                        // skipped.
                                        continue;
                                    }

                                    // Clear saved flag.
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (allowDownloads && activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        // Update cache to set the flag.
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        // File removed. Clear the state.
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changes = true;
                            }
                        }
                    }
                }
            }

            return changes;
        }

        @Override
        protected final void onPostExecute(Object data)
        {
            // Refresh the list icon changes.
            boolean refresh = (Boolean)data;
            // Nothing is redrawn after cancellation or when the pass changed nothing.
            if (!this.isCancelled() && refresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs before each display of the menu and checks the shuffle and repeat submenu items that
     * match the stored modes; any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off
     * item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update shuffle menu item.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            // Check the submenu item that matches the mode.
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem targetItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                // Check the target.
                if (targetItem != null)
                {
                    targetItem.setChecked(true);
                }
            }
        }

        // Update repeat menu item.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            // Check the submenu item that matches the mode.
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null)
            {
                // Get the target
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int targetId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem targetItem = submenu.findItem(targetId);

                // Check the target.
                if (targetItem != null)
                {
                    targetItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
