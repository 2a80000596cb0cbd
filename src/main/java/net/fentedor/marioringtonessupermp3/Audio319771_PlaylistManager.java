/*
 * Runs playlist work in the background for three requested actions: loading a stored playlist,
 * expanding the current playlist with tracks named in string-array resources, and saving it.
 * Requests arrive as intents; onStartCommand sees each one first on the main thread and acts on a
 * cancel at once, while onHandleIntent handles them one at a time on the worker thread. The loaded
 * or expanded playlist is kept in a static field shared by every instance, and each step's status
 * is written to shared preferences so the static helpers can read it from any context. Outcomes go
 * out as broadcasts carrying the filename, playlist id or status.
 */
package net.fentedor.marioringtonessupermp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319771_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; a successful load or expand sets it and expand
	 * and save read it, so an expand needs an earlier load or a call to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread by setStatus and read in onDestroy on the main thread; the same
	 * value is mirrored to shared preferences for the static helpers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, which volatile
	 * makes visible across the two; it is only ever set to true, so once a cancel arrives every
	 * later request handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each expand (expander) and each load or save (storage), so onStartCommand and
	 * onDestroy can reach the job that is running now and stop it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStore storage;
	
	public Audio319771_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio319771_PlaylistManager");

	}
	
	/**
	 * Returns whatever the last successful load, expand or setCurrentPlaylist stored, or null
	 * before any of them; the same object is handed out each time.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is stale, not found, unreadable, cancelled or failed. If the
	 * loader cancels without an exception, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxStaleMillisecs) {
    	Playlist playlist = null;      
    	// A new store for each call, kept in the field so a cancel from onStartCommand reaches
    	// this read.
    	this.storage = new Playlist.PlaylistStore();
        
        if (this.storage != null) {
            try {
            	final long start = System.currentTimeMillis();
            	// Only the modification time is read first, so a stale file is rejected without
            	// reading the playlist itself; the store can end up cancelled or failed here
            	// without throwing, which the next check sorts out.
            	this.storage.readLastModified(this, filename);

        		// Example with the default maximum of 86400000 ms (one day): a file written two
        		// hours before start has ageInMs 7200000, under the limit, so it is read and
        		// marked FRESH; one written 25 hours before is STALE. A zero or negative maximum
        		// turns the age check off, and a negative age, a modification time after start,
        		// counts as stale.
        		if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
        			// Calculate how long ago the file was created
        			final long ageInMs = start - this.storage.lastModified;
    				
        			// If the file is too old we just won't load it
        			if (maxStaleMillisecs > 0L && (ageInMs < 0L || ageInMs > maxStaleMillisecs)) {
            			// Too stale
            			setStatus(PlaylistStatus.STALE);
        			}
        			else {
						playlist = this.storage.readPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
        			}        			
        		} 
        		else if (this.storage.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} 
            catch (final FileNotFoundException fnfe) {
            	// FileNotFoundException is caught before its parent IOException, so a missing file
            	// is reported as NOT_FOUND rather than as a load error.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe) {
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }   
        
        return playlist;
    }
		
	/**
	 * Reads the value setStatus persisted, so any component with a context can poll progress
	 * without a service instance; UNKNOWN when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sends the current status name so receivers can tell which failure or cancellation happened;
	 * the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio319771_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio319771_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Audio319771_PlaylistManager.EXTRA_FILENAME, filename);        				
		}
		if (playlistId != null) {
			intent.putExtra(Audio319771_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);        				
		}
		sendBroadcast(intent);		
	}
	
	/**
	 * Installs a playlist directly; a later expand or save then works on it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	
	
	/**
	 * Saves only with a playlist and a non-empty filename; otherwise, or when the store throws
	 * IOException, control falls through to ERROR_SAVING and an error broadcast. On success it
	 * broadcasts the filename and returns early, so the lines at the end run only on failure.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

        	// Kept in the field so a cancel from onStartCommand can mark this save cancelled.
        	this.storage = new Playlist.PlaylistStore(playlist);
        	
        	if (this.storage == null) {
        		return;
        	}
         	try {
				this.storage.save(this, filename);
				
    			setStatus(PlaylistStatus.SAVED);
    			
    			// Tell the world
				final Intent intent = new Intent();
				intent.setAction(Audio319771_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio319771_PlaylistManager.EXTRA_FILENAME, filename);        				
				sendBroadcast(intent);		
				
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}      		      					
		} 

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, blocking the worker thread until the value is stored, so
	 * getStatus called right after sees the new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}            			
		}    		
	}
	
	/**
	 * These three read the persisted status, not the field, so they work from any component,
	 * whether or not the service is running.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {		
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
    @Override public void onCreate() {
     	super.onCreate();
    }
	
    @Override public void onDestroy() {
     	// A store still loading or saving is marked cancelled so its work stops, except while the
     	// status is SAVING, which leaves a running save alone; a running or pending expander is
     	// cancelled as well.
     	if (status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isLoading() || this.storage.isSaving())) {
     		// Let it die now 
     		this.storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
     	}
     	
     	if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
     		this.expander.cancel();
     	}
     	
    	super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order; a null
     * intent or an action not listed does nothing.
     */
    @Override protected void onHandleIntent(final Intent intent) {       	
        if (intent != null) {      	
            final String action = intent.getAction();
            
            if (Audio319771_PlaylistManager.ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so pollers see a load in
            	// progress at once.
            	this.setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(Audio319771_PlaylistManager.EXTRA_FILENAME);
                // With no extra the maximum age is 86400000 ms, one day.
                final long maxStaleMillisecs = intent.getLongExtra(Audio319771_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {        
                	final Playlist playlist = this.loadPlaylist(filename, maxStaleMillisecs);     		        
                        		
            		// Did someone tell us to stop?
                	if (this.cancelled
                			|| (this.storage != null && this.storage.isCancelled())
                			|| (this.expander != null && this.expander.isCancelled())) {
                		// Cancellation outranks any result: a cancel during the read reports
                		// CANCELLED_LOADING even if a playlist came back, and that playlist is not
                		// stored. The expander check here sees an expander left by an earlier
                		// expand on this instance.
                		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                		this.broadcastError(filename, null);
                	}
                	else if (playlist != null) {    		            	                        		
                		// Playlist is loaded and we have something to tell people
                		if (playlist != null) {
    						final Intent broadcast = new Intent();
    						broadcast.setAction(Audio319771_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    						
    						// Remember this so it's available later
                            Audio319771_PlaylistManager.currentPlaylist = playlist;
                            
    						// currentPlaylist is set before the broadcast is sent, so a receiver
    						// calling getCurrentPlaylist gets the new playlist.
    						broadcast.putExtra(Audio319771_PlaylistManager.EXTRA_FILENAME, filename);        				
    						sendBroadcast(broadcast);		
                		}                		                	                		
            		}
            		else {
                		// Playlist is not loaded
            			final Intent broadcast = new Intent();
						broadcast.setAction(Audio319771_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status extra says why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(Audio319771_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcast.putExtra(Audio319771_PlaylistManager.EXTRA_FILENAME, filename);        				
						sendBroadcast(broadcast);		
            		}
            	}
            	else {            		
            		// A missing or empty filename is reported as a load error without touching
            		// storage.
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            		this.broadcastError(filename, null);
            	}
            }
            else if (Audio319771_PlaylistManager.ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	
            	// Expanding builds on the static current playlist; with none stored the request
            	// fails with ERROR_EXPANDING and an error broadcast carrying neither filename nor
            	// id.
            	final Playlist existingPlaylist = Audio319771_PlaylistManager.currentPlaylist;     	            	
            	            	 
            	if (existingPlaylist != null) {
            		final String playlistId = existingPlaylist.playlistId;
	            	// Each resource id falls back to 0 when its extra is absent; all four must be
	            	// supplied, because getStringArray throws Resources.NotFoundException for an
	            	// id that names no array.
	            	final int rawFilesResId = intent.getIntExtra(Audio319771_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	                final int rawTitlesResId = intent.getIntExtra(Audio319771_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	                final int rawDescriptionsResId = intent.getIntExtra(Audio319771_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int rawTrackTypesResId = intent.getIntExtra(Audio319771_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(Audio319771_PlaylistManager.EXTRA_FILENAME);
	                // Only an empty-string filename turns the save off; a null filename passes
	                // this test, and savePlaylist then reports ERROR_SAVING for it.
	                final boolean saveAfterExpanding = !"".equals(filename) ? 
	                		intent.getBooleanExtra(Audio319771_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;
	                		
	            	// Did someone tell us to stop?
	            	if (this.cancelled) {
	            		// A cancel received before the build starts ends here, before any expander
	            		// is created.
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		this.broadcastError(null, existingPlaylist.playlistId);
	            		return;
	            	}
	            	else {
		            	if (existingPlaylist != null) {
		            		final Resources res = getResources();		            		
		            		if (res != null) {
		            			// The constructor takes only the id and name; description,
		            			// artwork, author and version are copied onto the expander from
		            			// the existing playlist before the build.
		            			this.expander = new Playlist.PlaylistExpander(existingPlaylist.playlistId, existingPlaylist.name);
		            			if (this.expander != null) {
			            			final String[] rawFiles = res.getStringArray(rawFilesResId);
			                		final String[] rawTitles = res.getStringArray(rawTitlesResId);
			                		final String[] rawDescriptions = res.getStringArray(rawDescriptionsResId);	                		
			                		final String[] rawTrackTypes = res.getStringArray(rawTrackTypesResId);
			                		
			                		this.expander.description = existingPlaylist.description;
			                		this.expander.artwork = existingPlaylist.artwork;
			                		this.expander.author = existingPlaylist.author;
			                		this.expander.version = existingPlaylist.version;
			                		
			                		// This may take a while...
			                		playlist = expander
			                				.addTracks(rawFiles, rawTitles, rawDescriptions, rawTrackTypes)
			                				.build();		            			
		            			}             		     			
		            		}             		            		
		            	}
	            	}
	            	            	
	            	// Did someone tell us to stop?
	            	if (this.expander != null && this.expander.isCancelled()) {
	            		// An expander cancelled during the build outranks any result; playlistId
	            		// here is the id of the playlist that was being expanded.
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		this.broadcastError(null, playlistId);
	            	}
	            	else if (playlist != null) {
	            		this.setStatus(PlaylistStatus.EXPANDED);
	            		
	            		// Expanding completed
	            		if (playlist != null) {
	        				final Intent broadcast = new Intent();
	        				broadcast.setAction(Audio319771_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
	        				// Remember this so it's available later
                            Audio319771_PlaylistManager.currentPlaylist = playlist;

	        				// The broadcast carries the id of the newly built playlist, which has
	        				// just replaced the current one.
	        				broadcast.putExtra(Audio319771_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);        				
	        				sendBroadcast(broadcast);		
	            		}            		            		
	
	    				// The save runs after the EXPANDED broadcast, so receivers hear of the
	    				// expansion first and then a saved or error broadcast, with the status
	    				// moving on to SAVING and then SAVED or ERROR_SAVING.
	    				if (saveAfterExpanding) {
	    					// Save after expanding if desired
	        				this.savePlaylist(playlist, filename);
	    				}           		            	                		
	            	}
	            	else {	                		
	            		// Expanding failed.
	            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		this.broadcastError(null, playlistId);
	            	}
            	}
            	else {
            		// Failing due to no current playlist
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	this.broadcastError(null, null);
	            }
            }
        	else if (Audio319771_PlaylistManager.ACTION_SAVE.equals(action)) {
        		// Save the current playlist  
        		this.setStatus(PlaylistStatus.SAVING);           		
        		
        		// Saves the static current playlist; with none stored, or no filename in the
        		// intent, savePlaylist reports ERROR_SAVING.
        		this.savePlaylist(Audio319771_PlaylistManager.currentPlaylist, 
        				intent.getStringExtra(Audio319771_PlaylistManager.EXTRA_FILENAME));
        	}
            // Cancelling is handled in onStartCommand
        	else if (Audio319771_PlaylistManager.ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent reaches the worker queue, so a cancel reaches the
     * running job instead of waiting behind it. It sets the flag, marks the store cancelled and
     * cancels the expander, then calls stopSelf.
     */
    @Override public int onStartCommand(final Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String signal = intent.getAction();
    		
    		if (Audio319771_PlaylistManager.ACTION_CANCEL.equals(signal)) {
    			this.cancelled = true;
    			if (this.storage != null) {
    				this.storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    			}
    			if (this.expander != null) {
    				this.expander.cancel();
    			}
    			this.stopSelf();    			
    		}
    	}
    	
    	// Every intent, cancel included, is still passed to the superclass.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    // 
    // Intent actions
    //
    
    public static final String ACTION_LOAD = "net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.action.LOAD"; // Activity --Intent--> Service
    public static final String ACTION_EXPAND = "net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.action.EXPAND"; // Activity --Intent--> Service
    public static final String ACTION_SAVE = "net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.action.SAVE"; // Activity --Intent--> Service
    public static final String ACTION_CANCEL = "net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.action.CANCEL"; // Activity --Intent--> Service
    
    // Things given to us (File/Rawfile & descriptions etc.)
    
    public static final String EXTRA_FILENAME = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";   

    // Results or side-effects
    
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS";   
    /**
     * Holds a PlaylistStatus constant name, which receivers can turn back into the enum with
     * valueOf.
     */
    public static final String EXTRA_STATUS = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS";
    
    /**
     * Sent for each failure and cancellation, with the status extra saying which.
     */
    public static final String BROADCAST_ERROR = "net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.ERROR";
   
    public static final String BROADCAST_PLAYLIST_LOADED = "net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.PLAYLIST_LOADED"; // Service --Intent--> Activity
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; // Service --Intent--> Activity

    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; // Service --Intent--> Activity
    public static final String BROADCAST_PLAYLIST_SAVED = "net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.PLAYLIST_SAVED"; // Service --Intent--> Activity

    // Name of the shared preferences file holding the status
    
    private static final String PREFS_NAME = "net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager";
}
