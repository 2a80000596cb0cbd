/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the working playlist in a static field that the rest of the process can read. LOAD
 * reads a stored playlist if it is younger than a maximum age. EXPAND builds a new playlist from
 * the current one plus four string-array resources, and may save it. SAVE writes the current
 * playlist. Each phase persists its status to shared preferences, where readStatus can poll it,
 * and announces its outcome by broadcast. CANCEL is caught on the main thread in onStartCommand
 * and flags the store and expander the worker is using.
 */
package net.fentedor.marioringtonessupermp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319774_PlaylistManager extends IntentService {
	/**
	 * Replaced after a successful load or expand, and read by EXPAND and SAVE as their input, so a
	 * SAVE writes whatever the last load or expansion left here.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read it for EXTRA_STATUS,
	 * and onDestroy reads it on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by the worker thread when a load or save starts, and read on the main thread by
	 * onStartCommand and onDestroy to cancel it; volatile makes the new reference visible across
	 * those threads.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once a CANCEL arrives this stays true for the rest of this service instance, so a LOAD or
	 * EXPAND handled afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public Audio319774_PlaylistManager() {
		super(Audio319774_PlaylistManager.class.getSimpleName());
		
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// commit writes synchronously, so readStatus called elsewhere right after this returns
		// sees the new value.
		SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.Audio319774.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A missing key gives UNKNOWN; a stored value must be the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("net.fentedor.marioringtonessupermp3.Audio319774.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, the store is left to finish its save; other store work, such as
		// a load, is marked cancelled. The expander is cancelled whether it is running or still
		// pending.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL can
			// reach the store and expander while the worker is still handling an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the caller gives
				// no maximum age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A cancellation wins over any result, so a playlist read just before the
					// cancel is dropped and CANCELLED_LOADING is reported instead.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent response = new Intent();
						response.setAction(ACTION_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(response);
					} else if (playlist != null) {
						currentPlaylist = playlist;
						
						Intent response = new Intent();
						response.setAction(ACTION_PLAYLIST_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(response);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.playlistId;
					
					// Each id defaults to 0 when absent; the caller must supply all four array
					// resources for getStringArray below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING after the expansion broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					final Playlist expanded;
					// Checked before any resources are read, so a CANCEL that arrived earlier
					// skips the build.
					if (cancelled) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res == null) {
							expanded = null;
						} else {
							playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
							if (playlistExpander == null) {
								expanded = null;
							} else {
								final String files[] = res.getStringArray(filesResId);
								final String titles[] = res.getStringArray(titlesResId);
								final String descriptions[] = res.getStringArray(descriptionsResId);
								final String trackTypes[] = res.getStringArray(trackTypesResId);
								
								playlistExpander.version = playlist.version;
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								
								expanded = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					} else {
						expanded = null;
					}
					
					// Cancellation is tested before the result, so a build interrupted from
					// onStartCommand or onDestroy reports CANCELLED_EXPANDING even if build
					// returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						currentPlaylist = expanded;
						
						Intent response = new Intent();
						response.setAction(ACTION_PLAYLIST_EXPANDED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
						sendBroadcast(response);
						
						// The save runs after the expansion broadcast, moving status from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * success becomes true only when save returns without an IOException; a null playlist, a null
	 * or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(Audio319774_PlaylistManager.this, filename);
					success = true;
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent response = new Intent();
					response.setAction(ACTION_PLAYLIST_SAVED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(response);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		if (!success){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The error broadcast carries the current status so receivers can tell which phase failed or
	 * was cancelled; the filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent response = new Intent();
		response.setAction(ACTION_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			response.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(response);
	}
	
	/**
	 * Returns null whenever no playlist is read. The status records why, except when the store
	 * reports cancelled without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				
				playlistStore.readLastModified(this, filename);

				// readLastModified can report cancellation or failure through the store's flags
				// rather than by throwing.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.lastModified;
					
					// A maxAgeMillis of 0 or less skips the age check, and a negative age counts
					// as too old. Example: with a limit of 86,400,000 ms and a file modified
					// 90,000,000 ms ago, status becomes STALE and null is returned.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Playlist is too old to be used
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	public static final String ACTION_LOAD = "net.fentedor.marioringtonessupermp3.Audio319774.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "net.fentedor.marioringtonessupermp3.Audio319774.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.fentedor.marioringtonessupermp3.Audio319774.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.fentedor.marioringtonessupermp3.Audio319774.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_NOT_LOADED = "net.fentedor.marioringtonessupermp3.Audio319774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED= "net.fentedor.marioringtonessupermp3.Audio319774.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "net.fentedor.marioringtonessupermp3.Audio319774.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "net.fentedor.marioringtonessupermp3.Audio319774.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "net.fentedor.marioringtonessupermp3.Audio319774.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
