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
 * The three listener interfaces let player buttons (onClick), row taps (onItemClick) and row
 * context menus (onCreateItemMenu) all act on the same playlist and service fields of this
 * activity.
 */
public class Audio528269
  extends AndromoActivity
  implements View.OnClickListener, TrackAdapter.OnItemClickListener, TrackAdapter.OnItemContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Static, so every instance shares it; isParentReachable asks it with the "material" key whether
   * a parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Background colour last applied to the music_controls bar from the toolbar swatch.
   */
  private int controlsColor;
  /**
   * The last text given to setTrackTitle, kept even when the title view is missing; several paths
   * compare it with the no_track string before overwriting it, and it is saved in instance state.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared only in onDestroy; it stays null until the connection
   * arrives, so every user checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * When non-null, cache actions call it directly; when null they are sent as intents to
   * AudioCacheService instead.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop so a background pass cannot outlive the visible activity.
   */
  private Audio528269.CacheSyncTask cacheSyncTask;
  /**
   * The view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog, saved across recreation and reapplied once
   * the description is set; new info starts at 0.
   */
  int trackScrollY;
  /**
   * These strings fill the sections of dialog 2, and any null or empty one hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; saved in instance state, and when non-null after recreation
   * onCreate treats track info as still pending.
   */
  AudioItem trackInfoItem;
  /**
   * The running info fetch, cancelled with interruption when the progress dialog is cancelled or
   * the activity is destroyed.
   */
  InfoAsyncTask trackInfoTask;
  /**
   * Compared with a track URL in isNewHtml; it is volatile because it may be touched outside the
   * main thread, and it is restored from saved state.
   */
  volatile String lastPageHtml;
  /**
   * True when the resource arrays describe a playlist the manager has to expand; it decides
   * whether onCreate, onRestart and onStop load, expand or save the playlist.
   */
  private boolean playlistExpandable;
  /**
   * True on a fresh launch that did not come from a notification; cleared once the first track has
   * been started or refreshList has decided not to.
   */
  private boolean playFirstTrack;
  /**
   * Set when a configuration-change instance is retained and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the options menu exists, and also null when the refresh action is not offered.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
   * can show it later.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; saved and restored with the instance state.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 should be on screen; OK or cancel on that dialog clear it, and it is saved
   * so the dialog is refilled after recreation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi cacheApi;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resource id of the app name, resolved once in onCreate and used as the share text fallback.
   */
  int appNameId = -1;
  /**
   * The sound request waiting on a permission dialog or the system settings screen, with its track
   * index below; -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int accentColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound follows the connection callbacks, while bindRequested stops a second bindService
   * before the first connection arrives; onStop clears both when it unbinds.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean showShareAction = true;
  /**
   * Current phase of the blinking time label; each blinker tick flips it.
   */
  private boolean currentTimeVisible = false;
  /**
   * Created with the looper of the constructing thread, which for an activity is the main thread,
   * so posted runnables can touch dialogs and views.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none, and it is
   * consumed once by onServiceConnected or refreshList.
   */
  private int autoPlayTrack = -1;
  /**
   * Receives the AudioService binder; on connect it reconciles the service's playlist with the
   * activity's and starts any pending auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service is read from the binder's serviceRef, and the steps below still test
      // audioService for null before using it.
      Audio528269.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
      Audio528269.this.serviceBound = true;
      // Redraws the player bar first so the seek bar, title and buttons reflect whatever the
      // service is already doing.
      Audio528269.this.refreshPlaybackUi();
      // A paused session on this activity's playlist makes the time label blink, matching what the
      // Paused broadcast does.
      if (Audio528269.this.audioService != null && Audio528269.this.isPlaylistActive()
          && Audio528269.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Audio528269.this.startBlinking();
      }
      // When the service already holds a non-empty playlist that isSameAs ours, the service's
      // instance is adopted so the list shows its current index and state; when the service holds
      // none or an empty one, ours is handed over. A different non-empty service playlist is left
      // untouched.
      if (Audio528269.this.playlist != null && Audio528269.this.audioService != null) {
        Playlist servicePlaylist = Audio528269.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (Audio528269.this.playlist.isSameAs(servicePlaylist)) {
            Audio528269.this.playlist = servicePlaylist;
            Audio528269.this.audioService.startIndex = 0;
            Audio528269.this.audioService.setAutoStart(false);
            TrackAdapter adapter = (TrackAdapter) Audio528269.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Audio528269.this.audioService.setPlaylist(Audio528269.this.playlist);
          Audio528269.this.audioService.startIndex = 0;
          Audio528269.this.audioService.setAutoStart(false);
        }
        // autoPlayTrack takes precedence over playFirstTrack, and both flags are cleared so
        // refreshList will not start playback a second time.
        if (Audio528269.this.autoPlayTrack >= 0) {
          Audio528269.this.playTrack(Audio528269.this.autoPlayTrack);
          Audio528269.this.autoPlayTrack = -1;
          Audio528269.this.playFirstTrack = false;
        } else if (Audio528269.this.playFirstTrack) {
          Audio528269.this.playTrack(0);
          Audio528269.this.playFirstTrack = false;
        }
      }
      // Icons come from the saved modes, which may differ from those of the service playlist just
      // adopted.
      Audio528269.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared; audioService keeps its last reference, which is why
      // playTrack rebinds when serviceBound is false.
      Audio528269.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio528269.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
      Audio528269.this.cacheBound = true;
      Audio528269.this.cacheService.switchCurrentFile("audio_cache.dat");
      Audio528269.this.cacheService.mergeAndDelete("Audio528269_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio528269.this.cacheBound = false;
      // cacheApi is dropped with the bound flag, while cacheService keeps its last value.
      Audio528269.this.cacheApi = null;
    }
  };
  // Toggles the current time label while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Nothing happens until setCurrentTime or resetProgress has looked the label up; visibility
      // alternates between VISIBLE (0) and INVISIBLE (4), and INVISIBLE keeps the label's space so
      // the bar layout does not shift.
      if (Audio528269.this.currentTimeView != null) {
        TextView view;
        int visibility;
        if (Audio528269.this.currentTimeVisible) {
          view = Audio528269.this.currentTimeView;
          visibility = 0;
        } else {
          view = Audio528269.this.currentTimeView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        Audio528269.this.currentTimeVisible = !Audio528269.this.currentTimeVisible;
      }
    }
  });
  /**
   * Started by refreshPlaybackUi; it re-posts itself on the seek bar every 1000 ms while the
   * service reports playing and stops on its own once playback ends or pauses.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio528269.this.audioService != null) {
        if (Audio528269.this.seekBar != null) {
          int position = Audio528269.this.audioService.getPosition();
          // A position of -1 means the service has none; setProgress(-1) is clamped by ProgressBar
          // to its minimum and the label shows 0:00.
          if (position != -1) {
            Audio528269.this.seekBar.setProgress(position);
            Audio528269.this.setCurrentTime(TimeFormat.format(position));
          } else {
            Audio528269.this.seekBar.setProgress(position);
            Audio528269.this.setCurrentTime("0:00");
          }
          if (Audio528269.this.audioService.isPlaying()) {
            Audio528269.this.seekBar.postDelayed(Audio528269.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for a track: the title, then a bracket of whichever of artist, album and
   * year are non-empty, with the URL appended for remote items. For title T, artist A and album B
   * with no year the inner text is "T (A, B)"; with only year Y it is "T (Y)"; with no title the
   * URL alone is used.
   */
  private String buildNowPlayingText(AudioItem item)
  {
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
        // The bracket is added only when at least one detail exists, so a bare title stays
        // unchanged.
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
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Remote items carry their URL after a space so the shared text still points to the
        // stream.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      } else {
        String url = item.url;
        if (url != null && url.length() > 0) {
          text = item.url;
        }
      }
    }
    // The text is always wrapped in the listening_to format, so even an item with no title or URL
    // yields that string's fixed part.
    return getString(R.string.listening_to, text);
  }

  // requestCode 1, 2 and 3 stand for ringtone, notification and alarm sound.
  private void setSoundWithPermission(int requestCode, int trackIndex)
  {
    // The pending fields are stored before any dialog or permission request so
    // onRequestPermissionsResult or the rationale dialog can pick the request up again.
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // Storage write permission must be granted before SetRingtoneService is started through
    // setAsSound.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the platform wants a rationale shown, the user first confirms; OK (-1, the positive
      // button) requests the permission with the stored code, and any other button or a cancel
      // clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
            case -1:
              ActivityCompat.requestPermissions(Audio528269.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio528269.this.pendingRequestCode);
              return;
            default:
              Audio528269.this.pendingRequestCode = -1;
              Audio528269.this.pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio528269.this.pendingRequestCode = -1;
            Audio528269.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The request code doubles as the sound kind, and onRequestPermissionsResult maps codes 1 to
      // 3 back to sound types.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // Permission is already held, so the request code is turned into a RingtoneManager type and
    // the sound is set at once; any other code does nothing.
    switch (requestCode) {
    case 1:
      setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    // Cleared here so a later permission result cannot replay a request already carried out.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  private void loadPlaylist(long maxAge)
  {
    // Asks the playlist manager service to load the saved JSON file, passing maxAge as the allowed
    // age in milliseconds; the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
    // makes the receiver expand the playlist instead.
    Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.LOAD", null, this, Audio528269_PlaylistManager.class);
    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", "Audio528269_playlist.json");
    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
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
    this.trackScrollY = 0;
  }

  /**
   * Drops the dialog 2 built for earlier info, so the next showDialog(2) builds and fills it anew.
   */
  void dropInfoDialog()
  {
    removeDialog(2);
  }

  /**
   * Fills the fields dialog 2 shows; artist, album and year are always emptied here, so
   * onPrepareDialog hides those sections for info built this way.
   */
  private void fillTrackInfo(AudioItem item, DownloadResult result)
  {
    String info;
    // The != is a reference comparison with what DownloadResult.empty() returns; that result, like
    // null, falls to the plain title branch.
    if (result != null && result != DownloadResult.empty()) {
      String separator = System.getProperty("line.separator");
      // A non-empty stream song title goes under the item title after two line separators;
      // otherwise the item title is used alone.
      this.trackInfoTitle = result.getSongTitle().length() > 0
          ? item.title + separator + separator + result.getSongTitle() : item.title;
      // Stream details become one line each: online or offline status, current and unique
      // listeners, peak, maximum and bitrate.
      info = new StringBuilder()
          .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
          .toString();
    } else {
      // Without stream data only the title and description are shown.
      this.trackInfoTitle = item.title;
      info = "";
    }
    this.trackInfoShoutcast = info;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem item, final DownloadResult result)
  {
    // The fetch fields are cleared at once so onSaveInstanceState no longer records a pending
    // fetch for this item.
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      // Dialog work is posted to the handler so it runs on the handler's looper whichever thread
      // calls showTrackInfo; the progress dialog 3 is removed before the info dialog 2 is shown.
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio528269.this.removeDialog(3);
          Audio528269.this.fillTrackInfo(item, result);
          Audio528269.this.trackScrollY = 0;
          Audio528269.this.showingTrackInfo = true;
          Audio528269.this.showDialog(2);
          Audio528269.this.isNewHtml(item.url);
        }
      });
    }
  }

  /**
   * SEQUENTIAL sets the plain shuffle icon with the inactive tint, SHUFFLE keeps the current
   * drawable with the accent tint, and any other mode falls back to the inactive look.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE:
        color = this.accentColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's, persists it and toasts
   * the message when there is one.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    // The service's playlist is shuffled only when it is a different instance from the activity's,
    // so a shared instance is not shuffled twice; with no activity playlist it is always shuffled.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    // The mode name is stored under PLAYLIST_MODE, which getSavedShuffleMode reads back; commit
    // writes synchronously so a following read sees it.
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // Menu callers pass null, so only the toolbar button produces a toast.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
   * accent tint, and ALL_TRACKS the plain icon in the accent tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.accentColor;
        break;
      // The colorPrimary filter set here is replaced by the accent filter after the switch, so
      // ALL_TRACKS ends up tinted like ONE_TRACK.
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.accentColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service gets the mode through setRepeatMode while the activity's playlist field is set
   * directly; the name is then persisted under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // The same listener serves OK and Cancel and tells them apart by its which argument; back or
    // an outside tap goes to the cancel listener.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button replaces play only while the service is playing this activity's playlist,
    // so playback of another list leaves the play button visible.
    boolean showPause = playing && isPlaylistActive();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only when a cache service is set, the name is non-empty and a file exists at the path the
   * service gives for that name.
   */
  private boolean isCachedFileExisting(String fileName)
  {
    return this.cacheService != null && fileName != null && fileName.length() > 0
        && new File(this.cacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for any non-null value that differs from lastPageHtml; while lastPageHtml is null every
   * non-null value counts as new.
   */
  private boolean isNewHtml(String html)
  {
    return html != null && !html.equals(this.lastPageHtml);
  }

  /**
   * Used when writing system settings is not yet allowed: stores the pending request and, on OK,
   * opens the system write-settings screen for this package with request code 50, which
   * onActivityResult handles.
   */
  private void showWriteSettingsDialog(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
        case -1:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI makes the settings screen open on this app's own entry.
            intent.setData(Uri.parse("package:com.velnevik.Gema.Takbir.Idul.Fitri.Offline"));
            Audio528269.this.startActivityForResult(intent, 50);
            return;
          }
        default:
          Audio528269.this.pendingRequestCode = -1;
          Audio528269.this.pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio528269.this.pendingRequestCode = -1;
        Audio528269.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // With no service or no new playlist nothing is handed over; with a service that holds no
    // playlist the new one is handed over directly.
    if (this.audioService != null && newPlaylist != null) {
      Playlist current = this.audioService.getPlaylist();
      if (current != null) {
        Playlist.isEnabled();
        // The current track index is carried over only when the service's playlist differs from
        // the activity's but isSameAs the new one; if it matches neither, the method returns
        // without handing anything over.
        if (!current.isEqualTo(this.playlist)) {
          if (!current.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is kept when it still points at the service's current item;
          // otherwise the current item is looked up in the new playlist, first as an item and then
          // by its URL, and -1 results when neither matches.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOf(item.url);
              }
            } else {
              index = -1;
            }
          }
          // An index that is not valid for the new playlist leaves its current index untouched.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's playback state so the list rows draw the same
        // state as before the reload.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      // One Toast is reused, so a new message replaces the shown text instead of queueing another
      // toast.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Derives the accent and inactive colours and tints every player control with them; callers pass
   * -1 to ask for a colour taken from the toolbar theme.
   */
  private void applyColorTheme(int color)
  {
    // With -1 and no toolbar theme attribute, accentColor keeps its previous value.
    if (color == -1) {
      int themeRes = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        color = ThemeUtils.foregroundColor(ThemeUtils.getThemedContext(this, themeRes));
        this.accentColor = color;
      }
    } else {
      this.accentColor = color;
    }
    // inactiveColor starts as the accent and is replaced by a blend of it with the toolbar theme
    // when that theme exists.
    this.inactiveColor = this.accentColor;
    int themeRes = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      this.inactiveColor = ThemeUtils.blend(ThemeUtils.getThemedContext(this, themeRes), this.accentColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.accentColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(this.accentColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat get the inactive tint here regardless of mode; updateModeIcons redraws
    // them in their real state.
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(this.accentColor);
    }
  }

  // soundType is 1 for ringtone, 2 for notification and 4 for alarm.
  private void setAsSound(int trackIndex, int soundType)
  {
    // Checks run in order: external storage mounted, playlist present, valid track index, not a
    // live stream, and telephony for ringtones; each failure shows its own toast and stops.
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          // Live streams have no file to copy, so they cannot become a sound.
          if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // A device reporting no phone type cannot take a ringtone, though notification and alarm
          // sounds still go ahead.
          if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService receives the item, the playlist folder and the type, and its result
          // comes back as a local broadcast.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private void showTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  private void playTrack(int index)
  {
    if (this.playlist != null) {
      // The playlist index is set even when nothing is played, so the list marks the chosen row.
      this.playlist.setCurrentIndex(index);
    }
    TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
    // Playback starts only when the adapter has an item at the index and the service reference
    // exists.
    if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoStart(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", index);
      // startService keeps the service running beyond the binding, and TRACK_INDEX tells it which
      // track to play.
      startService(intent);
      // Dropped so the next setTrackTitle looks the view up again.
      this.trackTitleView = null;
      // audioService can be left over after a disconnect; then the same intent is used to bind
      // again, and onServiceConnected refreshes the UI instead of this method.
      if (!this.serviceBound) {
        this.bindRequested = true;
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its label string and throws for anything else, for example 3
   * gives "Invalid type: 3".
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;
    if (soundType != RingtoneManager.TYPE_ALARM) {
      switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private void setTrackTitle(String text)
  {
    // Recorded before the view lookup so statusText holds the latest text even when the control
    // bar is missing.
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528269_PlaylistManager.class);
    // The expander carries no tracks here, only the key, modes and class name; it becomes the
    // manager's current playlist before the EXPAND intent is sent.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio528269/playlist_1";
    expander.mode = Playlist.PlaylistMode.AUTOMATIC;
    expander.shuffleMode = getEffectiveShuffleMode();
    expander.repeatMode = getEffectiveRepeatMode();
    expander.className = getClass().getName();
    // The playlist reaches the manager through this static setter; the intent only carries
    // resource ids and options.
    Audio528269_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528269_track_files);
    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528269_track_titles);
    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528269_track_descriptions);
    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528269_track_types);
    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", "Audio528269_playlist.json");
    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Progress stays on the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
    // hides it.
    showRefreshAction();
  }

  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    // The adapter is created on the first call and only given the new playlist afterwards, so row
    // views are reused.
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new TrackAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio528269));
    } else {
      TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // Scroll position comes from the listIndex saved by saveListState.
    restoreListPosition();
    if (this.playlist != null && this.audioService != null) {
      // Auto-play needs both a playlist and a service; without them the flags stay set for
      // onServiceConnected to use.
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Playback starts only when the service is stopped, or paused on a different playlist, so
        // a paused session on this list is not restarted.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(this.autoPlayTrack);
        }
        // autoPlayTrack is consumed even when nothing was started.
        this.autoPlayTrack = -1;
      } else {
        if (!this.playFirstTrack) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      // Reached after the autoPlayTrack branch or after playFirstTrack was handled, so a first
      // start is tried only once.
      this.playFirstTrack = false;
    }
  }

  /**
   * Modes live in this named preference file, while list position is kept in the activity's own
   * getPreferences file.
   */
  private SharedPreferences getModePreferences()
  {
    return getSharedPreferences("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioActivity", 0);
  }

  /**
   * The saved mode wins; getSavedRepeatMode returns OFF when nothing is stored and null only when
   * there are no preferences, so the fallbacks below apply only then.
   */
  private Playlist.RepeatMode getEffectiveRepeatMode()
  {
    // valueOf throws IllegalArgumentException if the stored text does not name a RepeatMode
    // constant; the same holds for shuffle.
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getEffectiveShuffleMode()
  {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getModePreferences();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences preferences = getModePreferences();
    return preferences != null
        ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      // Defaults to the top row when no position has been saved.
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the first fully visible row, the playlist's player state and its current index in the
   * activity's private preferences.
   */
  private void saveListState()
  {
    if (this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example when one tall row fills the screen, so
      // position 0 is stored instead.
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * True only when the service is known and holds a playlist that isSameAs the activity's; the
   * service receiver and most controls act only under this condition.
   */
  private boolean isPlaylistActive()
  {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Before API 23 writing system settings needed no runtime grant, so it counts as allowed.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as having telephony; PHONE_TYPE_NONE, as on many tablets,
    // means no ringtone option.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startBlinking()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view when the menu already exists; otherwise
   * progressWhenReady asks onCreateOptionsMenu to do it later.
   */
  private void showRefreshAction()
  {
    boolean pending;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    this.progressWhenReady = pending;
  }

  /**
   * Also clears the delayed request so a later menu creation does not show progress again.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressWhenReady = false;
  }

  /**
   * Redraws the player bar from the service; with no seek bar in the layout nothing happens at
   * all.
   */
  private void refreshPlaybackUi()
  {
    // The bar is looked up every time because onStop drops the cached reference.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      // Only a session on this playlist drives the bar; anything else shows the idle state below.
      if (this.audioService != null && isPlaylistActive()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service title is applied only when no title is shown yet or the no_track text is
          // shown, so a newer now-playing text is not overwritten.
          if (this.trackTitleView == null || this.statusText == null
              || this.statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(this.audioService.getTitle());
          }
          int position = this.audioService.getPosition();
          String text;
          // A position or duration of -1 shows as 0:00; for example 125000 ms is formatted by
          // TimeFormat while -1 is not passed to it.
          if (position != -1) {
            this.seekBar.setProgress(position);
            text = TimeFormat.format(position);
          } else {
            this.seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTime(text);
          int duration = this.audioService.getDuration();
          showTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
          // The progress updater is started only while playing, and it keeps re-posting itself
          // from then on.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        // Only user drags seek, and only while this playlist is in the service; the time label
        // follows the drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && Audio528269.this.audioService != null) {
              if (Audio528269.this.isPlaylistActive()) {
                Audio528269.this.audioService.seekTo(progress);
              }
              Audio528269.this.setCurrentTime(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      // Idle state: disabled bar at zero, play button shown, times at 0:00, the no_track title, no
      // blinking, and rows redrawn so none shows as playing.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      showTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Sends the activity's playlist to the manager to be written to the JSON file used by
   * loadPlaylist.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.action.SAVE", null, this, Audio528269_PlaylistManager.class);
    intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME", "Audio528269_playlist.json");
    // The intent carries only the file name, so the playlist must be set on the manager before the
    // service is started.
    Audio528269_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getEffectiveShuffleMode());
    updateRepeatIcon(getEffectiveRepeatMode());
  }

  private void stopBlinking()
  {
    // The label is made visible again so it is not left hidden in the middle of a blink; nothing
    // happens before the label has been looked up.
    if (this.blinker != null && this.currentTimeView != null) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int index)
  {
    // Negative indexes, such as -1 for a row without a position, are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  // Menu group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
  @Override
  public final void onCreateItemMenu(ContextMenu menu, int index)
  {
    // Each menu item's id is the track index, which onContextItemSelected reads back with
    // getItemId; an invalid index yields an empty menu.
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item; otherwise the menu gets a generic
        // title.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setAsSound.
      if (this.ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio528269_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 comes from showWriteSettingsDialog; the permission is checked again instead of
   * relying on resultCode.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      // A granted setting re-runs the pending request, which then goes on to the storage
      // permission check.
      if (canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        // Refused settings drop the pending request.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands the activity's playlist to the service and plays its current index, or index 0
    // with no playlist; nothing happens before the service is connected.
    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX",
            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // When the service plays this playlist it moves the track itself; otherwise only the
      // activity playlist's index moves and the rows are redrawn.
      if (isPlaylistActive()) {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isPlaylistActive()) {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather than the
      // playlist's field.
      if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
      // toast.
      Playlist.RepeatMode mode = getEffectiveRepeatMode();
      switch (mode) {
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

  // Menu group ids 11-19 are the cache and playback actions of a track.
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // Items without a track index, id -1, are left to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Shows progress dialog 3; onPrepareDialog then starts the fetch for trackInfoItem.
    if (groupId == 6) {
      if (this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null) {
          this.trackInfoItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
    case 1:
      if (this.ringtoneMenuEnabled) {
        // Each sound kind first needs permission to write system settings; without it the settings
        // screen is offered and the request waits there.
        if (canWriteSettings()) {
          setSoundWithPermission(1, itemId);
        } else {
          showWriteSettingsDialog(1, itemId);
        }
      }
      break;
    case 2:
      if (this.notificationMenuEnabled) {
        if (canWriteSettings()) {
          setSoundWithPermission(2, itemId);
        } else {
          showWriteSettingsDialog(2, itemId);
        }
      }
      break;
    case 3:
      if (this.alarmMenuEnabled) {
        if (canWriteSettings()) {
          setSoundWithPermission(3, itemId);
        } else {
          showWriteSettingsDialog(3, itemId);
        }
      }
      break;
    case 4:
      if (this.shareMenuEnabled) {
        Intent intent = null;
        if (this.playlist != null) {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null) {
            String text = buildNowPlayingText(selected);
            // The share text is the track's now-playing text, with the app name used only when
            // that text is empty.
            String shareText = text.length() == 0
                ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : text;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    // Download-and-play: a pending play intent is built for the track and handed to the cache,
    // which can start it once the download is ready.
    case 11:
      if (this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null && selected.isCacheable() && !selected.source.isLiveStream()) {
          // Separate request codes from RequestCodes keep this PendingIntent and the load one
          // below from being matched with earlier PendingIntents that used the same code.
          int requestCode = RequestCodes.next();
          Playlist trackPlaylist = this.playlist;
          String title = selected.title;
          Intent playIntent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
          if (trackPlaylist != null) {
            playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_ID", trackPlaylist.id);
          }
          // The playlist id and manager prefix, with the pending load intent below, let the
          // service find or reload this playlist when the play intent fires.
          playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_MANAGER_PREFIX", Audio528269_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TITLE", title);
          }
          Intent loadIntent = Audio528269_PlaylistManager.createLoadIntent(this, "Audio528269_playlist.json");
          playIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          // With flags 0 an existing matching PendingIntent is reused as is, and a null result
          // shows the service error toast.
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (service != null) {
            // A connected cache service takes the request directly; otherwise a DOWNLOAD intent
            // with AUTOPLAY true carries the same play intent.
            if (this.cacheService != null) {
              this.cacheService.startDownload(selected.url, false, true, service);
            } else {
              Intent downloadIntent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", selected.url);
              downloadIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY_INTENT", service);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download only, without playback, for cacheable tracks that are not live streams.
    case 12:
      if (this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null && selected.isCacheable() && !selected.source.isLiveStream()) {
          if (this.cacheService == null) {
            Intent downloadIntent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", selected.url);
            downloadIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY", false);
            startService(downloadIntent);
          } else {
            this.cacheService.download(selected.url);
          }
        }
      }
      break;
    // Cancelling needs a connected cache service; without one the action is ignored.
    case 13:
      if (this.playlist != null && this.cacheService != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null) {
          this.cacheService.cancelDownload(selected.url);
        }
      }
      break;
    // Both ids play the track the same way a row tap does.
    case 14:
    case 15:
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop act only on the row that is the current track of the playlist the service is
    // playing.
    case 16:
      if (this.audioService != null && this.playlist != null
          && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if (this.audioService != null && this.playlist != null
          && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 18:
      if (this.audioService != null && this.playlist != null) {
        boolean changed = false;
        // Restart: the current track of the active playlist seeks to 0; for any other track only
        // the cache's stored value for its URL is reset to 0, which needs the cache service.
        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setItemInt(this.playlist.urlAt(itemId), 0);
          }
          changed = true;
        } else if (this.cacheService != null) {
          this.cacheService.setItemInt(this.playlist.urlAt(itemId), 0);
          changed = true;
        }
        if (changed) {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached file directly when the cache service is set, or through a DELETE intent
    // otherwise.
    case 19:
      if (this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null) {
          if (this.cacheService == null) {
            Intent deleteIntent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", selected.url);
            startService(deleteIntent);
          } else {
            this.cacheService.deleteCachedFile(selected.url);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio528269_activity_title);
    // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep its own
    // id, which onToolbarSwatchReady looks up.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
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
    // The list is set up before the playlist is built, since refreshList needs the RecyclerView
    // and layout manager.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1) {
      this.appNameId = AppUtils.getAppNameId(this);
    }
    boolean trackInfoPending;
    // Saved state restores the info dialog fields, the title and the refresh flags written by
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastPageHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved fetch item also counts as pending info, which stops the playlist load below from
      // using a one-day age.
      if (this.trackInfoItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null) {
      // Only a fresh launch may auto-play a track from the intent, so recreation after rotation
      // does not restart playback.
      this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // A launch from the notification does not start the first track, since playback is already
    // under way.
    this.playFirstTrack = savedInstanceState == null && !fromNotification;
    // When the manager is not already loading or expanding, this path picks how the playlist is
    // obtained; otherwise its broadcast delivers it later.
    if (!Audio528269_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio528269_track_types, R.array.Audio528269_track_files);
      if (this.playlistExpandable) {
        this.refreshNeeded = true;
        // Loads the saved playlist with a maximum age of 86400000 ms, one day, or 0 when track
        // info is showing or pending.
        loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // A playlist that needs no expansion is built straight from the resource arrays and shown
        // at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio528269/playlist_1";
        Playlist.PlaylistExpander withTracks = expander.withTracks(this, R.array.Audio528269_track_files,
            R.array.Audio528269_track_titles, R.array.Audio528269_track_descriptions, R.array.Audio528269_track_types);
        withTracks.mode = Playlist.PlaylistMode.AUTOMATIC;
        withTracks.shuffleMode = getEffectiveShuffleMode();
        withTracks.repeatMode = getEffectiveRepeatMode();
        withTracks.className = getClass().getName();
        this.playlist = withTracks.build();
        refreshList();
      }
    } else {
      // On a fresh start the expandable flag is worked out again, since there is no saved copy to
      // restore.
      if (savedInstanceState == null) {
        this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio528269_track_types, R.array.Audio528269_track_files);
      }
      // An expansion already running shows refresh progress now.
      if (Audio528269_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The display rotation at creation is recorded.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 derives the control colours from the toolbar theme until onToolbarSwatchReady supplies
    // real ones.
    applyColorTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
    // Dialog 2 is the info sheet; onPrepareDialog fills trackInfoView each time the dialog is
    // shown.
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
              // Closing the dialog clears showingTrackInfo so it is not reopened after recreation.
              Audio528269.this.showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
              Audio528269.this.showingTrackInfo = false;
            }
          }).create();
      break;
    // Dialog 3 is an indeterminate progress dialog shown while info is fetched.
    case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            // Cancelling stops a running fetch with interruption, forgets the item and removes the
            // dialog so the next showDialog(3) builds a fresh one.
            if (Audio528269.this.trackInfoTask != null) {
              Audio528269.this.trackInfoTask.cancel(true);
              Audio528269.this.trackInfoTask = null;
              Audio528269.this.trackInfoItem = null;
              Audio528269.this.removeDialog(3);
            }
          }
        });
        break;
      }
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share action is forced to show on the toolbar with the share icon; otherwise it is
    // removed.
    if (this.showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // With refreshNeeded the item is kept and remembered, and any progress requested earlier is
    // shown now that the item exists.
    if (this.refreshNeeded) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // A running fetch is cancelled so it cannot report back to a destroyed activity.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId()) {
    // No current track is ever reported; this item always shows the no_current_track toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The list position is saved before expanding so refreshList can restore it when the new
      // playlist arrives.
      saveListState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // Repeat menu items need a playlist; without one they count as unhandled and go to the
    // superclass.
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      {
        // Prefers the service's track: its title in the listening_to format unless it is the
        // no_track text, plus the URL for remote items.
        String text = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
          String title = this.audioService.getTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem current = this.audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + current.url;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(this.playlist.getCurrentItem());
        }
        // An empty text falls back to the listening_to format with the app name.
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
    // Shuffle items leave handled false, so super.onOptionsItemSelected is also called for them.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The list position is saved every time the activity leaves the foreground.
    saveListState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // For dialog 2 each section (artist, album, year, stream details, description) shows its
    // heading, divider line and text only when its text is non-empty, and hides all three
    // otherwise.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        // An empty or missing title shows the track_has_no_title text.
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Scrolling is posted because the ScrollView has to lay out the new text before
            // scrollTo can reach the saved offset; it only happens when a description is shown.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio528269.this.trackScrollY);
                }
              });
            }
            return;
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
        return;
      }
    } else if (id == 3) {
      // For dialog 3 the fetch is chosen by track kind: stream page for live streams, asset
      // descriptor for assets, URL for anything else.
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        // A live stream URL already seen as lastPageHtml is not fetched again and shows the empty
        // result at once.
        if (item.source.isLiveStream()) {
          if (isNewHtml(item.url)) {
            this.trackInfoItem = item;
            Downloader downloader = new Downloader(new TrackDownloadListener(this, item));
            this.trackInfoTask = downloader;
            downloader.execute(new String[] { item.url });
            return;
          }
          showTrackInfo(item, DownloadResult.empty());
          return;
        }
        // Assets and URLs both report through one TrackInfoLoadedListener.
        this.trackInfoItem = item;
        TrackInfoListener fileListener = new TrackInfoLoadedListener(this, item);
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(fileListener);
          this.trackInfoTask = assetTask;
          try {
            String url = item.url;
            String folder = this.playlist.folder;
            // The asset path is the playlist folder joined with the item URL, for example folder
            // "a" and url "b.mp3" give "a/b.mp3"; an empty folder leaves the URL alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            // When the asset cannot be opened the fetch state is cleared and ShowTrackInfoTask is
            // posted for the item instead.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new ShowTrackInfoTask(this, item));
            }
            return;
          }
        }
        UrlInfoTask urlTask = new UrlInfoTask(fileListener);
        this.trackInfoTask = urlTask;
        urlTask.execute(new String[] { item.url });
        return;
      }
      // No item to fetch posts TrackInfoErrorTask.
      if (this.handler != null) {
        this.handler.post(new TrackInfoErrorTask(this));
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu is
   * prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getEffectiveRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode) {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 are the ones setSoundWithPermission uses; a grant sets the pending track as
    // that sound and a refusal does nothing.
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending request is cleared for every code, including those passed to the superclass.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable playlists the manager's status decides: EXPANDED expands again, SAVED reloads
    // with a one-day age, and any other status does nothing.
    if (this.playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio528269_PlaylistManager.readStatus(this);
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
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastPageHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the
    // stored trackScrollY is not written.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binds only once per start; the START intent names the service, and onServiceConnected
    // continues from there.
    if (!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
      bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when absent, so repeated starts do not register
    // it twice.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.STATE_CHANGED");
      filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.POSITION_CHANGED");
      filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.TRACK_CHANGED");
      filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // The bar is redrawn now, and again once the service connects.
    refreshPlaybackUi();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // The playlist is saved unless the manager is already saving or expanding it.
    if (this.playlistExpandable && !Audio528269_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinding is also done when a bind was only requested, since bindService was already called
    // for it.
    if (this.serviceBound || this.bindRequested) {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Cached views are dropped so they are looked up again after the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 leaves the controls background unchanged, while the foreground colour always reaches
    // applyColorTheme, where -1 means deriving it from the theme.
    if (backgroundColor != -1) {
      this.controlsColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.controlsColor);
      }
    }
    applyColorTheme(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's results: loaded or expanded playlists replace the activity's, a missing
   * saved playlist triggers expansion, and expansion errors end refresh progress.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced: the service is not given the new playlist when
        // there is no service or it holds one that is not the activity's current playlist.
        if (Audio528269.this.audioService == null
            || Audio528269.this.audioService.getPlaylist() != null && !Audio528269.this.audioService.getPlaylist().isSameAs(Audio528269.this.playlist)) {
          updateService = false;
        }
        // Modes come from preferences so a reloaded file cannot override the user's latest choice.
        Playlist.RepeatMode repeatMode = Audio528269.this.getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio528269.this.getEffectiveShuffleMode();
        Playlist loaded = Audio528269_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          Audio528269.this.playlist = loaded;
          Audio528269.this.playlist.repeatMode = repeatMode;
          Audio528269.this.playlist.shuffleMode = shuffleMode;
          // Syncing first carries the service's current track into the loaded playlist before the
          // rows are drawn.
          Audio528269.this.syncServicePlaylist(Audio528269.this.playlist);
          Audio528269.this.refreshList();
          Audio528269.this.updateModeIcons();
          // The loaded playlist is saved back at once through the manager.
          Audio528269.this.savePlaylist();
          if (updateService) {
            Audio528269.this.audioService.setPlaylist(Audio528269.this.playlist);
            Audio528269.this.audioService.startIndex = 0;
          }
          Audio528269.this.refreshPlaybackUi();
          if (Audio528269.this.audioService != null && Audio528269.this.isPlaylistActive()
              && Audio528269.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio528269.this.startBlinking();
          }
        }
        return;
      }
      // No saved playlist is available, so a fresh expansion is started.
      if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio528269.this.expandPlaylist();
        return;
      }
      // Handled like a load except that nothing is saved here, since the manager was asked to save
      // after expanding, and refresh progress is hidden even when no playlist came back.
      if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Audio528269.this.audioService == null
            || Audio528269.this.audioService.getPlaylist() != null && !Audio528269.this.audioService.getPlaylist().isSameAs(Audio528269.this.playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio528269.this.getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio528269.this.getEffectiveShuffleMode();
        Playlist expanded = Audio528269_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          Audio528269.this.playlist = expanded;
          Audio528269.this.playlist.repeatMode = repeatMode;
          Audio528269.this.playlist.shuffleMode = shuffleMode;
          Audio528269.this.syncServicePlaylist(Audio528269.this.playlist);
          Audio528269.this.refreshList();
          Audio528269.this.updateModeIcons();
          if (updateService) {
            Audio528269.this.audioService.setPlaylist(Audio528269.this.playlist);
            Audio528269.this.audioService.startIndex = 0;
          }
        }
        Audio528269.this.hideRefreshAction();
        return;
      }
      // Only an ERROR broadcast with a status extra is handled, and only ERROR_EXPANDING has an
      // effect; SAVED needs nothing.
      if (!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528269.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
          case ERROR_EXPANDING:
            Audio528269.this.hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Applies service broadcasts to the player bar, ignoring all of them unless the service is
   * playing this activity's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio528269.this.isPlaylistActive()) {
        return;
      }
      if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.STATE");
        intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
        // Preparing shows the new title and the pause button, stops blinking and resets the time.
        case Preparing:
          if (Audio528269.this.audioService != null) {
            Audio528269.this.setTrackTitle(Audio528269.this.audioService.getTitle());
          }
          Audio528269.this.updatePlayPauseButtons(true);
          Audio528269.this.stopBlinking();
          if (Audio528269.this.seekBar != null) {
            Audio528269.this.seekBar.setProgress(0);
          }
          Audio528269.this.setCurrentTime("0:00");
          break;
        // Stopped resets progress and clears the title, unless the no_track text is already shown.
        case Stopped:
          Audio528269.this.resetProgress();
          Audio528269.this.updatePlayPauseButtons(false);
          Audio528269.this.stopBlinking();
          if (Audio528269.this.statusText != null
              && !Audio528269.this.statusText.equals(Audio528269.this.getString(R.string.no_track))) {
            Audio528269.this.setTrackTitle("");
          }
          break;
        // Playing redraws the whole bar, which also restarts the progress updater.
        case Playing:
          Audio528269.this.refreshPlaybackUi();
          Audio528269.this.updatePlayPauseButtons(true);
          Audio528269.this.stopBlinking();
          break;
        // Paused keeps the position and blinks the time label.
        case Paused:
          Audio528269.this.updatePlayPauseButtons(false);
          Audio528269.this.startBlinking();
          break;
        default:
          break;
        }
        // Rows are redrawn after every state change so their play state matches.
        RecyclerView.Adapter adapter = Audio528269.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Seek position defaults to 0 when the extra is missing.
      if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio528269.this.seekBar != null) {
          int position = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.SEEK_POSITION", 0);
          Audio528269.this.seekBar.setProgress(position);
          Audio528269.this.setCurrentTime(TimeFormat.format(position));
        }
        return;
      }
      // An empty text shows no_track; a text that arrives while stopped becomes empty when a real
      // title is showing. For example, stopped with statusText "Song" the title is cleared to "".
      if ("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (Audio528269.this.audioService != null && Audio528269.this.audioService.getState() == AudioService.PlaybackState.Stopped
              && Audio528269.this.statusText != null
              && !Audio528269.this.statusText.equals(Audio528269.this.getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = Audio528269.this.getString(R.string.no_track);
        }
        Audio528269.this.setTrackTitle(text);
        return;
      }
      // ERROR shows its message in the title line; TRACK_CHANGED changes nothing here.
      if (!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.TRACK_CHANGED".equals(action)
          && "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio528269.this.setTrackTitle(message);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files and the player.
  final class CacheSyncTask
    extends AsyncTask<Object, Object, Boolean>
  {
    Audio528269 activity;

    /**
     * Runs on a background thread and reads the activity's playlist, audioService and cacheService
     * directly, stopping early once cancelled.
     */
    @Override
    protected final Boolean doInBackground(Object... params)
    {
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      // Without a playlist or cache service nothing changes and false is returned.
      if (playlist != null && this.activity.cacheService != null) {
        boolean cachingAllowed = NetworkChecker.isCacheEnabled();
        boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
        // With the service, cache states are also matched to playback; without it only the
        // downloaded flags are checked.
        if (this.activity.audioService != null) {
          boolean active = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // For a playlist the service is not playing, the empty item is used so no track counts
          // as current.
          AudioItem currentItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = this.activity.playlist.getItem(i);
            if (track != null) {
              String url = track.url;
              boolean isCurrent = track.isSameAs(currentItem);
              if (this.activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                // A flagged entry loses its flag when caching is off or its file is gone; an
                // unflagged DOWNLOADED entry gains the flag when the file exists and caching is
                // on, and drops to NONE otherwise.
                if (cacheItem.flagged) {
                  if (!(cachingAllowed && this.activity.isCachedFileExisting(cacheItem.fileName))) {
                    this.activity.cacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingAllowed && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                    this.activity.cacheService.setItemFlag(url, true);
                  } else {
                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading when downloads are allowed, for cacheable
                // tracks that are not live streams.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.source.isLiveStream()) {
                    this.activity.cacheService.download(track.url);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                  // A PLAYING or STREAMING entry for any track that is not the current one of the
                  // active playlist is marked STOPPED.
                  this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED when paused, and untouched otherwise.
              if (active && isCurrent) {
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.activity.cacheService.setItemState(url, newState);
                changed = true;
              }
            }
          }
        } else {
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = this.activity.playlist.getItem(i);
            if (track != null) {
              String url = track.url;
              if (this.activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                // Without a service, flagged entries with an existing file and caching allowed are
                // skipped, and entries neither flagged nor DOWNLOADED are skipped; each other
                // entry with a cache record changes.
                if (cacheItem.flagged) {
                  if (cachingAllowed && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.cacheService.setItemFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingAllowed && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                    this.activity.cacheService.setItemFlag(url, true);
                  } else {
                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // The result tells onPostExecute whether the rows need redrawing.
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Rows are redrawn only for a pass that was not cancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Boolean changed)
    {
      if (!isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
