package com.syridex.hikayate;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the stories of a playlist with a MediaPlayer, in the app's process. The screen binds it
 * (ServiceBinder) and sends it the play, pause, stop, previous and next actions; every change is
 * told back through local broadcasts. A story's position is kept in the offline cache's record of
 * it, and a story the cache holds plays from its cached file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * State of the player. The name travels in the STATE extra of STATE_CHANGED.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The created instance, told of loaded and expanded playlists; null when none runs. */
    private static volatile AudioService runningService;

    /** Set by the screen on every hand-over of a playlist (always 0); the service doesn't read it. */
    int playlistState;

    /** The "resume flag" the screen clears before it sends an action. */
    private boolean shouldResume;

    /** The playlist the stories come from; null until one is handed over. */
    private Playlist playlist;

    /** The story loaded in the player, or the last one loaded; null before the first. */
    private AudioItem currentItem;

    /** The player of currentItem; null when stopped. */
    private MediaPlayer mediaPlayer;

    /** True once mediaPlayer is prepared, so position and duration can be read. */
    private boolean prepared;

    /** True when currentItem comes from the network (a remote story not cached, or a live stream). */
    private boolean streaming;

    /** The player's state, broadcast by setState; Stopped at first. */
    private PlaybackState playbackState = PlaybackState.Stopped;

    /** PLAYER_TYPE of the last intent, sent back with STATE_CHANGED. */
    private int playerType;

    /** Id of the playlist a PLAY intent waits for (its load was asked), or null. */
    private String pendingPlaylistId;

    /** Track index to play once the playlist pendingPlaylistId is loaded. */
    private int pendingTrackIndex = -1;

    /** The bound cache service; null until connected. */
    private AudioCacheService cacheService;

    /** True when bindService succeeded, so onDestroy unbinds the cache service. */
    private boolean cacheServiceBound;

    private Handler handler;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                Object service = ((ServiceBinder<?>) binder).serviceReference.get();
                if (service instanceof AudioCacheService) {
                    cacheService = (AudioCacheService) service;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        runningService = this;

        Intent intent = new Intent("com.syridex.hikayate.AudioCache.action.START", null, this, AudioCacheService.class);
        cacheServiceBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        releasePlayer(CacheItem.CacheItemStatus.STOPPED);
        playbackState = PlaybackState.Stopped;

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        cacheService = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Handles PLAY (TRACK_INDEX, and for a saved story PLAYLIST_ID with PLAYLIST_LOAD_INTENT),
     * PAUSE, STOP, PREVIOUS and NEXT. START, the bind intent's action, needs nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        playerType = intent.getIntExtra("com.syridex.hikayate.extra.PLAYER_TYPE", playerType);

        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            move(false);
        } else if (getNextAction().equals(action)) {
            move(true);
        }

        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service doesn't hold asks the playlist manager to load it and
     * plays once onPlaylistLoaded hands it over. The story already loaded resumes if paused and is
     * left alone if playing; any other story starts. An index of -1 (nothing selected) is the first.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra("com.syridex.hikayate.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.syridex.hikayate.extra.PLAYLIST_ID");

        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;

            PendingIntent loadIntent = intent.getParcelableExtra("com.syridex.hikayate.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    pendingTrackIndex = -1;
                }
            }
            return;
        }

        if (index < 0) {
            index = 0;
        }

        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if ((item != null) && isTrackLoaded() && AudioItem.areSame(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }

        playTrack(index);
    }

    /**
     * Loads the story at index of the playlist and prepares it; onPrepared starts it. The story
     * playing before is stopped with its position stored.
     */
    private void playTrack(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }

        playlist.setCurrentIndex(index);
        releasePlayer(CacheItem.CacheItemStatus.STOPPED);

        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        try {
            setDataSource(mediaPlayer, item);
        } catch (IOException | IllegalArgumentException e) {
            fail();
            return;
        }

        setState(PlaybackState.Preparing);

        Intent trackChanged = new Intent("com.syridex.hikayate.broadcast.TRACK_CHANGED");
        sendLocalBroadcast(trackChanged);

        Intent textChanged = new Intent("com.syridex.hikayate.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra("com.syridex.hikayate.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendLocalBroadcast(textChanged);

        mediaPlayer.prepareAsync();
    }

    /**
     * The cached file of a remote story the cache holds; else an ASSET from the playlist's
     * audioFolder, or the item's path or URL (a remote story or live stream streams).
     */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        streaming = false;

        if (item.uri == null || item.uri.length() == 0) {
            throw new IOException("no uri");
        }

        if (item.isCacheable() && (cacheService != null) && cacheService.isCached(item.uri)) {
            player.setDataSource(cacheService.getFilePath(item.uri));
        } else if (item.isAsset()) {
            String folder = (playlist != null) ? playlist.audioFolder : null;
            String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else {
            streaming = item.isRemote();
            player.setDataSource(item.uri);
        }
    }

    /**
     * Seeks to the position stored in the story's cache record, then starts unless the story was
     * paused while it prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;

        int progress = getStoredProgress();
        if ((progress > 0) && (progress < mp.getDuration())) {
            mp.seekTo(progress);
        }

        if (playbackState == PlaybackState.Preparing) {
            startPlayer();
        }
    }

    /**
     * The story ended: its stored position goes back to the start and the playlist moves on by its
     * repeat and shuffle modes; the service stops when it doesn't move.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        prepared = false;

        if ((cacheService != null) && (currentItem != null) && !isLive(currentItem)) {
            cacheService.setItemProgressStatus(currentItem.uri, 0, CacheItem.CacheItemStatus.STOPPED);
        }

        if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            fail();
        }
        return true;
    }

    /**
     * An unplayable story: the player is dropped, Stopped is broadcast, then ERROR with a message
     * (in this order, so the screen keeps showing the message).
     */
    private void fail() {
        if (prepared && (cacheService != null) && (currentItem != null) && !isLive(currentItem)) {
            cacheService.setItemStatus(currentItem.uri, CacheItem.CacheItemStatus.STOPPED);
        }
        prepared = false;
        releasePlayer(null);
        setState(PlaybackState.Stopped);

        String title = (currentItem != null) ? currentItem.title : null;
        if ((title == null) || (title.length() == 0)) {
            title = (currentItem != null) ? currentItem.uri : "";
        }

        Intent intent = new Intent("com.syridex.hikayate.broadcast.ERROR");
        intent.putExtra("com.syridex.hikayate.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        sendLocalBroadcast(intent);
    }

    /**
     * Starts the prepared player, marks the story PLAYING or STREAMING in the cache (not a live
     * stream) and broadcasts Playing.
     */
    private void startPlayer() {
        mediaPlayer.start();
        if ((cacheService != null) && !isLive(currentItem)) {
            cacheService.setItemStatus(currentItem.uri, streaming ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
        }
        setState(PlaybackState.Playing);
    }

    /** Starts a paused story again; one not yet prepared goes back to Preparing. */
    private void resume() {
        if (prepared) {
            startPlayer();
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    /**
     * Pauses a playing story (its position stored as PAUSED); a story still preparing stays paused
     * once prepared.
     */
    private void pause() {
        if ((playbackState == PlaybackState.Playing) && (mediaPlayer != null)) {
            mediaPlayer.pause();
            storeProgress(CacheItem.CacheItemStatus.PAUSED);
            setState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Stores the position as STOPPED and releases the player.
     */
    private void stop() {
        releasePlayer(CacheItem.CacheItemStatus.STOPPED);
        setState(PlaybackState.Stopped);
    }

    /**
     * Next or previous in the playlist. The new story plays when one was loaded; otherwise only
     * the selection moves, and the state is broadcast again so the screen redraws it.
     */
    private void move(boolean next) {
        if (playlist == null) {
            return;
        }

        boolean moved = next ? playlist.moveToNext(Playlist.AdvanceMode.MANUAL) : playlist.moveToPrevious();
        if (!moved) {
            return;
        }

        if (isTrackLoaded()) {
            playTrack(playlist.getCurrentIndex());
        } else {
            setState(playbackState);
        }
    }

    /**
     * Releases the player; with a status, a prepared story's position is stored first.
     */
    private void releasePlayer(CacheItem.CacheItemStatus status) {
        if (status != null) {
            storeProgress(status);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
    }

    /** Stores a prepared story's position with status in its cache record; not for live streams. */
    private void storeProgress(CacheItem.CacheItemStatus status) {
        if (prepared && (mediaPlayer != null) && (cacheService != null) && (currentItem != null) && !isLive(currentItem)) {
            cacheService.setItemProgressStatus(currentItem.uri, mediaPlayer.getCurrentPosition(), status);
        }
    }

    /**
     * The position (ms) in the cache record of the current story, 0 when it has none.
     */
    private int getStoredProgress() {
        if ((cacheService == null) || (currentItem == null) || isLive(currentItem) || !cacheService.containsItem(currentItem.uri)) {
            return 0;
        }
        CacheItem item = cacheService.getItem(currentItem.uri);
        return (item != null) ? item.progress : 0;
    }

    /** True for a live stream, which has no position in the cache. */
    private static boolean isLive(AudioItem item) {
        return (item.trackType != null) && item.trackType.isLiveStream();
    }

    /** Sets the state, on the playlist too, and broadcasts STATE_CHANGED with playerType. */
    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }

        Intent intent = new Intent("com.syridex.hikayate.broadcast.STATE_CHANGED");
        intent.putExtra("com.syridex.hikayate.extra.STATE", state.name());
        intent.putExtra("com.syridex.hikayate.extra.PLAYER_TYPE", playerType);
        sendLocalBroadcast(intent);
    }

    /** Sends intent, in the default category, to the app's local receivers. */
    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Told of each playlist the playlist manager loads (on its worker thread). The running service
     * takes it on the main thread when a PLAY waits for it, and plays the waiting index.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = runningService;
        if ((service != null) && (loaded != null) && (service.handler != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeLoadedPlaylist(loaded);
                }
            });
        }
    }

    /** Takes loaded and plays the waiting index (0 for -1) when a PLAY waits for it. */
    private void takeLoadedPlaylist(Playlist loaded) {
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.id)) {
            int index = (pendingTrackIndex < 0) ? 0 : pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;

            setPlaylist(loaded);
            playTrack(index);
        }
    }

    /**
     * Told of each playlist the playlist manager expands (on its worker thread). When the running
     * service holds the same playlist, the expanded one replaces it on the main thread, keeping
     * the current story (found by uri) and the modes.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = runningService;
        if ((service != null) && (expanded != null) && (service.handler != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeExpandedPlaylist(expanded);
                }
            });
        }
    }

    /**
     * Replaces the playlist held by expanded when it is the same playlist, selecting the current
     * story by uri and keeping the repeat and shuffle modes (a new shuffle order).
     */
    private void takeExpandedPlaylist(Playlist expanded) {
        if ((playlist == null) || (playlist == expanded) || !playlist.isSamePlaylist(expanded)) {
            return;
        }

        AudioItem item = (currentItem != null) ? currentItem : playlist.getItem(playlist.getCurrentIndex());
        if ((item != null) && (item.uri != null)) {
            for (int i = 0; i < expanded.size(); i++) {
                AudioItem candidate = expanded.getItem(i);
                if ((candidate != null) && item.uri.equalsIgnoreCase(candidate.uri)) {
                    expanded.setCurrentIndex(i);
                    break;
                }
            }
        }

        expanded.repeatMode = playlist.repeatMode;
        expanded.shuffleMode = playlist.shuffleMode;
        if (expanded.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            expanded.shuffle();
        }
        setPlaylist(expanded);
    }

    // members used by the screen

    /** The service takes this playlist; the story loaded keeps playing. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
        }
    }

    /** The playlist held, or null. */
    Playlist getPlaylist() {
        return playlist;
    }

    /** The story the service is on, or null before the first. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The player's state; Stopped when nothing is loaded. */
    PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** True while a story is in the player (preparing, playing or paused). */
    boolean isTrackLoaded() {
        return (mediaPlayer != null) && (currentItem != null);
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while playing a story from the network (remote, not cached, or a live stream). */
    boolean isStreaming() {
        return streaming && isPlaying();
    }

    /** The loaded story's title, or the "no track" text. */
    String getNowPlayingText() {
        if (!isTrackLoaded()) {
            return getString(R.string.no_track);
        }
        String title = currentItem.title;
        return ((title != null) && (title.length() > 0)) ? title : currentItem.uri;
    }

    /** Position in ms; -1 when no player is prepared. */
    int getCurrentPosition() {
        return (prepared && (mediaPlayer != null)) ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in ms; -1 when no player is prepared. */
    int getDuration() {
        return (prepared && (mediaPlayer != null)) ? mediaPlayer.getDuration() : -1;
    }

    /** Moves a prepared story to ms and broadcasts POSITION_CHANGED. */
    void seekTo(int ms) {
        if (prepared && (mediaPlayer != null)) {
            mediaPlayer.seekTo(ms);

            Intent intent = new Intent("com.syridex.hikayate.broadcast.POSITION_CHANGED");
            intent.putExtra("com.syridex.hikayate.extra.SEEK_POSITION", ms);
            sendLocalBroadcast(intent);
        }
    }

    /** Sets or clears the "resume flag"; the service only keeps it. */
    void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    /** The playlist's repeat mode, OFF without one. */
    Playlist.RepeatMode getRepeatMode() {
        return ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** The playlist's shuffle mode, SEQUENTIAL without one. */
    Playlist.ShuffleMode getShuffleMode() {
        return ((playlist != null) && (playlist.shuffleMode != null)) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Sets the repeat mode of the playlist held. */
    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The actions onStartCommand handles. */
    String getPlayAction() {
        return "com.syridex.hikayate.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.syridex.hikayate.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.syridex.hikayate.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.syridex.hikayate.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.syridex.hikayate.audio.action.NEXT";
    }
}
