/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and keeps the current playlist in a static field that other components read through
 * getPlaylist. Each job moves a PlaylistStatus through stages, and setStatus writes it to shared
 * preferences so that static helpers such as getStatus can check progress from any context.
 * Results go out as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or
 * ERROR broadcasts. A CANCEL intent is caught in onStartCommand on the main thread before it is
 * queued. It sets the cancelled flag and marks the current store or expander, which the worker
 * checks after its step returns.
 */
package net.fentedor.marioringtonessupermp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319772_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance in the process. Load and expand replace it before their success
     * broadcast, and save writes whatever it holds.
     */
    private static Playlist playlist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is never reset, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError reads it, so a caller
     * must set the status before sending an error.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced at the start of each load or save and kept afterwards, so onStartCommand and
     * onDestroy can mark whichever store is current as cancelled.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Set only by an expand that has a current playlist, and kept so that cancellation can reach
     * it. A stale expander from an earlier job also counts in the later cancellation checks.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio319772_PlaylistManager() {
        // IntentService uses this name for its worker thread. UNKNOWN is held only in memory and
        // is not persisted until the first setStatus.
        super("Audio319772_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Returns null unless the read completes and is fresh enough. In that case status says why:
     * STALE, NOT_FOUND or ERROR_LOADING. A cancelled read leaves status unchanged. A
     * maxAgeMillis of zero or less turns the age check off. Otherwise a timestamp later than now
     * counts as stale. For example, with 86400000 ms a timestamp 25 hours old gives STALE.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist loaded = null;
        this.store = new Playlist.PlaylistStore();
        if (this.store != null) {
            try {
                // The current time is taken before the file is read, so a slow read cannot make a
                // file look older than it is.
                final long currentTimeMillis = System.currentTimeMillis();
                this.store.readLastModified(this, fileName);
                // A cancelled store that has not failed sets no status. onHandleIntent then
                // detects the cancellation itself.
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    final long timestamp = this.store.lastModified;
                    if (maxAgeMillis > 0L && (currentTimeMillis - timestamp < 0L || currentTimeMillis - timestamp > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loaded = this.store.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.store.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Every read and write uses the same private preferences file and the "STATUS" key.
        // commit() writes synchronously, so the stored value is in place before any broadcast that
        // follows.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The error broadcast carries this.status as it stands now. A filename or playlist id is added
     * only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }
    
    static void setPlaylist(final Playlist playlist) {
        Audio319772_PlaylistManager.playlist = playlist;
    }
    
    /**
     * A null or empty name or a null playlist reports ERROR_SAVING without touching the store. The
     * error broadcast then carries whatever name was given, which may be null.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistStore(playlist);
        if (this.store != null) {
            try {
                // PLAYLIST_SAVED is sent only if save returns without an IOException. Any failure
                // becomes ERROR_SAVING plus an error broadcast.
                this.store.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", fileName);
                this.sendBroadcast(intent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
            }
        }
    }
    
    static Playlist getPlaylist() {
        return Audio319772_PlaylistManager.playlist;
    }
    
    /**
     * Reads the persisted value, not the field, so any component can query the status. valueOf
     * throws if the stored text is not a PlaylistStatus name, but setStatus only ever writes enum
     * names. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A store that is saving is not flagged while status is SAVING, so an interrupted save
        // does not turn into a cancellation.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isLoading() || this.store.isSaving())) {
            this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String fileName = null;
            if ("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours. A caller can pass
                // zero or less to accept a file of any age.
                final long maxAgeMillis = intent.getLongExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
                else {
                    final Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over any result, so a playlist that was read before the
                    // cancel took effect is thrown away.
                    if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                    else if (loaded != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is updated before the broadcast is sent, so
                        // receivers that call getPlaylist see the new playlist. The status stays
                        // FRESH, as set by loadPlaylist.
                        Audio319772_PlaylistManager.playlist = loaded;
                        broadcast.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(broadcast);
                    }
                    else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(broadcast);
                    }
                }
            }
            else if ("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist already held. Without one, the job goes
                // straight to ERROR_EXPANDING with no id.
                final Playlist current = Audio319772_PlaylistManager.playlist;
                String id;
                if (current != null) {
                    id = current.playlistId;
                    // Each resource extra must name a string-array resource, because
                    // getStringArray is called on all four ids. An absent extra gives 0.
                    final int filesResId = intent.getIntExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename still reads the save flag, and savePlaylist then reports
                    // ERROR_SAVING. An empty filename skips saving altogether.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expanded;
                    // The check happens before any resources are read. This return skips the rest
                    // of the job, so no result broadcast follows the error.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                        expanded = null;
                        return;
                    }
                    else if (current != null) {
                        final Resources resources = this.getResources();
                        expanded = null;
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(current.playlistId, current.name);
                            expanded = null;
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = this.expander;
                                // The new playlist keeps the current one's id, name, artwork,
                                // description, author and version. Only the tracks come from the
                                // four arrays.
                                playlistExpander.artwork = current.artwork;
                                playlistExpander.description = current.description;
                                playlistExpander.author = current.author;
                                playlistExpander.version = current.version;
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    else {
                        expanded = null;
                    }
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // As with loading, the static playlist is replaced before the
                            // broadcast so that receivers read the expanded playlist.
                            Audio319772_PlaylistManager.playlist = expanded;
                            broadcast.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                            this.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // This runs after the EXPANDED broadcast, so the status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            this.savePlaylist(expanded, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    id = null;
                    this.broadcastError(null, id);
                }
            }
            else if ("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // The job saves whatever the static playlist holds, so a load, an expand or
                // setPlaylist must fill it first. A null playlist gives ERROR_SAVING.
                this.savePlaylist(Audio319772_PlaylistManager.playlist, intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME"));
            }
            else {
                "net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, which lets a cancel reach a
        // job that is already running. The CANCEL intent is still passed to super and queued, and
        // onHandleIntent does nothing with it.
        if (intent != null && "net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
