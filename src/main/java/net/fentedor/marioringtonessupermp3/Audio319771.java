/*
 * An Android screen that shows a list of audio tracks, plays them through a bound playback
 * service, and can set a track as ringtone, notification or alarm sound. A list made only of plain
 * tracks is built in onCreate from four resource arrays; an expandable list is requested from the
 * playlist manager service, and the result comes back as a broadcast. onStart binds the playback
 * service and registers three receivers, and onStop undoes both. Controls send action intents to
 * the service, and shuffle and repeat are kept in shared preferences. Track info and the
 * sound-setting permissions each run as multi-step flows that share pending fields across
 * callbacks.
 */
package net.fentedor.marioringtonessupermp3;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio319771 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. Each pair must use the
	 * same key, or the restored value falls back to the default, which is false, 0 or null.
	 */
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * These three keys go into the activity's own preferences through saveListPosition, not into
	 * the bundle. This class reads back LIST_INDEX_KEY, in refreshTrackList.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * The same file name goes to the playlist manager for load, expand and save, so all three work
	 * on one saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio319771_playlist.json";

	// Permission request code (1 ringtone, 2 notification, 3 alarm) and track index of a pending ringtone request
	private int pendingPermissionType = -1;
	/**
	 * Both are set together by requestStoragePermission and requestWriteSettingsPermission and
	 * reset to -1 together when a request ends or is dropped. onActivityResult continues a request
	 * only when neither is -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Stays -1 until onCreate fills it from AppInfo. The share texts use it to name the app when
	 * there is no track label to show.
	 */
	int appLabelRes = -1;
	/**
	 * Set in onToolbarSwatchReady and used as the background of the music controls bar.
	 */
	private int swatchColor;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The screen's own playlist. It is null until the static build in onCreate or a manager
	 * broadcast supplies one, so most uses check for null. It is replaced whole by a loaded or
	 * expanded list, and by the service's instance when the two are the same list.
	 */
	private Playlist playlist;
	/**
	 * The last text setTrackTitle put in the title view. It survives a restart through
	 * STATUS_TEXT_KEY, and the service receiver compares it with the no_track string.
	 */
	private String statusText;

	/**
	 * Together with MEDIA_FOLDER this forms MEDIA_FOLDER + "/" + PLAYLIST_ID, the storage key of
	 * both playlist builders here (onCreate and expandPlaylist). The two builders must stay in
	 * step.
	 */
	private static final String PLAYLIST_ID = "playlist_800919_417767_319771";
	private static final String MEDIA_FOLDER = "Audio319771";
	/**
	 * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * per-activity preferences that hold the list position.
	 */
	private static final String PREFERENCES_NAME = "net.fentedor.marioringtonessupermp3.AudioActivity";

	/**
	 * Ids for the managed dialogs, used by showDialog, onCreateDialog, onPrepareDialog and
	 * removeDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the maximum age when the saved playlist is
	 * loaded.
	 */
	private static final int ONE_DAY_IN_MILLISECONDS = 86400000;

	/**
	 * One toast is created lazily and reused by showToast, so a new message replaces the text
	 * shown instead of queuing another toast.
	 */
	private Toast statusToast = null;

	/**
	 * Both tints are recomputed by applyColorTheme. toolbarTint colors the active controls, and
	 * inactiveTint colors shuffle and repeat when they are off.
	 */
	private int toolbarTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	/**
	 * serviceBound is set by the connection callback; serviceBindRequested is set before
	 * bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set and cleared by audioCacheConnection.
	 */
	private boolean cacheBound;
	/**
	 * Gates for the context menu entries and the share toolbar action. They are all true here, so
	 * every entry is offered, though ringtone also needs hasTelephony.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * The visibility the blink runnable applies to the current-time label on its next run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction of the activity, so it posts to the main thread. showTrackInfo
	 * and the track-info error paths use it to reach the UI.
	 */
	private final Handler mainHandler = new Handler();

	private int lastRotation = -1;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheStatusTask cacheStatusTask;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheStore cacheStore;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private TextView trackTitleView;
	/**
	 * Text shown in the track info dialog. fillTrackInfo writes these fields and
	 * updateTrackInfoText reads them. They are saved and restored so the dialog can be refilled
	 * after a restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Root of the inflated info dialog, kept so updateTrackInfoText, restoreTrackInfoScroll and
	 * onSaveInstanceState can reach its children.
	 */
	View trackInfoView;
	/**
	 * The item whose info is being fetched. While it is non-null the getting-info dialog is in
	 * progress, and it is saved as a parcelable across restarts.
	 */
	AudioItem pendingTrackItem;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * hasNewBadHtml compares an item uri with this value. It is saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * True when the track resource arrays hold expandable tracks. In that case the list comes from
	 * the playlist manager, and it is saved in onStop and refreshed in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a launch without saved state. It is cleared the first time onServiceConnected
	 * or refreshTrackList decides whether to autoplay track 0, so that decision is made once.
	 */
	private boolean needsInitialLoad;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a showRefreshAction call made before refreshMenuItem existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is up. OK or cancel clears it, and showTrackInfo sets it.
	 */
	boolean showingTrackInfo;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service object. From here on the screen calls
			// the service directly for state queries and sends its playback commands as intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Runs after audioService is assigned, because updateSeekBar enables the bar only with
			// a bound service that holds this list.
			updateSeekBar();

			// A service found paused when binding starts the label blink at once, the same as the
			// receiver does on a Paused broadcast.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if (blinkHandler != null)
				{
					blinkHandler.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getCurrentPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds the same list, the screen adopts the
					// service's instance. Both then share one current index and player state, and
					// the adapter is pointed at it so the rows match.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startTrackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist yet, so hand it ours
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Only a launch without saved state autoplays the first track, and only once. A service
				// already playing or paused on this playlist keeps its track.
				if (needsInitialLoad)
				{
					// Worked cases: on a fresh launch with the service stopped, track 0 plays. A
					// fresh launch while the service plays another list also plays track 0. A
					// fresh launch with this same list paused leaves it paused.
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getCurrentPlaylist()))
					{
						playTrack(0);
					}
					needsInitialLoad = false;
				}
			}

			// Once connected, the indicators are redrawn from the stored modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Asks the cache service for this screen's cache file by name.
			audioCacheService.requestCache("Audio319771_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// cacheStore is dropped along with the binding.
			cacheStore = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible. It starts when playback
	 * pauses. Preparing, playing and stopped states stop it and force the label visible, so it
	 * never ends up hidden.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service while it plays. Each run reschedules itself one second later only if the
	 * service is still playing, so a pause or stop ends the loop after at most one more run.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int playerPosition = audioService.getCurrentPosition();

					// A position of -1 means none is available; the label then shows 0:00.
					if (playerPosition != -1)
					{
						seekBar.setProgress(playerPosition);
						setCurrentTime(TimeFormatter.formatTime(playerPosition));
					}
					else
					{
						seekBar.setProgress(playerPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Not paused or stopped, so refresh again in a second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
		// removed, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio319771_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private static String getAnalyticsEventName()
	{
		// Worked value: "Audio".toLowerCase() + "_event" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The item id is the playlist position and the group id selects the action.
	 * onContextItemSelected decodes both, so the group numbers must match there. Ringtone is
	 * listed only when hasTelephony is true, and track info only when the item exists.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// An invalid position adds no entries and no header at all.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The group number here is the number onContextItemSelected switches on, and for 1 to
			// 3 it also becomes the permission request code.
			if (showRingtoneOption && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.canReachParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		switch (requestCode)
		{
			case 50:
				// If the user granted write-settings and a request is pending, the flow goes on to
				// the storage check. If the user refused, the pending request is dropped.
				if (canWriteSettings())
				{
					if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
					{
						requestStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				// Nothing happens until the service is bound. Play hands over this screen's list
				// and starts at its current index, or at 0 without a list. The command goes
				// through startService as an intent.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this list, previous goes to the service. Otherwise only
				// the local current index moves back and the rows are redrawn; no playback starts.
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToPrevious();

						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio319771.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service handles next when it holds this list, and
				// otherwise the local index advances with a MANUAL trigger.
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio319771.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// SEQUENTIAL switches to SHUFFLE and any other mode goes back to SEQUENTIAL. Each
				// switch is stored and announced by a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// storing the mode and showing a toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		// The item id holds the playlist position. View.NO_ID (-1) skips the switch, so the item
		// goes straight to the superclass.
		int position = item.getItemId();

		if (position != View.NO_ID)
		{
			// Set the return value to true in each case, unless we don't recognize this item, in which
			// case pass it on up the hierarchy, and return the result of that call

			switch (item.getGroupId())
			{
				// Groups 1 to 3 follow one path. With write-settings permission the storage check
				// runs next; without it, the explanation dialog runs first. The group number is
				// passed as the type that later picks the sound kind.
				case 1:	// Ringtone
				{
					if (showRingtoneOption)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					// The item is consumed even when the option is off, so it is never passed up.
					result = true;
					break;
				}
				case 2:	// Notification sound
				{
					if (showNotificationOption)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					result = true;
					break;
				}
				case 3:	// Alarm sound
				{
					if (showAlarmOption)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					result = true;
					break;
				}
				case 4:	// Share
				{
					if (showShareOption)
					{
						AudioItem audioItem;
						Intent sendIntent = null;

						if (playlist != null)
						{
							audioItem = playlist.getItem(position);

							if (audioItem != null)
							{
								// The share text is built from the tapped row's item, not the one
								// playing.
								String status = buildTrackLabel(audioItem);

								if (status.length() == 0)
								{
									status = getString(R.string.listening_to,
											AppInfo.getAppName(this, appLabelRes));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, status);
							}
							else
							{
								Toast.makeText(Audio319771.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio319771.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					result = true;
					break;
				}
				case 6:	// Track info
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();

							// Only the item is stored and the progress dialog shown. The fetch
							// itself starts when onPrepareDialog prepares that dialog, which reads
							// pendingTrackItem.
							pendingTrackItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}

					result = true;
					break;
				}
				case 11:	// Download and play
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						// Download and play: live streams and items that can't be downloaded are
						// skipped. A bound cache service is called directly; otherwise
						// AudioCacheService is started with a DOWNLOAD intent whose AUTOPLAY extra
						// is true.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								// The third argument is true here and false for a plain download,
								// matching the AUTOPLAY extra of the intent path.
								audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					result = true;
					break;
				}
				case 12:	// Download
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						// A plain download uses the same checks and fallback as download-and-play,
						// but without autoplay.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				}
				case 13:	// Cancel download
				{
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					result = true;
					break;
				}
				// Groups 14 and 15 both play the tapped position and behave the same.
				case 14:
				{
					playTrack(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				}
				case 15:
				{
					playTrack(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				}
				case 16:	// Pause
				{
					if (audioService != null && playlist != null)
					{
						boolean currentPlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());

						// Pause acts only when the service holds this list and the tapped row is
						// its current track, so a pause chosen on another row does nothing.
						if (currentPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.startTrackIndex = 0;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					result = true;
					break;
				}
				case 17:	// Stop
				{
					if (audioService != null && playlist != null)
					{
						boolean currentPlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());

						// Stop uses the same check as pause: this list must be the service's and
						// the row its current track.
						if (currentPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.startTrackIndex = 0;
							audioService.setAutoPlay(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					result = true;
					break;
				}
				case 18:	// Rewind to start
				{
					boolean needsAdapterRefresh = false;
					if (audioService != null && playlist != null)
					{
						boolean currentPlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());

						// On the current track of the playing list, the service seeks to 0 and the
						// cached progress is reset. For any other row only the cached progress is
						// reset, which needs the cache service. The rows are redrawn only if one
						// of these ran.
						if (currentPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.startTrackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
							}
							needsAdapterRefresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
							needsAdapterRefresh = true;
						}

						if (needsAdapterRefresh)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				}
				case 19:	// Delete cached file
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							// A bound cache service deletes directly; otherwise AudioCacheService
							// is started with a DELETE intent for the item's uri.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				}
			}
		}

		// Groups not matched above leave result false and go to the superclass.
		if (!result)
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio319771_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// With NO_ID as the inflated id, the inflated root keeps the id its own layout gives
			// it instead of taking the stub's.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Every control is wired to this activity's onClick, which tells them apart by view id. A
		// control missing from the layout is skipped.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// From here on playlistView is used without null checks, so the layout must contain
		// R.id.recycler.
		playlistView = (RecyclerView)findViewById(R.id.recycler);

		// Changes to the rows do not change the size of the list view itself, so it skips some
		// layout work.
		playlistView.setHasFixedSize(true);

		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		if (appLabelRes == -1)
		{
			appLabelRes = AppInfo.getAppLabelRes(this);
		}

		boolean restoringTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			// This flag turns true when a fetch was pending or the info dialog was up. In that
			// case the playlist load below passes 0 as maximum age instead of one day.
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// A restored title is shown at once, before any service broadcast arrives.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		needsInitialLoad = savedInstanceState == null;

		// If the playlist manager is not already busy, the list is obtained now. An expandable
		// list is loaded through the manager, with the answer coming back as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED. A static list is built right here from the resource arrays.
		if (!Audio319771_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio319771_track_types,
					R.array.Audio319771_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Worked cases: on a fresh start nothing is restored, so the maximum age is
				// 86,400,000 ms. After a restart with the info dialog open, the maximum age is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_IN_MILLISECONDS : 0);
			}
			else
			{
				// Static track list, so fire it up here
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = MEDIA_FOLDER + "/" + PLAYLIST_ID;
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio319771_track_files,
						R.array.Audio319771_track_titles, R.array.Audio319771_track_descriptions,
						R.array.Audio319771_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				// The modes come from the stored preferences, so a rebuilt list keeps the user's
				// shuffle and repeat.
				playlist = trackBuilder.build();

				// In a new instance the service is not bound yet (binding starts in onStart), so
				// the autoplay decision waits for onServiceConnected.
				refreshTrackList();
			}
		}
		else
		{
			// The manager is still busy, for example from an earlier instance. The flags are
			// recomputed only on a fresh start and keep their restored values otherwise. playlist
			// stays null until the manager's broadcast arrives.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio319771_track_types,
						R.array.Audio319771_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio319771_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdController.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyColorTheme take the tint from the toolbar theme attribute.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		ProgressDialog gettingInfoDialog;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog =
						new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Dismissing by OK or by cancel clears the flag, so
								// onPrepareDialog and the next load no longer treat the dialog as
								// open.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG:
				gettingInfoDialog = new ProgressDialog(this);
				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							// Cancelling stops the fetch, clears the pending item, and removes the
							// dialog, so the next showDialog builds a fresh one. Nothing happens
							// if no task is running.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = gettingInfoDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When the share action is shown it always appears on the toolbar with its icon; otherwise
		// the item is removed from the menu.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. If showRefreshAction ran before
		// the menu existed, progressWhenReady was set, and the progress is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean valueChanged = false;
		int id = item.getItemId();

		switch (id)
		{
			case R.id.goto_current_track:
				// This item only shows a toast and is consumed.
				Toast.makeText(Audio319771.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				valueChanged = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so the list can return to it when the
				// expanded list arrives. Then the manager rebuilds the list and the refresh
				// spinner shows.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				valueChanged = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					valueChanged = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					valueChanged = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					valueChanged = true;
				}
				break;
			// Prefers the prepared service's title, ignoring the no-track text, and adds the uri
			// of a remote item. Otherwise it describes the current playlist item. An empty result
			// falls back to a label built from appLabelRes.
			case R.id.share:
			{
				String status = "";
				AudioItem audioItem;
				String trackTitle, trackUri;

				if ((audioService != null) && audioService.isPrepared())
				{
					trackTitle = audioService.getTrackTitle();

					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals((getString(R.string.no_track))))
					{
						status = getString(R.string.listening_to, trackTitle);
					}

					audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							trackUri = audioItem.uri;
							if (status.length() > 0)
							{
								// Worked case: title "Song" on a remote item gives the
								// listening_to text for "Song", then a space, then the item's uri.
								status += " ";
							}
							status += trackUri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Without a prepared service, the label comes from the local current item. An
					// index of -1 skips this and leads to the app-name fallback.
					status = buildTrackLabel(playlist.getCurrentItem());
				}

				if (status.length() == 0)
				{
					status = getString(R.string.listening_to,
							AppInfo.getAppName(this, appLabelRes));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(sendIntent);
				valueChanged = true;
				break;
			}
			case R.id.shuffle_mode_off:
				// The shuffle items leave valueChanged false, so they also reach the superclass.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				valueChanged = true;
				break;
			default:
				break;
		}

		return valueChanged || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving on every pause lets refreshTrackList scroll back to the same row after a restart.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// The dialog is refilled from the trackInfo fields only while it counts as
				// showing, such as when it is shown again after a restart.
				if (showingTrackInfo)
				{
					updateTrackInfoText();
					restoreTrackInfoScroll();
				}
				break;
			case GETTING_TRACK_INFO_DIALOG:
			{
				// Preparing this dialog is what starts the fetch. It uses pendingTrackItem, which
				// the context menu sets just before showDialog. A stream status goes through
				// showTrackInfo, which posts its UI work to mainHandler; tags arrive on the main thread.
				final AudioItem audioItem = pendingTrackItem;

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						// A stream uri equal to lastBadHtml skips the network fetch. The dialog
						// then gets an empty result, which shows just the title and description.
						if (hasNewBadHtml(audioItem.uri))
						{
							pendingTrackItem = audioItem;

							TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, audioItem);

							MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{audioItem.uri});
						}
						else
						{
							showTrackInfo(audioItem, LoadResult.empty());
						}
					}
					else
					{
						pendingTrackItem = audioItem;

						TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, audioItem);

						// Assets are opened from the app's assets. The playlist's media folder is
						// prefixed when set; for example, folder "sounds" and uri "a.mp3" open
						// "sounds/a.mp3".
						if (audioItem.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							trackInfoTask = assetTask;
							try
							{
								String mediaUri = audioItem.uri;
								String mediaFolder = playlist != null ? playlist.mediaFolder : null;
								String mediaPath;

								if (mediaFolder != null && !"".equals(mediaFolder))
								{
									mediaPath = mediaFolder + "/" + mediaUri;
								}
								else
								{
									mediaPath = mediaUri;
								}

								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(mediaPath)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (mainHandler != null)
								{
									mainHandler.post(new ShowTrackInfoTask(Audio319771.this, audioItem));
								}
							}
						}
						else
						{
							// Any other non-stream item goes to the HTTP task with its uri.
							HttpMetadataTask httpTask = new HttpMetadataTask(callback);
							trackInfoTask = httpTask;
							httpTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else if (mainHandler != null)
				{
					mainHandler.post(new TrackInfoFailedTask(this));
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The submenu entry matching the stored mode is checked each time the menu opens, so the
		// menu follows changes made with the on-screen indicators. For example, repeat ONE_TRACK
		// checks repeat_mode_single.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(checkedId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// The request code is the type passed by requestStoragePermission: 1 maps to
			// TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. The row comes from
			// pendingTrackIndex, which must still hold it here.
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared whatever the outcome, including codes handled by the
		// superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable list is refreshed on return. An EXPANDED status triggers a new
		// expand; a SAVED status triggers a load capped at one day.
		if (playlistExpandable)
		{
			AdController.resume();

			PlaylistStatus status = Audio319771_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY_IN_MILLISECONDS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag goes back to false in the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is stored only when non-null; onCreate reads a missing key as null, which means
		// no fetch was pending.
		if (pendingTrackItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise the
		// key is absent and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind starts once per start. The request flag prevents a second bind before the
		// connection callback arrives, and the bind intent carries the START action and player
		// type 0.
		if ((!serviceBound) && (!serviceBindRequested))
		{
			serviceBindRequested = true;
			Intent startIntent = new Intent("net.fentedor.marioringtonessupermp3.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered here and unregistered in onStop, so service and
		// manager broadcasts reach the screen only while it is started.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.fentedor.marioringtonessupermp3.broadcast.STATE_CHANGED");
			filter.addAction("net.fentedor.marioringtonessupermp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.fentedor.marioringtonessupermp3.broadcast.POSITION_CHANGED");
			filter.addAction("net.fentedor.marioringtonessupermp3.broadcast.TRACK_CHANGED");
			filter.addAction("net.fentedor.marioringtonessupermp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.fentedor.marioringtonessupermp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the bind completes audioService may be null, and then the bar is simply disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop, unless the manager is already saving or expanding
		// it.
		if (playlistExpandable && !Audio319771_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// A bind still on its way is released too, or its connection would leak.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped, so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int tint)
	{
		// A swatch of -1 leaves the controls' background alone. The tint still goes to
		// applyColorTheme, where -1 means take it from the theme.
		if (swatch != -1)
		{
			swatchColor = swatch;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(swatchColor);
			}
		}

		applyColorTheme(tint);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this screen's list, so playback
			// of another list never moves these controls.
			if (isPlayingCurrentPlaylist())
			{
				if ("net.fentedor.marioringtonessupermp3.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.STATE");
					intent.getIntExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);

					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

					switch (state)
					{
						// Preparing counts as playing for the buttons. It shows the service's
						// title and resets the bar and time to zero.
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}

						case Stopped:
						{
							// The bar is looked up again because onStop clears the field. A real
							// title is blanked; the no_track text stays.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}

						case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}

						// Only the blink starts here; the bar and time keep the paused position.
						case Paused:
						{
							updatePlayPauseButtons(false);
							if (blinkHandler != null)
							{
								blinkHandler.start();
							}
							break;
						}

						default:
							break;
					}

					// The rows are redrawn after every state change, so each row's playing marker
					// follows the service.
					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("net.fentedor.marioringtonessupermp3.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("net.fentedor.marioringtonessupermp3.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
				}
				else if ("net.fentedor.marioringtonessupermp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.NOW_PLAYING_TEXT");

					// Worked cases: non-empty text while the service is stopped and the label
					// still shows a real title becomes empty. Missing or empty text becomes the
					// no_track string. Any other text is shown as sent.
					if ((nowPlaying != null) && (nowPlaying.length() != 0))
					{
						if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
								(statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
					else
					{
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				}
				else if ("net.fentedor.marioringtonessupermp3.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to do
				}
				else if ("net.fentedor.marioringtonessupermp3.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.ERROR_MESSAGE");

					// An error message replaces the title; a broadcast without a message changes
					// nothing.
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("net.fentedor.marioringtonessupermp3.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before playlist is replaced. It is true when the service has no
				// list or holds one the same as the old local list, and only then is the service
				// handed the new list.
				boolean currentPlaylist = audioService != null &&
						(audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));
				// The modes are read before the swap and written onto the loaded list, so it keeps
				// the user's current shuffle and repeat.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio319771_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylist moves the service's current track onto the new list before the
					// adapter shows it.
					applyPlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again right away, with the modes just applied.
					savePlaylist();
					if (currentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
					updateSeekBar();
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlayerState() == AudioService.PlayerState.Paused))
					{
						// Transition from previously paused
						if (blinkHandler != null)
						{
							blinkHandler.start();
						}
					}
				}
			}
			else if ("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved list available, the list is built from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This works like PLAYLIST_LOADED but skips the save, since the expand request
				// asked the manager to save. It also hides the refresh spinner.
				boolean currentPlaylist = audioService != null &&
						(audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio319771_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (currentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only ERROR_EXPANDING needs handling here, to end the spinner; other statuses
					// are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

					switch (playlistStatus)
					{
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

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is not found, so the text is still saved and
		// restored.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time)
	{
		// Lazy lookup, like setTrackTitle. setTotalTime below works the same way for the total
		// time label.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	@SuppressLint("ApplySharedPref")
	private void saveListPosition()
	{
		if (playlistLayoutManager != null)
		{
			int position = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();

			// When no row is fully visible, NO_POSITION (-1) is stored as 0, so the restore scroll
			// never gets a negative index.
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, position);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * -1 means toolbarTint is derived from the toolbar theme attribute; any other value is used as
	 * given. inactiveTint is the theme's inactive variant and colors the shuffle and repeat
	 * indicators.
	 */
	private void applyColorTheme(int iconTint)
	{
		if (iconTint == -1)
		{
			int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeAttr != 0)
			{
				toolbarTint = ThemeUtils.getIconTint(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		}
		else
		{
			toolbarTint = iconTint;
		}

		// inactiveTint starts equal to toolbarTint and takes the theme's inactive variant only
		// when the toolbar theme attribute resolves. Without it both tints are the same.
		inactiveTint = toolbarTint;
		int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeAttr != 0)
		{
			inactiveTint = ThemeUtils.getInactiveTint(ThemeUtils.getThemedContext(this, toolbarThemeAttr), toolbarTint);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(toolbarTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarTint);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(toolbarTint);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			// The preferences take precedence. Because the default is OFF's name, an unset key
			// gives OFF. The fallback through playlist, then service, then OFF runs only when no
			// preferences object is returned.
			String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	@SuppressLint("ApplySharedPref")
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode goes to the service and to the local list, then to the icon and preferences. A
		// toast appears only for a non-empty message; menu paths pass null to stay silent.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			// Same rule as getRepeatMode: an unset key gives SEQUENTIAL.
			String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	@SuppressLint("ApplySharedPref")
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Choosing SHUFFLE reshuffles the local list at once; choosing SEQUENTIAL only changes
			// the mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getCurrentPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled on its own only when there is no local list or
				// equalsIgnoringTrackIndex reports them different. This avoids a second shuffle
				// when both refer to the same list.
				if ((playlist == null) || !servicePlaylist.equalsIgnoringTrackIndex(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// The rows are redrawn, so they show the new order at once.
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing is true and the service holds this list; otherwise play
		// shows. For example, a service playing another list shows the play button here.
		boolean currentPlaylist = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (currentPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (currentPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void loadPlaylist(long millis)
	{
		// The manager loads the saved file, taking millis as its maximum age. The answer comes
		// back as a PlaylistManagerReceiver broadcast.
		Intent playlistIntent = new Intent("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.action.LOAD", null,
				this, Audio319771_PlaylistManager.class);
		playlistIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
		startService(playlistIntent);
	}

	/**
	 * Gives the manager a new playlist carrying the path, modes and owner, with no tracks added
	 * here. The manager fills it from the four resource arrays and saves it to
	 * PLAYLIST_FILENAME afterwards.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio319771_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = MEDIA_FOLDER + "/" + PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The empty list is placed with the manager before the intent goes out, so it is there
		// when the manager handles EXPAND.
		Audio319771_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio319771_track_files);
		expandIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio319771_track_titles);
		expandIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio319771_track_descriptions);
		expandIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio319771_track_types);
		expandIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner is hidden again by the EXPANDED or ERROR_EXPANDING broadcast.
		showRefreshAction();
	}

	private void requestStoragePermission(int type, int trackIndex)
	{
		// These are stored first because the permission answer arrives later in
		// onRequestPermissionsResult, which reads pendingTrackIndex.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		// Check if we have write permission; from Android 10 the sound goes through the media store, which needs none
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; the permission is requested again once the user agrees
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The type becomes the request code, for example 2 for a
								// notification sound, so onRequestPermissionsResult knows which
								// sound to set.
								ActivityCompat.requestPermissions(Audio319771.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Permission is held or not needed, so the sound is set at once and the pending request is
			// finished. Types other than 1 to 3 do nothing.
			switch (type)
			{
				case 1:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and, for TYPE_RINGTONE, hasTelephony true. Each failure shows a toast. Only an item
	 * that passes starts SetRingtoneService, with the item, the media folder and the type.
	 */
	private void setRingtoneOfType(int trackIndex, int type)
	{
		// The external storage state is checked first, before the playlist and item checks.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;

				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.AUDIO_FOLDER", playlist.mediaFolder);
						intent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 write-settings was granted at install time, so true is returned.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) :
				true;
	}

	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						manageIntent.setData(Uri.parse("package:net.fentedor.marioringtonessupermp3"));
						// The result returns to onActivityResult with code 50, which resumes the
						// flow only if the permission was granted.
						startActivityForResult(manageIntent, 50);
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message,
					DialogInterface.OnClickListener onClickListener,
					DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener serves both buttons; it tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	private String getTypeName(int type)
	{
		String typeName;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				// Callers in this class pass only the three RingtoneManager types, all handled
				// above.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// Having no TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, as on a device
		// without a phone radio, gives false.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private String buildTrackLabel(AudioItem item)
	{
		String title;

		if (item != null)
		{
			title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;

				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				// Worked case: title "Song", artist "A", no album and year "1999" give "Song (A,
				// 1999)". With only an album the result is "Song (album)". With none of the three,
				// the title stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
			}
			else
			{
				// Without a title the uri stands in for it; with neither, the text is empty. A
				// null item also gives empty text, always inside the listening_to format.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					title = item.uri;
				}
				else
				{
					title = "";
				}
			}
		}
		else
		{
			title = "";
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the full toolbar tint. Other modes use the
	 * shuffle icon with inactiveTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			// OFF uses the plain repeat icon with the inactive tint. ONE_TRACK uses the repeat-one
			// icon, and ALL_TRACKS the plain icon, both with the full toolbar tint.
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The local index is set before the service gets the list, so the list it receives
			// already points at the chosen row.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
		// The item comes from the adapter. Without an adapter, an item or a service, nothing
		// plays.
		AudioItem mediaItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;

		if (mediaItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startTrackIndex = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Clearing the view makes updateSeekBar fetch the service's title again for the
				// new track.
				trackTitleView = null;
				// If the binding was lost, the play intent doubles as a new bind; otherwise the
				// bar is updated for the new track.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("net.fentedor.marioringtonessupermp3.Audio319771.PlaylistManager.action.SAVE", null,
				this, Audio319771_PlaylistManager.class);
		savePlaylistIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The list is placed with the manager before SAVE is sent, so the manager saves this
		// screen's current instance.
		Audio319771_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void refreshTrackList()
	{
		if (playlistView != null)
		{
			// The adapter is created on the first call and pointed at the new list on later ones,
			// so scroll state and listeners stay attached.
			if (playlistView.getAdapter() == null)
			{
				playlistView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio319771));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				int position = preferences.getInt(LIST_INDEX_KEY, 0);

				if (playlistLayoutManager != null)
				{
					// The first row that was fully visible at the last pause is brought back.
					playlistLayoutManager.scrollToPosition(position);
				}
			}

			if (needsInitialLoad && (playlist != null) && (audioService != null))
			{
				boolean currentPlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());

				// Autoplay is decided here when the service is already bound on a fresh start. A
				// stopped service plays track 0, and so does one paused on another list. A service
				// paused on this list or playing anything is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
				{
					playTrack(0);
				}
				needsInitialLoad = false;
			}
		}
	}

	private void applyPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getCurrentPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.clearIndexCache();
				// If the service's list matches the old local list, no track is remapped. If it
				// neither matches nor is the same as the new list, the method returns and the
				// service keeps its list.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int newPlaylistTrackIndex = -1;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the item
					// the service is playing.
					boolean hasTrack = index != -1
							&& AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem());

					if (hasTrack)
					{
						newPlaylistTrackIndex = index;
					}
					else
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							// If that fails, the item is looked up in the new list by contents,
							// then by uri. When both lookups miss, the new list's index stays as
							// it was.
							int itemIndex = newPlaylist.indexOf(audioItem);	// Contents equality

							if (itemIndex != -1)
							{
								newPlaylistTrackIndex = itemIndex;
							}
							else
							{
								index = newPlaylist.indexOfUri(audioItem.uri);	// Name equality
								if (index != -1)
								{
									newPlaylistTrackIndex = index;
								}
							}
						}
					}

					if (newPlaylist.isValidIndex(newPlaylistTrackIndex))
					{
						newPlaylist.setCurrentIndex(newPlaylistTrackIndex);
					}
				}
				// The new list takes over the service's player state, so the rows show the right
				// marker.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startTrackIndex = 0;
		}
	}

	private void fillTrackInfo(AudioItem item, LoadResult result)
	{
		// Only a real result, not the shared empty instance, adds stream details.
		if (result != null && result != LoadResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			if (result.getStreamTitle().length() > 0)
			{
				// The stream title is placed two line breaks below the item title; with no stream
				// title, the item title stands alone.
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// The status block has five lines: online or offline (a streamStatus of 0 reads
			// offline, any other value online), current and unique listeners, peak, maximum, and
			// bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(result.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always blank on this path, so their dialog sections stay
		// hidden; the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Fills the info dialog from the trackInfo* fields. Each optional section (heading, divider
	 * line, text) is shown only for a non-empty value. Otherwise it is set to GONE, so no empty
	 * rows remain. Called once the fields are set, as the dialog is not prepared again each time.
	 */
	void updateTrackInfoText()
	{
		if (trackInfoView != null)
		{
			View view;
			TextView textView;

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				// An empty title still shows the placeholder text, while the other sections are
				// hidden when empty.
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
				{
					textView.setText(trackInfoTitle);
				}
				else
				{
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			view = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Restores the scroll position once the dialog has been laid out.
	 */
	void restoreTrackInfoScroll()
	{
		if (trackInfoView != null)
		{
			final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				scroll.post(new Runnable()
				{
					@Override
					public final void run()
					{
						scroll.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
	}

	void clearPendingState()
	{
		// Clears the same two fields as showTrackInfo, without touching any dialog.
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		// Both fields are cleared at once on the caller's thread, so a save before the posted work
		// runs stores no stale pending item.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed, not just dismissed, so a later showDialog
					// builds it fresh.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					fillTrackInfo(item, result);
					// A new info dialog always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					updateTrackInfoText();
					restoreTrackInfoScroll();
					showDialog(TRACK_INFO_DIALOG);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (statusToast == null)
			{
				// The toast is created once with empty text and then re-texted on each call.
				statusToast = Toast.makeText(Audio319771.this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private boolean hasNewBadHtml(String uri)
	{
		// True for a non-null uri that differs from lastBadHtml; a null uri gives false.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only with a bound service whose list isSameAs this one. Player state is not
		// checked, so a paused or stopped service on this list also counts.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getCurrentPlaylist());
	}

	private void showRefreshAction()
	{
		// With the menu built, the action view expands now; otherwise the request is kept in
		// progressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The pending request is cleared even without a menu, so a later menu build does not start
		// the spinner.
		progressWhenReady = false;
	}

	private void updateSeekBar()
	{
		// The bar is looked up on every call, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service holds this list, so dragging never seeks
			// another list's track.
			boolean enabled = (audioService != null) && isPlayingCurrentPlaylist();

			seekBar.setEnabled(enabled);

			if (enabled)
			{
				// A prepared player sets max to its duration and shows position and total; a
				// duration of -1 shows 0:00. While playing, the once-a-second refresh starts.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int playerPosition = audioService.getCurrentPosition();

					if (playerPosition != -1)
					{
						seekBar.setProgress(playerPosition);
						setCurrentTime(TimeFormatter.formatTime(playerPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.formatTime(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only on this list. The time label
						// follows the thumb in either case.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The buttons follow whether the service is actually playing at this moment.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Runs off the main thread over every playlist item and brings the cache records in line with
	 * storage and playback. It returns whether anything changed, and onPostExecute redraws the
	 * rows only then. The loop checks isCancelled on each step, so the cancel in onStop ends it
	 * early.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		Audio319771 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean isWifiAvailable = ConnectivityUtil.isWifiAvailable();
				boolean autoDownloadAllowed = ConnectivityUtil.isAutoDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
					// If the service is not on this list, an empty item stands in for the current
					// item, so no row counts as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for (int index = 0; (index < itemCount) && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrackAs(currentItem);

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem item = activity.audioCacheService.getItem(uri);
								if (item.downloaded)
								{
									// The cached copy is gone or unusable
									if (!isWifiAvailable || activity.audioCacheService == null || uri == null || uri.length() <= 0 ||
											!new File(activity.audioCacheService.getItemPath(uri)).exists())
									{
										activity.audioCacheService.setItemDownloaded(uri, false);

										updated = true;
									}
								}

								CacheItem.CacheState state = item.state;

								// QUEUED downloads are started only when auto download
								// is allowed.
								if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING record for anything other than the
									// current item of this list becomes STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

										updated = true;
									}
								}
							}
							// The current item gets STREAMING or PLAYING while the service plays,
							// depending on isStreaming, or PAUSED while paused; a stopped service
							// leaves it as is.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);

										updated = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

										updated = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded-file check runs; no statuses change.
					int itemCount = activity.playlist.size();
					for (int index = 0; (index < itemCount) && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem item = activity.audioCacheService.getItem(uri);

								if (item.downloaded)
								{
									if (!isWifiAvailable || activity.audioCacheService == null || uri == null || uri.length() <= 0 ||
											!new File(activity.audioCacheService.getItemPath(uri)).exists())
									{
										activity.audioCacheService.setItemDownloaded(uri, false);

										updated = true;
									}
								}
							}
						}
					}
				}
			}

			// The result is boxed as a Boolean so onPostExecute can unbox it.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean updated = (Boolean)o;

			// A cancelled task leaves the rows alone.
			if (!isCancelled())
			{
				if (updated && (activity.playlistView != null))
				{
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
