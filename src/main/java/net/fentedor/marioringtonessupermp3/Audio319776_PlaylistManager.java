/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a broadcast. onHandleIntent dispatches on the
 * action. Load reads a stored playlist through Playlist.PlaylistStore and checks its age. Expand
 * rebuilds the current playlist with tracks from string-array resources through
 * Playlist.PlaylistExpander and may then save it. Save writes the current playlist. Results go
 * into the static currentPlaylist, and each status change is also written to SharedPreferences so
 * other components can poll it through the static getters. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running work through the volatile fields.
 */
package net.fentedor.marioringtonessupermp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319776_PlaylistManager extends IntentService
{
	/**
	 * SharedPreferences file whose "STATUS" key holds the name of the last PlaylistStatus;
	 * setStatus writes it and getStatus reads it.
	 */
	public static final String PREFS_NAME = "net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager";
	
	public static final String ACTION_LOAD = "net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ERROR =  "net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.ERROR";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Carries a PlaylistStatus name on error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS";
	/**
	 * For a load this is the file to read, and for an expand or a save it is the file to write; it
	 * is also echoed back on the loaded, saved, not-loaded and error broadcasts.
	 */
	public static final String EXTRA_FILENAME = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.PLAYLIST_ID";
	// These EXTRAs are read when handling ACTION_EXPAND
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Read only for ACTION_LOAD; a missing value means one day, and zero or a negative value turns
	 * the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Volatile because the worker thread creates these in onHandleIntent, while onStartCommand and
	 * onDestroy cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel request and never cleared, so any later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status, which supplies EXTRA_STATUS on broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives each service instance; load and expand store their result here before
	 * broadcasting, and expand and save read from it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio319776_PlaylistManager() {
		super("Audio319776_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored string goes to valueOf, so it must
	 * be a PlaylistStatus name as written by setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			value = PlaylistStatus.valueOf(
				sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				
				// commit writes synchronously, so a receiver calling getStatus after the broadcast
				// that follows already sees this status.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * These three helpers read the persisted status, so any component with a context can use them
	 * without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Every caller sets the failure status first, because EXTRA_STATUS is taken from the status
	 * field at this point.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(i);
	}

	
	/**
	 * Returns null when the file is stale, missing, unreadable, or cancelled or failed while its
	 * timestamp is read. A cancel leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null) {
			try {
				long systemTime = System.currentTimeMillis();
				
				/* get the most recent modification timestamp 
				 * for the file before attempting loading it.
				*/
				playlistFile.readLastModified(this, filename);
	
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					/* skip paying any mind to modification timestamps, loading, and
					 * parsing of the file if this load request got cancelled while
					 * getting the timestamp
					*/
					long age = (systemTime - playlistFile.lastModified);
					// With the default maxAge of 86400000, a file modified two days ago has an age
					// of 172800000, which exceeds it, so the status becomes STALE and null is
					// returned; a modification time in the future gives a negative age and is also
					// treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);							
					}
					else {
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						/* successfully loaded playlist */
					}				
				}
				else if (playlistFile.hasFailed()) {
					// Reached whenever the timestamp read failed, even if it was also cancelled;
					// in that case the caller's cancel check then replaces this status with
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass, which gives a missing file
				// its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		
		return result;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast; on
	 * success the status moves from SAVING to SAVED and BROADCAST_PLAYLIST_SAVED carries the
	 * filename.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			try {
				setStatus(PlaylistStatus.SAVING);
				
				playlistFile = new Playlist.PlaylistStore(toSave);
				if (playlistFile == null) {
					return;
				}
				
				playlistFile.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				// Returning here skips the error reporting below, which is reached only through an
				// IOException from save.
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
  @Override
  public void onCreate() {
  	super.onCreate();
  }
  
  @Override
  public void onDestroy() {
		/* leave a save in progress alone */
		if (this.status != PlaylistStatus.SAVING) {
	  	if (playlistFile != null && 
	  			(playlistFile.isLoading() || playlistFile.isSaving())) {
	  		/* cancel the in-progress load */
    		playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
	  	}
		}
  	// A pending or running expansion is cancelled whatever the save state is.
  	if (expander != null && 
  			(expander.isPending() || expander.isRunning())) {
  		expander.cancel();
  	}
  	super.onDestroy();
  }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		// Load ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, as
		// ERROR_LOADING for an empty filename, or as CANCELLED_LOADING below.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
				86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist result = loadPlaylist(filename, maxAge);
			
			// Checked after loading because a cancel arrives on the main thread while loadPlaylist
			// runs; any of the three flags overrides the load result, and the loaded playlist is
			// dropped.
			if (this.cancelled || 
					(playlistFile != null && playlistFile.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (result != null) {
				
				if (result != null) {
					Intent i = new Intent();
					
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so a receiver calling getCurrentPlaylist gets the new
					// playlist.
					currentPlaylist = result;
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
				}
				return;
			}
			else {
				/* load failed */
				Intent i = new Intent();
				
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expand works only on a playlist already held in currentPlaylist; with none, it
			// reports ERROR_EXPANDING with no extras.
			Playlist toExpand = currentPlaylist;
			if (toExpand != null) {
				String playlistId = toExpand.playlistId;
				
				Resources r;
				int expandedFilesResId;
				int expandedTitlesResId;
				int expandedDescriptionsResId;
				int expandedTrackTypesResId;
				
				boolean saveTheResultAfterExpanding = false;
				
				Playlist result = null;
				
				String saveFilename = null;
				
				// Each array id defaults to 0 when missing, so callers must supply all four for
				// the getStringArray calls below.
				expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so a save can still be requested; savePlaylist
				// then reports ERROR_SAVING.
				if (!("".equals(saveFilename))) {
					saveTheResultAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, toExpand.playlistId);					
					return;
				}
				else if (toExpand != null && (r = getResources()) != null) {
					// The expander gets the id and name here and the remaining metadata below,
					// before addTracks and build produce the new Playlist.
					expander = new Playlist.PlaylistExpander(toExpand.playlistId, toExpand.name);
						
					if (expander != null) {
						String [] expandedFiles = r.getStringArray(expandedFilesResId);
						String [] expandedTitles = r.getStringArray(expandedTitlesResId);
						String [] expandedDescriptions = r.getStringArray(expandedDescriptionsResId);
						String [] expandedTrackTypes = r.getStringArray(expandedTrackTypesResId);
						
						expander.description = toExpand.description;
						expander.author = toExpand.author;
						expander.artwork = toExpand.artwork;
						expander.created = toExpand.created;
						
						result = expander.addTracks(
							expandedFiles, 
							expandedTitles,
							expandedDescriptions,
							expandedTrackTypes).build();
					}
				}
				
				// A cancel from onStartCommand or onDestroy during addTracks or build shows up
				// here and drops any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, playlistId);					
					return;
				}
				
				/* successfully expanded */
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (result != null) {
						Intent i = new Intent();
						
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						i.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
						sendBroadcast(i);
					}
					// The save runs after the expanded broadcast, so receivers see EXPANDED first
					// and then SAVED or ERROR_SAVING from savePlaylist.
					if (saveTheResultAfterExpanding) {
						savePlaylist(result, saveFilename);
					}
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				}
				// Reached only after ERROR_EXPANDING is set, and sends the id of the playlist that
				// was to be expanded.
				broadcastError(null, playlistId);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
		}
	}
	
  @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
  	// Runs on the main thread before the intent is queued, so the cancel reaches work already
  	// running on the worker thread instead of waiting behind it.
  	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    	// We have a cancel request
    	cancelled = true;
    	if (playlistFile != null) {
    		playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    	}
    	if (expander != null) {
    		expander.cancel();
    	}
    	stopSelf();
    }
		// The cancel intent is still queued by super, and onHandleIntent takes no action on it.
		return super.onStartCommand(intent, flags, startId);
	}
}
