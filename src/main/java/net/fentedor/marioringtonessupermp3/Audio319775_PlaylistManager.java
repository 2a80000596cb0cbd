/*
 * Runs playlist jobs on an IntentService worker thread. Each intent names one action (load, expand
 * or save), and onHandleIntent dispatches it, then reports the outcome as a broadcast with the
 * filename, playlist id or status as extras. The resulting playlist is kept in a static field, so
 * expand and save act on whatever an earlier load or expand left there. Every status change goes
 * through setStatus, which also writes it to shared preferences so that readStatus and the is*
 * helpers can check progress from other components.
 */
package net.fentedor.marioringtonessupermp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319775_PlaylistManager extends IntentService 
{
	public static final String	ACTION_LOAD = "net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.action.LOAD";
	public static final String	ACTION_EXPAND = "net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.action.EXPAND";
	public static final String	ACTION_SAVE = "net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.action.SAVE";
	public static final String	ACTION_CANCEL = "net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.action.CANCEL";

	public static final String	EXTRA_MAX_AGE_MILLISECS = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_FILENAME = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_PLAYLIST_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.PLAYLIST_ID";

	public static final String  EXTRA_FILES_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String  EXTRA_TITLES_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String  EXTRA_DESCRIPTIONS_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String  EXTRA_TRACK_TYPES_RES_ID = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String  EXTRA_STATUS = "net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS";

	public static final String	BROADCAST_PLAYLIST_LOADED = "net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_SAVED = "net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED = "net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_ERROR = "net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.ERROR";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED = "net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	
	/**
	 * Shared through the class rather than the instance. It is replaced by a successful load or
	 * expand, and by setCurrentPlaylist. Expand and save read it.
	 */
	private static Playlist		currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio319775_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private static final String PREFS_NAME =
		"net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum's name, and which readStatus reads back.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile. It is never reset, so once set it stays set for this service
	 * instance.
	 */
	private volatile boolean					cancelled;

	/**
	 * In-memory copy of the status. setStatus keeps it equal to the value last written to
	 * preferences, and broadcasts send its name.
	 */
	private volatile PlaylistStatus		 		status = PlaylistStatus.UNKNOWN;

	/**
	 * The store and expander of the job in progress are kept in fields so that onStartCommand and
	 * onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistStore	store;
	private volatile Playlist.PlaylistExpander	expander;

	public Audio319775_PlaylistManager() {
		super("Audio319775_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
	public void onDestroy() {
		// An in-flight load or save is marked cancelled. The store is left alone whenever the
		// status is SAVING, so a save under way is not interrupted here.
		if (
			this.status != PlaylistStatus.SAVING
			&& this.store != null
			&& (this.store.isLoading() || this.store.isSaving()) // isLoading || isSaving
		) {
			this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (
			this.expander != null
			&& (this.expander.isRunning() || this.expander.isPending()) // isRunning || isPending
		) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// Load playlist.
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;

				// LOADING is persisted before the filename is checked, so other components see the
				// request as started.
				this.setStatus(PlaylistStatus.LOADING);

				final String
					filename = intent.getStringExtra(EXTRA_FILENAME);
				final long
					maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// On a null or empty filename the error broadcast carries no playlist id. It
				// carries the filename only when it is non-null.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation takes precedence over the result, so even a loaded playlist is
					// dropped. The expander check covers an expander left in this instance by an
					// earlier expand job.
					if (
						this.cancelled
						|| (this.store != null && this.store.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())
					) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(Audio319775_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced before the broadcast, so receivers
							// can read it via getCurrentPlaylist.
							Audio319775_PlaylistManager.currentPlaylist = playlist;

							localIntent.putExtra(Audio319775_PlaylistManager.EXTRA_FILENAME, filename);

							this.sendBroadcast(localIntent);
						}
					}
					else {
						// The status extra tells receivers why nothing was loaded, for example
						// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						final Intent localIntent = new Intent();
						localIntent.setAction(Audio319775_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						localIntent.putExtra(Audio319775_PlaylistManager.EXTRA_STATUS, this.status.name());
						localIntent.putExtra(Audio319775_PlaylistManager.EXTRA_FILENAME, filename);

						this.sendBroadcast(localIntent);
					}
				}
			}

			// Expand playlist with metadata.
			else if (ACTION_EXPAND.equals(action)) {
				final Playlist
					source = Audio319775_PlaylistManager.getCurrentPlaylist();
				// The id comes from the current playlist and is used only in error broadcasts. It
				// is null when no playlist is loaded.
				final String
					playlistId = (source == null) ? null : source.playlistId,
					filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename still lets the save run, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean
					saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				this.setStatus(PlaylistStatus.EXPANDING);

				if (source == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else {
					// On cancel the job returns immediately, skipping the result checks below.
					if (this.cancelled) {
						playlist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					else {
						final Resources res = this.getResources();

						if (res != null) {
							// Each extra names a string-array resource. The four arrays are read
							// together and passed in the same order to addTracks.
							filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

							// The expander receives the id and name, and the other header fields
							// are copied from the source. The expanded playlist therefore keeps
							// the source's metadata while its tracks come from the resource
							// arrays.
							this.expander = new Playlist.PlaylistExpander(
								source.playlistId, source.name);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								this.expander.description = source.description;
								this.expander.author = source.author;
								this.expander.version = source.version;
								this.expander.created = source.created;
								playlist =
									this.expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else {
						this.setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(Audio319775_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio319775_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(Audio319775_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);

							this.sendBroadcast(localIntent);
						}

						// The save runs in the same job after the EXPANDED broadcast, so receivers
						// get EXPANDED before SAVED or an error.
						if (saveAfterExpanding) this.savePlaylist(playlist, filename);
					}
				}
			}

			// Save playlist.
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is currently shared. If there is none, savePlaylist
				// reports ERROR_SAVING.
				this.savePlaylist(Audio319775_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}

			// Cancel.
			else if (ACTION_CANCEL.equals(action)) {
				// nop
			}
		}
	}

	/**
	 * Handles action CANCEL.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread when the intent arrives, before it is queued. A cancel can
		// therefore reach a job that is already running instead of waiting behind it. The cancel
		// intent is still passed to super and queued, where onHandleIntent ignores it.
		if (
			intent != null &&
			Audio319775_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())
		) {
			this.cancelled = true;
			if (this.store != null) this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			if (this.expander != null) this.expander.cancel();
			// Asks the service to stop, which leads to onDestroy and its own cancel checks.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Read playlist manager status from shared preferences.
	 * @param context to use for shared preferences
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
		// IllegalArgumentException if the stored string is not a constant's name.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Set status.
	 * @param status PlaylistStatus to use
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save status in shared preferences.
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before the job
				// continues and before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Test whether the playlist manager is expanding a playlist.
	 * @param context to use for shared preferences
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper context) {

		return Audio319775_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Test whether the playlist manager is loading or expanding a playlist.
	 * @param context to use for shared preferences
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// A single read of the status decides both comparisons.
		PlaylistStatus status = Audio319775_PlaylistManager.readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Test whether the playlist manager is saving or expanding a playlist.
	 * @param context to use for shared preferences
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio319775_PlaylistManager.readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		// Each load uses a new store, which replaces any earlier one in the field so that a cancel
		// reaches this load.
		this.store = new Playlist.PlaylistStore();
		if (this.store != null) {
			try {
				final long
					now = System.currentTimeMillis();

				playlist = null;
				// Only the modification time is read first, so the playlist content is read only
				// when the file is fresh.
				this.store.readLastModified(this, filename);
				if (
					this.store.isCancelled() ||
					this.store.hasFailed()
				) {
					playlist = null;
					// A cancel without a failure leaves the status at LOADING, and the caller's
					// cancel check then reports CANCELLED_LOADING.
					if (this.store.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long lastUpdateTime = this.store.lastModified;

					final long
						ageMillisecs = now - lastUpdateTime;
					
					// For example, with the default max age of 86,400,000 ms and a file modified
					// two days ago, the age is 172,800,000 ms, which exceeds the max, so the
					// result is STALE. A negative age, meaning the file's time is later than now,
					// also counts as STALE.
					if (
						maxAgeMillisecs > 0 &&
						(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)

					) {
						playlist = null;
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						// FRESH is set even if readPlaylist returns null, and the caller then
						// broadcasts PLAYLIST_NOT_LOADED with that status.
						playlist = this.store.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		// A missing playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching the store.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field so that onStartCommand can mark this save cancelled. onDestroy
			// skips it while the status is SAVING.
			this.store = new Playlist.PlaylistStore(playlist);

			if (this.store == null) {
				// Give up if no store created.
			}
			else {
				try {
					this.store.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver that calls readStatus
					// already sees it.
					this.setStatus(PlaylistStatus.SAVED);
					final Intent localIntent = new Intent();
					localIntent.setAction(Audio319775_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					localIntent.putExtra(Audio319775_PlaylistManager.EXTRA_FILENAME, filename);

					this.sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Broadcast an error.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Every error broadcast carries the current status name. The filename and playlist id are
		// added only when non-null, so receivers must allow for either extra being absent.
		final Intent localIntent = new Intent();
		localIntent.setAction(Audio319775_PlaylistManager.BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(Audio319775_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) localIntent.putExtra(Audio319775_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) localIntent.putExtra(Audio319775_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(localIntent);
	}
}
