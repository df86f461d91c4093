/*
 * Loads, expands and saves playlists on an IntentService worker thread. Progress is tracked as a
 * PlaylistStatus kept in a field and mirrored into private SharedPreferences, which readStatus and
 * the is* helpers query. Results go out as local broadcasts, and the resulting Playlist is shared
 * through a static field instead of inside the Intent. EXPAND and SAVE work on whatever that field
 * holds, so they rely on an earlier LOAD or setCurrentPlaylist call. CANCEL is acted on in
 * onStartCommand on the main thread, which sets flags and loader or builder states that the worker
 * checks once its current step returns.
 */
package com.syridex.hikayate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio606100_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only in onStartCommand and never cleared in this class, so once true it stays true for
     * this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static so that other components can reach the last loaded or expanded playlist through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio606100_PlaylistManager() {
        super("Audio606100_PlaylistManager");
    }

    /**
     * Static helper method to create an Intent that will cause this IntentService to load
     * a Playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra
        // onHandleIntent defaults to 86400000 ms, one day.
        Intent load = new Intent("com.syridex.hikayate.Audio606100.PlaylistManager.action.LOAD", null, context,
                Audio606100_PlaylistManager.class);
        load.putExtra("com.syridex.hikayate.PlaylistManager.extra.FILENAME", filename);
        load.putExtra("com.syridex.hikayate.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load;
    }

    /**
     * Returns null for a stale, failed, cancelled, missing or unreadable file; a cancelled or
     * FAILED load sets no status here and leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist result = null;

        if (playlistLoader != null) {
            try {
                // Record the timestamp before we load the playlist
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.State.FAILED) {
                    long age = timestamp - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * @return the status of this service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.syridex.hikayate.Audio606100.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // The value read is whatever any instance last committed, and a stored name that
            // matches no constant makes valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPreferencesName() {
        // The same preferences name that readStatus and putStatus use, so callers can open or
        // watch the same file.
        return "com.syridex.hikayate.Audio606100.PlaylistManager";
    }

    /**
     * Makes a Playlist object available to other components of the app without
     * passing it inside Intent objects.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast; success returns early so that path is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onDestroy sees it; it leaves this loader alone
            // because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting because broadcastError reads the field for its STATUS
        // extra.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.syridex.hikayate.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences("com.syridex.hikayate.Audio606100.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status once this returns.
                prefsEditor.commit();
            }
        }

    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is carried, so callers must call setStatus first to report the right
        // reason.
        broadcast.putExtra("com.syridex.hikayate.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.syridex.hikayate.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.syridex.hikayate.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expansion can be
        // followed by a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A pending or running loader is marked cancelled unless a save is in progress, while the
        // builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.state == Playlist.PlaylistLoader.State.PENDING
                || playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING)) {

            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistBuilder.State.PENDING
                || playlistExpander.state == Playlist.PlaylistBuilder.State.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.syridex.hikayate.Audio606100.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.syridex.hikayate.PlaylistManager.extra.FILENAME");
                // Missing from createLoadIntent only when the intent is built elsewhere, in which
                // case one day is the staleness limit.
                long maxAge = intent.getLongExtra("com.syridex.hikayate.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Published before the broadcast so that receivers calling
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);

                        broadcast.putExtra("com.syridex.hikayate.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.syridex.hikayate.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // or LOADING when the loader ended in FAILED.
                    broadcast.putExtra("com.syridex.hikayate.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.syridex.hikayate.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.syridex.hikayate.Audio606100.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                boolean saveAfterExpanding = false;
                String filename = null;

                if (playlist != null) {
                    Playlist playlistExpanded = null;
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.syridex.hikayate.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.syridex.hikayate.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.syridex.hikayate.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.syridex.hikayate.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.syridex.hikayate.PlaylistManager.extra.FILENAME");
                    // Only an empty string disables saving; a null filename still reads the flag,
                    // and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.syridex.hikayate.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // reported once: the checks below would add ERROR_EXPANDING
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder takes the current playlist's id and name, and its
                                // header, description, title and footer are copied below so the
                                // expanded playlist keeps them.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.header = playlist.header;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.title = playlist.title;
                                    playlistExpander.footer = playlist.footer;
                                    playlistExpanded = playlistExpander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Checked after build returns, so a cancel during expansion wins over a
                    // finished result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistExpanded);

                        if (playlistExpanded != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction("com.syridex.hikayate.Audio606100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast so that receivers see the expanded
                            // playlist.
                            setCurrentPlaylist(playlistExpanded);

                            broadcast.putExtra("com.syridex.hikayate.PlaylistManager.extra.PLAYLIST_ID",
                                    playlistExpanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving follows the expanded broadcast, moving the status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.syridex.hikayate.Audio606100.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; this earlier call covers the null-playlist case,
                // which then turns into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.syridex.hikayate.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.syridex.hikayate.Audio606100.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.syridex.hikayate.Audio606100.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
