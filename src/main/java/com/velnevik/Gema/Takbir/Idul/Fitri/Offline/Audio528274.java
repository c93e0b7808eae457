/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound AudioService,
 * and lets the user set a track as ringtone, notification or alarm sound, share it, download it or
 * read its info. The playlist field is the hub: onCreate builds it from resource arrays or asks
 * Audio528274_PlaylistManager to load or expand it, the manager's local broadcasts replace it, and
 * the service connection and receivers keep it in step with the playlist the service holds.
 * Controls call the service directly or send it action intents, and AudioServiceReceiver copies
 * the service's state, position and title back onto the seek bar, buttons and list. The service
 * binding and the three receivers exist only between onStart and onStop, so broadcasts update the
 * screen only while it is started. Setting a sound passes through up to two permission steps,
 * write settings first and then external storage, and the request code and track index wait in
 * fields until each answer returns.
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

public class Audio528274 extends AndromoActivity implements
        View.OnClickListener,
        TrackAdapter.OnItemClickListener,
        TrackAdapter.OnItemContextMenuListener {

    private static boolean isFirstRun = true;

    /**
     * Static, so every instance of this activity shares one resolver; isParentReachable asks it,
     * with the "material" label, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Name of the saved playlist file, passed to the playlist manager for load, save and expand
     * requests and for the load intent built before a download-and-play. All of these must use the
     * same name so they read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio528274_playlist.json";

    // Ringtone types passed to SetRingtoneService
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 4;

    // Track info dialog ID
    private static final int DIALOG_TRACK_INFO = 2;

    // Progress dialog ID shown while the track info is loaded
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Last status color reported by onToolbarSwatchReady and painted on the music controls bar. It
     * stays at 0 when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Text last set as the track title. It is kept even when the title view is missing, so
     * refreshPlaybackUi and the service receiver can compare it with the no_track string. It is
     * saved and restored across recreation.
     */
    private String statusText;

    /**
     * Set when the binding connects and cleared in onDestroy. Most playback actions check it for
     * null and do nothing without it, so taps made before the connection arrives are dropped.
     */
    private AudioService audioService;
    private AudioServiceReceiver broadcastReceiver;
    /**
     * Tracks the cache service connection. It is cleared together with cacheApi when that
     * connection is lost.
     */
    private boolean cacheBound;
    /**
     * Set only through cacheConnection. Where it is null, download and delete requests fall back
     * to intents started on AudioCacheService, and cancel and restart do less.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers below are created and registered in onStart and unregistered and nulled
     * in onStop, so a null field means the receiver is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the started state.
     */
    private CacheSyncTask cacheTask;

    /** Track info dialog view */
    private View trackInfoView;

    /** Current track info dialog scroll y position */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog. onPrepareDialog hides every section whose text is null
     * or empty. All six are written to the saved state and read back in onCreate, so a rotation
     * shows the same dialog content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Item whose track info is being loaded */
    AudioItem pendingItem;

    /** Current info task */
    InfoAsyncTask currentTask;

    /**
     * Compared with a live stream's url by isNewTrackUrl, and saved and restored under the
     * "LastBad7Html" key. Being volatile, a write made on one thread is seen by reads on any
     * other.
     */
    volatile String lastUrl;

    /**
     * True when the track resources call for expansion through the playlist manager. In that case
     * onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. The first
     * place that has both a playlist and the service plays track 0 and clears the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action, kept only when needRefreshAction is set. Its expanded action view serves as
     * the busy spinner while the manager expands the playlist.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
     * it, and stopRefreshSpinner clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is saved in the
     * instance state so a recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;

    /** True if current track info dialog is showing */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist. It is built in onCreate or replaced from the playlist manager's
     * broadcasts. The service may hold this same list or a different one, which is why many
     * methods first compare the two with isSameAs.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    /**
     * View references are looked up through findViewById on first use and then cached. onStop
     * clears trackTitleView and seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds -1 until onCreate looks it up. It is passed to AppUtils.getAppName to build the share
     * text fallback.
     */
    int appNameId = -1;

    /**
     * Request code (1, 2 or 3) and track index held while a permission dialog or the write
     * settings screen is open. Each path that ends or abandons the request sets both back to -1,
     * and onActivityResult resumes only if both are still set.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast. A new message updates and shows the same toast instead of
     * creating another.
     */
    private Toast toast = null;

    // 0xDFFFFFFF until the toolbar colors are known
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if both are false, and onStop unbinds if either is true and then
     * clears both, so one bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context menu entries and their handlers. All start true; onCreateItemMenu adds
     * an entry only when its flag is set, and onContextItemSelected checks the flag again before
     * acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses whether the toolbar share action is always shown or is removed from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each blinker tick so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is built on the main thread, so work posted through it runs
     * there. showTrackInfo and the info fetch paths post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh start, else -1. The
     * first refreshList or service connection that can act on it resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects to AudioService. On connect it refreshes the controls, adopts the service's copy of
     * this playlist or hands the service this one, starts any pending auto-play, and redraws the
     * mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The service object comes from the LocalBinder. The later steps still check it for
            // null before using it.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused track of this playlist gets the blinking time display as soon as the screen
            // connects, the same display the Paused broadcast produces.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that isSameAs this one, the
                // activity takes the service's instance, so both share one current index and
                // state. A different non-empty service playlist is left untouched. A missing or
                // empty one is replaced with the activity's list.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Use the service playlist if it is the same one
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Each hand-over here resets startIndex to 0 and turns auto start off.
                        // Play requests carry their own index in the TRACK_INDEX extra.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                } else {
                    // If no current playlist, use the new one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-play the requested track or the first one
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService. On connect it points the service at the shared cache file and
     * merges in the entries from this activity's own older cache file, which is then deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;

            // Switch to the current cache file and merge in the old one
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio528274_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheApi is dropped together with the connection.
            cacheApi = null;
        }
    };

    /** Blinks the current time view while playback is paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the visibility. The null check covers ticks that arrive before the
            // time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Update the time the track has been playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service position once a second and reschedules itself only while the
            // service is playing, so a pause or stop ends the loop. refreshPlaybackUi starts the
            // loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // A position of -1 means none is known. The bar is then given -1, which
                    // SeekBar clamps to its minimum, and the label reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));

                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The next run is posted through the seek bar, so it is tied to that view.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then any artist, album and year in parentheses
     * joined by commas. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". A remote item gets its url added after one space. With no title the url alone is
     * used, and a null item gives an empty text. The result is always passed through the
     * listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the details that are present are joined, so album "B" alone gives "Song
                // (B)", and with no details the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // With title "Song" and url U, a remote item yields "Song U". If the title were
                // empty the url would follow it with no leading space.
                text = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.url : title;

            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The fetch is over, so no task or item is left to save or fetch again, and new track info
     * opens at the top.
     */
    void resetTrackInfo() {
        currentTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Drops the dialog 2 built for earlier info, so the next showDialog(2) builds and fills it anew.
     */
    void dropInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called when a track info fetch ends, possibly off the main thread. It clears the pending
     * task and item at once and posts the dialog work to the handler. With real result data, the
     * title gains the stream's song title as a second paragraph, and the status text lists online
     * state, listeners, peak, maximum and bitrate. Otherwise only the item title and description
     * are shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The result is compared by reference with DownloadResult.empty(), so it
                    // counts as empty only when it is that same object.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator +
                                        result.getSongTitle() : item.title);

                        // A non-zero streamStatus is shown as online, and zero as offline.
                        int statusId = (result.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        trackInfoShoutcast = getString(statusId) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those sections for info shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info opens at the top, which overrides any scroll offset left from
                    // earlier info.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The fields are filled before showDialog because onPrepareDialog, which runs
                    // inside it, reads them to fill the views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackUrl(item.url);
                }
            });
        }
    }

    /**
     * Marks the shuffle mode by color alone. SEQUENTIAL shows the shuffle icon in the muted accent
     * color. SHUFFLE keeps the current drawable and paints it in the primary color. Any other
     * value gets the accent look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int colorFilter;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = accentColor;
                    break;
                case SHUFFLE:
                    colorFilter = primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, redraws the
     * icon, and stores the mode name under PLAYLIST_MODE so getSavedShuffleMode returns it from
     * then on. It then shows the toast if one is given; the menu items pass null and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ?
                audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // When both fields refer to one playlist object, that object was already shuffled
            // above, so isSameInstance stops it being shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Update user default
        SharedPreferences appPreferences = getAppPreferences();

        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference at once and blocks until it is stored.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in the accent color, ONE_TRACK shows the repeat-one icon in the
     * primary color, and ALL_TRACKS shows the repeat icon in the primary color. The SRC_IN filter
     * set after the switch is the one left on the view.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int colorFilter;

            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity playlist, redraws the icon, stores the name
     * under REPEAT_MODE, and shows the toast if one is given. Unlike shuffle, the service itself
     * is told the mode instead of having it written onto its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Update user default
        SharedPreferences appPreferences = getAppPreferences();

        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows an OK/Cancel alert. The click listener receives both buttons and tells them apart by
     * its which argument; the cancel listener handles back presses and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onOkListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkListener)
                .setNegativeButton(android.R.string.cancel, onOkListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when the caller reports
     * playing and the service holds this playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty. Otherwise it
     * checks the file that the service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns true if the specified URL doesn't match the last one.
     */
    private boolean isNewTrackUrl(String url) {
        // A null url counts as not new, so no status query starts for it.
        return (url != null && !url.equals(lastUrl));
    }

    /**
     * First permission step for setting a sound. It explains the need for the write settings
     * permission and, on OK, opens the system page for this app with request code 50. The code and
     * index are stored first because the answer arrives later in onActivityResult, which then goes
     * on to setWithStoragePermission. Cancel or dismiss clears both fields.
     */
    private void setWithWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI takes the settings screen straight to this app's entry.
                        intent.setData(Uri.parse("package:com.velnevik.Gema.Takbir.Idul.Fitri.Offline"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(message, okListener, onCancelListener);
    }

    /**
     * Makes the service use the given playlist, keeping the current track if
     * the service is already playing the same playlist.
     */
    private void updatePlaylistFromService(Playlist localList) {
        if (audioService != null && localList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                // When the service's list is not equal to the activity's but isSameAs localList,
                // the service's current track is located in localList. The service list's own
                // index is used if it still points at the service's current item. Otherwise the
                // item is searched for in localList, and then its url. A service playing a
                // different list returns here, leaving both lists as they are.
                Playlist.isEnabled();

                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(localList)) {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = localList.indexOf(currentItem);

                            if (index == -1) {
                                index = localList.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that could not be found (-1) or is out of range leaves localList's
                    // current index unchanged.
                    if (localList.isValidIndex(index)) {
                        localList.setCurrentIndex(index);
                    }
                }

                // localList takes the service's playback state, so saveListPosition stores the
                // service's state for it.
                localList.playerState = audioService.getState();
            }

            // The service then holds localList. This also happens when the service had no
            // playlist, without any index sync.
            audioService.setPlaylist(localList);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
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
     * Sets primaryColor to contentColor, or to the toolbar theme's foreground when contentColor is
     * -1. It then blends the primary color into the toolbar theme to get accentColor. Play, pause,
     * prev, next, the title and the times use the primary color; shuffle and repeat use the
     * accent. If contentColor is -1 and the theme attribute is 0, primaryColor keeps its earlier
     * value.
     */
    private void applyThemeColors(int contentColor) {
        if (contentColor == -1) {
            // Use the toolbar theme text color
            int activityThemeId = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);

            if (activityThemeId != 0) {
                contentColor = ThemeUtils.foregroundColor(ThemeUtils.getThemedContext(this, activityThemeId));
                primaryColor = contentColor;
            }

        } else {
            primaryColor = contentColor;
        }

        // accentColor equals primaryColor when the activity has no toolbar_theme.
        accentColor = primaryColor;

        int activityThemeId = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);

        if (activityThemeId != 0) {
            accentColor = ThemeUtils.blend(ThemeUtils.getThemedContext(this, activityThemeId), primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView image1 = (ImageView) findViewById(R.id.pause);
        if (image1 != null) {
            image1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(primaryColor);
        }

        TextView TimeC = (TextView) findViewById(R.id.time_current);
        if (TimeC != null) {
            TimeC.setTextColor(primaryColor);
        }

        ImageView image2 = (ImageView) findViewById(R.id.prev);
        if (image2 != null) {
            image2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView image3 = (ImageView) findViewById(R.id.next);
        if (image3 != null) {
            image3.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView image4 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image4 != null) {
            image4.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView image5 = (ImageView) findViewById(R.id.indicator_repeat);
        if (image5 != null) {
            image5.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView TimeT = (TextView) findViewById(R.id.time_total);
        if (TimeT != null) {
            TimeT.setTextColor(primaryColor);
        }
    }

    /**
     * Store an audio track as ringtone, notification or alarm
     */
    private void setTrackAs(int index, int type) {
        String message;

        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and, for ringtones only, a phone radio. Each failure shows a long toast naming
        // the problem, and only when all pass is SetRingtoneService started.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream,
                                getSetTypeLabel(type));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else {
                        if (!hasPhoneService() && type == SET_AS_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        } else {
                            // The service receives the item, the playlist folder and the type (1,
                            // 2 or 4). Its outcome comes back as a RINGTONE_SET or ERROR broadcast
                            // to SetRingtoneReceiver.
                            Intent intent = new Intent(
                                    this, SetRingtoneService.class);
                            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }

                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

        } else {
            message = getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    /**
     * Makes the index current in the activity playlist, hands the playlist to the service and
     * sends a play intent that carries TRACK_INDEX. The item is looked up through the adapter, so
     * nothing plays before the list has an adapter, for an index outside it, or while the service
     * reference is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ?
                adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi write the new track's title.
            // refreshPlaybackUi overwrites the title only when this view is null or the title
            // shows no_track.
            trackTitleView = null;

            // If the screen is not yet bound, the same intent also binds it, and the UI refresh
            // waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the SET_AS_* types 1, 2 and 4 to their labels for user messages. Any other value,
     * including 3, throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        int labelId;

        switch (type) {
            case SET_AS_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case SET_AS_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case SET_AS_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so later checks still see the last
        // title that was set.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four track resource
     * arrays and to save it afterwards. A template playlist with the effective modes and this
     * class name is placed in the manager's static slot before the intent starts. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio528274_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The same key is used by onCreate's direct build, so both paths describe one playlist.
        expander.key = "Audio528274/playlist_6";
        expander.mode = Playlist.PlaylistMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.className = getClass().getName();

        Audio528274_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio528274_track_files);

        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio528274_track_titles);

        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio528274_track_descriptions);

        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio528274_track_types);

        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call, otherwise gives it the current playlist, then scrolls
     * to the saved position. When both the playlist and the service exist it settles pending
     * auto-play. The requested track, or the first track, plays only if the service is stopped, or
     * is paused on a different playlist, so ongoing playback of this list is not restarted. The
     * flags are cleared whether or not anything plays.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackAdapter adapter = new TrackAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio528274);
            recyclerView.setAdapter(adapter);

        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {
                if (!pendingAutoPlay) {
                    return;
                }

                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // A fixed preference file name, so the saved modes do not depend on which activity class
        // reads them.
        return getSharedPreferences("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioActivity", 0);
    }

    /**
     * Get the repeat mode from the saved preference, the playlist or the service
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // getSavedRepeatMode returns null only when there is no preferences object; with one it
        // defaults to OFF. So the playlist and service fallbacks are reached only in that case.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Get the shuffle mode from the saved preference, the playlist or the service
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // As with repeat, the saved value wins whenever preferences exist, and defaults to
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Get the saved default repeat mode
     *
     * @return The value or null if no preferences
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences appPreferences = getAppPreferences();

        // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
        // constant.
        return appPreferences != null
                ? Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Get the saved default shuffle mode
     *
     * @return The value or null if no preferences
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences appPreferences = getAppPreferences();

        // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant.
        return appPreferences != null
                ? Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // Uses the activity's private preferences, which are separate from getAppPreferences, and
        // scrolls to the row that saveListPosition stored, or to 0 if there is none.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        if (pref != null) {
            int index = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row, using 0 when no row is fully visible, together with
        // the playlist's player state name and current track. It runs before a refresh and in
        // every onPause.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();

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

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist isSameAs this one. The service
        // receiver, the play/pause display and seeking are all gated on it.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before API 23 the write settings permission is granted at install, so the answer there
        // is true. From API 23 on, the user must allow it on the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    // Assume a phone unless the TelephonyManager reports none
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        // If the menu is not built yet, the request is kept in startProgressWhenReady and replayed
        // by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshSpinner() {
        // Also cancels any deferred start, so a later menu build does not start a spinner for work
        // that has ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this playlist, the bar is enabled, sized to the duration and wired for seeking, and
     * the progress poller starts if the service is playing. Otherwise the controls are reset to
     * the no_track state and the list is redrawn. Nothing happens if the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the current one only when the title view was
                    // dropped, nothing was set yet, or no_track is showing. This keeps, for
                    // example, an error message set by the receiver.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. A user drag seeks the service only
                // while it still plays this playlist, but the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // With nothing playing, the time view is made steady and visible.
            startTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // Places the activity playlist in the manager's static slot and then asks the manager
        // service to write it to PLAYLIST_FILENAME. The result comes back as PLAYLIST_SAVED or
        // ERROR.
        Intent intent = new Intent(
                "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.action.SAVE", null,
                this, Audio528274_PlaylistManager.class);

        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio528274_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    // Stops the blinking and leaves the current time visible
    private void startTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative row indices are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int index) {
        // Builds the per-row context menu. Each entry's item id is the row index and its group id
        // names the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // onContextItemSelected decodes these. An invalid index adds nothing, and the ringtone
        // entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528274_activity_title);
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
        // Asks the shared resolver, with the "material" label, whether the parent screen can be
        // reached.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The storage step runs only while a request is still pending, and it uses the
                // same code and index that were stored before the settings screen opened.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setWithStoragePermission(permissionRequestCode, pendingTrackIndex);
                }

            } else {
                // Permission still refused: the pending request is dropped.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play hands the activity playlist to the service and
     * plays its current index, or index 0 without a playlist. Pause and stop send the service's
     * actions. Prev and next go through the service when it plays this list, and otherwise only
     * move the local current index and redraw the rows. Shuffle toggles the mode, and repeat
     * cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent playPrevious = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(playPrevious);

                } else if (playlist != null) {
                    // Without service playback of this list, prev and next change which row is
                    // current and start nothing, so a later play starts from the new row.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent playNext = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(playNext);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the effective mode, so a saved SHUFFLE preference flips to
                // SEQUENTIAL even if the playlist object says otherwise.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row index travels in the item id. An id of -1 and any unknown group go to the base
        // class, and everything handled here returns true.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            // Info only records the item and shows the progress dialog. onPrepareDialog for that
            // dialog starts the actual fetch, and it can run again after recreation because
            // pendingItem is saved.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        // Group IDs come from onCreateItemMenu and the item ID carries the track index. Groups
        // 1, 2 and 3 become storage permission request codes and map to SET_AS_RINGTONE (1),
        // SET_AS_NOTIFICATION (2) and SET_AS_ALARM (4). A group ID must therefore not be passed to
        // setTrackAs as the type.
        switch (groupId) {
            // Groups 1 to 3 double as the storage permission request codes
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(1, index);
                    } else {
                        setWithWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(2, index);
                    } else {
                        setWithWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(3, index);
                    } else {
                        setWithWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (!shareEnabled) {
                    break;
                }

                // Share builds the same kind of text as the toolbar share, but for the tapped row
                // instead of the playing track.
                String message;
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String nowPlayingText = getNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                    } else {
                        message = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                } else {
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;

            // Download then play. A PendingIntent for a PLAY on AudioService is built, carrying
            // the index, the playlist id, the manager prefix, the title and a nested PendingIntent
            // that reloads the saved playlist file. It goes to the cache service, directly or
            // through a DOWNLOAD intent, for use when the download is done.
            case 11:
                // Download the item and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // Intents that differ only in extras would otherwise match an earlier
                        // PendingIntent and reuse it.
                        int onFinishId = RequestCodes.next();

                        Playlist queuePlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent onFinishIntent =
                                new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.audio.action.PLAY",
                                        null, this, AudioService.class);

                        onFinishIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", index);
                        onFinishIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);

                        if (queuePlaylist != null) {
                            onFinishIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_ID",
                                    queuePlaylist.id);
                        }

                        onFinishIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio528274_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            onFinishIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio528274_PlaylistManager.buildLoadIntent(
                                this, PLAYLIST_FILENAME);

                        onFinishIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, onFinishId, onFinishIntent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise an intent carries the url, the autoplay flag and the
                            // PendingIntent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);

                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // A plain download carries autoplay false and no PendingIntent.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI",
                                    audioItem.url);
                            downloadIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY", false);

                            startService(downloadIntent);

                        } else {
                            audioCacheService.download(audioItem.url);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling works only through a bound cache service; without one the selection
                // does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Both groups play the tapped row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop (groups 16 and 17) act only if the row is the current track of
                // the playlist the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Group 18 works in two ways. For the service's current track the service seeks to
                // 0. In either case a bound cache service has the stored int for that url set to
                // 0, and the rows are redrawn.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.urlAt(index), 0);
                        }

                        changed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemInt(playlist.urlAt(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI",
                                    audioItem.url);

                            startService(deleteIntent);

                        } else {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the control bar, wires the buttons, restores the track info and spinner state from
     * the bundle, reads the auto-play flags from the intent, and then gets a playlist. Expandable
     * resources are loaded from the saved file through the manager; others are built straight from
     * the resource arrays. If the manager is already loading, nothing is built here and the
     * manager's broadcasts supply the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio528274_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // If inflation yields nothing, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several methods, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean restoringTrackInfo;

        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastUrl = bundle.getString("LastBad7Html");
            // A saved pendingItem means a fetch was in progress. It counts as restoring, so the
            // restored progress dialog is prepared again and starts a new fetch.
            pendingItem = bundle.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so a recreated screen does not play
            // it again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // A fresh launch that did not come from the notification plays the first track once the
        // service and the playlist are both ready.
        pendingAutoPlay = bundle == null && !fromNotification;

        if (!Audio528274_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio528274_track_types,
                    R.array.Audio528274_track_files);

            if (playlistExpandable) {
                // The saved file is accepted up to 86400000 ms old, or with a limit of 0 while
                // track info is showing or being restored. A PLAYLIST_NOT_LOADED answer makes the
                // receiver start an expansion.
                needRefreshAction = true;
                // Reload right away while the track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);

            } else {
                // Non-expandable resources: the playlist is built in place from the four arrays
                // with the effective modes, and the list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio528274/playlist_6";

                Playlist.PlaylistExpander loaded = expander.withTracks(this, R.array.Audio528274_track_files,
                        R.array.Audio528274_track_titles,
                        R.array.Audio528274_track_descriptions,
                        R.array.Audio528274_track_types);

                loaded.mode = Playlist.PlaylistMode.AUTOMATIC;
                loaded.shuffleMode = getEffectiveShuffleMode();
                loaded.repeatMode = getEffectiveRepeatMode();
                loaded.className = getClass().getName();

                playlist = loaded.build();
                refreshList();
            }

        } else {
            // While the manager is busy, a fresh start works out the expandable flag itself; a
            // recreated screen keeps the value read from the bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio528274_track_types, R.array.Audio528274_track_files);
            }

            if (Audio528274_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Colors come from the theme first; onToolbarSwatchReady applies them again with the
        // swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates a fresh trackInfoView each time it
     * is created, and both its OK button and a cancel clear showingTrackInfo. The progress dialog
     * cancels the running info task on back and drops the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingItem = null;

                            // The dialog is removed, not just dismissed, so the next request
                            // builds a new one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is wanted, and a spinner request
        // made earlier is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled, and the item and service references are dropped with
        // the activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar items. ret marks the handled ones, and anything unhandled also goes to the
     * base class. The shuffle items leave ret false, and the repeat items count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String toastMessage = null;
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;

            case R.id.share:
                // The share text prefers the service's current title, with the url added for
                // remote items. Without a service track it describes the playlist's current item,
                // and if the text is still empty it names the app.
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    String track = getString(R.string.no_track);

                    if (title != null && title.length() > 0 && !title.equals(track)) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                ret = true;
                break;

            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                ret = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                ret = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, toastMessage);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, toastMessage);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, toastMessage);

                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, toastMessage);

                    ret = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, toastMessage);

                    ret = true;
                }
                break;

            default:
                break;
        }

        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here lets restoreListPosition return to the same row on the next refresh.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For the info dialog, each of artist,
     * album, year, status and description shows its heading, line and text only when the text is
     * non-empty. For the progress dialog it starts the fetch for pendingItem: a status query for a
     * live stream with a new url, a metadata task on an asset file descriptor for assets, or one
     * on the url otherwise. Results go to listeners built with this activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Skipped after the dialog was dismissed or before its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText;
            TextView artistText;
            TextView albumText;
            TextView yearText;
            TextView shoutcastText;
            TextView descriptionText;

            View artistHeading;
            View artistLine;
            View albumHeading;
            View albumLine;
            View yearHeading;
            View yearLine;
            View shoutcastHeading;
            View shoutcastLine;
            View descriptionHeading;
            View descriptionLine;

            titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            artistLine = trackInfoView.findViewById(R.id.artist_line);
            artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }

            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            albumHeading = trackInfoView.findViewById(R.id.album_heading);
            albumLine = trackInfoView.findViewById(R.id.album_line);
            albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }

            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            yearHeading = trackInfoView.findViewById(R.id.year_heading);
            yearLine = trackInfoView.findViewById(R.id.year_line);
            yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }

            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }

            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = trackInfoView.findViewById(R.id.description_line);
            descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scroll != null) {
                        // The scroll is posted so it runs after layout, once the new text has a
                        // height to scroll within.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Query the stream server for its status
                    if (isNewTrackUrl(item.url)) {
                        pendingItem = item;

                        Downloader downloader = new Downloader(new TrackDownloadListener(this, item));
                        currentTask = downloader;
                        downloader.execute(new String[]{item.url});
                        return;
                    }

                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                pendingItem = item;

                TrackInfoListener loadCompleteListener = new TrackInfoLoadedListener(this, item);

                if (item.isAsset()) {
                    // Assets are opened by file name
                    AssetInfoTask trackTask = new AssetInfoTask(loadCompleteListener);
                    currentTask = trackTask;

                    try {
                        String url = item.url;
                        // playlist.folder prefixes the asset path when set, so folder "audio" and
                        // url "a.mp3" open "audio/a.mp3".
                        String audioFolder = playlist.folder;
                        String urlPath = (audioFolder != null && !"".equals(audioFolder) ?
                                audioFolder + "/" + url : url);

                        trackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(urlPath)});
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();

                        currentTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoShowRunnable(this, item));
                        }
                        return;
                    }
                }

                UrlInfoTask trackTask = new UrlInfoTask(loadCompleteListener);
                currentTask = trackTask;

                trackTask.execute(new String[]{item.url});
                return;
            }

            // With no pending item, such as a progress dialog restored without one, the error
            // runnable is posted.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the effective modes. Any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int shuffleModeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleMenu.findItem(shuffleModeItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);

        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatModeItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        // Codes 1 to 3 are the ones setWithStoragePermission used. On a grant they map to
        // SET_AS_RINGTONE, SET_AS_NOTIFICATION and SET_AS_ALARM for the stored pendingTrackIndex,
        // and a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, SET_AS_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, SET_AS_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, SET_AS_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared after every result, granted or not, including codes
        // passed to the base class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists this reads what the manager last did. EXPANDED re-expands,
        // SAVED reloads the file with the 86400000 ms limit, and any other state does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio528274_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back. The scroll offset is read from the live dialog only
        // while it is showing; otherwise the key is left out and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds to AudioService with a START action unless a binding exists or is in progress,
        // registers the three local receivers that are not yet registered, and brings the controls
        // in line with the service. onStop undoes each of these steps.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for audio broadcasts
        if (broadcastReceiver == null) {
            // The service receiver hears state, now-playing text, position, track change and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastReceiver = new AudioServiceReceiver();

            if (broadcastReceiver != null) {
                broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager receiver hears loaded, not loaded, saved, expanded and error broadcasts
            // for this activity's playlist manager.
            IntentFilter intentFilter = new IntentFilter(
                    "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Sync up in case things changed while the activity was stopped
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless a save is already running, cancels the cache task,
        // unbinds, unregisters the receivers, and drops the cached views and the spinner.
        super.onStop();

        if (playlistExpandable && !Audio528274_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService runs even if only serviceBinding is set, since bindService was already
        // called in that case.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (broadcastReceiver != null) {
            broadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int statusColor, int contentColor) {
        // -1 means no status color; then only the content colors are applied again.
        if (statusColor != -1) {
            toolbarColor = statusColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Load the saved playlist
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.action.LOAD", null,
                this, Audio528274_PlaylistManager.class);

        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // maxAge is passed in milliseconds; the callers pass 86400000 or 0.
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * Second step of setting a sound. With WRITE_EXTERNAL_STORAGE already granted, it maps code 1,
     * 2 or 3 to SET_AS_RINGTONE, SET_AS_NOTIFICATION or SET_AS_ALARM and calls setTrackAs at once.
     * Otherwise it requests the permission, after a rationale dialog when the system suggests one,
     * and onRequestPermissionsResult completes the step.
     */
    private void setWithStoragePermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldProvideRationale) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode is read when OK is pressed and also serves
                                // as the request code, so the result lands in the matching case.
                                ActivityCompat.requestPermissions(Audio528274.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(message, okListener, onCancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setTrackAs(index, SET_AS_RINGTONE);
                break;

            case 2:
                setTrackAs(index, SET_AS_NOTIFICATION);
                break;

            case 3:
                setTrackAs(index, SET_AS_ALARM);
                break;

            default:
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist
     * with the effective modes, sync it with the service and refresh the list. NOT_LOADED starts
     * an expansion. An ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Hand the loaded playlist to the service unless it holds a different one
                boolean setServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // setServicePlaylist was worked out against the previous playlist, before the
                // field is replaced below.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // This reads the static slot the manager filled. If it is null, the old playlist
                // stays and nothing else changes.
                Playlist newPlaylist = Audio528274_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistFromService(playlist);
                    refreshList();
                    updateModeIcons();
                    // A freshly loaded playlist is written back through savePlaylist at once.
                    savePlaylist();

                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for LOADED, but without saving and with the spinner stopped
                // afterwards, even if the slot was empty.
                boolean setServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio528274_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistFromService(playlist);
                    refreshList();
                    updateModeIcons();

                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            // PLAYLIST_SAVED needs no action; only ERROR is examined.
            if (!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528274.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status names no
                    // PlaylistStatus constant.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);

                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies the service's broadcasts onto the controls while the service plays this activity's
     * playlist. STATE_CHANGED updates the title, buttons, blink and bar for the new state and
     * redraws the list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title,
     * and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts for other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.STATE");
                intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        // On stop a real title is blanked, while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // Paused is the only state that starts the time blink; every other handled
                    // state makes the time view steady.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
                return;
            }

            if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty one is blanked while the service is
                // stopped and a real title is showing, which matches the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED is ignored; only ERROR reaches the title.
            if (!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files
     * on disk and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; doInBackground reads the activity's playlist and both
         * services through it.
         */
        Audio528274 activity;

        /**
         * Walks the playlist on a background thread, skipping null items and stopping early when
         * cancelled, and returns whether any cache entry changed. With the audio service present
         * it also sets PLAYING or STREAMING entries to STOPPED when they are not the current item
         * of an active playlist, and sets the current row to STREAMING, PLAYING or PAUSED from the
         * service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean networkAllowed = NetworkChecker.isCacheEnabled();
                boolean queuedDownloadsAllowed = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrent matters only when isActive holds, since every use below tests
                    // both.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();

                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A flagged entry keeps its flag only while caching is allowed and its
                            // file exists. An unflagged DOWNLOADED entry gets the flag in that
                            // case and otherwise falls back to NONE, so a downloaded file deleted
                            // from disk ends as NONE.
                            if (cacheItem.flagged) {
                                if (!(networkAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // state is read from the entry fetched before the updates above, so a
                            // DOWNLOADED entry just set to NONE is still seen here as DOWNLOADED.
                            CacheItem.CacheState state = cacheItem.state;

                            // QUEUED entries start downloading when queued downloads are allowed,
                            // but only for cacheable items that are not live streams.
                            if (queuedDownloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.download(item.url);
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isActive || !isCurrent)) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // A stopped current item gets no new state here; only playing and paused
                        // are written.
                        if (isActive && isCurrent) {
                            CacheItem.CacheState newState = null;

                            if (activity.audioService.isPlaying()) {
                                newState = (activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            if (newState != null) {
                                activity.audioCacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without the service only the flag and DOWNLOADED checks run. changed is set
                    // for each entry that gets past the continues, that is, a flagged one whose
                    // flag was cleared or a DOWNLOADED one that was updated.
                    int max = activity.playlist.size();

                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.flagged) {
                                if (networkAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemFlag(url, false);

                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (networkAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground returning a boxed Boolean.
            Boolean changed = (Boolean) result;

            // The list is redrawn only when the task was not cancelled, something changed, and the
            // list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
