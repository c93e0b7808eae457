/*
 * Runs a playlist screen for audio tracks. It binds to AudioService for playback and mirrors the
 * service's local broadcasts into a RecyclerView of tracks and a control bar with seek bar,
 * play/pause, previous/next, shuffle and repeat. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved as JSON by
 * Audio528268_PlaylistManager, which hands each result back through its static last-playlist slot
 * plus a broadcast. Shuffle and repeat modes are kept in shared preferences and pushed to both the
 * screen's list and the service. Context menu actions do several things: set a track as ringtone,
 * notification or alarm sound after permission checks, share it, show a track info dialog filled
 * by background tasks, or drive AudioCacheService downloads. Binding and receiver registration
 * happen in onStart and are undone in onStop.
 */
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

public class Audio528268 extends AndromoActivity
        implements View.OnClickListener, TrackAdapter.OnItemClickListener, TrackAdapter.OnItemContextMenuListener {

    /**
     * Context menu group ids. onCreateItemMenu adds each entry with one of these as its group and
     * the row index as its item id. onContextItemSelected switches on the group to choose the
     * action and reads the index back from the item id.
     */
    private static final int CTXM_RINGTONE_GROUP = 1;
    private static final int CTXM_NOTIFICATION_GROUP = 2;
    private static final int CTXM_ALARM_GROUP = 3;
    private static final int CTXM_SHARE_GROUP = 4;
    private static final int CTXM_TRACK_INFO_GROUP = 6;

    /**
     * Group that cancels a running cache download of the chosen track; onContextItemSelected acts
     * on it only while a cache service is bound.
     */
    private static final int CTXM_CANCEL_DOWNLOAD_GROUP = 13;

    /**
     * Ids of the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills or
     * starts them each time showDialog is called.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;

    /**
     * Static, so one checker serves every instance of this activity in the process;
     * isParentReachable asks it about the parent screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a stop or a new
     * now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * True while the track info dialog should be visible. The dialog's OK button and cancel clear
     * it, onSaveInstanceState stores it, and onCreate uses it to drop the saved-playlist age limit
     * to 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's description. It is read from the live view when
     * state is saved and reapplied by a posted scrollTo in onPrepareDialog; a new fetch resets it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog, filled in by showTrackInfo and saved with the instance
     * state so a recreated dialog shows the same content. A null or empty value hides that whole
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Content view of the info dialog, inflated in onCreateDialog and searched by id in
     * onPrepareDialog and onSaveInstanceState; null until the dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when the result dialog is shown or the fetch is cancelled. It is parcelled into saved state
     * so a recreated activity can prepare the progress dialog for the same track.
     */
    AudioItem gettingTrackItem;
    /**
     * Background task fetching track info, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it; showTrackInfoDialog sets it back to null.
     */
    InfoAsyncTask trackInfoTask;
    /**
     * URL of the last live stream whose status page failed to download. isNewHtml compares against
     * it so that stream is not fetched again, and it is saved across recreation. volatile makes a
     * write from another thread visible to readers.
     */
    volatile String lastBad7Html;

    /**
     * Color from onToolbarSwatchReady, used as the control bar background; a swatch color of -1
     * leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both take the manager's last
     * playlist, give it the current repeat and shuffle modes, sync it to the service through
     * mergePlaylist and rebind the list. LOADED also asks for a save and refreshes the player.
     * NOT_LOADED falls back to an expand request, and EXPANDED or an ERROR_EXPANDING status stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list, before playlist is replaced: true when the
                // service has no list or holds one that isSameAs this screen's.
                boolean extendAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Read before the swap, so the new list carries the modes now in effect rather
                // than its own.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The new list is taken from the manager's static slot, not from the intent; a
                // null slot leaves the screen untouched.
                Playlist newPlaylist = Audio528268_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service with the new list; mergePlaylist keeps the index of a
                    // track that is already playing.
                    mergePlaylist(playlist);

                    // Rebinds the adapter, restores the scroll position and may start autoplay or
                    // the initial track.
                    refreshList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Sends the list just loaded back through the manager's SAVE action.
                    requestPlaylistSave();

                    // Hands the list to the service again only when it had none or held this
                    // screen's list, resetting startIndex to 0.
                    if (extendAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A paused player of this list makes the time label blink, the same check
                    // onServiceConnected makes.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was loaded, so the playlist is rebuilt with an expand request,
                // which also shows the refresh spinner.
                expandPlaylist();
            }
            else if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean extendAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio528268_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (extendAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion has ended, with or without a new list, so the spinner stops.
                hideRefreshItem();
            }
            else if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name that is not one.
                String status = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion failure matters here: it stops the refresh spinner, as
                        // a successful EXPANDED does.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
     * branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver whose onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Mirrors AudioService broadcasts into the control bar, but only while the service holds this
     * screen's list. Broadcasts about other lists return at the first check, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // A state change updates title, buttons, seek bar and blinking, then redraws every row
            // of the list.
            if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.STATE");
                intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the position to 0:00 for the
                    // track about to play, and takes the title from the service.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // On stop the seek bar resets and the title is blanked, unless statusText is
                    // null or already the no_track text.
                    case Stopped: {
                        resetSeekBar();
                        updateControls(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updateControls(true);
                        stopBlink();
                        break;
                    }
                    // Pause shows the play button and starts the blinking time label that
                    // Preparing and Playing stop.
                    case Paused: {
                        updateControls(false);
                        startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same unit as the seek bar's max, which refreshPlayerUi
                // sets from getDuration; without a seek bar the broadcast is ignored.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    setTrackTitle(getString(R.string.no_track));
                }
                else {
                    // While the service is stopped, a new text is replaced by empty unless the
                    // title currently shows no_track. For example, statusText "Error" with state
                    // Stopped gives an empty title.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
            }
            else if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * String resource id of the app name, looked up once in onCreate and used for the fallback
     * share text.
     */
    int appNameId = -1;
    /**
     * Sound type waiting on a permission, 1 ringtone, 2 notification, 3 alarm, as mapped in
     * requestWriteAndSet, and the track index it applies to. -1 means nothing is pending. They
     * outlive the dialogs and the settings screen so onActivityResult or
     * onRequestPermissionsResult can finish the request.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * List shown on screen. After onServiceConnected it may be the same instance the service
     * holds, or a separate list that isSameAs compares with the service's.
     */
    private Playlist playlist;
    private AudioCacheApi cacheBinding;
    /**
     * Bound playback service, set in onServiceConnected and cleared only in onDestroy; nearly
     * every UI path checks it for null.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, cache actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private Toast toast = null;
    /**
     * Starting values until applyTheme runs in onCreate. primaryColor tints playback controls and
     * active indicators, iconColor inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. onStart binds
     * only when neither flag is set, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Gate each context menu entry and the toolbar share item. They are private, start true and
     * nothing in this class changes them.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareMenu = true;

    /**
     * Views found lazily with findViewById and kept; onStop drops titleView and seekBar so they
     * are looked up again after a restart.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Visibility the blink runnable applies next to the current time label; it flips on every
     * tick.
     */
    private boolean labelVisible = false;
    /**
     * Handler created with the activity on the main thread, used to defer dialog changes out of
     * onPrepareDialog and task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Whether the track arrays must go through the playlist manager. It is restored from saved
     * state, so a recreated activity rechecks the resources only when no load is running.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not opened from the notification. The first time list and service
     * meet, track 0 may be played and the flag is cleared so it happens once.
     */
    private boolean initialLoad;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu replays the
     * request once refreshItem is found.
     */
    private boolean progressWhenReady;

    /**
     * Track index from the AutoPlayTrack extra on a fresh launch. It is played once both list and
     * service are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Background cache sync; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    // toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks that come before the label has been looked up do nothing, and the flag does
            // not flip.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run reposts itself only if the service
     * is still playing, so a pause or stop ends the loop. A position of -1 is passed to the seek
     * bar as it is and shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;

    /**
     * Receives the bind started in onStart or playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder b) {
            // The service comes from the binder's serviceRef; audioService may still end up null,
            // which each step below checks.
            LocalBinder binder = (LocalBinder) b;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles the lists. An empty service takes this screen's list. A service holding
            // an equivalent list keeps its instance, which becomes the screen's list and the
            // adapter's, so index and modes are shared. A different non-empty list stays unless
            // the autoplay step below calls playTrack, which replaces it.
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(otherPlaylist)) {
                    playlist = otherPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }
                // Autoplay from the launch intent wins over the initial play of track 0; both
                // clear initialLoad so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialLoad = false;
                }
                else if (initialLoad) {
                    playTrack(0);
                    initialLoad = false;
                }
            }

            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Every cache action checks cacheService before using it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder b) {
            LocalBinder binder = (LocalBinder) b;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Points the service at audio_cache.dat, then calls mergeAndDelete with this screen's
            // Audio528268_cache.dat.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio528268_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Builds the share line. The title is followed by album, artist and year, the ones present
     * joined by ", " in parentheses, then the URL for remote items, all passed to the listening_to
     * string. Example: title "Song", artist "Choir", no album or year gives "Song (Choir)"; if
     * remote, " " plus the url follows.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    }
                    else {
                        if (hasArtist) {
                            trackTitle += trackArtist;
                            if (hasYear) {
                                trackTitle = trackTitle + ", " + trackYear;
                            }
                        }
                        else if (hasYear) {
                            trackTitle += trackYear;
                        }
                    }

                    trackTitle += ")";
                }

                // Remote items get their URL after a space, so shared text points to the stream.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += ' ';
                    }
                    trackTitle += item.url;
                }

                text = trackTitle;
            }
            else {
                // Without a title the URL alone is used; if that is also empty, an empty string
                // goes into listening_to.
                trackTitle = item.url;
                if (trackTitle != null && trackTitle.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after the write-settings check. With storage permission it
     * calls setAsSound right away. Otherwise it asks for WRITE_EXTERNAL_STORAGE, using the type as
     * request code so onRequestPermissionsResult can map 1, 2 or 3 back to a RingtoneManager type.
     * The pending fields carry the index across that request.
     */
    private void requestWriteAndSet(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        boolean permissionGranted = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            // When the system wants a rationale, a dialog explains first. Only OK goes on to the
            // request; cancel, back or any other button clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case Dialog.BUTTON_NEGATIVE: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                    case Dialog.BUTTON_POSITIVE: {
                                        // pendingType was set from type at the top, so the request
                                        // code is still the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio528268.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission already held: the codes map straight to RingtoneManager types, and the
            // pending state is cleared because nothing is waiting. A type outside 1 to 3 does
            // nothing.
            switch (type) {
                case 1: {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: { break; }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Starts the manager's LOAD action for Audio528268_playlist.json, passing maxAgeMillis in
     * milliseconds. onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.action.LOAD", null, this, Audio528268_PlaylistManager.class);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", "Audio528268_playlist.json");
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and an optional stream status result. Artist, album and
     * year are always reset to empty, so those sections stay hidden, and the description always
     * comes from the item.
     */
    private void showTrackInfo(AudioItem item, DownloadResult result) {
        // The test compares references with the object empty() returns. A real result puts the
        // stream's song title under the item title after a blank line, and builds a status block:
        // online or offline, current and unique listeners, peak, max and bitrate, one per line.
        if (result != null && result != DownloadResult.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0) ?
                    item.title + nl + nl + result.getSongTitle() :
                    item.title;
            // A streamStatus of 0 selects the offline string; any other value selects online.
            trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    nl +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    nl +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    nl +
                    getString(R.string.metadata_max_listeners, result.maxListeners) +
                    nl +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a track info fetch. Task and pending item are cleared at once. The swap from the
     * progress dialog to the info dialog is posted to the handler, so a call made while
     * onPrepareDialog runs does not change dialogs in the middle of preparing.
     */
    private void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DLG_GETTING_TRACK_INFO);

                                 showTrackInfo(item, result);

                                 // A new result opens the description scrolled to the top.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DLG_TRACK_INFO);
                                 isNewHtml(item.url);
                             }
                         }
            );
        }
    }

    /**
     * SHUFFLE tints the indicator with the primary color; SEQUENTIAL and any other mode reset the
     * icon and use the muted iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's list, to the service's list and to preferences.
     * SHUFFLE reorders each list, but when both are the same instance it is shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // isSameInstance guards the second shuffle: the shared list was already shuffled
            // above, and a second shuffle would reorder it again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !serviceList.isSameInstance(this.playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // persist
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which savedShuffleMode reads back; commit writes
                // before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu changes pass null and show no toast; button taps pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon. ONE_TRACK and ALL_TRACKS use the primary color and OFF
     * uses the muted iconColor, so the icon and tint together show which of the three modes is on.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service through its setRepeatMode, to the local list as a field,
     * and into preferences under REPEAT_MODE for savedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // set repeat mode flag
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // persist
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so it must switch on the button id. Back or a touch
     * outside reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesButtonHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, yesButtonHandler)
                                        .setNegativeButton(android.R.string.cancel, yesButtonHandler)
                                        .setOnCancelListener(cancelHandler)
                                        .create();
        dialog.show();
    }

    /**
     * Request code 50 comes from the write-settings screen that requestWriteSettings opens.
     * resultCode is not read: the permission is checked again with canWriteSettings. If granted,
     * the pending request continues into requestWriteAndSet; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestWriteAndSet(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles taps on the control bar buttons registered in onCreate; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play gives the service this screen's list, replacing whatever it held, and
                // starts it at the list's current index, or 0 without a list.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Pause and stop reach the service only through startService intents; without a
                // bound service these taps do nothing.
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // While the service plays this list, previous is sent to the service. Otherwise
                // only the local current index moves and rows redraw, without starting playback.
                case R.id.prev: {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Next mirrors previous, moving the local index with the MANUAL advance reason
                // when the service is not playing this list.
                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Shuffle toggles: SEQUENTIAL turns it on, and any other mode turns it off.
                case R.id.indicator_shuffle: {
                    switch (currentShuffleMode()) {
                        case SEQUENTIAL: {
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                            break;
                        }
                        default: {
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                            break;
                        }
                    }
                    break;
                }
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat: {
                    switch (currentRepeatMode()) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds the controls and restores dialog and status state. Then it either waits on a load the
     * manager reports in progress, asks the manager to load the saved list, or builds the list at
     * once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this;

        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        Intent intent = getIntent();

        setToolbarTitle(R.string.Audio528268_activity_title);

        // The control bar is inflated from a ViewStub. 0xffffffff is -1 as an int, the value of
        // View.NO_ID, so the inflated layout keeps its own root id.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(0xffffffff);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        // trackInfoPending becomes true when a dialog was showing or a fetch was in flight. Either
        // case passes 0 instead of 86400000 as the load's max age below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The saved failing stream URL keeps a recreated activity from fetching that status
            // page again.
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A fetch in flight is restored, so preparing the progress dialog again starts the
            // fetch for the same track.
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Showing the saved text again keeps an error or now-playing line across recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch, so recreation does not play it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the notification leaves current playback alone instead of starting track
        // 0.
        initialLoad = (savedInstanceState == null && !fromNotification);

        // While the manager reports loading, nothing new is requested; the receivers registered in
        // onStart handle its broadcasts.
        if (Audio528268_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes expandability here; after recreation the restored
                // flags stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio528268_track_types, R.array.Audio528268_track_files);
                needRefresh = playlistExpandable;
            }

            // Showing the spinner now only sets progressWhenReady, because the menu and
            // refreshItem do not exist yet.
            if (Audio528268_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio528268_track_types, R.array.Audio528268_track_files);

            if (playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours. The limit drops to 0 while track info is showing or
                // pending.
                long maxAgeMillis =
                        (!showingTrackInfo && !trackInfoPending) ?
                                86400000L :
                                0L;
                // load the saved playlist unless it is older than maxAgeMillis
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // connect the playlist to the view
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key that expandPlaylist uses, so both paths describe the same list.
                expander.key = "Audio528268/playlist_2";
                expander = expander.withTracks(this,
                                    R.array.Audio528268_track_files,
                                    R.array.Audio528268_track_titles,
                                    R.array.Audio528268_track_descriptions,
                                    R.array.Audio528268_track_types);
                // Non-expandable lists are built synchronously with the current modes and shown at
                // once, with no manager round trip and no refresh item.
                expander.mode = Playlist.PlaylistMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.className = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyTheme to derive the primary color from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Builds each managed dialog when it is first shown or after removeDialog; the content is
     * filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DLG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Closing with OK or cancel clears showingTrackInfo, so
                                        // the dialog is not treated as open after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DLG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // and prepares it anew. Without a task in flight, cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share item is pinned to the action bar or removed. The refresh item is kept only when
     * needRefresh and stored in refreshItem so showRefreshItem can expand it; a spinner requested
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Negative indexes from the adapter are ignored; any other row starts that track.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row index as its item id and the action as its group id. An invalid
     * index adds nothing. The ringtone entry appears only when supportsRingtone reports a phone
     * radio.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CTXM_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone && supportsRingtone()) {
                menu.add(CTXM_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(CTXM_NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(CTXM_ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(CTXM_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the track index taken from the item id. An item id of -1 or
     * an unknown group goes to the base class, whose answer is returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int index = item.getItemId();
        if (index != -1) {
            int type = item.getGroupId();
            switch (type) {
                // Stores the track and shows the progress dialog; onPrepareDialog then starts the
                // actual fetch.
                case CTXM_TRACK_INFO_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Writing system settings is checked first. With that permission it goes on to the
                // storage check; without it, the user is sent to the settings screen and the
                // request continues in onActivityResult. Notification and alarm below follow the
                // same path with types 2 and 3.
                case CTXM_RINGTONE_GROUP: {
                    if (showRingtone) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(1, index);
                        }
                        else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case CTXM_NOTIFICATION_GROUP: {
                    if (showNotification) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(2, index);
                        }
                        else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case CTXM_ALARM_GROUP: {
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(3, index);
                        }
                        else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }
                // Share builds text from the chosen track with getNowPlayingText and falls back to
                // the app name; a missing list or item shows an error toast instead.
                case CTXM_SHARE_GROUP: {
                    if (showShare) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String shareMessage = getNowPlayingText(shareItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Group 11 downloads a cacheable, non-live track and plays it afterwards. The PLAY
                // intent carries the index, player type, playlist id, manager prefix, title, and a
                // PendingIntent for the manager's load of Audio528268_playlist.json. It is wrapped
                // in a PendingIntent and passed to the download.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(), so it is not matched with, and does not
                            // replace, an earlier one built from an equal intent.
                            int playPendingIntentRequestCode = RequestCodes.next();

                            // setup initial intent to play selected track after caching
                            Intent playIntent =
                                    new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.audio.action.PLAY", null, this, AudioService.class)
                                            .putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", index)
                                            .putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_MANAGER_PREFIX", Audio528268_PlaylistManager.getActionPrefix());
                            String trackTitle = audioItem.title;
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TITLE", trackTitle);
                            }

                            Intent playlistIntent = Audio528268_PlaylistManager.createLoadIntent(this, "Audio528268_playlist.json");
                            PendingIntent playlistLoadPendingIntent =
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                            playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, playPendingIntentRequestCode, playIntent, 0);

                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same autoplay data starts AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                                }
                                else {
                                    Intent downloadIntent =
                                            (new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class))
                                                    .putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", audioItem.url)
                                                    .putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY", true)
                                                    .putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the track, the same as a row tap.
                case 14:
                case 15: {
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Group 12 starts a plain download without autoplay, again only for cacheable,
                // non-live tracks.
                case 12: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", downloadItem.url);
                                intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case CTXM_CANCEL_DOWNLOAD_GROUP: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem downloadItem = playlist.getItem(index);
                            if (downloadItem != null) {
                                cacheService.cancelDownload(downloadItem.url);
                            }
                        }
                    }
                    break;
                }
                // Group 16 sends the service's pause action through startService.
                case 16: {
                    if (audioService != null) {
                        // Acts only when the service holds this list and the index is its current track.
                        // trackIndex is reset and autostart is turned off first.
                        boolean trackIsPlayable =
                                (playlist != null) &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                        if (trackIsPlayable) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Group 17 applies the same checks as group 16 but sends the stop action.
                case 17: {
                    if (audioService != null) {
                        boolean trackIsPlayable =
                                (playlist != null) &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                        if (trackIsPlayable) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Group 18 rewinds. If this list's current track is the chosen one, the service
                // seeks to 0. With a bound cache service, the track's stored integer is set to 0.
                // Rows redraw if either happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean trackIsPlayable =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                        if (trackIsPlayable) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                        }
                        boolean updateList = trackIsPlayable;
                        if (cacheService != null) {
                            cacheService.setItemInt(playlist.urlAt(index), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the track's cached file, directly or through a DELETE intent to
                // AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Returns true for items fully handled here; everything else falls to the base class. The
     * shuffle items leave handled false, so the base class also sees them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent;

        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // goto_current_track only shows a no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Without a playlist the repeat items do nothing here and are passed on to the base
            // class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // remember the list position and start expanding the playlist again
                saveListPosition();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Share prefers what the service holds: its title unless that is no_track, then the
            // URL of a remote item. With no track it describes the list's current item. If both
            // give nothing, the text names the app.
            case R.id.share: {
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += ' ';
                        }
                        shareMessage += currentItem.url;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and current track on every pause, so restoreListPosition finds them on
     * the next refreshList.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the saved texts into
     * the view and hides the heading, divider and text of any empty section. For the progress
     * dialog it starts the fetch that suits the track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DLG_TRACK_INFO: {
                // With showingTrackInfo false or no view, the dialog content is left as it was.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Each of the five sections uses a heading, line and text trio that is shown
                    // or hidden as one; artist, album and year are empty after showTrackInfo, so
                    // those three stay hidden.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved scroll is posted so it runs after layout; a scrollTo
                            // before the text is measured would be clamped to the top.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DLG_GETTING_TRACK_INFO: {
                // Three fetch paths: a live stream's status page through Downloader, a bundled
                // asset through AssetInfoTask, or a remote file through UrlInfoTask. Each ends in
                // showTrackInfoDialog.
                final AudioItem getting = gettingTrackItem;
                if (getting != null) {
                    if (getting.source.isLiveStream()) {
                        String html = getting.url;
                        // A stream whose page failed last time skips the download and shows the
                        // dialog with an empty result.
                        if (isNewHtml(html)) {
                            gettingTrackItem = getting;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfoDialog(getting, result);
                                }

                                @Override
                                public void onDownloadError(String url, int code) {
                                    // remember a stream whose status page could not be read
                                    lastBad7Html = getting.url;
                                }
                            };

                            // Kept in trackInfoTask so the progress dialog's cancel can stop it.
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{ html });
                        }
                        else {
                            showTrackInfoDialog(getting, DownloadResult.empty());
                        }
                    }
                    else {
                        this.gettingTrackItem = getting;
                        // The TrackInfo passed back is not read; non-stream dialogs show only the
                        // item's title and description.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfoDialog(getting, null);
                            }
                        };

                        if (getting.isAsset()) {

                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String assetFilename = getting.url;
                                // Assets live under the playlist folder when it has one. For
                                // example, folder "audio" and url "a.mp3" open "audio/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetFilename) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.gettingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         showTrackInfoDialog(getting, DownloadResult.empty());
                                                     }
                                                 }
                                    );
                                }
                            }
                        }
                        else {
                            UrlInfoTask remoteTask = new UrlInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{ getting.url });
                        }
                    }
                }
                else {
                    // With no item to fetch, for example after a cancel, the progress dialog is
                    // removed on a later handler turn rather than in the middle of preparing.
                    if (handler != null) {
                        handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DLG_GETTING_TRACK_INFO);
                             }
                         }
                        );
                    }
                }
                break;
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleModeItem = subMenu.findItem(
                        (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                // Starts at the OFF entry so a mode the switch does not list still checks an item.
                int menuId = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case OFF: {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                }
                MenuItem repeatModeItem = subMenu.findItem(menuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the failing stream URL, dialog texts
     * and scroll, menu flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is read from the dialog view, so a recreated dialog
                // reopens at the same place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the playback service and registers three local receivers. Each
     * receiver is created only while its field is null, so it is never registered twice; onStop
     * undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither a connection nor a pending bind exists. BIND_AUTO_CREATE creates
        // the service if needed, and the result arrives in serviceConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the controls now. With no service bound yet this shows the idle state until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager reports a save running, stops the cache sync,
     * unbinds, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio528268_PlaylistManager.isSaving(this)) {
            requestPlaylistSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if not yet connected, and resets both flags
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These two views are looked up again after restart by setTrackTitle and refreshPlayerUi.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1 to 3 are the sound types from requestWriteAndSet. A grant sets the pending
     * track as that sound, and a denial does nothing. Pending state is cleared in every case,
     * including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 1: {
                // An empty result array counts as denied.
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (granted) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (granted) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (granted) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbar color of -1 leaves the control bar background as it is. otherColor goes to
     * applyTheme, where -1 means derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int otherColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(otherColor);
    }

    /**
     * Returning to an expandable list syncs with the manager's stored status: EXPANDED expands
     * again, SAVED reloads with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio528268_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528268_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Records that the activity is retaining an instance for a configuration change; onPause
     * clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Preferences under one fixed name rather than per activity, holding the shuffle and repeat
     * modes read by savedShuffleMode and savedRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True unless the phone type is NONE; a missing TelephonyManager counts as supported.
     */
    private boolean supportsRingtone() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; setAsSound requires it before doing
     * anything else.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its label string for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(labelId);
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a list and a valid index.
     * It refuses live streams, and ringtones on devices without a phone radio, then passes item,
     * folder and type to SetRingtoneService. Each failure shows a toast instead.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!supportsRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type is refused here, so notification and alarm sounds
                        // still work on devices without telephony.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Looks the view up once and keeps it; if it is missing the call does nothing.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; the blink runnable and stopBlink also use currentTimeView.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Resets progress to 0 and the time label to 0:00, looking the seek bar up if it was dropped
     * in onStop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Swaps the play and pause buttons. Pause shows only when playing is true and the service
     * holds this list, so playback from another screen shows play here.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the blink timer that toggles the current time label.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping needs the label to exist. It is then forced visible so blinking never ends on the
     * hidden phase.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Central sync of the control bar with the service. When the service holds this list, it
     * enables the seek bar, sets max and position, fills the times, may take the title from the
     * service and starts polling while playing. Otherwise everything resets to 0:00 and no_track.
     * With no seek bar in the layout nothing happens.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only while this list still owns the service, but always
                // updates the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updateControls(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // Rows redraw to match the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds the list to a TrackAdapter, created on the first call and reused after, and restores
     * the scroll. It may then start autoPlayTrack or, on initial load, track 0. Without a service
     * nothing plays and the flags wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio528268));
        }
        else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different list.
                // A service paused on this same list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!initialLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            initialLoad = false;
        }
    }

    // hands the new playlist to the audio service, keeping the track that is currently playing
    private void mergePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isEnabled();
                // If the service's list is not equal to playlist, it goes on only when that list
                // is equivalent to newPlaylist; otherwise the service keeps its own list and the
                // method returns.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index does not point at the item actually playing, the
                    // item is looked up in newPlaylist, first as an item and then by URL. For
                    // example, a track that moved from index 3 to 5 is found at 5 and selected.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so saveListPosition stores it with the list.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, so a fresh service takes the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects the track locally. If the adapter has an item at that index and a service is known,
     * it gives the service this list and sends PLAY with the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // titleView is dropped so the next setTrackTitle looks it up again.
                titleView = null;

                // Without a live connection it binds with the same intent; onServiceConnected then
                // refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * The saved preference wins. The list's mode, then the service's, are used only when getPrefs
     * returns null. With nothing stored, the preference default is OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                repeatMode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                shuffleMode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * valueOf throws if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Uses the activity's own preferences from getPreferences, separate from getPrefs, and scrolls
     * to the saved first row, or 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), with the list's
     * player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only that the service holds a list isSameAs this one; it stays true while the service
     * is paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime grant for writing settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * False without a bound cache service or a file name; otherwise checks whether the file exists
     * at the path the service returns.
     */
    private boolean cacheFileExists(String cacheFilename) {
        return cacheService != null &&
                cacheFilename != null &&
                cacheFilename.length() > 0 &&
                (new File(cacheService.getFilePath(cacheFilename))).exists();
    }

    /**
     * Reuses one Toast, so quick mode changes replace its text instead of queueing several toasts;
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending request and offers to open the system write-settings screen for this
     * package. OK starts it with request code 50, which onActivityResult handles; any other way
     * out drops the request.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velnevik.Gema.Takbir.Idul.Fitri.Offline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Seeds the manager's static slot with a list built from key, mode and modes only, with no
     * withTracks call. It then asks the manager to expand the four resource arrays and save the
     * result to the JSON file. The spinner runs until the receiver or onStop calls
     * hideRefreshItem.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528268_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio528268/playlist_2";
        expander.mode = Playlist.PlaylistMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = getClass().getName();

        // The slot is filled before startService, so the manager already holds a list when it
        // handles EXPAND.
        Audio528268_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528268_track_files);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528268_track_titles);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528268_track_descriptions);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528268_track_types);

        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", "Audio528268_playlist.json");
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    private void showRefreshItem() {
        // if no refresh item has been loaded yet the menu has not been
        // populated yet so we need to set a flag to
        // make sure the refresh is started again when the action bar is populated
        boolean flag = (refreshItem == null);

        // The spinner is the refresh item's expanded action view.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        // progressWhenReady ends true only when the item was missing, so onCreateOptionsMenu
        // replays the request.
        progressWhenReady = flag;
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * With -1, the primary color comes from the toolbar theme's foreground, and the old value is
     * kept if the theme attribute is missing. Playback controls and times take the primary color;
     * shuffle and repeat take iconColor.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarArr = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
            if (toolbarArr != 0) {
                primaryColor = ThemeUtils.foregroundColor(ThemeUtils.getThemedContext(this, toolbarArr));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        // iconColor equals the primary color unless a toolbar theme exists, in which case it is
        // blended from that theme.
        iconColor = this.primaryColor;

        int toolbarArr = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
        if (toolbarArr != 0) {
            iconColor = ThemeUtils.blend(ThemeUtils.getThemedContext(this, toolbarArr), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Always records the text in statusText, even before the view exists, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The list goes through the manager's static slot before the SAVE intent, which carries only
     * the file name.
     */
    private void requestPlaylistSave() {
        Intent intent =
                new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528268.PlaylistManager.action.SAVE", null, this, Audio528268_PlaylistManager.class);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", "Audio528268_playlist.json");
        Audio528268_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * True for a non-null URL that differs from the last stream whose status page failed.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = (html != null && !html.equals(lastBad7Html));
        return newHtml;
    }

    // brings the cache states of the playlist items in line with the cache files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose list and services are read; it must be set before execute, because
         * doInBackground dereferences it.
         */
        Audio528268 owner;

        /**
         * Runs on a worker thread and reads the activity's fields directly. Returns whether any
         * cache entry was changed.
         */
        @Override
        protected final Object doInBackground(Object params[]) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                // useCache decides whether cached files may be used at all; useQueue decides
                // whether queued downloads may start now.
                boolean useCache = NetworkChecker.isCacheEnabled();
                boolean useQueue = NetworkChecker.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean isAudioPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another list, current is AudioItem.empty().
                    // isCurrentItem is only acted on together with isAudioPlaylist.
                    AudioItem current =
                            isAudioPlaylist ?
                                    owner.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int size = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(current);

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // A flagged entry is unflagged when its file can no longer be
                                // used. An unflagged DOWNLOADED entry is flagged if its file
                                // exists, or reset to NONE.
                                if (cacheItem.flagged) {
                                    boolean canUseCacheFile = useCache && owner.cacheFileExists(cacheItem.fileName);
                                    if (!canUseCacheFile) {
                                        owner.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canUseCacheFile = useCache && owner.cacheFileExists(cacheItem.fileName);
                                    if (canUseCacheFile) {
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the track is cacheable and not live.
                                if (useQueue && currentState == CacheItem.CacheState.QUEUED) {
                                    boolean canDownload = item.isCacheable() && !item.source.isLiveStream();
                                    if (canDownload) {
                                        owner.cacheService.download(item.url);
                                    }
                                }
                                else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) &&
                                        (!isAudioPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current item of this list becomes STOPPED.
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item is then marked STREAMING, PLAYING or PAUSED from
                            // the service's live state; a stopped service leaves its mark as it
                            // is.
                            if (isAudioPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                // we don't have a service playlist so we just need to update the local cache state
                else {
                    // Same flag check as above without player states; continue skips entries that
                    // need no change, so changed becomes true only when something was written.
                    int size = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    boolean canUseCacheFile = useCache && owner.cacheFileExists(cacheItem.fileName);
                                    if (canUseCacheFile) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean canUseCacheFile = useCache && owner.cacheFileExists(cacheItem.fileName);
                                    if (canUseCacheFile) {
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread and redraws all rows once if anything changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object resultValue) {
            Boolean changed = (Boolean) resultValue;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
