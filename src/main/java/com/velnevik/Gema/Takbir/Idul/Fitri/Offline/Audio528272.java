/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous and next
 * buttons, a seek bar, shuffle and repeat indicators, a share action and a per-track context menu.
 * Playback is delegated to a bound AudioService, and loading, expanding and saving the playlist
 * are delegated to Audio528272_PlaylistManager. The results of both come back as local broadcasts,
 * which the inner receivers turn into UI updates. The activity keeps its own _playlist while the
 * service holds another, and most UI code first checks isPlayingCurrentPlaylist (an isSameAs
 * comparison) before it trusts the service's state. onCreate builds the views and starts the
 * playlist load, onStart binds the service and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters, so each visible period pairs one bind with one unbind.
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

public class Audio528272
        extends AndromoActivity
        implements View.OnClickListener, TrackAdapter.OnItemClickListener, TrackAdapter.OnItemContextMenuListener
{
   /**
    * Key given to every PlaylistExpander built here, both in onCreate and in expandPlaylist, so
    * the two paths produce playlists under the same key.
    */
   private final static String PLAYLIST_KEY = "Audio528272/playlist_3";
   /**
    * Returned by getActivityTypeForAnalytics as the activity type.
    */
   private static final String TAG_PREFIX = "Audio";

   /**
    * Bundle keys written by onSaveInstanceState and read back in onCreate; a key changed in only
    * one of the two places silently loses that value across recreation.
    */
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String LAST_BAD7_HTML = "LastBad7Html";
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String STATUS_TEXT = "StatusText";
   private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   private static boolean m_mustConfirmPlay = true;
   /**
    * Shared by all instances; isParentReachable asks it whether a parent activity can be reached
    * for the "material" style.
    */
   private static AndromoActivity.ParentChecker m_activityHelper = new AndromoActivity.ParentChecker();

   // Private members:

   int appNameId = -1;
   /**
    * Both colors keep this initial value until applyThemeColors replaces them: primary tints the
    * transport buttons and time texts, secondary tints the shuffle and repeat indicators when
    * those modes are off.
    */
   private int _primaryColor = -536870913;
   private int _secondaryColor = -536870913;
   /**
    * Set only when onToolbarSwatchReady receives a real color, then used as the background of the
    * music controls.
    */
   private int _toolbarColor;
   protected RecyclerView _recyclerView;
   protected LinearLayoutManager _layoutManager;
   /**
    * The activity's own playlist; null until it is built from resources in onCreate or delivered
    * by PlaylistManagerReceiver. It can be a different instance from the service's playlist even
    * when isSameAs says both are the same list.
    */
   private Playlist _playlist;
   /**
    * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when
    * this is set, otherwise it removes that item.
    */
   private boolean _needRefreshAction;
   /**
    * Remembers a refresh animation that was requested before the menu item existed, so
    * onCreateOptionsMenu can start it; it is also saved across recreation.
    */
   private boolean _startProgressWhenReady;
   /**
    * Null both before the options menu is created and after the refresh item has been removed,
    * which is why the animation helpers check it.
    */
   private MenuItem _refreshMenuItem;

   /**
    * The seek bar and text views are looked up lazily and cached; onStop drops the title view and
    * seek bar so they are found again after a restart.
    */
   private SeekBar _seekBar;
   private TextView _currentTimeView;
   private TextView _totalTimeView;
   private TextView _trackTitleView;
   /**
    * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved,
    * restored and compared with the no_track string.
    */
   private String _statusText;
   private ImageButton _playButton;
   private ImageButton _pauseButton;

   /**
    * One Toast reused for every message, so a new text replaces the one on screen instead of
    * queuing behind it.
    */
   private Toast _toast = null;

   /**
    * Refreshed in onStart from PodcastPreferences.
    */
   private PlayerType _playerType = PlayerType.STREAM;

   /**
    * Set from the binder once the bound service connects; _serviceBinding marks a bind in progress
    * so onStart does not bind twice, and onStop unbinds when either flag is set.
    */
   private AudioService _audioService;
   private boolean _serviceBound = false;
   private boolean _serviceBinding = false;

   /**
    * Null until _cacheConnection connects; each cache action in onContextItemSelected checks it
    * and, when it is null, sends an intent to AudioCacheService instead.
    */
   private AudioCacheService _cacheService;
   private boolean _cacheBound;
   private AudioCacheApi _cacheApi;
   /**
    * Which sound action (1 ringtone, 2 notification, 3 alarm) and which track index are waiting on
    * a permission; -1 in both means nothing is pending, and every exit path resets them.
    */
   private int _pendingRequestCode = -1;
   private int _pendingSoundIndex = -1;

   /**
    * Whether the playlist manager builds this playlist; it is saved across recreation and decides
    * whether onRestart reloads and onStop saves.
    */
   private boolean _playlistExpandable;
   /**
    * When true, the next refreshList or service connection plays track 0 once and then clears it;
    * onCreate always starts it as false.
    */
   private boolean _autoPlayPending;
   private boolean _retainingInstance;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create;
    * it is consumed once by refreshList or onServiceConnected and reset to -1.
    */
   private int autoPlayTrackIndex = -1;
   private int displayRotation = -1;

   /**
    * These flags decide both which context-menu entries are added and whether a selected entry is
    * acted on.
    */
   private boolean _showRingtoneMenu = true;
   private boolean _showNotificationMenu = true;
   private boolean _showAlarmMenu = true;
   private boolean _showShareMenu = true;

   /**
    * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
    */
   private boolean _showShareAction = true;

   /**
    * Broadcast manager for this app's in-process broadcasts; the three receivers are registered on
    * it in onStart and unregistered in onStop.
    */
   private LocalBroadcastManager m_broadcastManager;
   private AudioServiceReceiver _stateReceiver;
   private SetRingtoneReceiver _ringtoneReceiver;
   private PlaylistManagerReceiver _playlistReceiver;
   /**
    * Visibility the blinker applies on its next tick; it flips on each run.
    */
   private boolean m_timeVisible = false;
   /**
    * Created with the activity on the thread that constructs it, and used to post the dialog work
    * of the info fetch back to that thread.
    */
   private final Handler m_handler = new Handler();

   /**
    * Cancelled and cleared in onStop so a sync does not outlive the visible activity.
    */
   private CacheSyncTask m_cacheSyncTask;

   /**
    * Root of the dialog 2 layout; the trackInfo strings below are what onPrepareDialog writes into
    * it, and they are saved and restored so the dialog can be rebuilt after recreation.
    */
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info the progress dialog 3 is fetching; a non-null value is saved, and on restore
    * it counts as an info fetch in progress.
    */
   AudioItem pendingItem;
   /**
    * Running info task, cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   InfoAsyncTask infoTask;
   /**
    * Compared with an item's URL in isStatusChanged; a live stream's status is downloaded again
    * only when its URL differs from this value.
    */
   volatile String lastErrorHtml;
   /**
    * True while the track-info dialog is open; onCreate also uses it to choose a zero max age for
    * the playlist load.
    */
   boolean showingTrackInfo;

   /**
    * Connection for AudioService; on connect it takes the service from the LocalBinder, refreshes
    * the playback UI, brings the two playlists into line and then runs any pending auto-play.
    */
   private ServiceConnection _serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // Requires the binder to be a LocalBinder; the service comes from its serviceRef.
         _audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
         _serviceBound = true;
         // Refreshes first so the seek bar and buttons show the service's current state before the
         // playlists are brought into line.
         refreshPlaybackUi();
         if( (_audioService != null) &&
             isPlayingCurrentPlaylist() &&
             (_audioService.getState() == AudioService.PlaybackState.Paused) ) {
            blinkTime();
         }
         // If the service already holds a non-empty playlist that isSameAs ours, the activity
         // adopts the service's instance so both share one current index; otherwise the service
         // gets ours.
         if( (_playlist != null) &&
             (_audioService != null) ) {
            Playlist playlist = _audioService.getPlaylist();
            if( (playlist != null) &&
                (playlist.size() != 0) ) {
               if(_playlist.isSameAs(playlist)) {
                  _playlist = playlist;
                  // Start index 0 and auto start off are set here, so auto-play below or a user
                  // action is what starts playback.
                  _audioService.startIndex = 0;
                  _audioService.setAutoStart(false);
                  TrackAdapter adapter = (TrackAdapter)_recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(playlist);
                  }
               }
            }
            else {
               _audioService.setPlaylist(_playlist);
               _audioService.startIndex = 0;
               _audioService.setAutoStart(false);
            }
            // An explicit track index takes priority over the generic pending flag; both are
            // cleared so auto-play happens once per launch.
            if(autoPlayTrackIndex >= 0) {
               playTrackAt(autoPlayTrackIndex);
               autoPlayTrackIndex = -1;
               _autoPlayPending = false;
            }
            else if(_autoPlayPending) {
               playTrackAt(0);
               _autoPlayPending = false;
            }
         }
         // The indicators are refreshed on every connect, because the effective modes can fall
         // back to the service's values.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the bound flag is cleared; _audioService keeps its old reference until onDestroy
         // nulls it.
         _serviceBound = false;
      }
   };

   private ServiceConnection _cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         _cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
         _cacheBound = true;
         _cacheService.switchCurrentFile("audio_cache.dat");
         _cacheService.mergeAndDelete("Audio528272_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         _cacheBound = false;
         _cacheApi = null;
      }
   };

   // Toggles the visibility of the current time while playback is paused.
   private BlinkTimer m_timeBlinker = new BlinkTimer(new Runnable() {
      // Each tick applies the stored visibility and then flips it, so the time text alternates
      // between shown and hidden; showTimeTicker stops this and forces the text visible.
      @Override
      public void run() {
         if(_currentTimeView != null) {
            _currentTimeView.setVisibility(m_timeVisible ? View.VISIBLE : View.INVISIBLE);
            m_timeVisible = !m_timeVisible;
         }
      }
   });

   // Updates the seek bar and the current time once a second while playing.
   private Runnable m_seekBarUpdater = new Runnable() {
      @Override
      public final void run() {
         if(_audioService != null) {
            if(_seekBar != null) {
               // -1 means the service has no position yet, and the text then shows "0:00".
               int position = _audioService.getPosition();
               if(position != -1) {
                  _seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.format(position));
               }
               else {
                  _seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               // Reschedules itself only while the service plays, so pausing or stopping ends the
               // loop until refreshPlaybackUi posts it again.
               if(_audioService.isPlaying()) {
                  _seekBar.postDelayed(m_seekBarUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the share or now-playing text: the title followed by whichever of artist, album and
    * year exist in parentheses, then the URL for remote items; with no title it uses the URL
    * alone. For example, title T, album B and year Y give "T (B, Y)", and artist X alone gives "T
    * (X)".
    */
   private String getNowPlayingText(AudioItem item)
   {
      String text = "";
      if(item != null) {
         String title = item.title;
         if( (title != null) &&
             (title.length() > 0) ) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // The parentheses are added only when at least one detail exists, so a title with no
            // details stays bare.
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }
               else if(!hasAlbum) {
                  if(hasYear) {
                     details = details + year;
                  }
               }
               else {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }
               title = details + ")";
            }
            // Remote items append their URL after a space, so listeners get the stream address
            // along with the title.
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
         }
         else {
            String uri = item.url;
            if( (uri != null) &&
                (uri.length() > 0) ) {
               text = item.url;
            }
         }
      }
      // The text found is inserted into the listening_to format string; a null item inserts an
      // empty string.
      return getString(R.string.listening_to, text);
   }

   /**
    * Applies a ringtone, notification or alarm sound once storage write permission is held; the
    * request code doubles as the sound kind, so onRequestPermissionsResult can map it back to a
    * RingtoneManager type.
    */
   private void applySoundWithPermission(int requestCode, int soundIndex)
   {
      // Stored before the check so the permission callback, or the dialog below, knows which
      // action and track to resume.
      _pendingRequestCode = requestCode;
      _pendingSoundIndex = soundIndex;
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dlg, int which) {
                        // showConfirmDialog passes this listener for both buttons, so only the
                        // positive button requests the permission; any other button drops the
                        // pending action.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                           ActivityCompat.requestPermissions(Audio528272.this,
                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, _pendingRequestCode);
                        }
                        else {
                           _pendingRequestCode = -1;
                           _pendingSoundIndex = -1;
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dlg) {
                        _pendingRequestCode = -1;
                        _pendingSoundIndex = -1;
                     }
                  });
            // Returns with the pending values still set so the permission callback can finish the
            // work.
            return;
         }
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         return;
      }
      // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does nothing and
      // just clears the pending values.
      switch(requestCode) {
         case 1:
            setSystemSound(soundIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setSystemSound(soundIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setSystemSound(soundIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      // Cleared after applying so a later settings result cannot apply the same sound again.
      _pendingRequestCode = -1;
      _pendingSoundIndex = -1;
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
    * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
    * outcomes.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.action.LOAD",
            null, this, Audio528272_PlaylistManager.class);
      intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME",
            "Audio528272_playlist.json");
      intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Fills the trackInfo fields that onPrepareDialog shows. With a download result, the title
    * gains the song title after a blank line and the status block gets five lines: online state,
    * current and unique listeners, peak, maximum and bitrate. Without one, only the item title and
    * description remain.
    */
   private void setTrackInfo(AudioItem item, DownloadResult result)
   {
      String shoutcastText;
      if( (result != null) &&
          (result != DownloadResult.empty()) ) {
         String separator = System.getProperty("line.separator");
         // For example, item title "Radio" and song "Song" give "Radio", two line separators, then
         // "Song"; an empty song title keeps just "Radio".
         trackInfoTitle = result.getSongTitle().length() > 0 ?
               item.title + separator + separator + result.getSongTitle() : item.title;
         shoutcastText = new StringBuilder()
               .append(getString(result.streamStatus != 0 ?
                     R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
               .append(getString(R.string.metadata_peak_listeners,
                     Integer.valueOf(result.peakListeners))).append(separator)
               .append(getString(R.string.metadata_max_listeners,
                     Integer.valueOf(result.maxListeners))).append(separator)
               .append(getString(R.string.metadata_bitrate,
                     Integer.valueOf(result.bitrate))).toString();
      }
      else {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }
      trackInfoShoutcast = shoutcastText;
      // Artist, album and year are always cleared, so those rows stay hidden in the info dialog.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Ends a fetch and shows its result: it clears the task state at once, then on the handler
    * removes the progress dialog 3, fills the fields, resets the scroll and shows dialog 2.
    */
   void showTrackInfoDialog(final AudioItem item, final DownloadResult result)
   {
      infoTask = null;
      pendingItem = null;
      if(m_handler != null) {
         m_handler.post(new Runnable() {
            @Override
            public final void run() {
               // Removing dialog 3 rather than dismissing it makes the next showDialog(3) build a
               // fresh progress dialog and run onPrepareDialog again.
               removeDialog(3);
               setTrackInfo(item, result);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isStatusChanged(item.url);
            }
         });
      }
   }

   /**
    * The fetch is over, so no task or item is left to save or fetch again.
    */
   void endFetch()
   {
      infoTask = null;
      pendingItem = null;
   }

   /**
    * New track info opens at the top.
    */
   void scrollInfoToTop()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Drops the dialog 2 built for earlier info, so the next showDialog(2) builds and fills it anew.
    */
   void dropInfoDialog()
   {
      removeDialog(2);
   }

   /**
    * SEQUENTIAL shows the shuffle icon in the secondary color and SHUFFLE tints it with the
    * primary color; any other value resets it to the secondary color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(shuffleMode) {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = _secondaryColor;
               break;
            case SHUFFLE:
               color = _primaryColor;
               break;
            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(_secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to the activity's playlist and to the service's playlist, saves the
    * mode name under "PLAYLIST_MODE" and shows the message if it is non-empty.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      if(_playlist != null) {
         _playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            _playlist.shuffle();
         }
      }
      Playlist playlist;
      if(_audioService != null) {
         playlist = _audioService.getPlaylist();
      }
      else {
         playlist = null;
      }
      if(playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if( (shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
             (_playlist != null ? !playlist.isSameInstance(_playlist) : true) ) {
            playlist.shuffle();
         }
      }
      updateShuffleIndicator(shuffleMode);
      SharedPreferences preferences = getModePreferences();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the saved mode is in place before
            // getEffectiveShuffleMode is next read.
            editor.commit();
         }
      }
      if( (message != null) &&
          (message.length() > 0) ) {
         showToast(message);
      }
   }

   /**
    * OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
    * in the primary color and ALL_TRACKS shows the plain icon in the primary color; the final
    * setColorFilter sets the color that is shown.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
      if(view != null) {
         int color;
         switch(repeatMode) {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = _secondaryColor;
               break;
            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = _primaryColor;
               break;
            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = _primaryColor;
               break;
            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(_secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Pushes the repeat mode to the service and the activity's playlist, updates the indicator,
    * saves the name under "REPEAT_MODE" and shows the message when one is given.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if(_audioService != null) {
         _audioService.setRepeatMode(repeatMode);
      }
      if(_playlist != null) {
         _playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences preferences = getModePreferences();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if( (message != null) &&
          (message.length() > 0) ) {
         showToast(message);
      }
   }

   /**
    * The same click listener handles OK and Cancel, so callers must check which button was
    * pressed; the cancel listener covers back-press and outside taps.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows pause only when playing is true and the service is on this activity's playlist;
    * otherwise play is shown, so exactly one of the two buttons is visible whenever both are
    * found.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean showPause = playing && isPlayingCurrentPlaylist();
      if(_playButton == null) {
         _playButton = (ImageButton)findViewById(R.id.play);
      }
      if(_playButton != null) {
         _playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }
      if(_pauseButton == null) {
         _pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(_pauseButton != null) {
         _pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * False when the cache service is absent or the name is null or empty; otherwise checks that
    * the cache service's path for the name exists on disk. CacheSyncTask calls this from its
    * background thread.
    */
   private boolean cachedFileExists(String fileName)
   {
      return (_cacheService != null) &&
            (fileName != null) &&
            (fileName.length() > 0) &&
            new File(_cacheService.getFilePath(fileName)).exists();
   }

   /**
    * True only for a non-null URL that differs from lastErrorHtml; a null URL gives false.
    */
   private boolean isStatusChanged(String uri)
   {
      return (uri != null) && !uri.equals(lastErrorHtml);
   }

   /**
    * Records the pending action, then offers to open the system write-settings screen for this
    * package with request code 50; onActivityResult resumes or drops the action when the user
    * returns.
    */
   private void requestWriteSettingsPermission(int requestCode, int soundIndex)
   {
      _pendingRequestCode = requestCode;
      _pendingSoundIndex = soundIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dlg, int which) {
                  if(which == DialogInterface.BUTTON_POSITIVE) {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.velnevik.Gema.Takbir.Idul.Fitri.Offline"));
                     startActivityForResult(intent, 50);
                  }
                  else {
                     _pendingRequestCode = -1;
                     _pendingSoundIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dlg) {
                  _pendingRequestCode = -1;
                  _pendingSoundIndex = -1;
               }
            });
   }

   /**
    * Hands a newly loaded playlist to the service. If the service's current playlist differs from
    * ours but isSameAs the new one, the playing track is carried over: the old index is kept if it
    * still points at the service's current item, otherwise that item is looked up in the new list,
    * first as an item and then by URL.
    */
   private void applyNewlyLoadedPlaylist(Playlist playlist)
   {
      if( (_audioService != null) &&
          (playlist != null) ) {
         Playlist current = _audioService.getPlaylist();
         if(current != null) {
            Playlist.isEnabled();
            if(!current.isEqualTo(_playlist)) {
               if(!current.isSameAs(playlist)) {
                  // A service playing some unrelated playlist is left untouched.
                  return;
               }
               // Keep the track that the service is playing selected in the new playlist.
               int index = current.getCurrentIndex();
               // For example, with an old index of -1 and the service's item at position 5 in the
               // new list, index becomes 5; if the item is not found, index stays -1 and
               // isValidIndex below skips setting it.
               if( (index == -1) ||
                   !AudioItem.isSame(current.getItem(index), _audioService.getCurrentItem()) ) {
                  AudioItem item = _audioService.getCurrentItem();
                  if(item != null) {
                     index = playlist.indexOf(item);
                     if(index == -1) {
                        index = playlist.indexOf(item.url);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if(playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }
            // The new list takes over the service's playback state so its rows show the track as
            // playing or paused.
            playlist.playerState = _audioService.getState();
         }
         _audioService.setPlaylist(playlist);
         _audioService.startIndex = 0;
      }
   }

   /**
    * Empty or null messages are ignored; otherwise the single reused Toast gets the text and is
    * shown.
    */
   private void showToast(String message)
   {
      if( (message != null) &&
          (message.length() > 0) ) {
         if(_toast == null) {
            _toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if(_toast != null) {
            _toast.setText(message);
            _toast.show();
         }
      }
   }

   /**
    * A color of -1 means the toolbar theme's foreground color is used as primary (if the theme
    * attribute is missing, primary keeps its value). Secondary is that primary blended in the
    * toolbar's themed context, or equal to it when there is no toolbar theme; both then tint the
    * controls.
    */
   private void applyThemeColors(int color)
   {
      if(color == -1) {
         int themeId = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
         if(themeId != 0) {
            color = ThemeUtils.foregroundColor(ThemeUtils.getThemedContext(this, themeId));
            _primaryColor = color;
         }
      }
      else {
         _primaryColor = color;
      }
      _secondaryColor = _primaryColor;
      int themeId = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
      if(themeId != 0) {
         _secondaryColor = ThemeUtils.blend(ThemeUtils.getThemedContext(this, themeId), _primaryColor);
      }
      ImageView view = (ImageView)findViewById(R.id.play);
      if(view != null) {
         view.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.pause);
      if(view != null) {
         view.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView)findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(_primaryColor);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(_primaryColor);
      }
      view = (ImageView)findViewById(R.id.prev);
      if(view != null) {
         view.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.next);
      if(view != null) {
         view.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.indicator_shuffle);
      if(view != null) {
         view.setColorFilter(_secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.indicator_repeat);
      if(view != null) {
         view.setColorFilter(_secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView)findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(_primaryColor);
      }
   }

   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
    * item, the item is not a live stream and, for a ringtone, the device has telephony; each
    * failure shows its own toast, and otherwise SetRingtoneService gets the item, folder and sound
    * type.
    */
   private void setSystemSound(int soundIndex, int soundType)
   {
      if(isExternalStorageMounted()) {
         if(_playlist != null) {
            AudioItem item;
            if(_playlist.isValidIndex(soundIndex)) {
               item = _playlist.getItem(soundIndex);
            }
            else {
               item = null;
            }
            if(item != null) {
               if(item.source.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                  return;
               }
               if(!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.AUDIO_FOLDER",
                     _playlist.folder);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
   }

   /**
    * The total-time view is looked up lazily and skipped silently when the layout has none.
    */
   private void setTotalTimeText(String text)
   {
      if(_totalTimeView == null) {
         _totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if(_totalTimeView != null) {
         _totalTimeView.setText(text);
      }
   }

   /**
    * Selects index in the activity's playlist, then plays it only when the adapter has an item
    * there and the service is known: it hands over the playlist, sends the play action with
    * TRACK_INDEX and binds again if the service is not bound.
    */
   private void playTrackAt(int index)
   {
      if(_playlist != null) {
         _playlist.setCurrentIndex(index);
      }
      TrackAdapter adapter = (TrackAdapter)_recyclerView.getAdapter();
      if( ((adapter != null ? adapter.getItem(index) : null) != null) &&
          (_audioService != null) ) {
         _audioService.setPlaylist(_playlist);
         _audioService.startIndex = 0;
         _audioService.setAutoStart(false);
         Intent intent = new Intent(_audioService.getPlayAction(), null, this, _audioService.getClass());
         intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX", index);
         startService(intent);
         // Clears the cached title view so the next setTrackTitle looks the view up again.
         _trackTitleView = null;
         if(!_serviceBound) {
            _serviceBinding = true;
            // Binds with the same play intent; onServiceConnected then refreshes the UI, so the
            // refresh below is only needed when already bound.
            bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }

   private void setCurrentTimeText(String text)
   {
      if(_currentTimeView == null) {
         _currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if(_currentTimeView != null) {
         _currentTimeView.setText(text);
      }
   }

   /**
    * Gives "audio_event", the lower-cased type prefix followed by "_event".
    */
   private static String getEventPrefix()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
    * or alarm throws, for example 99 gives "Invalid type: 99".
    */
   private String getSoundTypeName(int soundType)
   {
      int resId;
      if(soundType != RingtoneManager.TYPE_ALARM) {
         switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
               resId = R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               resId = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
         }
      }
      else {
         resId = R.string.alarm_sound;
      }
      return getString(resId);
   }

   /**
    * Records the text in _statusText even when the view is missing, so it is saved and compared
    * later.
    */
   private void setTrackTitle(String title)
   {
      _statusText = title;
      if(_trackTitleView == null) {
         _trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if(_trackTitleView != null) {
         _trackTitleView.setText(title);
      }
   }

   /**
    * Asks the manager service to rebuild the playlist from the resource arrays and save it
    * afterwards. A template playlist with the key, modes and class name is handed over first
    * through setSharedPlaylist. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED broadcast,
    * and the refresh animation started here stops there or on ERROR_EXPANDING.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio528272_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = PLAYLIST_KEY;
      expander.mode = Playlist.PlaylistMode.AUTOMATIC;
      expander.shuffleMode = getEffectiveShuffleMode();
      expander.repeatMode = getEffectiveRepeatMode();
      expander.className = getClass().getName();
      // The template is placed in the manager's shared slot before the service is started.
      Audio528272_PlaylistManager.setSharedPlaylist(expander.build());
      intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio528272_track_files);
      intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio528272_track_titles);
      intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio528272_track_descriptions);
      intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio528272_track_types);
      intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME",
            "Audio528272_playlist.json");
      intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
    * scroll position. With the service known, it runs pending auto-play only when the service is
    * stopped, or paused on a different playlist.
    */
   private void refreshList()
   {
      if(_recyclerView == null) {
         return;
      }
      if(_recyclerView.getAdapter() == null) {
         _recyclerView.setAdapter(new TrackAdapter(this, this, this, _playlist,
               R.layout.audio_list_row_audio528272));
      }
      else {
         TrackAdapter adapter = (TrackAdapter)_recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(_playlist);
         }
      }
      restoreListPosition();
      if( (_playlist != null) &&
          (_audioService != null) ) {
         if(autoPlayTrackIndex >= 0) {
            boolean samePlaylist = _playlist.isSameAs(_audioService.getPlaylist());
            if(_audioService.isStopped() || (_audioService.isPaused() && !samePlaylist)) {
               // For example, with auto-play index 2 and the service paused on this same playlist,
               // nothing plays, but the index is still cleared so it does not fire later.
               playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
         }
         else {
            // Without pending auto-play there is nothing more to do, and the flag is already
            // false.
            if(!_autoPlayPending) {
               return;
            }
            boolean samePlaylist = _playlist.isSameAs(_audioService.getPlaylist());
            if(_audioService.isStopped() || (_audioService.isPaused() && !samePlaylist)) {
               playTrackAt(0);
            }
         }
         _autoPlayPending = false;
      }
   }

   /**
    * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
    * which holds the list position.
    */
   private SharedPreferences getModePreferences()
   {
      return getSharedPreferences("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The saved mode comes first; since getSavedRepeatMode falls back to OFF whenever preferences
    * exist, the playlist, service and OFF fallbacks are reached only when no preferences object is
    * returned.
    */
   private Playlist.RepeatMode getEffectiveRepeatMode()
   {
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      if(repeatMode == null) {
         if(_playlist != null) {
            repeatMode = _playlist.repeatMode;
         }
         else if(_audioService != null) {
            repeatMode = _audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode getEffectiveShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
      if(shuffleMode == null) {
         if(_playlist != null) {
            shuffleMode = _playlist.shuffleMode;
         }
         else if(_audioService != null) {
            shuffleMode = _audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * A missing key reads as OFF; a stored string that is not a RepeatMode constant makes valueOf
    * throw IllegalArgumentException.
    */
   private Playlist.RepeatMode getSavedRepeatMode()
   {
      SharedPreferences preferences = getModePreferences();
      return preferences != null ?
            Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   /**
    * Same as the repeat mode, with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
    */
   private Playlist.ShuffleMode getSavedShuffleMode()
   {
      SharedPreferences preferences = getModePreferences();
      return preferences != null ?
            Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                  Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Scrolls to the index saved under "listIndex", or 0 when nothing is saved.
    */
   private void restoreListPosition()
   {
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if(preferences != null) {
         int index = preferences.getInt("listIndex", 0);
         if(_layoutManager != null) {
            _layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Saves the first completely visible row (-1, meaning none, is stored as 0) together with the
    * player state and the current track index.
    */
   private void saveListPosition()
   {
      if(_layoutManager != null) {
         int firstVisible = _layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(_playlist != null) {
                  editor.putString("playerState", _playlist.playerState.name());
                  editor.putInt("currentTrack", _playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * The gate used throughout the UI: service state is shown on this screen only when the service
    * holds a playlist that isSameAs ours.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return (_audioService != null) &&
            (_playlist != null) &&
            _playlist.isSameAs(_audioService.getPlaylist());
   }

   /**
    * Before Android M no special permission is needed to change system settings, so this gives
    * true.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Treats a missing TelephonyManager as having telephony, and any phone type other than NONE as
    * a phone.
    */
   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private void blinkTime()
   {
      if(m_timeBlinker != null) {
         m_timeBlinker.start();
      }
   }

   /**
    * True only when the external storage state is exactly MEDIA_MOUNTED; a read-only mount counts
    * as not mounted.
    */
   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Expands the refresh item's action view now, or flags it so onCreateOptionsMenu starts it once
    * the item exists.
    */
   private void startRefreshAnimation()
   {
      boolean startLater;
      if(_refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(_refreshMenuItem);
         startLater = false;
      }
      else {
         // Start once the menu item exists.
         startLater = true;
      }
      _startProgressWhenReady = startLater;
   }

   /**
    * Also clears the pending flag, so a later menu creation does not restart a finished animation.
    */
   private void stopRefreshAnimation()
   {
      if(_refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(_refreshMenuItem);
      }
      _startProgressWhenReady = false;
   }

   /**
    * Finds the seek bar again on every call. When the service plays this playlist, it syncs the
    * maximum, position, times, title and buttons, schedules the per-second updater while playing
    * and installs the seek listener. Otherwise it resets everything to the idle no-track state and
    * redraws the list.
    */
   private void refreshPlaybackUi()
   {
      _seekBar = (SeekBar)findViewById(R.id.seekbar);
      if(_seekBar != null) {
         if( (_audioService != null) &&
             isPlayingCurrentPlaylist() ) {
            _seekBar.setEnabled(true);
            if(_audioService.hasTrack()) {
               _seekBar.setMax(_audioService.getDuration());
               // The title is replaced only when no view is cached or the status is null or
               // no_track, so a message set by a broadcast, such as an error, is not overwritten.
               if( (_trackTitleView == null) ||
                   (_statusText == null) ||
                   _statusText.equals(getString(R.string.no_track)) ) {
                  setTrackTitle(_audioService.getTitle());
               }
               int position = _audioService.getPosition();
               String timeText;
               if(position != -1) {
                  _seekBar.setProgress(position);
                  timeText = TimeFormat.format(position);
               }
               else {
                  _seekBar.setProgress(0);
                  timeText = "0:00";
               }
               setCurrentTimeText(timeText);
               int duration = _audioService.getDuration();
               // -1 from getDuration shows "0:00".
               setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
               if(_audioService.isPlaying()) {
                  _seekBar.postDelayed(m_seekBarUpdater, 1000L);
               }
            }
            else {
               _seekBar.setProgress(0);
            }
            _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only user drags seek; the updater's own setProgress calls arrive with fromUser
                  // false and are ignored.
                  if(fromUser && (_audioService != null)) {
                     if(isPlayingCurrentPlaylist()) {
                        _audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormat.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(_audioService.isPlaying());
            return;
         }
         _seekBar.setEnabled(false);
         _seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         // Stops any pause blink so the idle "0:00" stays visible.
         showTimeTicker();
         RecyclerView.Adapter adapter = _recyclerView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * The playlist to save goes through the manager's shared slot, set before the SAVE request is
    * started.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.action.SAVE",
            null, this, Audio528272_PlaylistManager.class);
      intent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.FILENAME",
            "Audio528272_playlist.json");
      Audio528272_PlaylistManager.setSharedPlaylist(_playlist);
      startService(intent);
   }

   private void updateModeIndicators()
   {
      updateShuffleIndicator(getEffectiveShuffleMode());
      updateRepeatIndicator(getEffectiveRepeatMode());
   }

   /**
    * Stops the blinker and forces the time visible, so a blink that ends on its hidden phase does
    * not leave the time invisible.
    */
   private void showTimeTicker()
   {
      if( (m_timeBlinker != null) &&
          (_currentTimeView != null) ) {
         m_timeBlinker.stop();
         _currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return TAG_PREFIX;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio528272_activity_title);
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
      return m_activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   { return true; }

   /**
    * Request 50 is the write-settings screen: if writing is now allowed and an action is pending,
    * it resumes through applySoundWithPermission, which may still ask for storage permission;
    * otherwise the pending action is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if(requestCode == 50) {
         if(canWriteSettings()) {
            if(_pendingRequestCode != -1 && _pendingSoundIndex != -1) {
               applySoundWithPermission(_pendingRequestCode, _pendingSoundIndex);
            }
         }
         else {
            _pendingRequestCode = -1;
            _pendingSoundIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Play hands the playlist to the service and starts from its current index (0 without a
    * playlist). Previous and next go through the service only when it is on this playlist, and
    * otherwise just move the local selection; shuffle toggles and repeat cycles OFF, ONE_TRACK,
    * ALL_TRACKS.
    */
   @Override
   public void onClick(View view)
   {
      if(view == null) {
         return;
      }

      AudioService svc;
      int id = view.getId();
      if(id == R.id.play) {
         // Set the playlist and the index to start playing from.
         svc = _audioService;
         if(svc != null) {
            svc.setPlaylist(_playlist);
            svc.startIndex = 0;

            String data = svc.getPlayAction();
            Intent svcIntent = new Intent(data, null, this, svc.getClass());
            svcIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX",
                  _playlist != null ? _playlist.getCurrentIndex() : 0);
            svcIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
            startService(svcIntent);

            getEventPrefix();
            getActivityTitleForAnalytics();
         }
      }
      else if(id == R.id.pause) {
         svc = _audioService;
         if(svc != null) {
            String data = svc.getPauseAction();
            Intent svcIntent = new Intent(data, null, this, svc.getClass());
            startService(svcIntent);
         }
      }
      else if(id == R.id.stop) {
         svc = _audioService;
         if(svc != null) {
            String data = svc.getStopAction();
            Intent svcIntent = new Intent(data, null, this, svc.getClass());
            startService(svcIntent);
         }
      }
      else if(id == R.id.prev) {
         if(isPlayingCurrentPlaylist()) {
            svc = _audioService;
            String data = svc.getPreviousAction();
            Intent svcIntent = new Intent(data, null, this, svc.getClass());
            startService(svcIntent);
         }
         else if(_playlist != null) {
            // Without the service on this list, only the highlighted row moves and nothing plays.
            _playlist.previous();
            RecyclerView.Adapter adapter = _recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if(id == R.id.next) {
         if(isPlayingCurrentPlaylist()) {
            svc = _audioService;
            String data = svc.getNextAction();
            Intent svcIntent = new Intent(data, null, this, svc.getClass());
            startService(svcIntent);
         }
         else if(_playlist != null) {
            _playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = _recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if(id == R.id.indicator_shuffle) {
         // Toggle the shuffle mode and show a message.
         Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
         if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if(id == R.id.indicator_repeat) {
         // Cycle the repeat mode and show a message.
         Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
         // Each press moves one step in the cycle and shows a toast naming the new mode.
         switch(repeatMode) {
            case OFF: {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            }

            case ONE_TRACK: {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            }

            case ALL_TRACKS: {
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            }

            default:
               break;
         }
      }
   }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions, as a list reports for a row no longer bound, are ignored.
      if(position < 0) {
         return;
      }

      playTrackAt(position);

      getEventPrefix();
      getActivityTitleForAnalytics();
   }

   /**
    * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
    * the item id holds the track position, which onContextItemSelected reads back through
    * getItemId.
    */
   @Override
   public void onCreateItemMenu(ContextMenu menu, int position)
   {
      if( (_playlist != null) &&
            _playlist.isValidIndex(position) ) {
         AudioItem item = _playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry appears only on devices with telephony, the same condition
         // setSystemSound enforces.
         if(_showRingtoneMenu && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         if(_showNotificationMenu)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         if(_showAlarmMenu)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         if(_showShareMenu)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Dispatches on the group id with the track index carried in the item id; an item id of -1 or
    * an unknown group goes to super, and handled groups return true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();
      if(itemId != -1) {
         switch(item.getGroupId()) {
            // The three sound groups need the write-settings permission first;
            // applySoundWithPermission then checks the storage permission.
            case 1: {
               if(_showRingtoneMenu) {
                  if(canWriteSettings()) {
                     applySoundWithPermission(1, itemId);
                  }
                  else {
                     requestWriteSettingsPermission(1, itemId);
                  }
               }
               break;
            }

            case 2: {
               if(_showNotificationMenu) {
                  if(canWriteSettings()) {
                     applySoundWithPermission(2, itemId);
                  }
                  else {
                     requestWriteSettingsPermission(2, itemId);
                  }
               }
               break;
            }

            case 3: {
               if(_showAlarmMenu) {
                  if(canWriteSettings()) {
                     applySoundWithPermission(3, itemId);
                  }
                  else {
                     requestWriteSettingsPermission(3, itemId);
                  }
               }
               break;
            }

            case 4: {
               if(_showShareMenu) {
                  Intent intent = null;
                  if(_playlist != null) {
                     AudioItem audioItem = _playlist.getItem(itemId);
                     if(audioItem != null) {
                        // The share text is built from the chosen item, with the app name as the
                        // fallback when it comes back empty.
                        String message = getNowPlayingText(audioItem);
                        if (message.length() == 0) {
                           message = getString(R.string.listening_to,
                                 AppUtils.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if(intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            }

            // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
            // the actual fetch.
            case 6: {
               if(_playlist != null) {
                  AudioItem audioItem = _playlist.getItem(itemId);
                  if(audioItem != null) {
                     pendingItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            }

            // Download, then play: builds a PLAY intent for AudioService with the index, playlist
            // id, manager prefix, title and a pending playlist-load intent. It is wrapped in a
            // PendingIntent for the cache service, or for the DOWNLOAD intent with AUTOPLAY true,
            // so playback can start after the download.
            case 11: {
               // Get the item from the playlist
               if(_playlist != null) {
                  AudioItem audioItem = _playlist.getItem(itemId);
                  if(audioItem != null) {
                     boolean isValid = audioItem.isCacheable();
                     if(isValid && !audioItem.source.isLiveStream()) {
                        // Start the audio service with the item at the desired index
                        // as soon as the item has been downloaded.
                        int requestCode = RequestCodes.next();
                        boolean append = false;
                        Playlist playlist = _playlist;
                        String title = audioItem.title;
                        Intent sentIntent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.audio.action.PLAY",
                              null, this, AudioService.class);
                        sentIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TRACK_INDEX",
                              itemId);
                        sentIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);
                        if(playlist != null) {
                           sentIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_ID",
                                 playlist.id);
                        }
                        sentIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio528272_PlaylistManager.getPackagePrefix());
                        if( (title != null) &&
                              !title.isEmpty() ) {
                           sentIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.TITLE", title);
                        }

                        Intent managerIntent = Audio528272_PlaylistManager.createLoadIntent(this, "Audio528272_playlist.json");
                        sentIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, sentIntent, 0);
                        if(pi != null) {
                           if(_cacheService != null) {
                              _cacheService.startDownload(audioItem.url, append, true, pi);
                           }
                           else {
                              Intent downloaderIntent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                              downloaderIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI",
                                    audioItem.url);
                              downloaderIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY",
                                    true);
                              downloaderIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY_INTENT",
                                    pi);

                              startService(downloaderIntent);
                           }

                           getEventPrefix();
                           getActivityTitleForAnalytics();
                        }
                        else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                 Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }
               break;
            }

            // Download only, with AUTOPLAY false; live streams and non-cacheable items are
            // skipped.
            case 12: {
               // Get the item from the playlist
               if(_playlist != null) {
                  AudioItem audioItem = _playlist.getItem(itemId);
                  if(audioItem != null) {
                     boolean isValid = audioItem.isCacheable();
                     if(isValid && !audioItem.source.isLiveStream()) {
                        if(_cacheService != null) {
                           _cacheService.download(audioItem.url);
                        }
                        else {
                           Intent downloaderIntent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                           downloaderIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI",
                                 audioItem.url);
                           downloaderIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.AUTOPLAY",
                                 false);

                           startService(downloaderIntent);
                        }
                     }
                  }
               }
               break;
            }

            // Cancelling a download needs the cache service itself; there is no intent fallback.
            case 13: {
               if( (_playlist != null) &&
                     (_cacheService != null) ) {
                  AudioItem audioItem = _playlist.getItem(itemId);
                  if(audioItem != null) {
                     _cacheService.cancelDownload(audioItem.url);
                  }
               }
               break;
            }

            case 14:
            case 15: {
               playTrackAt(itemId);
               getEventPrefix();
               getActivityTitleForAnalytics();
               break;
            }

            // Pauses only when the selected track is the current one in the service's copy of this
            // playlist.
            case 16: {
               if( (_audioService != null) &&
                     (_playlist != null) ) {
                  // Pause the stream if the selected item is currently playing.
                  boolean isPlaying = _playlist.isSameAs(_audioService.getPlaylist());
                  isPlaying = isPlaying && _playlist.isCurrentIndex(itemId);
                  if(isPlaying) {
                     _audioService.startIndex = 0;
                     _audioService.setAutoStart(false);

                     String data = _audioService.getPauseAction();
                     Intent svcIntent = new Intent(data, null, this, _audioService.getClass());
                     startService(svcIntent);
                  }
               }
               break;
            }

            // Stops only under the same condition as pause.
            case 17: {
               if( (_audioService != null) &&
                     (_playlist != null) ) {
                  // Stop the stream if the selected item is currently playing.
                  boolean isPlaying = _playlist.isSameAs(_audioService.getPlaylist());
                  isPlaying = isPlaying && _playlist.isCurrentIndex(itemId);
                  if(isPlaying) {
                     _audioService.startIndex = 0;
                     _audioService.setAutoStart(false);

                     String data = _audioService.getStopAction();
                     Intent svcIntent = new Intent(data, null, this, _audioService.getClass());
                     startService(svcIntent);
                  }
               }
               break;
            }

            // Rewinds the current track in the service and resets the value stored for its URL in
            // the cache service to 0; for other tracks only that stored value is reset. The list
            // is redrawn when anything changed.
            case 18: {
               if( (_audioService != null) &&
                     (_playlist != null) ) {
                  // Rewind the selected item to the start.
                  boolean updateAdapter = false;
                  boolean isPlaying = _playlist.isSameAs(_audioService.getPlaylist());
                  isPlaying = isPlaying && _playlist.isCurrentIndex(itemId);
                  if(isPlaying) {
                     updateAdapter = true;
                     _audioService.startIndex = 0;
                     _audioService.setAutoStart(false);

                     _audioService.seekTo(0);
                     if(_cacheService != null) {
                        _cacheService.setItemInt(_playlist.urlAt(itemId), 0);
                     }
                  }
                  else {
                     if(_cacheService != null) {
                        updateAdapter = true;
                        _cacheService.setItemInt(_playlist.urlAt(itemId), 0);
                     }
                  }
                  if(updateAdapter) {
                     // Refresh the list.
                     RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }

            // Deletes the cached file through the cache service, or through a DELETE intent to
            // AudioCacheService when it is absent.
            case 19: {
               if(_playlist != null) {
                  AudioItem audioItem = _playlist.getItem(itemId);
                  if(audioItem != null) {
                     if(_cacheService != null) {
                        _cacheService.deleteCachedFile(audioItem.url);
                     }
                     else {
                        Intent sentIntent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                        sentIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.FROM_URI", audioItem.url);

                        startService(sentIntent);
                     }
                  }
               }
               break;
            }

            default: {
               return super.onContextItemSelected(item);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Builds the controls, list and saved state, then starts the playlist. If the manager is idle,
    * an expandable playlist is loaded through the service and a fixed one is built from the
    * resource arrays at once. If the manager is busy, the expandable flag is recomputed on a fresh
    * start and the refresh animation resumes while it expands.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      m_broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio528272_activity_title);
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID, the inflated controls keep the id from their own layout rather than taking
         // the stub's id.
         stub.setInflatedId(View.NO_ID);
         View stubView = stub.inflate();
         if(stubView == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(_playButton == null) {
         _playButton = (ImageButton)findViewById(R.id.play);
      }
      if(_playButton != null) {
         _playButton.setOnClickListener(this);
      }
      if(_pauseButton == null) {
         _pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(_pauseButton != null) {
         _pauseButton.setOnClickListener(this);
      }
      ImageButton myButton = (ImageButton)findViewById(R.id.prev);
      if(myButton != null) {
         myButton.setOnClickListener(this);
      }
      myButton = (ImageButton)findViewById(R.id.next);
      if(myButton != null) {
         myButton.setOnClickListener(this);
      }

      myButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(myButton != null) {
         myButton.setOnClickListener(this);
      }
      myButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if(myButton != null) {
         myButton.setOnClickListener(this);
      }

      // Get a reference to the RecyclerView
      _recyclerView = (RecyclerView)findViewById(R.id.recycler);
      _recyclerView.setHasFixedSize(true);

      _layoutManager = new LinearLayoutManager(this);
      _recyclerView.setLayoutManager(_layoutManager);

      if(appNameId == -1) {
         appNameId = AppUtils.getAppNameId(this);
      }

      boolean showingInfo;
      if(savedInstanceState != null) {
         showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         showingTrackInfo = showingInfo;
         lastErrorHtml = savedInstanceState.getString(LAST_BAD7_HTML);
         pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         // A saved pending item means an info fetch was interrupted, so this start counts as
         // showing info.
         if(pendingItem != null) {
            showingInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
         _statusText = savedInstanceState.getString(STATUS_TEXT);
         if(_statusText != null) {
            setTrackTitle(_statusText);
         }
         _startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
         _needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         _playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }
      else {
         showingInfo = false;
      }

      Intent intent = getIntent();
      if(intent != null) {
         // Auto-play is read only on a fresh create, so recreation after a rotation does not start
         // the track again.
         autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         intent.getBooleanExtra("fromNotification", false);
      }

      // Start the playlist process.
      _autoPlayPending = false;
      if(!Audio528272_PlaylistManager.isLoading(this)) {
         // The playlist manager is not currently loading.
         _playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio528272_track_types, R.array.Audio528272_track_files);
         if(_playlistExpandable) {
            // Let the playlist manager service load the playlist.
            _needRefreshAction = true;
            // A day is 24*60*60*1000 = 86,400,000 ms; while track info is being shown or fetched,
            // a max age of 0 is passed instead.
            loadPlaylist(!showingTrackInfo && !showingInfo ? (24 * 60 * 60 * 1000L) : 0L);
         }
         else {
            // Build the playlist from the resources now.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = PLAYLIST_KEY;
            expander = expander.withTracks(this,
                  R.array.Audio528272_track_files, R.array.Audio528272_track_titles,
                  R.array.Audio528272_track_descriptions, R.array.Audio528272_track_types);
            expander.mode = Playlist.PlaylistMode.AUTOMATIC;
            expander.shuffleMode = getEffectiveShuffleMode();
            expander.repeatMode = getEffectiveRepeatMode();
            expander.className = getClass().getName();
            // Building here makes _playlist available before onStart, so refreshList can fill the
            // adapter right away.
            _playlist = expander.build();
            refreshList();
         }
      }
      else {
         if(savedInstanceState == null) {
            // The chained assignment sets the refresh-action flag and the expandable flag to the
            // same computed value.
            _needRefreshAction = _playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio528272_track_types, R.array.Audio528272_track_files);
         }
         if(Audio528272_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Set the volume control stream:
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Set up the ad layout:
      AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         displayRotation = display.getRotation();
      }

      // -1 starts with theme-derived colors until onToolbarSwatchReady supplies the toolbar
      // colors.
      applyThemeColors(-1);
   }

   /**
    * Dialog 2 is the track-info dialog and dialog 3 the progress dialog; both are built once and
    * cached by the framework until removeDialog.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch(id) {
         case 2: {
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dlg, int btn) {
                              // OK and cancel both clear the flag, so a recreated activity does
                              // not reopen the dialog.
                              showingTrackInfo = false;
                           }
                        })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         }

         case 3: {
            // The progress dialog shown while the track info is loading:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling stops the running fetch, and removing the dialog makes the next
                  // showDialog(3) prepare a new fetch; with no task running, the dialog is only
                  // dismissed.
                  if(infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }

         default: {
            dialog = super.onCreateDialog(id);
         }
      }
      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The second null check repeats the first, so the item is always shown as an action with the
      // share icon.
      if(_showShareAction) {
         MenuItem myItem = menu.findItem(R.id.share);
         if(myItem != null) {
            myItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(myItem != null) {
               // Set the show-as-action option and the icon.
               myItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               myItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item exists only for an expandable playlist; a start that was deferred by
      // startRefreshAnimation happens here.
      if(_needRefreshAction) {
         _refreshMenuItem = menu.findItem(R.id.refresh);
         if(_startProgressWhenReady) {
            startRefreshAnimation();
         }
      }
      else {
         _refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels the info task and drops the pending item and service reference before the activity
    * goes away.
    */
   @Override
   public void onDestroy()
   {
      if(infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      _audioService = null;

      super.onDestroy();
   }

   /**
    * Refresh saves the list position and then expands. Share builds text from the service's
    * current track (plus the URL for remote items), or from this playlist's current item, falling
    * back to the app name. The shuffle items leave handled false, so super also receives them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handle item selection
      boolean handled = false;
      switch(item.getItemId()) {
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         }

         case R.id.repeat_mode_all: {
            if(_playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_off: {
            if(_playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_single: {
            if(_playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }

         case R.id.share: {
            String title = "";
            AudioService svc = _audioService;
            if( (svc != null) &&
                svc.hasTrack() ) {
               String nowPlaying = svc.getTitle();
               if( (nowPlaying != null) &&
                   (nowPlaying.length() > 0) &&
                   !nowPlaying.equals(getString(R.string.no_track)) ) {
                  title = getString(R.string.listening_to, nowPlaying);
               }

               AudioItem item1 = svc.getCurrentItem();
               if( (item1 != null) &&
                     item1.isRemote() ) {
                  if(title.length() > 0) {
                     title = title + " ";
                  }
                  title = title + item1.url;
               }
            }
            else if( (_playlist != null) &&
                     (_playlist.getCurrentIndex() != -1) ) {
               title = getNowPlayingText(_playlist.getCurrentItem());
            }

            if(title.length() == 0) {
               title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, title);

            startActivity(sendIntent);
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

         case R.id.stop: {
            if(_audioService != null) {
               String data = _audioService.getStopAction();
               Intent svcIntent = new Intent(data, null, this, _audioService.getClass());
               startService(svcIntent);
            }
            handled = true;
            break;
         }

         default:
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the list position each time the activity leaves the foreground.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      saveListPosition();

      _retainingInstance = false;
   }

   /**
    * For dialog 2, fills the title (with a fallback) and shows each optional row, made of its
    * heading, divider and text, only when its text is non-empty. For dialog 3, starts the fetch
    * that matches the pending item's source.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch(id) {
         case 2: {
            // Set the correct values in the track-info dialog box:
            boolean isShowing = showingTrackInfo;
            // Nothing is filled unless the info dialog is meant to be showing and its view exists.
            if( isShowing &&
                  (trackInfoView != null) ) {
               TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if(textView != null) {
                  textView.setText( (trackInfoTitle != null) &&
                        (trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title) );
               }

               View line = trackInfoView.findViewById(R.id.artist_heading);
               View label = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if( (trackInfoArtist != null) &&
                     (trackInfoArtist.length() > 0) ) {
                  if(line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if(label != null) {
                     label.setVisibility(View.VISIBLE);
                  }
                  if(textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if(label != null) {
                     label.setVisibility(View.GONE);
                  }
                  if(textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               line = trackInfoView.findViewById(R.id.album_heading);
               label = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if( (trackInfoAlbum != null) &&
                     (trackInfoAlbum.length() > 0) ) {
                  if(line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if(label != null) {
                     label.setVisibility(View.VISIBLE);
                  }
                  if(textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if(label != null) {
                     label.setVisibility(View.GONE);
                  }
                  if(textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               line = trackInfoView.findViewById(R.id.year_heading);
               label = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if( (trackInfoYear != null) &&
                     (trackInfoYear.length() > 0) ) {
                  if(line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if(label != null) {
                     label.setVisibility(View.VISIBLE);
                  }
                  if(textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if(label != null) {
                     label.setVisibility(View.GONE);
                  }
                  if(textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               line = trackInfoView.findViewById(R.id.shoutcast_heading);
               label = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if( (trackInfoShoutcast != null) &&
                     (trackInfoShoutcast.length() > 0) ) {
                  if(line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if(label != null) {
                     label.setVisibility(View.VISIBLE);
                  }
                  if(textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if(line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if(label != null) {
                     label.setVisibility(View.GONE);
                  }
                  if(textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               line = trackInfoView.findViewById(R.id.description_heading);
               label = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if( (trackInfoDescription != null) &&
                     (trackInfoDescription.length() > 0) ) {
                  if(line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if(label != null) {
                     label.setVisibility(View.VISIBLE);
                  }
                  if(textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if(scrollView != null) {
                        // Posted so the scroll runs after the text is laid out; scrolling at once
                        // would be limited by the old content height.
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
                  if(line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if(label != null) {
                     label.setVisibility(View.GONE);
                  }
                  if(textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }

         case 3: {
            // Start a task that loads the info of the pending track.
            final AudioItem item = pendingItem;
            if(item != null) {
               if(item.source.isLiveStream()) {
                  // Live streams get their status from the stream server.
                  boolean statusChanged = isStatusChanged(item.url);
                  if(statusChanged) {
                     pendingItem = item;
                     Audio528272_TrackDownloadListener listener = new Audio528272_TrackDownloadListener(this, item);
                     Downloader downloader = new Downloader(listener);
                     infoTask = downloader;
                     downloader.execute(new String[]{item.url});
                  }
                  else {
                     showTrackInfoDialog(item, DownloadResult.empty());
                  }
               }
               else {
                  pendingItem = item;
                  Audio528272_TrackInfoLoadedListener listener = new Audio528272_TrackInfoLoadedListener(this, item);
                  boolean isAsset = item.isAsset();
                  if(isAsset) {
                     // The URI came from the assets.
                     AssetInfoTask downloader = new AssetInfoTask(listener);
                     infoTask = downloader;
                     try {
                        String baseUri = item.url;
                        String audioFolder = _playlist.folder;
                        // For example, folder "audio" and URL "a.mp3" open "audio/a.mp3" in the
                        // assets, while an empty or null folder opens "a.mp3".
                        String path = (audioFolder != null) && !"".equals(audioFolder) ?
                              audioFolder + "/" + baseUri : baseUri;
                        downloader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                     }
                     catch(IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if(m_handler != null) {
                           m_handler.post(new Audio528272_TrackInfoShowRunnable(this, item));
                        }
                     }
                  }
                  else {
                     UrlInfoTask downloader = new UrlInfoTask(listener);
                     infoTask = downloader;
                     downloader.execute(new String[]{item.url});
                  }
               }
            }
            else {
               // Preparing dialog 3 with no pending item, as can happen after recreation, posts
               // the error runnable instead.
               if(m_handler != null) {
                  m_handler.post(new Audio528272_TrackInfoErrorRunnable(this));
               }
            }
            break;
         }

         default:
            break;
      }
   }

   /**
    * Checks the submenu entries that match the effective shuffle and repeat modes each time the
    * menu opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if(item != null) {
         SubMenu submenu = item.getSubMenu();
         if(submenu != null) {
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                  R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            item = submenu.findItem(id);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if(item != null) {
         SubMenu submenu = item.getSubMenu();
         if(submenu != null) {
            int id = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            switch(repeatMode) {
               case ONE_TRACK: {
                  id = R.id.repeat_mode_single;
                  break;
               }

               case ALL_TRACKS: {
                  id = R.id.repeat_mode_all;
                  break;
               }

               default:
                  break;
            }
            item = submenu.findItem(id);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code is the sound kind, and the saved track index is applied only when the first
    * result is granted. The pending values are cleared in every case, including codes handled by
    * super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      int soundIndex, soundType;
      switch(requestCode) {
         case 1: {
            if( (grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
               soundIndex = _pendingSoundIndex;
               soundType = RingtoneManager.TYPE_RINGTONE;
               setSystemSound(soundIndex, soundType);
            }
            break;
         }

         case 2: {
            if( (grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
               soundIndex = _pendingSoundIndex;
               soundType = RingtoneManager.TYPE_NOTIFICATION;
               setSystemSound(soundIndex, soundType);
            }
            break;
         }

         case 3: {
            if( (grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
               soundIndex = _pendingSoundIndex;
               soundType = RingtoneManager.TYPE_ALARM;
               setSystemSound(soundIndex, soundType);
            }
            break;
         }

         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }
      _pendingRequestCode = -1;
      _pendingSoundIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Only an expandable playlist is rechecked: an EXPANDED status triggers a new expansion and
      // a SAVED status a reload with a one-day max age.
      if(_playlistExpandable) {
         // Update the ad
         AdHelper.refresh();

         // See what the playlist manager is doing:
         PlaylistStatus readState = Audio528272_PlaylistManager.readStatus(this);
         if(readState == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if(readState == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000L);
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
      _retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The scroll offset is read from the live view only while the dialog shows; otherwise the value
    * held in trackInfoScrollY is what onCreate restores.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if(pendingItem != null) {
         outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
      }
      outState.putString(LAST_BAD7_HTML, lastErrorHtml);
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      if( showingTrackInfo &&
          (trackInfoView != null) ) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, _startProgressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION, _needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, _playlistExpandable);
      outState.putString(STATUS_TEXT, _statusText);
   }

   /**
    * Binds AudioService with the START action once, guarded by _serviceBinding, and registers each
    * receiver only if it is not already registered. It then refreshes the UI, which shows the idle
    * state until the connection fills it in.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      // Connect the service:
      _playerType = PodcastPreferences.getPlayerType(this);
      if(!_serviceBound) {
         if(!_serviceBinding) {
            _serviceBinding = true;

            Intent svcIntent = new Intent("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.audio.action.START", null, this,
                  AudioService.class);
            svcIntent.putExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);

            bindService(svcIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
         }
      }

      if(_stateReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         _stateReceiver = new AudioServiceReceiver();
         if(_stateReceiver != null) {
            m_broadcastManager.registerReceiver(_stateReceiver, intentFilter);
         }
      }

      if(_ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         _ringtoneReceiver = new SetRingtoneReceiver();
         if(_ringtoneReceiver != null) {
            m_broadcastManager.registerReceiver(_ringtoneReceiver, intentFilter);
         }
      }

      if(_playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         _playlistReceiver = new PlaylistManagerReceiver();
         if(_playlistReceiver != null) {
            m_broadcastManager.registerReceiver(_playlistReceiver, intentFilter);
         }
      }

      refreshPlaybackUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();
      // Saves an expandable playlist unless the manager is already saving it.
      if( _playlistExpandable &&
          !Audio528272_PlaylistManager.isSaving(this) ) {
         savePlaylist();
      }

      if(m_cacheSyncTask != null) {
         m_cacheSyncTask.cancel(true);
         m_cacheSyncTask = null;
      }

      // Unbinds even while a bind is still in progress, and clears both flags so the next onStart
      // binds afresh.
      if(_serviceBound || _serviceBinding) {
         unbindService(_serviceConnection);
         _serviceBound = false;
         _serviceBinding = false;
      }

      // Disconnect the receivers:
      if(_stateReceiver != null) {
         m_broadcastManager.unregisterReceiver(_stateReceiver);
         _stateReceiver = null;
      }
      if(_ringtoneReceiver != null) {
         m_broadcastManager.unregisterReceiver(_ringtoneReceiver);
         _ringtoneReceiver = null;
      }
      if(_playlistReceiver != null) {
         m_broadcastManager.unregisterReceiver(_playlistReceiver);
         _playlistReceiver = null;
      }

      // Drops the cached views so they are looked up again after a restart.
      _trackTitleView = null;
      _seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int toolbarBackgroundColor,
                                       int dismissFabBackgroundColor)
   {
      // -1 means no toolbar color was found, and the controls keep their background.
      if(toolbarBackgroundColor != -1) {
         _toolbarColor = toolbarBackgroundColor;
         LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
         if(controlsView != null) {
            controlsView.setBackgroundColor(_toolbarColor);
         }
      }
      applyThemeColors(dismissFabBackgroundColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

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
         if(!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * LOADED and EXPANDED adopt the manager's shared playlist with the currently effective modes,
    * hand it to the service and refresh the list and indicators. LOADED also saves and refreshes
    * playback. NOT_LOADED triggers an expansion, EXPANDED and an ERROR with status ERROR_EXPANDING
    * stop the animation, and SAVED needs nothing.
    */
   public class PlaylistManagerReceiver
         extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         String statusValueString;
         if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Check whether the service is playing the current playlist.
            boolean playlistStarted = (_audioService == null ?
                  false :
                  ( (_audioService.getPlaylist() == null) ||
                    _audioService.getPlaylist().isSameAs(_playlist) ));

            // Update the playlist.
            // Restore the repeat and shuffle modes.
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            Playlist playlist = Audio528272_PlaylistManager.getSharedPlaylist();
            if(playlist != null) {
               _playlist = playlist;
               _playlist.repeatMode = repeatMode;
               _playlist.shuffleMode = shuffleMode;

               applyNewlyLoadedPlaylist(_playlist);

               refreshList();
               updateModeIndicators();
               savePlaylist();

               if(playlistStarted) {
                  _audioService.setPlaylist(_playlist);
                  _audioService.startIndex = 0;
               }

               // Show or hide the play and stop buttons, update the song title, etc.
               refreshPlaybackUi();
               if( (_audioService != null) &&
                   isPlayingCurrentPlaylist() &&
                   (_audioService.getState() == AudioService.PlaybackState.Paused) ) {
                  blinkTime();
               }
            }
         }
         else if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The playlist could not be loaded from storage.
            // Expand the playlist using the playlist manager service.
            expandPlaylist();
         }
         else if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Check whether the service is playing the current playlist.
            boolean playlistStarted = (_audioService == null ?
                  false :
                  ((_audioService.getPlaylist() == null) ||
                   _audioService.getPlaylist().isSameAs(_playlist) ));

            // Update the playlist.
            // Restore the repeat and shuffle modes.
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            Playlist playlist = Audio528272_PlaylistManager.getSharedPlaylist();
            if(playlist != null) {
               _playlist = playlist;
               _playlist.repeatMode = repeatMode;
               _playlist.shuffleMode = shuffleMode;

               applyNewlyLoadedPlaylist(_playlist);

               refreshList();
               updateModeIndicators();

               if(playlistStarted) {
                  _audioService.setPlaylist(_playlist);
                  _audioService.startIndex = 0;
               }
            }

            stopRefreshAnimation();
         }
         else if(!"com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                 "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.Audio528272.PlaylistManager.broadcast.ERROR".equals(action)) {
            statusValueString = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.PlaylistManager.extra.STATUS");
            if(statusValueString != null) {
               // The status extra must name a PlaylistStatus constant, otherwise valueOf throws.
               PlaylistStatus status = PlaylistStatus.valueOf(statusValueString);
               switch(status) {
                  case ERROR_EXPANDING: {
                     stopRefreshAnimation();
                     break;
                  }

                  default: {
                     break;
                  }
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver
         extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Cache broadcasts need no handling here.
      }
   }

   /**
    * Ignores every broadcast while the service is not playing this activity's playlist. Otherwise
    * it updates the buttons, seek bar, time and title for state changes, position changes, new
    * now-playing text and errors.
    */
   public class AudioServiceReceiver
         extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if(!isPlayingCurrentPlaylist()) {
            return;
         }

         if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.STATE_CHANGED".equals(action)) {
            // The service state has changed.
            String currentState = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.STATE");
            intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.PLAYER_TYPE", 0);

            // Hide and show controls based on the state value.
            switch(AudioService.PlaybackState.valueOf(currentState)) {
               case Preparing: {
                  // Set the track title.
                  AudioService svc = _audioService;
                  if(svc != null) {
                     setTrackTitle(svc.getTitle());
                  }

                  // Hide the play button.
                  updatePlayPauseButtons(true);
                  showTimeTicker();

                  // Reset the seek bar:
                  if(_seekBar != null) {
                     _seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }

               case Stopped: {
                  if(_seekBar == null) {
                     _seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if(_seekBar != null) {
                     _seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  showTimeTicker();
                  // On stop the title is cleared, unless it already shows the no-track text.
                  if( (_statusText != null) &&
                      !_statusText.equals(getString(R.string.no_track)) ) {
                     setTrackTitle("");
                  }
                  break;
               }

               case Playing: {
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  showTimeTicker();
                  break;
               }

               case Paused: {
                  updatePlayPauseButtons(false);
                  // Blink the current time while paused:
                  blinkTime();
                  break;
               }

               // The other states are ignored.
               default: {
                  break;
               }
            }
            RecyclerView.Adapter adapter = _recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.POSITION_CHANGED".equals(action)) {
            // Update the seekbar
            if(_seekBar != null) {
               int position = intent.getIntExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.SEEK_POSITION", 0);
               _seekBar.setProgress(position);
               setCurrentTimeText(TimeFormat.format(position));
            }
         }
         else if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Update the track title.
            String nowPlayingText = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.NOW_PLAYING_TEXT");
            if( (nowPlayingText == null) ||
                  (nowPlayingText.length() == 0) ) {
               nowPlayingText = getString(R.string.no_track);
            }
            else if(_audioService != null) {
               // While the service is stopped and a message other than no_track is shown, incoming
               // text is replaced by an empty title.
               if( (_audioService.getState() == AudioService.PlaybackState.Stopped) &&
                   (_statusText != null) &&
                   !_statusText.equals(getString(R.string.no_track)) ) {
                  // While playback is stopped, new text clears the current message.
                  nowPlayingText = "";
               }
            }
            setTrackTitle(nowPlayingText);
         }
         else if("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.broadcast.ERROR".equals(action)) {
            // Show an error message from the service.
            String errorMessage = intent.getStringExtra("com.velnevik.Gema.Takbir.Idul.Fitri.Offline.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Brings the cache service's records in line with the files on disk and the service's playback.
    * The activity field must be set before execute, and the result says whether the list needs
    * redrawing.
    */
   final class CacheSyncTask
         extends AsyncTask
   {
      Audio528272 activity;

      // Synchronizes the cache states of the playlist items on a background thread.
      @Override
      protected final Object doInBackground(final Object parameters[])
      {
         Playlist playlist = activity._playlist;
         boolean refresh = false;

         if( (playlist != null) &&
             (activity._cacheService != null) ) {
            boolean canReadFiles = NetworkChecker.isCacheEnabled();
            boolean canDownload = NetworkChecker.isDownloadAllowed();

            if(activity._audioService != null) {
               boolean currentFileIsPlaying = activity._playlist.isSameAs(activity._audioService.getPlaylist());
               AudioItem currentItem = currentFileIsPlaying ?
                     activity._audioService.getCurrentItem() : AudioItem.empty();

               int size = activity._playlist.size();
               for(int i = 0; (i < size) && !isCancelled(); ++i) {
                  AudioItem audioItem = activity._playlist.getItem(i);
                  if(audioItem != null) {
                     String uri = audioItem.url;
                     boolean foundCurrentFile = audioItem.isSameAs(currentItem);
                     if(activity._cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity._cacheService.getItem(uri);
                        // A flagged item whose file is missing, or whose files cannot be read,
                        // loses its flag.
                        if(cacheItem.flagged) {
                           if(!(canReadFiles && activity.cachedFileExists(cacheItem.fileName))) {
                              // The file could not be found even though the item was flagged.
                              activity._cacheService.setItemFlag(uri, false);
                              refresh = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(canReadFiles && activity.cachedFileExists(cacheItem.fileName)) {
                              activity._cacheService.setItemFlag(uri, true);
                           }
                           else {
                              activity._cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                           refresh = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads resume only when downloading is allowed and the item is
                        // cacheable and not a live stream.
                        if(canDownload &&
                           (state == CacheItem.CacheState.QUEUED) ) {
                           // Resume the queued download.
                           if(audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                              activity._cacheService.download(audioItem.url);
                           }
                        }
                        else if( ( (state == CacheItem.CacheState.PLAYING) ||
                                   (state == CacheItem.CacheState.STREAMING) ) &&
                                 ( !currentFileIsPlaying ||
                                   !foundCurrentFile ) ) {
                           activity._cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                           refresh = true;
                        }
                     }
                     // The item the service is on gets STREAMING or PLAYING while it plays, PAUSED
                     // while paused, and stays as it is in any other state.
                     if(currentFileIsPlaying &&
                        foundCurrentFile) {
                        // The service is playing this file.
                        CacheItem.CacheState state;
                        if(activity._audioService.isPlaying()) {
                           if(activity._audioService.isStreaming()) {
                              state = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              state = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else {
                           if(!activity._audioService.isPaused()) {
                              continue;
                           }
                           state = CacheItem.CacheState.PAUSED;
                        }
                        activity._cacheService.setItemState(uri, state);
                        refresh = true;
                     }
                  }
               }
            }
            else {
               // The audio service isn't running.
               int size = activity._playlist.size();
               for(int i = 0; (i < size) && !isCancelled(); ++i) {
                  AudioItem audioItem = activity._playlist.getItem(i);
                  if(audioItem != null) {
                     String uri = audioItem.url;
                     if(activity._cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity._cacheService.getItem(uri);
                        if(cacheItem.flagged) {
                           if(canReadFiles && activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           // The file could not be found even though the item was flagged.
                           activity._cacheService.setItemFlag(uri, false);
                        }
                        else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if(canReadFiles && activity.cachedFileExists(cacheItem.fileName)) {
                              activity._cacheService.setItemFlag(uri, true);
                           }
                           else {
                              activity._cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        refresh = true;
                     }
                  }
               }
            }
         }
         else if(activity._playlist != null) {
            AudioCacheService svc = activity._cacheService;
         }

         return Boolean.valueOf(refresh);
      }

      @Override
      protected final void onCancelled()
      {
      }

      // Refreshes the list on the UI thread when any cache state changed.
      @Override
      protected final void onPostExecute(final Object result)
      {
         // The cast relies on doInBackground always returning a Boolean; a cancelled task skips
         // the redraw.
         Boolean shouldRefresh = (Boolean)result;
         if(!isCancelled() &&
            shouldRefresh.booleanValue() &&
            (activity._recyclerView != null) ) {
            RecyclerView.Adapter adapter = activity._recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

}
