/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the action of each queued intent, and reports each outcome as a broadcast carrying STATUS,
 * FILENAME or PLAYLIST_ID extras. The latest status is written to private SharedPreferences, so
 * the static getStatus, isLoading, isExpanding and isSaving can query it from any context. The
 * working playlist lives in a static field: LOAD and EXPAND replace it on success, and EXPAND and
 * SAVE read it, so a playlist must be loaded or set before expanding or saving. A CANCEL intent is
 * caught on the main thread to flag the job on the worker and stop the service.
 */
package net.fentedor.marioringtonessupermp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319778_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance and by callers through setPlaylist and getPlaylist, so a later EXPAND
   * or SAVE works on whatever an earlier LOAD, EXPAND or setPlaylist left here.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the last status passed to setStatus; sendError and the PLAYLIST_NOT_LOADED
   * broadcast read it to report why a job ended, and onDestroy reads it to leave a running save
   * alone.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker, and the cancel path writes them across threads.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND jobs on this instance end
   * as cancelled; a new instance starts with false.
   */
  private volatile boolean cancelled;
  
  public Audio319778_PlaylistManager()
  {
    // The name is given to the worker thread that runs onHandleIntent.
    super("Audio319778_PlaylistManager");
  }
  
  /**
   * Returns UNKNOWN when nothing is stored yet; setStatus stores enum constant names, which
   * valueOf maps back.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = context.getSharedPreferences("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager", MODE_PRIVATE);
    if (pref != null)
    {
      if (pref.contains("STATUS")) {
        currentStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return currentStatus;
  }
  
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * The STATUS extra carries the current status, so a receiver learns the cause, such as
   * CANCELLED_LOADING or ERROR_SAVING, from it; FILENAME and PLAYLIST_ID are added only when
   * non-null, so either may be missing.
   */
  private void sendError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
  
  /**
   * Updates the field and the preference together; commit writes synchronously, so a static
   * getStatus call made right after sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING also makes isSaving return true, so during an expand job both checks report busy.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    if ((currentStatus != PlaylistStatus.LOADING) && (currentStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    if ((currentStatus != PlaylistStatus.SAVING) && (currentStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  /**
   * Reads only the file's modification time first and decides freshness from it, so a stale file
   * is not parsed. Returns the playlist only with status FRESH; otherwise returns null with status
   * STALE, NOT_FOUND, ERROR_LOADING, or unchanged when the store was cancelled without failing.
   */
  private Playlist load(String filename, long maxAge)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistStore();
    if (loader != null)
    {
      try
      {
        long age = System.currentTimeMillis();
        loader.readLastModified(this, filename);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Example: with the default maxAge of 86400000 ms, a file modified 25 hours ago gives
          // age 90000000, which exceeds maxAge and marks it STALE; a modification time in the
          // future gives a negative age and is stale too.
          age -= loader.lastModified;
          // a non-positive maximum age disables the staleness check
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException) {
        ioException
          .printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // While status is SAVING the store keeps running; otherwise a store still loading or saving is
    // marked CANCELLED.
    if ((status != PlaylistStatus.SAVING) && (loader != null)) {
      if (loader.isLoading() || loader.isSaving()) {
        loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent carries no action and is ignored.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.action.LOAD"
        .equals(action)) {
      // Stored before the file is read so isLoading reports true for the whole job.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME");
      // Defaults to 86400000 ms, one day, when the caller sends no max age.
      long maxAge = intent.getLongExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(filename, null);
      }
      else
      {
        Playlist loaded = load(filename, maxAge);

        // Any cancel source counts: the instance flag, a cancelled store, or a cancelled expander
        // left from an earlier EXPAND on this instance; each turns the result into
        // CANCELLED_LOADING even if a playlist was read.
        if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
          if (loaded != null) {
            if (loaded != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // The loaded playlist replaces the shared one before the broadcast is sent, so a
              // receiver calling getPlaylist sees it.
              currentPlaylist = loaded;
              loadedIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(loadedIntent);
            }
          } else {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(notLoadedIntent);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendError(filename, null);
        }
      }
    } else if ("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.action.EXPAND".equals(action)) {
      // Expansion starts from the shared playlist; with none set, the job ends as ERROR_EXPANDING
      // with no id in the broadcast.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      if (source != null)
      {
        String playlistId = source.playlistId;
        // Each of the four array resource ids is 0 when its extra is missing; all four arrays are
        // read from resources and handed together to addTracks.
        int filesResId = intent.getIntExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A missing filename passes this test; save then rejects it and reports ERROR_SAVING after
        // the EXPANDED broadcast.
        if ((!"".equals(filename))
            && intent.getBooleanExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
          saveAfterExpanding = true;
        }
        Playlist expanded = null;
        // A CANCEL that arrived before this job began stops it here, before any resources are
        // read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, source.playlistId);
          return;
        } else {
          if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(source.playlistId, source.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expander gets the source's id and name in its constructor and its author,
                // description, artwork and created time here.
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.author = source.author;
                playlistExpander.description = source.description;
                playlistExpander.artwork = source.artwork;
                playlistExpander.created = source.created;
                
                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }

        // A cancel that reaches the expander while addTracks or build runs wins over a built
        // result, which is then discarded.
        if ((expander == null) || (!expander.isCancelled())) {
          if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the shared one before the broadcast and is saved
              // after it, so PLAYLIST_EXPANDED arrives before PLAYLIST_SAVED or an ERROR_SAVING
              // broadcast.
              currentPlaylist = expanded;
              expandedIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
              sendBroadcast(expandedIntent);
            }

            if (saveAfterExpanding) {
              save(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // playlistId was taken from the source before expanding, so error broadcasts still
            // name the playlist.
            sendError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
      }
    } else if ("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever shared playlist is current; a null playlist or missing filename ends as
      // ERROR_SAVING.
      save(currentPlaylist, intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME"));
    }
    // the CANCEL action is handled in onStartCommand
  }

  private void save(Playlist playlist, String filename)
  {
    // The return on success skips the closing error report, which covers both invalid arguments
    // and an IOException.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in loader so onDestroy and a CANCEL can reach the store, though onDestroy leaves it
      // running while status is SAVING.
      loader = new Playlist.PlaylistStore(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(filename, null);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread as soon as the intent arrives, whereas onHandleIntent only sees
    // intents after earlier jobs finish, so catching CANCEL here lets it reach a job already
    // running.
    if ((intent != null) &&
        ("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.action.CANCEL".equals(
            intent.getAction()
          )
        )
      )
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // After flagging the running job, the service is stopped; the CANCEL intent is still passed
      // to super below.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
