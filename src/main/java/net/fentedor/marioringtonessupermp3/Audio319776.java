/*
 * Drives a screen that lists audio tracks and controls their playback through a bound
 * AudioService. The screen holds the track list and its adapter, a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, a track-info dialog, and row actions that share
 * a track or make it the ringtone, notification or alarm sound. The playlist comes straight from
 * resource arrays, or, when it has expandable tracks, from Audio319776_PlaylistManager, which
 * loads, expands and saves it and reports back by broadcasts to PlaylistManagerReceiver. onStart
 * binds the player service and registers the receivers, and onStop saves, unbinds and unregisters
 * them. The playlist field is handed to and reconciled with the service's list, while shuffle and
 * repeat modes persist in shared preferences. Permission requests and track-info fetches keep
 * their progress in fields, so they resume across dialogs, the system settings screen and
 * rotation.
 */
package net.fentedor.marioringtonessupermp3;

import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Receives row clicks and row context-menu requests from PlaylistAdapter, which
 * refreshPlaylistView builds with this activity, and clicks on the control-bar buttons, which
 * onCreate wires to it.
 */
public class Audio319776 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * File name sent with every LOAD, EXPAND and SAVE request to the playlist manager, so all
	 * three work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio319776_playlist.json";

	/**
	 * Storage key set on the playlist builders in onCreate and expandPlaylist.
	 */
	private static final String PLAYLIST_STORE_KEY = "Audio319776/playlist_800919_417767_319776";
	/**
	 * Request codes 1 to 3 go both to ActivityCompat.requestPermissions and into
	 * pendingPermissionRequest; onRequestPermissionsResult and checkPermissionAndSetSound map them
	 * back to the RingtoneManager types ringtone, notification and alarm.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound request when a result with this code comes back.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_FOR_ACTION = 50;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate
	 * channel from the permission request codes, so the equal values do not clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
	private static boolean debugEnabled = true;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheStatusTask cacheStatusTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list the screen shows and hands to the service. It is replaced by the manager's list on
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED, and by the service's own instance when
	 * onServiceConnected finds the two are the same list.
	 */
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set when the player service connects and set to null in onDestroy; most callers check it for
	 * null, because user actions can arrive before binding completes.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheServiceConnection; the context actions use it directly when present and fall
	 * back to intents for AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private MenuItem refreshMenuItem;
	/**
	 * These flags decide which row context-menu entries onCreateTrackContextMenu adds and which
	 * ones onContextItemSelected acts on; showShareAction decides whether the toolbar share action
	 * is pinned or removed.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * True when the track arrays contain expandable tracks. It selects loading through the manager
	 * in onCreate, saving in onStop and reloading in onRestart, and it survives rotation through
	 * the saved state.
	 */
	private boolean playlistExpandable;
	private boolean needsInitialLoad;
	/**
	 * -1 means not looked up yet; onCreate resolves it once, and the share actions use it for the
	 * app-name fallback text.
	 */
	int appLabelRes = -1;
	private int accentColor;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * -1 in either field means nothing is pending. Together they carry a sound request across the
	 * rationale dialog, the system permission prompt and the write-settings screen, whose
	 * callbacks see only a request code and not the row.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * True while the info dialog is open; onPrepareDialog refills the dialog only when it is set,
	 * and it is saved and restored with the instance state.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Contents of the info dialog, kept in fields so onSaveInstanceState can store them and a
	 * recreated dialog shows the same text after rotation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, onPrepareDialog starts the fetch from it, and it is saved so a fetch in progress
	 * restarts after rotation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Compared with a live stream's URI by isNewLastBad7Html; when they are equal, onPrepareDialog
	 * skips the network fetch and shows the info directly. Declared volatile, so a value written
	 * on another thread is seen here, and it is saved and restored with the instance state.
	 */
	volatile String lastBad7Html;

	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
	 * time while a connection is on its way; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * refreshAvailable keeps the refresh menu item. refreshSpinning records that the refresh
	 * action should show progress once the menu exists, because showRefreshAction can run before
	 * onCreateOptionsMenu.
	 */
	private boolean refreshAvailable;
	private boolean refreshSpinning;

	/**
	 * Visibility that the next blink tick applies to the current-time text.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so its posts run on the thread that constructed it; the
	 * track-info results use it to reach the views.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Last text given to setTitleText; it is saved across rotation and compared with the no-track
	 * text before the title is blanked.
	 */
	private String statusText;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so a new message replaces the previous one instead of queuing behind
	 * it.
	 */
	private Toast statusToast = null;

	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// The seek bar is updated first, so it reflects the service's position before the
			// lists are reconciled.
			updateSeekBar();

			// A service that was already paused before this activity bound to it starts the pause
			// blink right away.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getCurrentPlaylist();
				// A service with no list or an empty one receives the activity's list, with start
				// index 0 and auto-play off, so it has a list but does not start playing on its
				// own.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startTrackIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// needsInitialLoad is true only after a fresh onCreate, so track 0 starts once per
				// launch and not after rotation. This callback or refreshPlaylistView clears it,
				// whichever first has both a list and a service. A service already playing or paused
				// on this list keeps its track.
				if (needsInitialLoad) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getCurrentPlaylist())) {
						playTrackAt(0);
					}
					needsInitialLoad = false;
				}
			}

			// The indicators come from the stored preferences, so they are correct even when no
			// list is loaded yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; once connected it asks the service to use the cache file
	 * named below.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.requestCache("Audio319776_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache store is dropped together with the connection.
			cacheStore = null;
		}
	};
	private AudioCacheStore cacheStore;

	// Toggles the current time text to make it blink while paused.
	private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick makes the text alternate between visible and invisible.
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reads the service position into the seek bar and time text, then reposts itself one second
	 * later while the service is playing, so the update chain ends by itself once playback pauses
	 * or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {

					int currentPosition = audioService.getCurrentPosition();
					// The service reports -1 when there is no position; the time text then falls
					// back to 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Update again about a second from now.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * "Audio".toLowerCase() plus the suffix gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text. Example: title "Intro", artist "Band", album empty and year "1999"
	 * give "Intro (Band, 1999)", followed by a space and the URL when item.isRemote(). Without a
	 * title the URL alone is used, and a null item gives an empty string. The result is wrapped in
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = null;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part joins the non-empty fields among artist, album and year
				// with ", ". For example, album "Live" and year "2001" without an artist give
				// "Title (Live, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				text = item.uri;
				if (text == null || text.length() <= 0) {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Before Android 6.0 the permission to write system settings is granted at install, so the
	 * result is true; from 6.0 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean allow = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allow = Settings.System.canWrite(this);
		}
		return allow;
	}

	/**
	 * Stores the request code and row position first, so the rationale dialog and
	 * onRequestPermissionsResult can resume or clear them. If storage permission is already
	 * granted, the sound is set at once and both values are cleared. Otherwise the permission is
	 * requested, with a rationale dialog first when the platform says one is due.
	 * From Android 10 the sound goes through the media store, which needs no storage permission.
	 */
	private void checkPermissionAndSetSound(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionPosition = position;

		int permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PackageManager.PERMISSION_GRANTED : android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// The rationale's OK button requests the permission with pendingPermissionRequest,
			// which holds the requestCode stored above; Cancel, any other button and dismissal
			// clear the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio319776.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionPosition = -1;
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
							}
						}
				);
			} else {
				// The answer arrives in onRequestPermissionsResult, which takes the row from
				// pendingPermissionPosition, because the platform returns only the request code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// A request code outside 1 to 3 sets nothing, but the pending pair is still cleared
			// below.
			switch (requestCode) {
				case PERMISSIONS_REQUEST_RINGTONE:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_ALARM_SOUND:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Stores the request and shows an explanation. OK opens the system write-settings screen for
	 * this package, whose return reaches onActivityResult with code 50; that handler continues
	 * with checkPermissionAndSetSound only when writing is then allowed. Cancel or dismissal
	 * clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI has to match the application id, or the settings
								// screen does not open on this app's entry.
								intent.setData(Uri.parse("package:net.fentedor.marioringtonessupermp3"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_FOR_ACTION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}
				}
		);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing how old the saved
	 * copy may be. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * broadcasts, and NOT_LOADED leads on to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.action.LOAD", null, this, Audio319776_PlaylistManager.class);
		intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; Back or a
	 * touch outside the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Takes a fetch result for item. The task and pending item are cleared at once, and the views
	 * are filled inside a runnable posted to uiHandler, so the work runs on the handler's thread
	 * whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next showDialog
					// creates a new one and onPrepareDialog starts a new fetch.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// A null result, or the same object that LoadResult.empty() returns, gives
					// only the item title and no stream section.
					if (result != null && result != LoadResult.empty()) {
						String NEWLINE = System.getProperty("line.separator");
						// A stream title goes after the item title and one empty line, e.g.
						// "Radio", two line separators, then "Song".
						if (result.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + NEWLINE + NEWLINE + result.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero streamStatus counts as online.
						String status = result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						// Five lines: status, current and unique listeners, peak listeners,
						// maximum listeners and bitrate.
						trackInfoShoutcast =
								status + NEWLINE +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NEWLINE +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + NEWLINE +
								getString(R.string.metadata_max_listeners, result.maxListeners) + NEWLINE +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so fillTrackInfoViews hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new info dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					fillTrackInfoViews();
					restoreTrackInfoScroll();
					showDialog(DIALOG_TRACK_INFO);
					isNewLastBad7Html(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on the local list, shuffling it when the mode is SHUFFLE, then does the same
	 * on the service's list, redraws the rows, updates the indicator, persists the mode and shows
	 * message when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getCurrentPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled separately only when it differs from the local
				// list ignoring the track index, or when there is no local list.
				if (playlist != null ? !servicePlaylist.equalsIgnoringTrackIndex(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		// The rows are redrawn, so they show the new order at once.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(mode);

		// The same preference file and key that getShuffleMode reads; commit writes synchronously,
		// so a read right after sees the new value.
		SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu callers pass null, which changes the mode without a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the active themeColor; SEQUENTIAL and any other
	 * mode set the shuffle icon with the inactive themeColorAlt.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service, then to the local list, redraws the indicator and stores
	 * the mode under REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS are tinted with themeColor and OFF
	 * with the inactive themeColorAlt.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Puts a playlist built with the storage key, source, modes and owner name into the manager's
	 * shared slot, then asks the manager to expand the tracks from the four resource arrays and
	 * save the result. The refresh action shows progress until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio319776_PlaylistManager.class);
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.storageKey = PLAYLIST_STORE_KEY;
		b.source = Playlist.PlaylistSource.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.ownerClassName = getClass().getName();
		Audio319776_PlaylistManager.setCurrentPlaylist(b.build());
		intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319776_track_files);
		intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319776_track_titles);
		intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319776_track_descriptions);
		intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319776_track_types);
		intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * The first call creates the adapter, and later calls swap its list, so the RecyclerView keeps
	 * one adapter. The list then scrolls to the row stored by savePlaybackState, or to row 0 when
	 * none was stored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319776);
				recyclerView.setAdapter(adapter);

			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsInitialLoad) {
				if (playlist != null && audioService != null) {
					boolean matches = playlist.isSameAs(audioService.getCurrentPlaylist());
					// Here track 0 starts only when the service is still preparing, or is paused
					// on a different list.
					if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
						playTrackAt(0);
					}
					// The flag is cleared only when both a list and a service exist; otherwise
					// onServiceConnected gets the chance later.
					needsInitialLoad = false;
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track where it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearIndexCache();
				// When the service's list neither matches the current list nor is the same as the
				// new one, the service keeps playing its own list and nothing is handed over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current track; otherwise that track is looked up in the new list, first as
					// an item and then by URI. For example, index 3 holding the playing track
					// makes the new list current at 3.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null) {
							currentIndex = newPlaylist.indexOf(newItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(newItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's player state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startTrackIndex = 0;
		}
	}

	/**
	 * The stored preference wins, with SEQUENTIAL as its default; the local list, the service and
	 * SEQUENTIAL serve as fallbacks only when that lookup produced null. A stored name that is not
	 * a constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode value = null;
		SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
			} else if (audioService != null) {
				value = audioService.getShuffleMode();
			} else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return value;
	}

	/**
	 * Same lookup order as getShuffleMode, reading REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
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

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
	 * own preferences, together with the list's player state and current index.
	 * refreshPlaylistView later scrolls back to that row.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only while bound and the service's list is the same as the local one; the controls and
	 * the playback broadcasts are gated on it.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSameAs(audioService.getCurrentPlaylist());
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on a device
	 * without a phone radio, returns false and hides the ringtone action.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, its action view expands now; otherwise refreshSpinning makes
	 * onCreateOptionsMenu expand it once the menu is built.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Forces the text visible, so stopping midway through a blink does not leave the time hidden.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again when onStop has cleared it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only with a bound cache service, a non-empty URL and an existing file at the path the
	 * service gives for it.
	 */
	private boolean isFileCached(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getItemPath(url)).exists();
	}

	/**
	 * Marks the row current, then gives the list to the service and sends the play action with
	 * TRACK_INDEX through startService. Nothing is sent when the adapter has no item at that
	 * position or the service is not bound yet.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startTrackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.fentedor.marioringtonessupermp3.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view makes updateSeekBar look it up again and set the service's
			// track title.
			titleView = null;

			// When not yet bound, the same play intent is used for binding, and onServiceConnected
			// updates the seek bar later.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The seek bar is looked up again on every call and enabled only while the service plays the
	 * local list. Once prepared, its maximum becomes the duration and the times are filled in, and
	 * while playing progressUpdater is scheduled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getTrackTitle());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.formatTime(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update again about a second from now.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this list; the
						// time text follows the thumb in any case.
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The pause button shows only when playback is active and the service plays the local list; in
	 * every other case the play button shows instead.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean matchesService = playing && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (matchesService) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (matchesService) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * Gives the label for a RingtoneManager type; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Needs mounted external storage and a valid position. Live streams are refused, and the
	 * ringtone type also requires hasTelephony. SetRingtoneService does the work with the item, the
	 * playlist folder and the type.
	 */
	private void setRingtoneFromItem(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio319776.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.AUDIO_FOLDER", playlist.mediaFolder);
						intent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(Audio319776.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio319776.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio319776.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio319776.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so saved state and the no-track checks
	 * still see the latest title.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog discards them. The
	 * info view inflated here stays in trackInfoView for fillTrackInfoViews,
	 * restoreTrackInfoScroll and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag stops onPrepareDialog from refilling the
								// dialog and onSaveInstanceState from reopening it after rotation.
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch with interruption, drops the
				// pending item and removes the dialog, so the next request builds it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Writes the trackInfo* fields into dialog 2, which keeps them until the next info. Each
	 * optional section (artist, album, year, stream status, description) is shown with its heading
	 * and divider only when its text is non-empty, and hidden entirely otherwise.
	 */
	void fillTrackInfoViews() {
		if (trackInfoView != null) {
			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleTextView.setText(trackInfoTitle);
				} else {
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Applies the saved scroll offset to dialog 2.
	 */
	void restoreTrackInfoScroll() {
		if (trackInfoView != null) {
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll is posted, so it runs after the view is laid out and has a height to
				// scroll within.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
	}

	/**
	 * Runs before every show of a managed dialog. The info dialog is refilled from the saved
	 * fields, and the progress dialog starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					fillTrackInfoViews();
					restoreTrackInfoScroll();
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live streams are fetched with MetadataFetchTask unless the URI equals
					// lastBad7Html, in which case Audio319776_ShowTrackInfoTask is posted without
					// a fetch.
					if (item.type.isLiveStream()) {
						if (isNewLastBad7Html(item.uri)) {
							pendingTrackInfoItem = item;
							MetadataFetchTask.LoadCallback callback = new Audio319776_TrackInfoLoadCallback(this, item);
							MetadataFetchTask task = new MetadataFetchTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							uiHandler.post(new Audio319776_ShowTrackInfoTask(this, item));
						}
					} else {
						pendingTrackInfoItem = item;
						final TrackInfoCallback mp3MetadataCallback = new Audio319776_TrackInfoReadyCallback(this, item);
						// Asset paths are prefixed with the playlist's media folder when it has
						// one; folder "audio" and URI "a.mp3" open "audio/a.mp3".
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(mp3MetadataCallback);
							trackInfoTask = task;
							try {
								String fullUri = item.uri;
								String folder = playlist != null ? playlist.mediaFolder : null;
								if (folder != null && !"".equals(folder)) {
									fullUri = folder + "/" + item.uri;
								}
								task.execute(getAssets().openFd(fullUri));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Audio319776_TrackInfoFailedTask(this));
								}
							}
						} else {
							// Items that are neither live streams nor assets are read over HTTP
							// from their URI.
							HttpMetadataTask task = new HttpMetadataTask(mp3MetadataCallback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
		}
	}

	/**
	 * True when html is non-null and differs from lastBad7Html; while that field is null, any
	 * non-null URI counts as new.
	 */
	private boolean isNewLastBad7Html(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Ends the track-info request: the fetch is over and its item is no longer pending.
	 */
	void clearPendingState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Defaults used until applyThemeColors replaces them; the indicators use themeColor when
	 * active and themeColorAlt when inactive.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeColorAlt = 0xDFFFFFFF;

	/**
	 * A swatch of -1 means none was given, so the icon tint of the toolbar theme is used when the
	 * theme exists. themeColorAlt becomes the theme's inactive tint of themeColor, or themeColor
	 * itself without a toolbar theme. The controls are then tinted: active elements with
	 * themeColor, shuffle and repeat with themeColorAlt.
	 */
	private void applyThemeColors(int rawSwatchColor) {
		if (rawSwatchColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getIconTint(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			themeColor = rawSwatchColor;
		}
		themeColorAlt = themeColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeColorAlt = ThemeUtils.getInactiveTint(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(themeColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(themeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(themeColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio319776_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed through to the shared navigation checker.
		return navigationChecker.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio319776_activity_title);

		// With View.NO_ID the inflated controls keep the id from their own layout instead of
		// taking one from the stub.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout manager is kept in a field, so savePlaybackState and refreshPlaylistView can
		// read and restore the scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getAppLabelRes(this);
		}

		boolean restoringTrackInfo = false;
		// Restoring reopens the info flow when the dialog was showing or a fetch was pending; the
		// dialog texts, status title and refresh flags come back from the bundle.
		if (savedInstanceState != null) {
			this.showingTrackInfo = restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = restoringTrackInfo || (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsInitialLoad = savedInstanceState == null;

		// When the manager is idle, an expandable list is requested from it and a plain list is
		// built from the resource arrays and shown at once. When the manager is busy, its
		// broadcast delivers the list later, and only the flags and the refresh progress are set
		// here.
		if (!Audio319776_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio319776_track_types, R.array.Audio319776_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// A day is the allowed age normally; 0 is passed when track info is being
				// restored.
				loadPlaylistWithMaxAge(!restoringTrackInfo && (pendingTrackInfoItem == null) ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.storageKey = PLAYLIST_STORE_KEY;
				Playlist.PlaylistBuilder resourceBuilder = b.withResources(
						this,
						R.array.Audio319776_track_files,
						R.array.Audio319776_track_titles,
						R.array.Audio319776_track_descriptions,
						R.array.Audio319776_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				refreshAvailable = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio319776_track_types, R.array.Audio319776_track_files);
			}
			if (Audio319776_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdController.loadInto(this, adContainer);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with its own icon, or removed when showShareAction is
		// off.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh stays only for expandable lists, and progress pending from showRefreshAction
		// starts once the item exists.
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Every value stored here is read back in onCreate under the same key.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, so a reopened dialog returns to the
		// same spot.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu opens; an unknown repeat mode checks the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				boolean shuffleOn = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem checkedShuffleItem = shuffleMenu.findItem(shuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				if (checkedShuffleItem != null) {
					checkedShuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedRepeatItem = repeatMenu.findItem(menuItemId);
				if (checkedRepeatItem != null) {
					checkedRepeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play resumes the local list's current index, or 0 without a list, and does
				// nothing until the service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.fentedor.marioringtonessupermp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, previous and next go to the service;
				// otherwise only the local index moves and the rows redraw, without starting
				// playback.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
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
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, e.g. a tap while
				// ONE_TRACK is set switches to ALL_TRACKS.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The result carries only the request code, so the row comes from the stored
	 * pendingPermissionPosition. Pending state is cleared after every result, whether granted, denied
	 * or handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen the check runs again; if writing is now allowed
		// and a request is pending, it continues to the storage-permission step, otherwise the
		// pending pair is cleared.
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST_FOR_ACTION:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
						checkPermissionAndSetSound(pendingPermissionRequest, pendingPermissionPosition);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Only valid positions get entries. Each entry's id is the position and its group id the
	 * action that onContextItemSelected dispatches on. The ringtone entry also requires
	 * hasTelephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Handled items set result to true; anything left false, including the shuffle entries, is
		// also passed to super.
		boolean result = false;
		switch (menuItem.getItemId()) {
			case R.id.refresh:
				// The scroll row and state are stored before expanding, so the refreshed list
				// opens at the same row.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				result = true;

				break;
			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.share:
				String text = "";
				// A prepared service supplies the title, unless it is the no-track text, plus the
				// URI of a remote item; otherwise the local list's current item is used, and an
				// empty text falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					text = buildNowPlayingText(item);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result = false;
		// The menu item id holds the row position and the group id holds the action, as set when
		// the context menu was built; an id of -1 leaves the item to super.
		int position = menuItem.getItemId();
		if (position != -1) {
			result = true;
			switch (menuItem.getGroupId()) {
				// Sound actions check the write-settings permission first, then the storage
				// permission in checkPermissionAndSetSound.
				case 1:
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(PERMISSIONS_REQUEST_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, position);
						}
					}
					break;
				case 2:
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
						}
					}
					break;
				case 3:
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(PERMISSIONS_REQUEST_ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, position);
						}
					}
					break;
				case 4:
					if (showShareMenu) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String text = buildNowPlayingText(item);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// The info action only records the item and shows the progress dialog;
				// onPrepareDialog starts the fetch.
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							item.type.isLiveStream();
							pendingTrackInfoItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Groups 11 and 12 download a non-live, downloadable item with auto-play on and
				// off, either through the bound cache service or by an intent to
				// AudioCacheService.
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true);
							} else {
								Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", item.uri);
								intent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, false);
							} else {
								Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", item.uri);
								intent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								audioCacheService.cancelDownload(item.uri);
							}
						}
					}
					break;
				// Groups 14 and 15 both play the row.
				case 14:
					playTrackAt(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					break;
				case 15:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the service's current track in the same
				// list.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startTrackIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startTrackIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// Rewind seeks to 0 when the row is playing and resets the cached progress; the
				// rows redraw only when something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startTrackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							changed = true;
						}
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file, through the bound service or by intent.
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.uri);
							} else {
								Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					result = false;
					break;
			}
		}
		if (!result) {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll row and player state are stored whenever the screen is left.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * The list goes into the manager's shared slot before the SAVE request, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.action.SAVE", null, this, Audio319776_PlaylistManager.class);
		intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio319776_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is not repeated while bound or while a bind is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("net.fentedor.marioringtonessupermp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when null; onStop unregisters it and sets it to null
		// again, so every start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.fentedor.marioringtonessupermp3.broadcast.STATE_CHANGED");
			filter.addAction("net.fentedor.marioringtonessupermp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.fentedor.marioringtonessupermp3.broadcast.POSITION_CHANGED");
			filter.addAction("net.fentedor.marioringtonessupermp3.broadcast.TRACK_CHANGED");
			filter.addAction("net.fentedor.marioringtonessupermp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.fentedor.marioringtonessupermp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable) {
			boolean playlistTaskRunning = Audio319776_PlaylistManager.isSavingOrExpanding(this);
			if (!playlistTaskRunning) {
				savePlaylist();
			}
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// A bind still on its way is released too, or its connection would leak.
		if (serviceBound || serviceBinding) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped, so the next start looks them up again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable list, status EXPANDED expands again and SAVED reloads with a day's
		// maximum age; other statuses do nothing.
		if (playlistExpandable) {
			AdController.resume();

			PlaylistStatus status = Audio319776_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Later callbacks find no service and skip their service work.
		this.audioService = null;
	}

	private int lastRotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int rawSwatchColor, int rawThemeSwatchColor) {
		// A swatch of -1 leaves the control-bar background unchanged; the theme colors are applied
		// in either case.
		if (rawSwatchColor != -1) {
			accentColor = rawSwatchColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(accentColor);
			}
		}
		applyThemeColors(rawThemeSwatchColor);
	}

	/**
	 * Updates the controls from playback broadcasts, but ignores all of them unless the service
	 * plays the same list as the activity.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServicePlayingPlaylist()) {
				if ("net.fentedor.marioringtonessupermp3.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.STATE");
					intent.getIntExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlayerState constant, since valueOf throws for
					// any other name.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
					switch (state) {
						// Preparing shows the new title and the pause button and resets the
						// position to 0:00.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						// Stopped resets the bar and blanks the title unless it already shows the
						// no-track text.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
					}
					// Rows redraw after every state change, so the list shows the current track's
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("net.fentedor.marioringtonessupermp3.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra counts as 0.
						int seekPos = intent.getIntExtra("net.fentedor.marioringtonessupermp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						String timeText = TimeFormatter.formatTime(seekPos);
						setCurrentTimeText(timeText);
					}
				} else if ("net.fentedor.marioringtonessupermp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String titleText = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no-track text; a non-empty one is blanked while the
					// service is stopped and the title is not that text.
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
									&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
								titleText = "";
							}
						}
					}
					setTitleText(titleText);
				} else if ("net.fentedor.marioringtonessupermp3.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.fentedor.marioringtonessupermp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playlistMatches is taken before the list is replaced: false when unbound or when the
			// service holds a different non-null list, true otherwise, including a service with no
			// list.
			if ("net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistMatches = true;
				if (audioService == null || (audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSameAs(playlist))) {
					playlistMatches = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's list takes the stored modes, is synced to the service, shown and
				// saved; when it matched, the service receives it again, and the seek bar and
				// pause blink follow the service.
				Playlist newPlaylist = Audio319776_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt by expanding the resource arrays.
				expandPlaylist();
			} else if ("net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED without saving, since the expand request already
				// asked the manager to save; the refresh progress is hidden afterwards.
				boolean playlistMatches = true;
				if (audioService == null || (audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSameAs(playlist))) {
					playlistMatches = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio319776_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("net.fentedor.marioringtonessupermp3.Audio319776.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status hides the refresh progress; other statuses are
				// ignored.
				String statusName = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist and the player on a background thread. The
	 * activity field has to be set before execute, because doInBackground reads it without a
	 * check.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio319776 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemsChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isWifi = ConnectivityUtil.isWifiAvailable();
				boolean networkAllowed = ConnectivityUtil.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
					// When the lists differ, an empty item stands as current, so no row counts as
					// playing.
					AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameTrackAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									// A downloaded entry counts as present only when Wi-Fi is
									// available and its file exists; otherwise its downloaded flag
									// is cleared.
									boolean fileExists = isWifi && activity.isFileCached(url);
									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(url, false);
										itemsChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when auto-download is allowed;
								// a PLAYING or STREAMING mark stays only on the service's current
								// item.
								if (networkAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistMatches || !isCurrentItem) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}
							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused.
							if (playlistMatches && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										itemsChanged = true;
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										itemsChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean fileExists = isWifi && activity.isFileCached(url);
									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(url, false);
										itemsChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(itemsChanged);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean itemsChanged = (Boolean) result;
			// Rows redraw only when something changed and the task was not cancelled.
			if (!isCancelled() && itemsChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}
}
