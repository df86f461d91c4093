/*
 * Shows a playlist of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, a seek bar, and per-track context actions for playing, caching, sharing, showing track
 * info and setting a track as ringtone, notification or alarm sound. The activity binds to
 * AudioService and AudioCacheService in onStart and unbinds in onStop. Player state, ringtone
 * results and playlist-manager results come back as local broadcasts to inner receivers. An
 * expandable playlist is loaded or expanded by Audio606100_PlaylistManager and passed back through
 * its static current playlist; otherwise it is built from resource arrays. Shuffle and repeat
 * choices are kept in shared preferences and reapplied to each playlist that arrives. After the
 * cache service connects, PlaylistSyncTask brings the cache records into line with the files on
 * storage and with current playback.
 */
package com.syridex.hikayate;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter reports
 * row taps and context-menu requests back through the two PlaylistAdapter interfaces, so every
 * user action on the list and the controls is dispatched from here by view id or menu group.
 */
public class Audio606100 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    // static fields are preserved during orientation changes
    private static boolean firstLaunch = true;
    /**
     * Holds the ad decision made by shouldShowAds; being static, it is computed once per process
     * and reused by every later instance, including those recreated after rotation.
     */
    private static AndromoActivity.AdState adState = new AndromoActivity.AdState();

    // preference keys
    private static final String LIST_INDEX_PREFS_KEY = "listIndex";
    /**
     * The repeat and shuffle keys are written to the named file returned by getPrefs, while
     * listIndex, playerState and currentTrack go to the activity's own getPreferences file; the
     * shuffle mode is stored under PLAYLIST_MODE as a ShuffleMode name.
     */
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";
    private static final String AUDIO_STATE_PREFS_KEY = "playerState";
    private static final String CURRENT_TRACK_PREFS_KEY = "currentTrack";

    /**
     * Codes 1 to 3 serve both as the ActivityCompat permission request code and as the stored
     * permissionRequestCode; onRequestPermissionsResult and requestStoragePermissionThenSet map
     * them to the RingtoneManager ringtone, notification and alarm types.
     */
    private static final int RINGTONE_PERMISSION_RINGTONE_REQUEST = 1;
    private static final int RINGTONE_PERMISSION_NOTIFICATION_REQUEST = 2;
    private static final int RINGTONE_PERMISSION_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult; it
     * lies outside 1 to 3, so onActivityResult can tell it apart from the sound-type codes it
     * carries in permissionRequestCode.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // cache file variables
    private static final String CACHE_FILENAME = "Audio606100_cache.dat";
    /**
     * On connect the cache service is switched to this positions file; CACHE_FILENAME is merged
     * into it by AudioCacheLoader and deleted, unless that file is already the current one or is
     * marked as not found.
     */
    private static final String CACHE_POSITIONS_FILENAME = "audio_cache.dat";

    /**
     * It stays -1 when the class name is missing from the array; the share actions pass it to
     * ActivityNames.getTitle to build the fallback text.
     */
    int activityIndex = -1;  // index of this activity in res/arrays/activity_000_classes
    /**
     * These two fields carry the user's choice of sound type and track across the permission
     * dialogs and the write-settings screen round trip; each flow resets both to -1 when it
     * finishes, is refused or is cancelled.
     */
    private int permissionRequestCode = -1;  // which permission was requested by context menu
    private int permissionTrackIndex = -1;  // which track the permission was requested for by context menu
    /**
     * Flags that gate which context-menu items are added and which handlers act; the share flag
     * governs the context item, while shareMenuEnabled governs the action-bar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors in onCreate before any view is tinted with
     * them.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Toggled by each blinker run; the next run applies the opposite visibility.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can save it, and it is compared with the no_track string to decide
     * whether a title may be overwritten or cleared.
     */
    private String statusText;
    private int autoPlayTrack = -1;  // index of track to play when service connection is established
    private SeekBar seekBar;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int backgroundColor;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most handlers test it
     * for null before acting, because commands are sent only once a connection exists.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Bound service holding the cache map; it is null before the cache connection completes and
     * after onStop unbinds, and each cache action then falls back to starting AudioCacheService
     * with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheManager cacheTask;
    private boolean pendingPlaylistStart;

    // track info dialog
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog, saved while the dialog shows and reapplied in a
     * posted runnable after layout; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose metadata fetch failed. hasNewBadHtml returns false for
     * that URI, so a repeat request shows the item without fetching again. A successful fetch
     * clears it. It is volatile because the fetch callbacks write it.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Item whose info is being fetched behind progress dialog 3; it is saved as a Parcelable, and
     * a non-null value after restore counts as the dialog being involved when onCreate picks the
     * playlist's maximum age.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running metadata task; it is cancelled when progress dialog 3 is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackMetadataFetchTask trackInfoTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop, so at most one
     * reconciliation runs per start.
     */
    private PlaylistSyncTask syncTask;

    // set while the activity is retaining its instance for a configuration change
    private boolean retainingConfiguration;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // the action bar menu item used as the refresh button
    private MenuItem refreshMenuItem;

    // the refresh animation has to be started once the menu item is available
    private boolean refreshInProgress;
    // the refresh action is shown in the options menu
    private boolean refreshNeeded;

    // the playlist can be expanded by the playlist manager
    private boolean playlistExpandable;

    // service connections
    private ServiceConnection audioConnection = new AudioServiceConnection();
    /**
     * These same connection instances must be passed to unbindService in onStop, because Android
     * matches the unbind with the instance given to bindService.
     */
    private ServiceConnection cacheConnection = new AudioCacheConnection();

    // blinks the current time view while the player is paused
    private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
        @Override
        public void run() {
            // Each run shows or hides the current time according to the flag and then flips it, so
            // a paused position blinks. resumeBlink posts it and stopBlinking stops it and leaves
            // the text visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible
                                ? View.VISIBLE
                                : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second. It reposts itself only while the
     * service reports playing, so the loop ends by itself on pause or stop; updateControls removes
     * any pending copy before posting a new one.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // update the position of the track loaded in the audio service
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none; the text then reads 0:00
                    // instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // request next update if we're playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen; the grant is checked with canWriteSettings
        // instead of resultCode, and a grant continues into the storage-permission step with the
        // stored sound type and track.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // permission was granted
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    requestStoragePermissionThenSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // permission not granted
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Hands this activity's playlist to the service, then starts the service's play action
            // with the selected index; with no playlist the index defaults to 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    // play
                    audioService.setPlaylist(playlist);
                    audioService.playlistState = 0;

                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.syridex.hikayate.extra.TRACK_INDEX", startIndex);
                    i.putExtra("com.syridex.hikayate.extra.PLAYER_TYPE", 0);
                    startService(i);

                    // report to analytics
                    Analytics.trackEvent("Audio", "Play", "Audio606100");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // pause
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the service moves to the previous track and
                // reports back by broadcast; otherwise only the local selection moves and the list
                // is redrawn so the highlight follows.
                if (isPlayingThisPlaylist()) {
                    // previous
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // not playing, just move the selected track index
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist;
                // otherwise the selection moves with MANUAL advance mode and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    // next
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // not playing, just move the selected track index
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // A two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with its own toast.
                Playlist.ShuffleMode newMode = getShuffleMode();
                if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step saves the mode,
                // updates the indicator and shows a toast naming the new mode.
                Playlist.RepeatMode newMode = getRepeatMode();
                switch (newMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected final void onThemeColorsChanged(int backgroundColor, int textColor) {
        // set the background color
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (viewGroup != null) {
                viewGroup.setBackgroundColor(this.backgroundColor);
            }
        }

        // apply various theme colors on the UI
        applyThemeColors(textColor);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored instead of selecting an invalid track.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // report to analytics
        Analytics.trackEvent("Audio", "Play", "Audio606100");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio606100_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision is made on the first call and stored in the static adState, so later calls
        // and recreated activities reuse it without asking AdProvider again.
        if (!adState.initialized) {
            adState.adsEnabled = !"none".equals("none") ||
                    (AdProvider.get(this) != null);
            adState.initialized = true;
        }

        return adState.adsEnabled;
    }

    @Override
    protected final void inflateContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // After the base class reloads its ads, the content ad is loaded into contentAdLayout, the
        // same container onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The list position is passed as the item id, which onContextItemSelected reads back. Items
     * are added only for a valid position; track info only when the item exists, and ringtone only
     * with telephony. Groups 11 to 19 (playback and cache) are added where their handlers act.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                // set the menu title
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(
                            Menu.FIRST + 5,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(
                            Menu.FIRST,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(
                            Menu.FIRST + 1,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(
                            Menu.FIRST + 2,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(
                            Menu.FIRST + 3,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_share);
                }

                // Playback and cache items (groups 11 to 19), each only where its handler in
                // onContextItemSelected acts.
                boolean isCurrentTrack = (audioService != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                // Play is offered for every valid row; handler group 14 selects the row and starts
                // it through playTrack.
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);

                // Pause and stop appear only for the row that is the current track of the
                // service's playlist, the same condition their handlers check again before acting.
                if (isCurrentTrack) {
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                }

                // Rewind resets playback when the row is current and resets the stored cache
                // progress when the cache service is bound, so it is offered when either applies.
                if (isCurrentTrack || (audioCacheService != null)) {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }

                // Saving and downloading need a cacheable item that is not a live stream; the
                // handlers for groups 11 and 12 check the same condition.
                if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_save_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }

                if ((audioItem != null) && (audioCacheService != null)
                        && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    // Without a cache map the status is null and no cancel item is added; cancel
                    // is offered only while the item is QUEUED or DOWNLOADING.
                    CacheItem.CacheItemStatus status = (audioCacheService.currentMap != null) ?
                            audioCacheService.currentMap.getStatus(audioItem.uri) : null;
                    if ((status == CacheItem.CacheItemStatus.QUEUED) || (status == CacheItem.CacheItemStatus.DOWNLOADING)) {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    if (audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item's id is the list position set in onCreateContextMenu, and the group id
        // selects the action.
        int position = item.getItemId();
        if (position != -1) {  // there is a selection
            // Menu.FIRST is 1, so ringtone, notification, alarm, share and track info are groups
            // 1, 2, 3, 4 and 6, which cannot clash with the playback and cache groups 11 to 19.
            switch (item.getGroupId()) {
                case Menu.FIRST:  // ringtone
                    if (ringtoneEnabled) {
                        // on SDKs >= 23 the WRITE_SETTINGS permission is needed before a sound can be set as
                        // ringtone, notification sound or alarm
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(
                                    RINGTONE_PERMISSION_RINGTONE_REQUEST,
                                    position);
                        } else {
                            requestWriteSettingsPermission(
                                    RINGTONE_PERMISSION_RINGTONE_REQUEST,
                                    position);
                        }
                    }

                    break;
                case Menu.FIRST + 1:  // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(
                                    RINGTONE_PERMISSION_NOTIFICATION_REQUEST,
                                    position);
                        } else {
                            requestWriteSettingsPermission(
                                    RINGTONE_PERMISSION_NOTIFICATION_REQUEST,
                                    position);
                        }
                    }

                    break;
                case Menu.FIRST + 2: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(
                                    RINGTONE_PERMISSION_ALARM_REQUEST,
                                    position);
                        } else {
                            requestWriteSettingsPermission(
                                    RINGTONE_PERMISSION_ALARM_REQUEST,
                                    position);
                        }
                    }

                    break;
                case Menu.FIRST + 3: // share
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The share text describes the chosen row rather than the track
                                // the service is playing, unlike the action-bar share item.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    // couldn't build text from the audio item; use the title of this activity
                                    String title = ActivityNames.getTitle(this, activityIndex);
                                    text = getString(R.string.listening_to, title);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                case Menu.FIRST + 5:  // show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads pendingTrackInfo to decide which fetch task to start behind
                            // the progress dialog.
                            pendingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                case 11:  // save to the cache and play
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // the pending intent starts the audio service once the item has been downloaded
                            // Each PendingIntent needs its own request code. Intents that differ
                            // only in extras would otherwise give the same PendingIntent, and with
                            // flags 0 an earlier one would be reused with its old track index.
                            int id = IdGenerator.nextId();
                            // The title is copied into the play intent so the service has a name
                            // for the track before the playlist is loaded again.
                            final String audioItemTitle = audioItem.title;
                            Intent intent = new Intent("com.syridex.hikayate.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.syridex.hikayate.extra.TRACK_INDEX", position);
                            intent.putExtra("com.syridex.hikayate.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.syridex.hikayate.extra.PLAYLIST_ID", playlist.id);
                            }
                            // The playlist id, manager preferences name and a load intent travel
                            // with the play intent so the service can rebuild this playlist when
                            // the download finishes, even if this activity is gone.
                            intent.putExtra("com.syridex.hikayate.extra.PLAYLIST_MANAGER_PREFIX", Audio606100_PlaylistManager.getPreferencesName());

                            if ((audioItemTitle != null) && !audioItemTitle.isEmpty()) {
                                intent.putExtra("com.syridex.hikayate.extra.TITLE", audioItemTitle);
                            }

                            // lets the audio service load the current playlist through the playlist manager
                            Intent loadIntent = Audio606100_PlaylistManager.createLoadIntent(this, "Audio606100_playlist.json");
                            // The nested load intent also gets its own request code from
                            // IdGenerator, for the same reason as the outer one.
                            intent.putExtra("com.syridex.hikayate.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            final PendingIntent resultPendingIntent = PendingIntent.getService(this, id, intent, 0);

                            if (resultPendingIntent != null) {
                                // With the cache service bound the download starts directly with
                                // autoplay on; otherwise the same pending intent is sent inside a
                                // DOWNLOAD intent, so both paths play the track when it is saved.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            audioItem.uri,
                                            false,
                                            true,               // autoplay
                                            resultPendingIntent);
                                } else {
                                    // start audio cache service to download this item
                                    Intent downloadIntent = new Intent("com.syridex.hikayate.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.syridex.hikayate.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.syridex.hikayate.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.syridex.hikayate.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                    startService(downloadIntent);
                                }

                                // report to analytics
                                Analytics.trackEvent("Audio", "Play", "Audio606100");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                case 12:  // download to the cache
                {
                    // The intent is built only when the cache service is not bound and is started
                    // after all checks pass; a bound service is asked directly and downloads
                    // without autoplay.
                    Intent i = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri);
                            } else {
                                i = new Intent("com.syridex.hikayate.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.syridex.hikayate.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.syridex.hikayate.extra.AUTOPLAY", false);
                            }
                        }
                    }

                    if (i != null) {
                        startService(i);
                    }

                    break;
                }
                case 13:  // cancel download (in progress/queued)
                {
                    // The status is read again because the download may have finished or failed
                    // since the menu was built; cancelling goes to FileDownloader through the
                    // cache service's context, with the URI, the current time and the cache file
                    // name.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            AudioCacheService service = audioCacheService;
                            String uri = audioItem.uri;

                            if ((service.currentMap != null) && (uri != null) && (uri.length() > 0)) {
                                CacheItem.CacheItemStatus status = service.currentMap.getStatus(uri);
                                if ((status == CacheItem.CacheItemStatus.QUEUED) || (status == CacheItem.CacheItemStatus.DOWNLOADING)) {
                                    Intent cancelIntent = new Intent("com.syridex.hikayate.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.syridex.hikayate.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.syridex.hikayate.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.syridex.hikayate.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }

                    break;
                }
                case 14:  // play
                case 15:
                {
                    // playTrack sets the selection and starts the service when both the adapter
                    // item and the service exist.
                    playTrack(position);

                    // report to analytics
                    Analytics.trackEvent("Audio", "Play", "Audio606100");
                    break;
                }
                case 16:  // pause
                {
                    // The same-playlist and current-row test keeps a stale menu from pausing a
                    // track the user did not pick; resume is turned off before the pause action is
                    // sent.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playlistState = 0;
                        audioService.setShouldResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                case 17:  // stop
                {
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playlistState = 0;
                        audioService.setShouldResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                // For the current track the service seeks to 0 and the cached progress is reset;
                // for any other row only the stored cache progress is reset. The list is redrawn
                // only when one of these happened, so progress indicators show the reset.
                case 18:  // rewind to beginning
                {
                    boolean rewind = false;

                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            rewind = true;

                            audioService.playlistState = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            rewind = true;
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                    }

                    if (rewind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                case 19:  // delete file from cache
                {
                    // A bound cache service deletes directly; otherwise a DELETE intent with the
                    // URI is sent to start it.
                    Intent i = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                i = new Intent("com.syridex.hikayate.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.syridex.hikayate.extra.FROM_URI", audioItem.uri);
                            }
                        }
                    }

                    if (i != null) {
                        startService(i);
                    }

                    break;
                }
                // Groups not handled here, and items with id -1, go to the base class so its own
                // context items still work.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {  // selection id is -1
            return super.onContextItemSelected(item);
        }

        // Returning true marks the item as consumed for every handled group, even when a handler's
        // checks made it do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // True when the track info dialog was showing or its fetch was pending, read from the
        // saved state; it and showingTrackInfo together choose the playlist's maximum age.
        boolean showTrackInfo;  // the track info dialog was showing or being prepared

        // initialize the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio606100_activity_title);
        }

        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // get the various buttons and hook their click listener to this class
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the list's own size, so fixed size lets RecyclerView skip a
        // full relayout on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // find out which index this activity is in the activity_000_classes array
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String thisActivityName = getClass().getName();
            boolean found = false;
            int pos = 0;

            String packagePrefix = getPackageName() + '.';
            for (String s : activityClasses) {
                if (thisActivityName.equals(packagePrefix + s)) {
                    found = true;
                    break;
                }
                pos++;
            }

            if (found) {
                activityIndex = pos;
            }
        }

        // restore the state of a previous instance
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;

            // bad html received recently
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // check if we had an outstanding request for track info
            this.pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pending item means a fetch was running when the old instance went away,
            // so it counts as the dialog being involved.
            if (this.pendingTrackInfo != null) {
                showTrackInfo = true;
            }

            // get the data for the track info dialog
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before the audio service connects and
            // updateControls replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // check if we need to start refresh progress later when the menu action is ready
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // check if we have to show the refresh action
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // get the variable signalling if this playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // check the intent data passed to this activity
        Intent myIntent = getIntent();
        if (myIntent != null) {
            // A track to start once the service is known; -1 means none. It is used and cleared by
            // onServiceConnected or refreshPlaylistView, whichever finds both a playlist and the
            // service first.
            autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingPlaylistStart = false;

        // A load already running, for example one started by the previous instance before a
        // rotation, is not started twice; its broadcast reaches this instance's receiver after
        // onStart registers it.
        if (!Audio606100_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;

                // load the saved playlist; it must not be older than a day unless the track info dialog is involved
                loadPlaylist((!showingTrackInfo && !showTrackInfo) ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // A playlist that cannot be expanded is built at once from the four parallel
                // resource arrays, with the same path, origin and owner that expandPlaylist uses,
                // and the saved shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Audio606100/playlist_0";
                builder.source = Playlist.PlaylistBuilder.SourceType.RESOURCE_ARRAYS;

                // create the playlist from the resources
                Resources resources = getResources();
                String[] audioFiles = resources.getStringArray(R.array.Audio606100_track_files);
                String[] audioTitles = resources.getStringArray(R.array.Audio606100_track_titles);
                String[] audioDescriptions = resources.getStringArray(R.array.Audio606100_track_descriptions);
                String[] audioTypes = resources.getStringArray(R.array.Audio606100_track_types);
                builder.setTracks(audioFiles, audioTitles, audioDescriptions, audioTypes);

                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After a recreation the restored flags are kept; only a fresh start asks Playlist
            // whether this list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            // If the menu does not exist yet, startRefreshAnimation leaves refreshInProgress set
            // and onCreateOptionsMenu starts the animation later.
            if (Audio606100_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // assign default volume stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // save the display rotation
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Saved when the display can be read; otherwise it stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs: 2 shows the track info and 3 is the progress dialog shown while
        // metadata is fetched. Both listeners of dialog 2 clear showingTrackInfo, so a dismissed
        // dialog is not shown again after the state is restored.
        switch (id) {
            case 2:  // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // progress dialog for showing track info
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling by back or outside touch stops the fetch and clears the
                        // pending item, so a late result cannot open the info dialog; removeDialog
                        // drops the managed instance, so the next showDialog(3) creates it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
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

        // if the share menu item is enabled, make sure it is shown in the action bar
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // get the share item and remove it
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference is needed by start
        // and stopRefreshAnimation, and an animation requested before the menu existed is started
        // now.
        if (refreshNeeded) {
            // find the refresh action menu item and save its reference
            refreshMenuItem = menu.findItem(R.id.refresh);

            // resume the refresh animation if it was requested before the menu existed
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            // remove it from the options menu
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its callbacks do not try to show dialogs on a destroyed
        // activity; the binding itself was already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:

                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because refreshPlaylistView restores it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                // report to analytics
                Analytics.trackEvent("Audio", "Refresh", "Audio606100");

                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists, while the shuffle items below act
                // regardless, since setShuffleMode checks for a null playlist itself.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                // get the title of the track or the name of the channel
                String titleText = "";

                // The service's now-playing text is used unless it equals the no_track text, and a
                // remote current item adds its URI after a space; for example title T on a remote
                // item gives the listening_to text for T, a space, then the item's URI.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (titleText.length() > 0) {
                                titleText += " ";
                            }
                            titleText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Without a loaded track, the selected row's text is used if there is a
                    // selection.
                    if (playlist.getCurrentIndex() != -1) {
                        // start from the selected track
                        titleText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Falls back to the listening_to text built from this activity's title when
                // nothing else produced text.
                if (titleText.length() == 0) {
                    // couldn't build text from the current audio item; use the title of this activity
                    String title = ActivityNames.getTitle(this, activityIndex);
                    titleText = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // stop playing
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        // Unhandled items go to the base class; a repeat item tapped with no playlist also ends up
        // there.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // save the list position
        saveListPosition();

        // clear the flag; activity is being paused
        retainingConfiguration = false;
    }

    /**
     * Fills the track info dialog's views (dialog 2) from the trackInfo* fields. Does nothing
     * unless showingTrackInfo is set and the dialog's view exists.
     */
    void updateHikayeTrackInfoText() {
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // title
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section keeps its heading, separator line and text together: all
                // visible with a value, all GONE without one, so an empty field leaves no bare
                // heading.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                } else {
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

                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                } else {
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

                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                } else {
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

                // SHOUTcast data
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                } else {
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

                // description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // post a request to scroll the scroll view after it's finished its layout
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the ScrollView has no content height until
                        // layout finishes; scrolling earlier would be clamped to 0.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Android reuses a managed dialog, so its views are filled again on every show from
            // the current trackInfo fields.
            case 2:  // track info dialog
            {
                updateHikayeTrackInfoText();
                break;
            }
            case 3:  // progress dialog for showing track info
            {
                final AudioItem trackItem = pendingTrackInfo;
                if (trackItem != null) {
                    // For live streams, hasNewBadHtml is false when this URI failed last time; the
                    // dialog then shows the item's own title and description without fetching
                    // again. For example, a failure on stream U stores U, the next request for U
                    // skips the fetch, and any success clears it.
                    if (trackItem.trackType.isLiveStream()) {
                        // this is a shoutcast/icecast stream
                        if (hasNewBadHtml(trackItem.uri)) {
                            pendingTrackInfo = trackItem;

                            // launch a task to get the track information from the server
                            MetadataFetchTask.Callbacks callbacks = new MetadataFetchTask.Callbacks() {
                                @Override
                                public void onFetchSuccess(TrackMetadata metadata) {
                                    lastBadHtml = null;
                                    // A null result is replaced with the empty metadata, which
                                    // showTrackInfo treats as no server data.
                                    showTrackInfo(trackItem, metadata != null ? metadata : TrackMetadata.empty());
                                }

                                @Override
                                public void onFetchError(int error) {
                                    // Remembers the failing URI so the next request for it skips
                                    // the fetch.
                                    lastBadHtml = trackItem.uri;

                                    pendingTrackInfo = null;
                                    trackInfoTask = null;

                                    // The progress dialog is removed and the error toast is posted
                                    // through the handler, which was created with the activity on
                                    // the main thread.
                                    removeDialog(3);

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(Audio606100.this, R.string.unable_to_get_radio_data, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            };

                            MetadataFetchTask fetchTask = new MetadataFetchTask(callbacks);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] { trackItem.uri });
                        } else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfo = trackItem;

                        MetadataFetchTask.Callbacks callbacks = new MetadataFetchTask.Callbacks() {
                            @Override
                            public void onFetchSuccess(TrackMetadata metadata) {
                                lastBadHtml = null;
                                showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public void onFetchError(int error) {
                                trackInfoTask = null;
                                pendingTrackInfo = null;

                                removeDialog(3);

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio606100.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are read through a file descriptor, other items through their
                        // URI; both tasks report through the same callbacks.
                        if (trackItem.isAsset()) {
                            // this audio item is an asset
                            AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                            trackInfoTask = assetTask;

                            try {
                                // getAssets() needs the path relative to the assets folder
                                String filename = trackItem.uri;
                                String folder = playlist.audioFolder;
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch is abandoned and the
                                // pending state cleared, so nothing reopens the dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Posted: showDialog shows dialog 3 after this method
                                            // returns, so removing it here would leave it open.
                                            removeDialog(3);
                                            Toast.makeText(Audio606100.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // this audio item is a local file or a remote file
                            StreamMetadataTask streamTask = new StreamMetadataTask(callbacks);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { trackItem.uri });
                        }
                    }
                } else {
                    if (handler != null) {
                        // no track was selected for the info dialog
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted, like above, so it runs after dialog 3 is shown.
                                removeDialog(3);
                                Toast.makeText(Audio606100.this, R.string.track_type_has_no_info, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the correct checked menu item for the shuffle and repeat modes
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // getShuffleMode and getRepeatMode read the saved preferences, so the checked
                // items match the last choice even before a playlist loads.
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeItem;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = R.id.shuffle_mode_off;
                } else {
                    modeItem = R.id.shuffle_mode_on;
                }

                MenuItem checkMenuItem = subMenu.findItem(modeItem);
                if (checkMenuItem != null) {
                    checkMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItem;

                modeItem = R.id.repeat_mode_off;
                // Any mode not listed falls through to OFF, so some item in the repeat submenu is
                // checked.
                switch (mode) {
                    default:
                    case OFF:
                        modeItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItem = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkMenuItem = subMenu.findItem(modeItem);
                if (checkMenuItem != null) {
                    checkMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // TYPE_ALL serves as the "nothing to set" value; only a granted first result for codes 1
        // to 3 replaces it. For example, code 2 granted gives TYPE_NOTIFICATION and
        // setTrackAsSound(permissionTrackIndex, TYPE_NOTIFICATION).
        int type = RingtoneManager.TYPE_ALL;

        switch (requestCode) {
            case RINGTONE_PERMISSION_RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    type = RingtoneManager.TYPE_RINGTONE;
                }

                break;
            case RINGTONE_PERMISSION_NOTIFICATION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                }

                break;

            case RINGTONE_PERMISSION_ALARM_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    type = RingtoneManager.TYPE_ALARM;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        if (type != RingtoneManager.TYPE_ALL) {
            setTrackAsSound(permissionTrackIndex, type);
        }

        // The pending choice is cleared after every result, whether granted, refused or passed to
        // the base class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are managed by the playlist manager, so there is nothing to
        // refresh otherwise.
        if (!playlistExpandable) {
            return;
        }

        AdManager.restart();
        // EXPANDED starts a new expansion and SAVED reloads a saved playlist younger than one day;
        // any other status leaves the current playlist in place.
        PlaylistStatus status = Audio606100_PlaylistManager.readStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            // load the saved playlist if it is not older than a day
            loadPlaylist(1000 * 60 * 60 * 24);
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
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are read back in onCreate under the same names.
        super.onSaveInstanceState(outState);

        // save the audio item we're getting information about
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save the track info dialog state
        if (showingTrackInfo) {
            // The scroll offset is read from the live view only while the dialog shows; otherwise
            // nothing is written and the restore reads the default 0.
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save a flag that will be read in onCreateOptionsMenu to restart the refresh animation
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        // save the flag for the refresh action
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        // save the variable signalling if this playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so a changed player preference applies the next time the activity is
        // visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with auto-create, so the service is created if needed; the
        // connection callback then sets serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.syridex.hikayate.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syridex.hikayate.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // bind the cache service, which keeps the stories saved for offline use
        if (!cacheServiceBound) {
            // The cache service is bound on every start when it is not already bound;
            // onServiceConnected switches its cache file and starts the sync task.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register our receiver to listen to the audio service broadcast
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syridex.hikayate.broadcast.STATE_CHANGED");

            filter.addAction("com.syridex.hikayate.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syridex.hikayate.broadcast.POSITION_CHANGED");
            filter.addAction("com.syridex.hikayate.broadcast.TRACK_CHANGED");
            filter.addAction("com.syridex.hikayate.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // setup the receiver to listen to SetRingtoneService's broadcast
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syridex.hikayate.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.syridex.hikayate.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // setup the receiver to listen to playlist manager's broadcast
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with the service right away: with no service or another
        // playlist loaded, the idle state with no track is shown.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save the current playlist through the manager service if it can be expanded
        if (playlistExpandable && !Audio606100_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stops the reconciliation loop, which checks isCancelled between items.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // un-bind if needed
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // unregister the audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister the ringtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // reset player UI references
        titleView = null;
        seekBar = null;

        // stop animation
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setTrackTitle(String title) {
        // The text is stored even when no title view exists, so it is saved in the instance state
        // and compared with no_track later.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached; a missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // stops the blinking and leaves the current time visible
    void stopBlinking() {
        // Does nothing before the time view has been looked up; otherwise the blinking stops and
        // the time stays visible, whichever phase it was in.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // starts blinking the current time unless it is already blinking
    private void resumeBlink() {
        if (blinker != null) {
            // The running flag keeps a second post from starting a second blink chain that would
            // flip the view twice as often.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tickRunnable, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing the refresh action view ends the progress shown in its place;
        // refreshInProgress is cleared even when the menu does not exist, so a pending start is
        // dropped.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.refreshInProgress = false;
    }

    private void startRefreshAnimation() {
        // if the menu item is not available yet, the animation is started when the menu is created
        boolean animFailed = true;
        if (refreshMenuItem != null) {
            animFailed = false;

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        this.refreshInProgress = animFailed;
    }

    private String buildNowPlayingText(AudioItem item) {
        // The title, then artist, album and year in parentheses, comma-separated and present ones
        // only; for example title Tale, artist X and album Y give Tale (X, Y), and album Y alone
        // gives Tale (Y). Remote items add their URI after a space; an item without a title shows
        // its URI. The result is wrapped in the listening_to string.
        String title = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                title = item.title;

                // add artist, album and year information (if present)
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", ";
                                title += year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // add the item's address for remote items
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static current playlist before
        // startService, because the manager reads it from there instead of from the intent.
        Intent i = new Intent("com.syridex.hikayate.Audio606100.PlaylistManager.action.SAVE", null, this, Audio606100_PlaylistManager.class);
        i.putExtra("com.syridex.hikayate.PlaylistManager.extra.FILENAME", "Audio606100_playlist.json");
        Audio606100_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(i);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and given new playlists afterwards, so the view keeps its
        // adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // A pending autoplay starts only if the service is stopped, or paused on another
            // playlist; playback of anything else is not interrupted, and the pending track is
            // dropped either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // start playback if the service is stopped, or paused on another playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without autoplay, track 0 starts only when pendingPlaylistStart asked for it.
                if (!pendingPlaylistStart) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // start playback if the service is stopped, or paused on another playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            pendingPlaylistStart = false;
        }
    }

    private void expandPlaylist() {
        // start the playlist manager to expand the playlist; the result is broadcast back to this activity
        Intent i = new Intent("com.syridex.hikayate.Audio606100.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606100_PlaylistManager.class);
        // The manager receives a playlist shell with only path, origin, modes and owner; it fills
        // the tracks from the four resource array ids in the intent, saves the result because
        // SAVE_AFTER_EXPANDING is true, and answers with PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio606100/playlist_0";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio606100_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.syridex.hikayate.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606100_track_files);
        i.putExtra("com.syridex.hikayate.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606100_track_titles);
        i.putExtra("com.syridex.hikayate.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606100_track_descriptions);
        i.putExtra("com.syridex.hikayate.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606100_track_types);
        i.putExtra("com.syridex.hikayate.PlaylistManager.extra.FILENAME", "Audio606100_playlist.json");
        i.putExtra("com.syridex.hikayate.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // start the animation
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands
        // the playlist when nothing usable was loaded.
        Intent i = new Intent("com.syridex.hikayate.Audio606100.PlaylistManager.action.LOAD", null, this, Audio606100_PlaylistManager.class);
        i.putExtra("com.syridex.hikayate.PlaylistManager.extra.FILENAME", "Audio606100_playlist.json");
        i.putExtra("com.syridex.hikayate.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    // hands a newly loaded playlist to the audio service, keeping the track the service is on selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Two playlists count as the same when they are the same object or all ten listed fields
        // are equal. Only when they differ is the service's current item looked for in the new
        // playlist, and only if the service's playlist is the same list by isSamePlaylist;
        // otherwise the method returns and leaves the service untouched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.origin, current.origin)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.shuffleIndex, current.shuffleIndex)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatCount, current.repeatCount)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the item the service
                    // is playing; otherwise the item is searched in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;

                        if (currentItem != null) {
                            // first look for an equal item
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // if not found, compare by file name
                            if (index == -1) {
                                String name = currentItem.uri;
                                if ((newPlaylist.items != null) && (name != null)) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (name.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // update current item
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // also copy the playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playlistState = 0;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same playlist by isSamePlaylist, whether it is
        // playing, paused or stopped.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void playTrack(int index) {
        // track selection
        if (playlist != null) {
            // The selection moves even without a service, so the row is highlighted and the play
            // button later starts it.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so an index outside its list yields no item and nothing
        // is played.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            // play
            audioService.setPlaylist(playlist);
            audioService.playlistState = 0;
            audioService.setShouldResume(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.syridex.hikayate.extra.TRACK_INDEX", index);
            startService(i);

            // look up the title view again on the next update
            titleView = null;

            // If the service is not bound yet, the play intent is also used to bind;
            // onServiceConnected then updates the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service on another playlist, the controls show the idle state
            // and the list is redrawn so no row appears as playing.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded()) {
                // The seek bar range is the track duration, so progress values are positions in
                // the same unit the service reports.
                seekBar.setMax(audioService.getDuration());
                // setup title text
                if ((titleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // setup current position
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // setup duration
                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTimeText(TimeFormat.formatTime(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // request position update if we're currently playing; one update loop at a time
                if (audioService.isPlaying()) {
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // setup seek bar event
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service holds this playlist; the
                    // time text follows the thumb in both cases.
                    if (fromUser) {
                        if (audioService != null) {
                            // do not move position if this is not the service's current playlist
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.formatTime(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // setup play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only when playing and the service holds
        // this playlist, play otherwise.
        boolean pauseVisible = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(pauseVisible ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(pauseVisible ? View.VISIBLE : View.GONE);
        }
    }

    private String getSoundTypeName(int type) {
        int nameId = 0;

        // Only the three RingtoneManager sound types have names; the callers in this class pass
        // only those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is saved, so the saved choice or OFF is used;
        // the playlist and service are consulted only when it returns null, which happens when
        // getPrefs yields null.
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            // no saved mode
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            // no saved mode
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void applyThemeColors(int primaryColor) {
        // primary color
        if (primaryColor == -1) {
            int toolbarTheme = ThemeHelper.resolveAttributeResourceId(Audio606100.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeHelper.getPrimaryColor(ThemeHelper.obtainStyledAttributes(Audio606100.this, toolbarTheme));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // secondary color
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeHelper.resolveAttributeResourceId(Audio606100.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeHelper.getSecondaryColor(ThemeHelper.obtainStyledAttributes(Audio606100.this, toolbarTheme), this.primaryColor);
        }

        //  set playback buttons
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }

        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        title = (TextView) findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE is tinted with the primary color to show the mode as active; any other mode
            // uses the plain shuffle icon with the secondary color.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK switches to the repeat-one icon in the primary color; ALL_TRACKS keeps the
            // normal icon but also uses the primary color, so only OFF and unknown modes look
            // inactive.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The mode is applied to the service and the playlist, shown on the indicator and
        // committed to preferences synchronously, so the next getRepeatMode call returns it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null text and so change the mode without a toast.
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        // set the mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles this activity's playlist before its order is offered
            // to the service.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                currentPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // copy this activity's shuffle order to the service's playlist if it fits
                    boolean copiedShuffleList = false;

                    // The service's playlist receives a copy of this activity's shuffle order when
                    // the sizes match or the service has no items, so both follow the same
                    // sequence; for example 10 and 10 items copy, while 10 against 12 makes the
                    // service shuffle on its own.
                    if ((playlist != null) &&
                            (playlist.shuffleOrder != null)) {
                        if ((currentPlaylist.items != null) && (currentPlaylist.items.size() > 0)) {
                            // check if the shuffle list size corresponds to the size of the playlist
                            if (playlist.shuffleOrder.size() == currentPlaylist.items.size()) {
                                currentPlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                                copiedShuffleList = true;
                            }
                        } else {
                            currentPlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                            copiedShuffleList = true;
                        }
                    }

                    // if not, just reshuffle
                    if (!copiedShuffleList) {
                        currentPlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);

        // save mode to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is created and reused, so rapid taps replace the text instead of queuing a
            // toast for each tap.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            // only update the UI if the service is playing this activity's playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.syridex.hikayate.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = broadcastIntent.getStringExtra("com.syridex.hikayate.extra.STATE");

                // valueOf requires the extra to be an exact PlaybackState name; a missing or
                // unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zero position before
                    // playback begins.
                    case Preparing:
                        // set the track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // show the pause button
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar may have been nulled in onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // show the play button
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // clear the title unless it shows "no track"
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateControls reads position and duration and restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updateControls();

                        // show the pause button
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused player makes the current time blink until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        resumeBlink();
                        break;
                }

                // The list is redrawn after every state change so the row showing the playing
                // state stays correct.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syridex.hikayate.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar exists.
                if (seekBar != null) {
                    int position = broadcastIntent.getIntExtra("com.syridex.hikayate.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
            } else if ("com.syridex.hikayate.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = broadcastIntent.getStringExtra("com.syridex.hikayate.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a non-empty text arriving while the player is
                // stopped clears the title unless it already reads no_track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    // while the player is stopped, clear the title unless it shows "no track"
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            } else if ("com.syridex.hikayate.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.syridex.hikayate.broadcast.ERROR".equals(action)) {
                String errorMessage = broadcastIntent.getStringExtra("com.syridex.hikayate.extra.ERROR_MESSAGE");

                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if ("com.syridex.hikayate.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syridex.hikayate.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service gets the loaded playlist if it has none or holds the current one
                boolean updateServicePlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The user's saved modes replace those stored with the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio606100_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // assign the loaded playlist
                    playlist = loadedPlaylist;

                    // apply the modes selected by the user
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first keeps the service's current track selected in the new playlist
                    // before the list is shown.
                    syncServicePlaylist(playlist);

                    // refresh the adapter for this playlist
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved again so the stored copy carries the modes just applied.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistState = 0;
                    }

                    updateControls();

                    // A paused service on this playlist restarts the blink lost when the controls
                    // were refreshed.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        resumeBlink();
                    }
                }
            } else if ("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no usable saved playlist; expand it
                expandPlaylist();
            } else if ("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the service gets the expanded playlist if it has none or holds the current one
                boolean updateServicePlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio606100_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    // assign the expanded playlist
                    playlist = expandedPlaylist;

                    // apply the modes selected by the user
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refresh the adapter for this playlist
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistState = 0;
                    }
                }

                // stop animation
                stopRefreshAnimation();
            } else if ("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name; only ERROR_EXPANDING has an effect,
                // stopping the refresh animation.
                String stateName = broadcastIntent.getStringExtra("com.syridex.hikayate.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named file, unlike getPreferences, which is private to this activity; the shuffle and
        // repeat modes live here.
        return getSharedPreferences("com.syridex.hikayate.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the index is 0 and the list scrolls to the top.
            int index = prefs.getInt(LIST_INDEX_PREFS_KEY, 0);

            // scroll to the restored list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFS_KEY, index);

                    // The playback state name and current index are saved with the scroll position
                    // whenever a playlist exists.
                    if (playlist != null) {
                        editor.putString(AUDIO_STATE_PREFS_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREFS_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name());

            // valueOf throws if a stored name is not a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_PREFS_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony; a device with PHONE_TYPE_NONE, such as a
        // tablet without cellular radio, gets no ringtone item and is refused by setTrackAsSound.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // On API 23 (M) and up, setting system sounds needs the write-settings grant, checked with
        // Settings.System.canWrite; earlier versions need no such grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The choice is stored first, because the confirm dialog and the settings screen return to
        // this activity through callbacks that carry no track.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // show the system settings for write settings permission
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.syridex.hikayate"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                        }
                    }
                }, new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private void requestStoragePermissionThenSet(int requestCode, final int trackIndex) {
        // Stored so that the rationale dialog and onRequestPermissionsResult know which sound type
        // and track to set.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // the WRITE_EXTERNAL_STORAGE permission is needed before the sound can be set
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // permission was not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // explain and request the permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // request the WRITE_EXTERNAL_STORAGE permission
                                        ActivityCompat.requestPermissions(
                                                Audio606100.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;

                                }
                            }
                        }, new Dialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // request the WRITE_EXTERNAL_STORAGE permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
            }
        } else {
            // the WRITE_EXTERNAL_STORAGE permission is already granted, set the sound
            switch (requestCode) {
                case RINGTONE_PERMISSION_RINGTONE_REQUEST:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_PERMISSION_NOTIFICATION_REQUEST:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RINGTONE_PERMISSION_ALARM_REQUEST:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void setTrackAsSound(int position, int type) {
        // make sure the external storage is mounted
        if (isExternalStorageMounted()) {
            // proceed if a playlist is loaded
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // prevent setting a live stream as sound
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its audio folder and the type go to SetRingtoneService; its
                        // result is broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syridex.hikayate.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.syridex.hikayate.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.syridex.hikayate.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private boolean hasNewBadHtml(String url) {
        // True for any non-null URL other than the last one that failed.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // Needs the bound cache service to turn the cache key into a file path; without it, or
        // with an empty name, the file counts as missing.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    void showTrackInfo(final AudioItem trackInfoItem, final TrackMetadata metadata) {
        // Cleared right away so a cancel of the progress dialog no longer has a task to stop; the
        // dialogs are changed in a runnable posted to the handler.
        trackInfoTask = null;
        pendingTrackInfo = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // remove the progress dialog
                            removeDialog(3);

                            // The empty metadata is compared by reference, so only real server
                            // data produces the SHOUTcast section.
                            if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                                // update the dialog's information strings
                                String lineSeparator = System.getProperty("line.separator");

                                // A non-empty song title is added under the item title after two
                                // line separators; for example Radio and Tune give Radio, a blank
                                // line, then Tune.
                                trackInfoTitle = (metadata.getSongTitle().length() > 0) ? trackInfoItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : trackInfoItem.title;
                                // Five lines: online status, current and unique listeners, peak,
                                // maximum and bitrate, each from a formatted resource string.
                                trackInfoShoutcast =
                                        getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                                getString(R.string.metadata_bitrate, metadata.bitrate);
                            } else {
                                trackInfoTitle = trackInfoItem.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are emptied, so their sections are hidden in
                            // the dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = trackInfoItem.description;
                            trackInfoScrollY = 0;

                            // set the visible flag and show the dialog
                            showingTrackInfo = true;
                            showDialog(2);

                            hasNewBadHtml(trackInfoItem.uri);
                        }
                    });
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; a cancel
        // goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reconciles each playlist item's cache record with storage and with playback on a background
     * thread; its result tells onPostExecute whether the list needs redrawing.
     */
    final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio606100 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = activity.playlist;
            boolean progressUpdated = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as available, since checking that a file exists
                // only needs reading.
                boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean isConnected = ConnectivityHelper.isConnected();

                if (activity.audioService != null) {
                    boolean isAudioServicePlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in, so no row
                    // is treated as the one being played.
                    AudioItem selectedItem = isAudioServicePlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String cacheUri = item.uri;
                            // URIs are normalized and compared case-insensitively to find the row
                            // matching the service's current item.
                            boolean isSelectedItemBeingPlayed = (selectedItem != null && item.uri != null && selectedItem.uri != null) &&
                                    (AudioItem.normalizeUri(item.uri)).equalsIgnoreCase(AudioItem.normalizeUri(selectedItem.uri));

                            if (activity.audioCacheService.containsItem(cacheUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(cacheUri);

                                // A saved item whose file is gone, or whose storage is
                                // unavailable, loses its saved flag; a finished download not yet
                                // flagged is flagged when its file exists, or reset to NONE when
                                // it does not.
                                if (ci.saved) {
                                    // the saved file must still exist
                                    if (!(externalStorageAvailable && activity.cacheFileExists(cacheUri))) {
                                        activity.audioCacheService.setItemFlag(cacheUri, false);
                                        progressUpdated = true;
                                    }
                                } else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (externalStorageAvailable && activity.cacheFileExists(cacheUri)) {
                                        activity.audioCacheService.setItemFlag(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheItemStatus.NONE);
                                    }

                                    progressUpdated = true;
                                }

                                CacheItem.CacheItemStatus status = ci.status;

                                // Queued items are downloaded once a connection exists; items
                                // still marked PLAYING or STREAMING that are no longer the played
                                // row become STOPPED.
                                if (isConnected && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isAudioServicePlayingThisPlaylist || !isSelectedItemBeingPlayed)) {
                                    activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheItemStatus.STOPPED);

                                    progressUpdated = true;
                                }
                            }

                            // update the status of the item being played
                            if (isAudioServicePlayingThisPlaylist && isSelectedItemBeingPlayed) {
                                CacheItem.CacheItemStatus status;
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(cacheUri, status);

                                progressUpdated = true;
                            }
                        }
                    }
                } else {
                    // without the audio service only the cached files are checked
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String cacheUri = item.uri;

                            if (activity.audioCacheService.containsItem(cacheUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(cacheUri);

                                if (ci.saved) {
                                    if (externalStorageAvailable && activity.cacheFileExists(cacheUri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(cacheUri, false);
                                } else {
                                    if (ci.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && activity.cacheFileExists(cacheUri)) {
                                        activity.audioCacheService.setItemFlag(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }

                                progressUpdated = true;
                            }
                        }
                    }
                }
            }

            return progressUpdated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled by
            // onStop.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the AudioService
            // instance, so later calls go straight to the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            updateControls();

            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                resumeBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist.
                if (servicePlaylist == null || (servicePlaylist != null && servicePlaylist.size() == 0)) {
                    // the service does not have a playlist, give it this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playlistState = 0;
                    audioService.setShouldResume(false);
                } else {
                    // When the service already holds the same playlist, its instance is adopted
                    // here and in the adapter, so both sides share one object for selection and
                    // shuffle changes.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // the service already holds this playlist; use its instance
                        playlist = servicePlaylist;
                        audioService.playlistState = 0;
                        audioService.setShouldResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending autoplay track takes priority over a pending start of track 0; both
                // flags are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistStart = false;
                } else if (pendingPlaylistStart) {
                    playTrack(0);
                    pendingPlaylistStart = false;
                }
            }

            // Indicators are refreshed because, without saved modes, the modes can now come from
            // the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    }

    private class AudioCacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The same binder pattern as the audio connection, giving direct access to the cache
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            // make the service use the positions file, saving the one it had loaded before
            // The cache service holds one cache map at a time. Before it switches to the positions
            // file, a map loaded from another file is parked with putCacheMap and saved to that
            // file, so its entries are kept. With no file loaded it switches directly.
            // setCurrentFile gets true only in that case.
            if (CACHE_POSITIONS_FILENAME.length() > 0) {
                if (audioCacheService.currentMap != null) {
                    if (!CACHE_POSITIONS_FILENAME.equals(audioCacheService.currentFile)) {
                        if ((audioCacheService.currentFile == null) ||
                                (audioCacheService.currentFile.length() <= 0)) {
                            audioCacheService.setCurrentFile(CACHE_POSITIONS_FILENAME, true);
                        } else {
                            AudioCacheService.putCacheMap(audioCacheService.currentFile, audioCacheService.currentMap);

                            audioCacheService.saveCache(audioCacheService.currentFile);

                            audioCacheService.setCurrentFile(CACHE_POSITIONS_FILENAME, false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile(CACHE_POSITIONS_FILENAME, false);
                }
            }

            // When the other cache file exists and is not the one in use, AudioCacheLoader merges
            // its entries into the current cache and deletes it, because MERGE_AND_DELETE is true.
            if ((CACHE_FILENAME.length() > 0) &&
                    !AudioCacheService.isNotFound(audioCacheService, CACHE_FILENAME) &&
                    !CACHE_FILENAME.equals(audioCacheService.currentFile)) {
                // start the merger task
                Intent i = new Intent(audioCacheService, AudioCacheLoader.class);
                i.putExtra("com.syridex.hikayate.extra.FILENAME", CACHE_FILENAME);
                i.putExtra("com.syridex.hikayate.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(i);
            }

            // square the cache records with the files and with playback
            syncTask = new PlaylistSyncTask();
            syncTask.activity = Audio606100.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioCacheService keeps its reference here; onStop clears it when it unbinds.
            cacheServiceBound = false;

            cacheTask = null;
        }
    }
}
