/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the working playlist in a static field that other code reads and sets through
 * getCurrentPlaylist and setCurrentPlaylist. Each step records its PlaylistStatus both in a field
 * and in private SharedPreferences, so the static helpers such as isLoading can check progress
 * from any ContextWrapper. Results go out as broadcasts (loaded, not loaded, expanded, saved,
 * error) that carry the file name, playlist id or status as extras. EXPAND works on whatever
 * playlist an earlier LOAD or setCurrentPlaylist left in place, and it can go on to save the
 * result. CANCEL is handled in onStartCommand as soon as it arrives, because onHandleIntent would
 * only see it after the queued work.
 */
package net.fentedor.marioringtonessupermp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319777_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and read from outside the service. A successful LOAD or EXPAND sets
     * it, and so does setCurrentPlaylist. It is null until one of those runs.
     */
    private static Playlist currentPlaylist;

    /**
     * Only a CANCEL intent sets this, in onStartCommand on the main thread. It is volatile so the
     * worker thread running onHandleIntent sees the change.
     */
    private volatile boolean cancelled;
    /**
     * Hold the expander and store of the step in progress, so onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore loader;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the not-loaded
     * broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio319777_PlaylistManager() {
        super("Audio319777_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * Read the currently persisted Playlist; a playlist older than maxAgeMillisecs counts as stale.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.readLastModified(this, playlistFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    // A limit of zero or less turns the age check off. A negative age, where the
                    // file time is later than now, counts as stale. Example: with a limit of
                    // 86400000 and a file written 90000000 ms ago, age exceeds the limit, so the
                    // result is STALE and null is returned.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        p = loader.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns. An IOException from
                        // readPlaylist skips this line and ends as ERROR_LOADING.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the read is stale, missing, failed or cancelled; the status written above
        // tells which.
        return p;
    }

    /*
     * Read the most recent background PlaylistManager Status from the (persisted) Shared Preferences object.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes, so any component can read the
        // service's last status.
        SharedPreferences prefs = cw.getSharedPreferences("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            String k = "STATUS";
            if (prefs.contains(k)) {
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString(k, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sends the ERROR broadcast with the current status name. Callers set the failure status
     * first, so receivers see the reason. The file name and id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /*
     * Persist a Playlist.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        boolean ok = false;
        // A null playlist, or a null or empty file name, skips the store and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    // ok is set only after save returns, so an IOException leaves it false and
                    // leads to ERROR_SAVING.
                    ok = true;
                    Intent intent = new Intent();
                    intent.setAction("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", playlistFileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Both the rejected-input path and the exception path end here. PLAYLIST_SAVED is
        // broadcast only on success.
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /*
     * Persist the current background PlaylistManager Status to the (persisted) Shared Preferences object.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences write, so later broadcasts on this thread
        // read the new value. commit writes synchronously on the calling thread, which is the
        // worker thread for every call in this class.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", this.status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store in the middle of a save is left running. Otherwise a store that is still loading
        // or saving is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isLoading() || this.loader.isSaving()) {
                    this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        // An expander that is still running or pending is cancelled as the service goes away.
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the file name is checked, so even a rejected request
                // passes through this status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME");
                // The age limit defaults to 86400000 ms (24 hours). A sender value of 0 or less
                // turns the age check off in loadPlaylist.
                long recencyMillis = intent.getLongExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, recencyMillis);
                    // Cancellation wins over a result: a playlist read before the cancel flag was
                    // set is still dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast is sent, so receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = p;
                            i.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    // Reached when the file name is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist.
                // Without one it ends in ERROR_EXPANDING with no id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;
                if (p != null) {
                    playlistId = p.playlistId;
                    int filesResId = intent.getIntExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null file name passes this test, so saving can be requested with no name;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // The cancel flag is checked only once, before building. A cancel that arrives
                    // later is caught only through the expander's own state below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.playlistId);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before any work starts, so a CANCEL or onDestroy
                            // on the main thread can stop it.
                            expander = new Playlist.PlaylistExpander(p.playlistId, p.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The id and name go through the constructor and the remaining
                                // metadata is copied here, so the expanded playlist keeps the
                                // source playlist's details.
                                expander.description = p.description;
                                expander.artwork = p.artwork;
                                expander.author = p.author;
                                expander.version = p.version;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared current one, so a later
                            // SAVE persists it.
                            currentPlaylist = expanded;
                            i.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                            sendBroadcast(i);
                        }
                        // The save runs after the expanded broadcast. Its statuses, SAVING and
                        // then SAVED or ERROR_SAVING, overwrite EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME");
                Playlist p = currentPlaylist;
                savePlaylist(p, filename);
            } else if ("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing - only handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread as soon as the intent arrives, so it can interrupt work
                // already inside onHandleIntent instead of waiting in the queue.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
