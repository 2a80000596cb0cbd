/*
 * Runs a music-player screen. It shows a playlist built from resource arrays in a RecyclerView,
 * controls playback through a bound AudioService, and offers per-track actions: setting a
 * ringtone, notification or alarm sound, sharing, track info, and cache downloads. onCreate either
 * builds the playlist directly or, when the tracks need expanding, asks
 * Audio319778_PlaylistManager to load or expand it and then waits for that service's broadcasts.
 * onStart binds the playback service and registers three receivers, and onStop undoes both; those
 * receivers and a one-second progress runnable keep the seek bar, time labels, title and
 * play/pause buttons in step with the service. Shuffle and repeat modes live in a shared
 * preferences file, while track-info and refresh-progress state go into the saved instance state
 * and are read back in onCreate.
 */
package net.fentedor.marioringtonessupermp3;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import net.fentedor.marioringtonessupermp3.AudioService.PlayerState;
import net.fentedor.marioringtonessupermp3.CacheItem.CacheState;
import net.fentedor.marioringtonessupermp3.Playlist.PlaylistSource;
import net.fentedor.marioringtonessupermp3.Playlist.RepeatMode;
import net.fentedor.marioringtonessupermp3.Playlist.ShuffleMode;

/**
 * Deprecated dialog, drawable and progress-dialog calls are used throughout, hence the suppressed
 * warnings. The activity is its own click listener for the transport buttons. It is also the
 * track-click and context-menu listener that PlaylistAdapter rows call back into.
 */
@SuppressWarnings("deprecation")
public class Audio319778 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
        /**
         * -1 means the app label resource is not read yet; onCreate reads it.
         */
        int appLabelRes = -1;
    /**
     * Holds the context-menu group of a set-sound request that is waiting on a permission step: 1
     * ringtone, 2 notification, 3 alarm. It is -1 when nothing is pending. The same value is
     * passed to the system as the runtime-permission request code, so onRequestPermissionsResult
     * gets it back as requestCode.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track behind the pending set-sound request, or -1. onActivityResult
     * only continues the permission flow when both this field and pendingRequestCode are not -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text handed to setTitleText, kept even when the title view is not found yet. It is
     * saved and restored across recreation, and compared with the no_track string before the title
     * is blanked on stop.
     */
    private String statusText;
    /**
     * Active and inactive tints start out equal. They are replaced by applyToolbarColors, which
     * onCreate calls with -1 and onToolbarSwatchReady calls again with the swatch tint.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Swatch colour last painted onto the music_controls background.
     */
    private int toolbarColor;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is set when bindService is
     * called. onStart only binds when both are false, which prevents a second bind while one is
     * connected or in flight. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    /**
     * These flags gate which context-menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True only for a creation without saved state. The first of refreshList or onServiceConnected
     * that has both the playlist and the service decides whether to autoplay track 0, then clears
     * this flag.
     */
    private boolean initialLoad;

    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand
     * the refresh item once it is built. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog (id 2) is open. It is restored so onPrepareDialog refills
     * the re-created dialog, and cleared by the dialog's OK button or by cancel.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog. It is read from the live ScrollView in
     * onSaveInstanceState and reapplied by refreshTrackInfoDialog; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. showTrackInfo fills them, onCreate
     * restores them from saved state, and refreshTrackInfoViews copies them into the views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * hasNewBadHtml compares a stream uri against this value. A live stream whose uri equals it is
     * shown with an empty result instead of being fetched. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * Background fetch currently running for dialog 3. It is cancelled with interruption when the
     * progress dialog is cancelled and in onDestroy, and cleared by showTrackInfo and
     * resetTrackInfo.
     */
    MetadataTask metadataTask;
    /**
     * Item whose info is requested. onContextItemSelected sets it before showDialog(3), and
     * onPrepareDialog reads it to start the fetch. It is saved while non-null, so after recreation
     * the restored progress dialog fetches again.
     */
    AudioItem pendingItem;
    /**
     * Content view of dialog 2. It is null until onCreateDialog(2) inflates it, and every method
     * that fills or reads it checks for null first.
     */
    private View trackInfoView;

	/**
	 * Decided in onCreate by Playlist.hasExpandableTracks. When true, the playlist comes from
	 * Audio319778_PlaylistManager, and onRestart and onStop reload or save it through that
	 * service.
	 */
	private boolean playlistExpandable;

	private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it.
     */
    private static NavigationChecker navigationChecker = new NavigationChecker();

    private TextView titleView;
    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode toggles replace the shown text instead of
     * queueing a toast per tap.
     */
    private Toast toast = null;
    /**
     * The refresh menu item whose expanded action view serves as the busy indicator while the
     * playlist expands. It is null when the menu is not built yet or the item was removed.
     */
    private MenuItem refreshItem;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Taken from the binder's service reference in onServiceConnected and set to null in
     * onDestroy. Every use checks for null because clicks and broadcasts can arrive before the
     * bind completes.
     */
    private AudioService audioService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheStore cacheStore;

	/**
	 * Assigned in onCreate. Several handlers call getAdapter on it without a null check, so they
	 * rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cache sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Set by cacheConnection. Where it is null, the download and delete actions fall back to
     * starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;

    /**
     * Phase of the time-label blink, flipped on every blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it, such as the
     * track-info display, run on the main thread.
     */
    private final Handler handler = new Handler();

/**
 * Builds the share or now-playing line as the title, then a parenthesised list of album, artist
 * and year (only the non-empty ones), then the uri for remote items. For example, title "Song",
 * album "Hits", no artist and year "1999" gives "Song (Hits, 1999)". A track without a title uses
 * its uri alone, and a null item leaves the argument empty. The result is always passed through
 * the listening_to format string.
 */
private String buildNowPlayingText(AudioItem item)
{
	String title = "";
	if (item != null)
	{
		if (item.title != null && item.title.length() > 0)
		{
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			title = item.title;
			// The parentheses are added only if at least one of the three fields is present, so a
			// bare title gets no empty "()".
			if (hasAlbum || hasArtist || hasYear)
			{
				title += " (";
				if (hasAlbum)
				{
					title += album;
					if (hasArtist)
					{
						title += ", " + artist;
					}
					if (hasYear)
					{
						title += ", " + year;
					}
				}
				else if (hasArtist)
				{
					title += artist;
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
			// For a remote item the uri follows the title after a space, so the shared text
			// carries the stream address.
			if (item.isRemote())
			{
				if (title.length() > 0)
				{
					title += " ";
				}
				title += item.uri;
			}
		}
		else if (item.uri != null && item.uri.length() > 0)
		{
			title = item.uri;
		}
	}
	return getString(R.string.listening_to, title);
}

/**
 * Second step of the set-sound flow, after write-settings access is confirmed. It records the
 * request, then either dispatches at once (storage access already granted, or Android 10 and
 * later), shows a rationale dialog, or asks the system directly. A system answer comes back
 * through onRequestPermissionsResult with requestCode.
 */
private void requestStoragePermissionFor(int requestCode, int trackIndex)
{
	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;
	// From Android 10 SetRingtoneService writes through the media store, which needs no storage
	// permission; the system no longer grants it to this target SDK there.
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q || android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
	{
		// Codes match the context-menu groups: 1 ringtone, 2 notification sound, 3 alarm. Any
		// other code dispatches nothing but still clears the pending fields.
		switch (requestCode)
		{
		case 1:
			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		// Cleared after dispatch, so a later onActivityResult cannot start the same request a
		// second time.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	else
	{
		// The rationale dialog is shown only when the system says the user declined before. OK
		// then asks for the permission, and Cancel, the negative button or dismissal drops the
		// pending request.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses pendingRequestCode rather than the method argument. The two are
							// equal unless another request overwrote the field while the dialog
							// was open.
							ActivityCompat.requestPermissions(Audio319778.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
	}
}

/**
 * Reports telephony unless TelephonyManager says the phone type is NONE. A missing
 * TelephonyManager counts as telephony being present.
 */
private boolean hasTelephony()
{
    boolean telephonySupported = true;

    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null)
    {
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            telephonySupported = false;
        }
    }

    return telephonySupported;
}

/**
 * Before Android M there is no separate write-settings grant, so the method returns true. From M
 * on it asks Settings.System.canWrite.
 */
private boolean canWriteSettings()
{
    boolean hasPermission = true;

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
    {
        hasPermission = Settings.System.canWrite(this);
    }

    return hasPermission;
}

/**
 * First step of the set-sound flow when system settings cannot be written. OK opens the system
 * write-settings screen for this package with request code 50, and onActivityResult picks the flow
 * up from there. Any other outcome clears the pending request.
 */
private void requestWriteSettings(int requestCode, int trackIndex)
{
	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;
	showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent;
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.fentedor.marioringtonessupermp3"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
}

/**
 * The same listener serves both buttons and tells them apart by the which argument. Back or an
 * outside tap goes to the cancel listener instead.
 */
private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
{
	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
}

/**
 * statusText is stored even when no title view exists yet, so it can still be saved and restored.
 * The view lookup is cached; onStop and playTrack set titleView to null so the next call looks it
 * up again.
 */
private void setTitleText(String statusText)
{
	Audio319778.this.statusText = statusText;
	if (titleView == null)
	{
		titleView = (TextView)Audio319778.this.findViewById(R.id.track_title);
	}
	if (titleView != null)
	{
		titleView.setText(statusText);
	}
}

/**
 * Caches the current-time label on first use and does nothing if the layout has no such view.
 */
private void setCurrentTimeText(String time)
{
	if (currentTimeView == null)
    {
        currentTimeView = (TextView)Audio319778.this.findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
	{
        currentTimeView.setText(time);
    }
}

/**
 * Same lazy lookup as setCurrentTimeText, for the total-time label.
 */
private void setTotalTimeText(String time)
{
	if (totalTimeView == null)
    {
        totalTimeView = (TextView)Audio319778.this.findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
        totalTimeView.setText(time);
	}
}

@Override
protected String getActivityTitleForAnalytics()
{
    return getString(R.string.Audio319778_activity_title);
}

/**
 * Lower-cases the activity type, giving "audio_event".
 */
private static String getEventName()
{
	return "Audio".toLowerCase() + "_event";
}

/**
 * Parent class names come from the activity_000_classes string-array resource.
 */
@Override
public String[] getParentClassNamesArray()
{
    return getResources().getStringArray(R.array.activity_000_classes);
}
@Override
protected String getActivityTypeForAnalytics()
{
    return "Audio";
}
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared navigationChecker, passing this activity and the literal "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.canReachParent(this, "material");
    }

    /**
     * Called with the fetch result (possibly empty) for the item named in dialog 3. The pending
     * fields are cleared at once, so a finished request is not saved and restarted after
     * recreation. The view and dialog work is posted to the handler. With a result, the title gets
     * the stream title after a blank line, and the stream section lists status, current and unique
     * listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
{
	pendingItem = null;
	metadataTask = null;
	if (handler != null)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Dismisses and forgets the progress dialog before the info dialog is shown.
				removeDialog(3);
				String newline = System.getProperty("line.separator");
				// A null or empty result leaves the stream section blank, which
				// refreshTrackInfoViews then hides.
				if (result != null && result != LoadResult.empty())
				{
					if (result.getStreamTitle().length() > 0)
					{
						trackInfoTitle =
							item.title + newline +
							newline +
							result.getStreamTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// streamStatus is treated as a flag: any non-zero value reads as online, zero
					// as offline.
					trackInfoShoutcast =
						(result.streamStatus != 0 ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) + newline +
						getString(R.string.metadata_current_listeners, result.currentListeners,
							result.uniqueListeners) + newline +
						getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
						getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
						getString(R.string.metadata_bitrate, result.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are always blanked here, so refreshTrackInfoViews hides those
				// sections. Resetting trackInfoScrollY starts a new dialog at the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// The views are filled before showDialog, because dialog 2 may already exist and
				// only onPrepareDialog would refill it otherwise.
				refreshTrackInfoViews();
				refreshTrackInfoDialog();
				showDialog(2);
				hasNewBadHtml(item.uri);
			}
		});
	}
}

/**
 * Clears the pending track-info request, as showTrackInfo does first, so that a finished fetch is
 * not saved and started again after recreation.
 */
void resetTrackInfo()
{
	pendingItem = null;
	metadataTask = null;
}

/**
 * Builds the two managed dialogs: 3 is an indeterminate progress dialog shown while track info
 * loads, and 2 is the track-info view. Other ids go to the superclass.
 */
@Override
protected Dialog onCreateDialog(int id)
{
	Dialog dialog;
	switch (id)
	{
	case 3:
		android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(android.content.DialogInterface dialog)
			{
				// Cancelling the progress dialog stops the fetch with interruption, clears the
				// request so it is not saved, and removes the dialog so a later showDialog(3)
				// builds a new one.
				if (metadataTask != null)
				{
					metadataTask.cancel(true);
					metadataTask = null;
					pendingItem = null;
					Audio319778.this.removeDialog(3);
				}
			}
		});
		dialog = progressDialog;
		break;
	case 2:
		LayoutInflater inflater = LayoutInflater.from(this);
		// The inflated view is kept in trackInfoView, which refreshTrackInfoViews,
		// refreshTrackInfoDialog and onSaveInstanceState read.
		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(android.content.DialogInterface dialog, int which)
				{
					// Both OK and cancel clear showingTrackInfo, so a closed dialog is not
					// reopened after recreation.
					Audio319778.this.showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(android.content.DialogInterface dialog)
				{
					Audio319778.this.showingTrackInfo = false;
				}
			}).create();
		break;
	default:
		dialog = super.onCreateDialog(id);
		break;
	}
	return dialog;
}

/**
 * Fills dialog 2 from the trackInfo* fields. Called once the fields are set, since a dialog
 * shown again is not always prepared again.
 */
void refreshTrackInfoViews()
{
	if (trackInfoView != null)
	{
		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleText != null)
		{
			// An empty or null title shows track_has_no_title instead of a blank first section.
			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
			{
				titleText.setText(trackInfoTitle);
			}
			else
			{
				titleText.setText(getString(R.string.track_has_no_title));
			}
		}
		// Artist, album, year, stream and description sections all follow one pattern: heading,
		// divider line and text are shown together when the field is non-empty and hidden together
		// otherwise. A view missing from the layout is skipped.
		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null)
			{
				artistText.setText(trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}
		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		{
			if (albumHeading != null)
			{
				albumHeading.setVisibility(View.VISIBLE);
			}
			if (albumLine != null)
			{
				albumLine.setVisibility(View.VISIBLE);
			}
			if (albumText != null)
			{
				albumText.setText(trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (albumHeading != null)
			{
				albumHeading.setVisibility(View.GONE);
			}
			if (albumLine != null)
			{
				albumLine.setVisibility(View.GONE);
			}
			if (albumText != null)
			{
				albumText.setVisibility(View.GONE);
			}
		}
		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0)
		{
			if (yearHeading != null)
			{
				yearHeading.setVisibility(View.VISIBLE);
			}
			if (yearLine != null)
			{
				yearLine.setVisibility(View.VISIBLE);
			}
			if (yearText != null)
			{
				yearText.setText(trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
			}
		else
		{
			if (yearHeading != null)
			{
				yearHeading.setVisibility(View.GONE);
			}
			if (yearLine != null)
			{
				yearLine.setVisibility(View.GONE);
			}
			if (yearText != null)
			{
				yearText.setVisibility(View.GONE);
			}
		}
		// The stream section holds the multi-line listener summary from showTrackInfo. It is an
		// empty string for non-stream items or failed fetches, which hides it.
		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		{
			if (shoutcastHeading != null)
			{
				shoutcastHeading.setVisibility(View.VISIBLE);
			}
			if (shoutcastLine != null)
			{
				shoutcastLine.setVisibility(View.VISIBLE);
			}
			if (shoutcastText != null)
			{
				shoutcastText.setText(trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
			}
		else
		{
			if (shoutcastHeading != null)
			{
				shoutcastHeading.setVisibility(View.GONE);
			}
			if (shoutcastLine != null)
			{
				shoutcastLine.setVisibility(View.GONE);
			}
			if (shoutcastText != null)
			{
				shoutcastText.setVisibility(View.GONE);
			}
		}
		// The description comes straight from the item, so it can show even when the stream fetch
		// returned nothing.
		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
		{
			if (descriptionHeading != null)
			{
				descriptionHeading.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null)
			{
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (descriptionText != null)
			{
				descriptionText.setText(trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (descriptionHeading != null)
			{
				descriptionHeading.setVisibility(View.GONE);
			}
			if (descriptionLine != null)
			{
				descriptionLine.setVisibility(View.GONE);
			}
			if (descriptionText != null)
			{
				descriptionText.setVisibility(View.GONE);
			}
		}
	}
}

/**
 * Restores the saved scroll offset of dialog 2.
 */
void refreshTrackInfoDialog()
{
	if (trackInfoView != null)
	{
		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null)
		{
			// The scroll is posted so it runs after layout. Before layout the content has no
			// height, and the scroll would stop short.
			scrollView.post(new Runnable()
			{
				@Override
				public void run()
				{
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}
}

/**
 * Dialog 3 is where the track-info fetch actually starts, so it runs every time the progress
 * dialog is shown, including when it is shown again after recreation with pendingItem restored
 * from saved state. Dialog 2 only fills in views, through refreshTrackInfoViews.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
	super.onPrepareDialog(id, dialog);
	if (id == 2)
	{
		if (showingTrackInfo)
		{
			refreshTrackInfoViews();
			refreshTrackInfoDialog();
		}
	}
	else if (id == 3)
	{
		final AudioItem item = pendingItem;
		if (item != null)
		{
			// Live streams go to MetadataFetchTask with the stream uri. A uri equal to
			// lastBadHtml, or a null uri, skips the network and shows an empty result straight
			// away.
			if (item.type.isLiveStream())
			{
				if (hasNewBadHtml(item.uri))
				{
					pendingItem = item;
					final MetadataFetchTask.LoadCallback task = new Audio319778_TrackInfoLoadCallback(this, item);
					metadataTask = new MetadataFetchTask(task);
					metadataTask.execute(item.uri);
				}
				else
				{
					showTrackInfo(item, LoadResult.empty());
				}
			}
			else
			{
				pendingItem = item;
				final TrackInfoCallback task = new Audio319778_TrackInfoReadyCallback(this, item);
				// Bundled assets are opened from the APK and read locally. With mediaFolder
				// "audio" and uri "song.mp3", the path opened is "audio/song.mp3"; with no folder
				// the uri is used as is.
				if (item.isAsset())
				{
					metadataTask = new AssetMetadataTask(task);
					try
					{
						String assetPath = item.uri;
						String folder = playlist != null ? playlist.mediaFolder : null;
						if (folder != null && !("".equals(folder)))
						{
							assetPath = folder + "/" + assetPath;
						}
						metadataTask.execute(getAssets().openFd(assetPath));
					}
					catch (IOException e)
					{
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio319778_ShowTrackInfoTask(this, item));
						}
					}
				}
				else
				{
					// Any other non-live item goes to HttpMetadataTask with its uri.
					metadataTask = new HttpMetadataTask(task);
					metadataTask.execute(item.uri);
				}
			}
		}
		else if (handler != null)
		{
			handler.post(new Audio319778_TrackInfoFailedTask(this));
		}
	}
}

/**
 * True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
 * non-null uri passes.
 */
private boolean hasNewBadHtml(String uri)
{
	return uri != null && !uri.equals(lastBadHtml);
}

/**
 * Returns true for items handled here and otherwise defers to the superclass. The shuffle items
 * leave handled false, so they are also passed on to the superclass after the mode changes.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	boolean handled = false;
	switch (item.getItemId())
	{
	// This screen never jumps to a current track; the item only shows the no_current_track toast.
	case R.id.goto_current_track:
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		handled = true;
		break;
	case R.id.stop:
		if (audioService != null)
		{
			// Stop goes to the service as a start intent carrying its stop action, not as a direct
			// call.
			startService(new Intent(audioService.getStopAction(), null, Audio319778.this, audioService.getClass()));
		}
		handled = true;
		break;
	case R.id.refresh:
		// Refresh first stores the scroll position, then rebuilds the playlist from resources
		// through the manager, which also shows the busy indicator.
		savePosition();
		expandPlaylist();
		getEventName();
		getActivityTitleForAnalytics();
        handled = true;
        break;
	case R.id.shuffle_mode_off:
		setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
		break;
	case R.id.shuffle_mode_on:
		setPlaylistMode(ShuffleMode.SHUFFLE, null);
		break;
	case R.id.repeat_mode_off:
		// Repeat items are handled only while a playlist exists; without one they fall through to
		// the superclass.
		if (playlist != null)
		{
			setRepeatMode(RepeatMode.OFF, null);
			handled = true;
		}
		break;
	case R.id.repeat_mode_all:
		if (playlist != null)
		{
			setRepeatMode(RepeatMode.ALL_TRACKS, null);
			handled = true;
		}
		break;
	case R.id.repeat_mode_single:
		if (playlist != null)
        {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
        }
        break;
	case R.id.share:
        // If the service has a prepared track, the text uses its title, unless that title is empty
        // or is the no_track placeholder, and appends the uri for remote items. Otherwise it falls
        // back to the playlist's current item. If both give nothing, the app name is shared, e.g.
        // the listening_to string with the app's label.
        String shareText = "";
        if (audioService != null && audioService.isPrepared())
        {
            String title = audioService.getTrackTitle();
            if (title != null)
            {
                if (title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, title);
                }
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote())
            {
                if (shareText.length() > 0)
                {
                    shareText += " ";
					}
                shareText += audioItem.uri;
            }
        }
        else
        {
            if (playlist != null)
            {
                if (playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
        }
        if (shareText.length() == 0)
        {
            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
        }
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(intent);
        handled = true;
		break;
	default:
		break;
	}
	return handled || super.onOptionsItemSelected(item);
}

/**
 * Expands the refresh item's action view as a busy indicator. If the menu does not exist yet,
 * progressPending is set and onCreateOptionsMenu expands it later.
 */
private void showRefreshAction()
{
	if (refreshItem != null)
	{
		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		progressPending = false;
	}
	else
	{
		progressPending = true;
	}
}

/**
 * Collapses the indicator if present and always clears progressPending, so a rebuilt menu does not
 * show it again.
 */
private void hideRefreshAction()
{
	if (refreshItem != null)
	{
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	}
	progressPending = false;
}

/**
 * Inflates the list menu and applies the share and refresh rules before handing the menu to the
 * superclass overload that takes the inflater.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled)
    {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null)
        {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    }
    else
    {
        menu.removeItem(R.id.share);
    }
	// The refresh item stays only while needRefreshAction is set; otherwise refreshItem is null and
	// show or hide only change the flag.
	if (needRefreshAction)
	{
		refreshItem = menu.findItem(R.id.refresh);
		if (progressPending)
		{
			showRefreshAction();
		}
	}
	else
	{
		refreshItem = null;
		menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(inflater, menu, false);
}

/**
 * Ticks the submenu entry matching the stored modes each time the menu opens. Any shuffle mode
 * other than SEQUENTIAL ticks "on", and an unknown repeat mode ticks "off".
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
        SubMenu subMenu = menuItem.getSubMenu();
        if (subMenu != null)
        {
            ShuffleMode mode = getPlaylistMode();
            int itemId;
            switch (mode)
            {
                case SEQUENTIAL:
                    itemId = R.id.shuffle_mode_off;
                    break;
                case SHUFFLE:
                default:
                    itemId = R.id.shuffle_mode_on;
                    break;
            }
            MenuItem modeItem = subMenu.findItem(itemId);
            if (modeItem != null)
            {
                modeItem.setChecked(true);
            }
        }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
        SubMenu subMenu = menuItem.getSubMenu();
        if (subMenu != null)
        {
            RepeatMode mode = getRepeatMode();
            int itemId;
            switch (mode)
            {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
            }
            MenuItem modeItem = subMenu.findItem(itemId);
            if (modeItem != null)
            {
                modeItem.setChecked(true);
            }
        }
    }

    return super.onPrepareOptionsMenu(menu);
}

@Override
public void onBackPressed()
{
    super.onBackPressed();
}

/**
 * Context items are added with the group as the action and the item id as the playlist index (see
 * onCreateTrackContextMenu). An id of -1, or a group not listed here, goes to the superclass.
 * Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 manage downloads, 14 and 15 play, 16
 * to 18 pause, stop or rewind the current track, and 19 deletes the cached file.
 */
@Override
public boolean onContextItemSelected(MenuItem item)
{
    boolean handled = true;
    int index = item.getItemId();
    if (index != -1)
    {
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // Write-settings access is checked before storage permission. Both steps carry
                    // the group and the track index through pendingRequestCode and
                    // pendingTrackIndex, so those fields must not be cleared between the two
                    // steps.
                    if (canWriteSettings())
                    {
                        requestStoragePermissionFor(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionFor(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionFor(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // pendingItem to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items can be downloaded. Groups 11 and 12 differ
                    // only in the autoplay value: true here, both as the direct call's last
                    // argument and as the intent's AUTOPLAY extra.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", true);
                            startService(intent);
                        }
						getEventName();
						getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
            case 15:
                playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current index. Autoplay is switched off first, so the service does not move
                // on by itself.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio319778.this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio319778.this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean stateChanged = false;
                    // For the current track the service seeks to 0 and the saved progress is
                    // reset. For any other row only the saved progress is reset, which needs the
                    // bound cache service. Rows are redrawn only when something changed.
                    if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        stateChanged = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            stateChanged = true;
                        }
                    }
                    if (stateChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
				break;
			case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Deletion uses the bound cache service when there is one, otherwise it
                        // starts AudioCacheService with a DELETE intent for the item's uri.
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
    }
    else
    {
        handled = super.onContextItemSelected(item);
    }

    return handled;
}

/**
 * Handles the transport buttons and mode indicators that onCreate wires to this listener. A null
 * view is ignored.
 */
@Override
public void onClick(View v)
{
    if (v != null)
    {
        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play hands the local playlist to the service and starts it at the playlist's
                    // current index, which may be -1 when none is selected, or 0 if there is no
                    // playlist. Nothing happens until the service is bound.
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.fentedor.marioringtonessupermp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service is on this playlist, the service steps the track. Otherwise
                // only the local selection moves and the rows are redrawn, with no playback
                // started.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF.
                RepeatMode mode = getRepeatMode();
                switch (mode)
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
                }
                break;
        }
    }
}

/**
 * Writes the first fully visible row to the activity's own preferences, using 0 when no row is
 * fully visible, for refreshList to scroll back to. With a playlist it also stores the player
 * state name and the current track index, which may be -1. commit writes synchronously.
 */
private void savePosition()
{
    if (layoutManager != null)
    {
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
}

/**
 * Position is saved on every pause, so it survives whatever follows.
 */
@Override
protected void onPause()
{
	super.onPause();
	savePosition();
	retainingInstance = false;
}

/**
 * Coming back from the stopped state with an expandable playlist resumes ads and refreshes the
 * list from the manager's state. EXPANDED re-expands from resources, SAVED reloads the saved file
 * if it is at most 86,400,000 ms (24 hours) old, and any other status leaves the list as it is.
 */
@Override
protected void onRestart()
{
	super.onRestart();
	if (playlistExpandable)
	{
		AdController.resume();
		PlaylistStatus playlistStatus = Audio319778_PlaylistManager.getStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if (playlistStatus == PlaylistStatus.SAVED)
		{
			loadPlaylistWithMaxAge(86400000L);
		}
	}
}

@Override
protected void onResume()
{
	super.onResume();
}

/**
 * Binds the playback service once, registers the three receivers, then syncs the seek bar. The
 * seek bar stays disabled until onServiceConnected calls updateSeekBar again. The receivers are
 * unregistered in onStop, so broadcasts only reach the screen while it is started.
 */
@Override
protected void onStart()
{
	super.onStart();
	playerType = PodcastPreferences.getPlayerType(this);
	if (!serviceBound && !serviceBinding)
	{
		serviceBinding = true;
		Intent i = new Intent("net.fentedor.marioringtonessupermp3.audio.action.START", null, this, AudioService.class);
		i.putExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
		bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
	}
	if (audioServiceReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter("net.fentedor.marioringtonessupermp3.broadcast.STATE_CHANGED");
		intentFilter.addAction("net.fentedor.marioringtonessupermp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter.addAction("net.fentedor.marioringtonessupermp3.broadcast.POSITION_CHANGED");
		intentFilter.addAction("net.fentedor.marioringtonessupermp3.broadcast.TRACK_CHANGED");
		intentFilter.addAction("net.fentedor.marioringtonessupermp3.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null)
		{
			registerReceiver(audioServiceReceiver, intentFilter);
		}
	}
	if (ringtoneReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_SET");
		intentFilter.addAction("net.fentedor.marioringtonessupermp3.SetRingtoneService.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		ringtoneReceiver = new SetRingtoneReceiver();
		if (ringtoneReceiver != null)
		{
			registerReceiver(ringtoneReceiver, intentFilter);
		}
	}
	if (playlistReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter.addAction("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter.addAction("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver();
		if (playlistReceiver != null)
		{
			registerReceiver(playlistReceiver, intentFilter);
		}
	}
	updateSeekBar();
}

/**
 * The intent carries only the file name; the playlist itself is handed to the manager through its
 * static setter just before the service starts.
 */
private void savePlaylist()
{
	Intent intent = new Intent("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.action.SAVE", null, this, Audio319778_PlaylistManager.class);
	intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", "Audio319778_playlist.json");
	Audio319778_PlaylistManager.setPlaylist(playlist);
	startService(intent);
}

/**
 * Persists an expandable playlist unless a save is already running, stops the cache sync, releases
 * the service binding and all three receivers, and drops cached views so the next start looks them
 * up again.
 */
@Override
protected void onStop()
{
	super.onStop();
	if (playlistExpandable)
	{
		if (!Audio319778_PlaylistManager.isSaving(Audio319778.this))
		{
			savePlaylist();
		}
	}
	if (syncTask != null)
	{
		syncTask.cancel(true);
		syncTask = null;
	}
	// A bind still on its way is released too, or its connection would leak.
	if (serviceBound || serviceBinding)
	{
		unbindService(playbackConnection);
		serviceBound = false;
		serviceBinding = false;
	}
	if (audioServiceReceiver != null)
	{
		unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}
	if (ringtoneReceiver != null)
	{
		unregisterReceiver(ringtoneReceiver);
		ringtoneReceiver = null;
	}
	if (playlistReceiver != null)
	{
		unregisterReceiver(playlistReceiver);
		playlistReceiver = null;
	}
	titleView = null;
	seekBar = null;
	hideRefreshAction();
}

/**
 * True when the bound service's current playlist isSameAs this one. It does not check whether
 * anything is actually playing.
 */
private boolean isPlayingPlaylist()
{
	return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
}

/**
 * Applies the repeat mode to the service and the local playlist, redraws the indicator, and stores
 * the mode name under REPEAT_MODE, which getRepeatMode reads back. A null or empty message shows
 * no toast.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
{
    if (audioService != null)
    {
        audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
        playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
    }
    if (toastMsg != null && toastMsg.length() > 0)
    {
        showToast(toastMsg);
    }
}

/**
 * The stored name wins, with OFF as the default when nothing is stored. valueOf throws on a stored
 * name that is no longer an enum constant. The playlist and service fallbacks apply only when no
 * preferences object is returned.
 */
private Playlist.RepeatMode getRepeatMode()
{
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
        mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (mode == null)
    {
        if (playlist != null)
        {
            mode = playlist.repeatMode;
        }
        else if (audioService != null)
        {
            mode = audioService.getRepeatMode();
        }
        else
        {
            mode = RepeatMode.OFF;
        }
    }

    return mode;
}

/**
 * OFF and ALL_TRACKS share the plain repeat icon and differ only by tint (inactive or active).
 * ONE_TRACK swaps in the repeat-one icon with the active tint.
 */
private void updateRepeatIndicator(RepeatMode repeatMode)
{
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
        switch (repeatMode)
        {
        case OFF:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }
}

/**
 * Empty or null messages are ignored. Otherwise the shared toast gets new text and is shown again.
 */
private void showToast(String msg)
{
	if (msg != null && msg.length() > 0)
	{
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(msg);
			toast.show();
		}
	}
}

/**
 * The track index comes from pendingTrackIndex. If the activity was recreated while the system
 * dialog was open, that field is back to -1, isValidIndex rejects it in startSetRingtone, and the
 * user sees the "could not get selected item" toast. Pending state is cleared after every result,
 * including unknown codes.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
    switch (requestCode)
    {
        case 1:
        {
            // The result arrays can be empty if the request was interrupted, so an empty array is
            // treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
        break;
        case 2:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        break;
        case 3:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        }
        break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
}

@Override
protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
{
    // Request code 50 comes from requestWriteSettings. The settings screen returns no useful
    // result code, so access is checked again. If granted, the flow moves on to the storage step
    // with the stored group and index; if not, the request is dropped.
    if (requestCode == 50)
    {
        if (canWriteSettings())
        {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
            {
                requestStoragePermissionFor(pendingRequestCode, pendingTrackIndex);
            }
        }
        else
        {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
}

/**
 * A swatch colour of -1 leaves the controls background unchanged.
 */
@Override
protected void onToolbarSwatchReady(int swatchColor, int tintColor)
{
    if (swatchColor != -1)
    {
        toolbarColor = swatchColor;
        LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
        if (musicLayout != null)
        {
            musicLayout.setBackgroundColor(toolbarColor);
        }
    }
    applyToolbarColors(tintColor);
}

private void applyToolbarColors(int tintColor)
{
    // -1 means "use the toolbar theme's color"; if the theme has none, the previous color is kept
    if (tintColor == -1)
    {
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            activeColor = ThemeUtils.getIconTint(ThemeUtils.getThemedContext(this, themeResId));
        }
    }
    else
    {
        activeColor = tintColor;
    }
    // The inactive tint is derived from the active one through the toolbar theme. Without a theme
    // both tints are the same colour.
    inactiveColor = activeColor;
    int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
        inactiveColor = ThemeUtils.getInactiveTint(ThemeUtils.getThemedContext(this, themeResId), activeColor);
    }
    // Play, pause, previous, next and both time labels take the active tint. The shuffle and
    // repeat indicators start with the inactive tint until their update methods set the mode
    // colour.
    ImageView button = (ImageView)findViewById(R.id.play);
    if (button != null)
    {
        button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.pause);
    if (button != null)
    {
        button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
    {
        textView.setTextColor(activeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
    {
        textView.setTextColor(activeColor);
    }
    button = (ImageView)findViewById(R.id.prev);
    if (button != null)
    {
        button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.next);
    if (button != null)
    {
        button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
    {
        textView.setTextColor(activeColor);
    }
}

/**
 * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
 * valid, that the track is not a live stream, and, for ringtones only, that the device has
 * telephony. Each failure shows its own toast. Otherwise SetRingtoneService gets the item, the
 * media folder and the RingtoneManager type.
 */
private void startSetRingtone(int position, final int type)
{
    String extStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(extStorageState))
    {
        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position))
            {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                    i.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.AUDIO_FOLDER", playlist.mediaFolder);
                    i.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

}

/**
 * Only the three RingtoneManager types used by the context menu are labelled; any other value
 * throws IllegalArgumentException.
 */
private String getTypeLabel(int type)
{
    String typeLabel;
    switch (type)
    {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeLabel;
}

/**
 * Saves the track-info request and dialog state plus the menu and title flags, under keys that
 * onCreate reads back. pendingItem is written only while non-null, and the scroll offset is read
 * from the live dialog only while it is showing.
 */
@Override
public void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);
	if (pendingItem != null)
	{
		outState.putParcelable("GettingTrackInfo", pendingItem);
	}
	outState.putString("LastBad7Html", lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && trackInfoView != null)
	{
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null)
		{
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
	outState.putBoolean("StartProgressWhenActionReady", progressPending);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
}

/**
 * Restoring happens in onCreate, which reads the same keys itself.
 */
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onUserLeaveHint()
{
}

@Override
public Object onRetainCustomNonConfigurationInstance()
{
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
}
/**
 * Cancels an unfinished info fetch and forgets the service reference; the binding itself was
 * already released in onStop.
 */
@Override
protected void onDestroy()
{
	super.onDestroy();
	if (metadataTask != null)
	{
		metadataTask.cancel(true);
		metadataTask = null;
	}
	pendingItem = null;
	audioService = null;
}

@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	setToolbarTitle(R.string.Audio319778_activity_title);
    // The music controls are inflated from a stub. With NO_ID, the inflated root keeps the id from
    // its own layout; if inflation yields nothing, the stub is hidden.
    ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicStub != null)
    {
        musicStub.setLayoutResource(R.layout.music_controls);
        musicStub.setInflatedId(ViewStub.NO_ID);
        View layout = musicStub.inflate();
        if (layout == null)
        {
            musicStub.setVisibility(View.GONE);
        }
    }
    // All transport buttons and both indicators route to onClick. Missing buttons are skipped.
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
    ImageButton button;
    button = (ImageButton)findViewById(R.id.prev);
    if (button != null)
    {
        button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null)
    {
        button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
        button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null)
    {
        button.setOnClickListener(this);
    }
    // The recycler gets its layout manager here, before any call to refreshList or savePosition.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
	// The app label resource is looked up once and then reused for the share fallback text.
	if (appLabelRes == -1)
    {
        appLabelRes = AppInfo.getAppLabelRes(this);
    }
    boolean isGettingInfo = false;
    // Restores track-info and menu state. isGettingInfo records whether a fetch was interrupted by
    // recreation.
    if (savedInstanceState != null)
    {
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
		isGettingInfo = pendingItem != null;
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		statusText = savedInstanceState.getString("StatusText");
		if (statusText != null)
		{
			setTitleText(statusText);
		}
		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	initialLoad = savedInstanceState == null;
	// If the manager is not already loading, an expandable list is requested from its saved file.
	// The maximum age is 0 while track info is showing or being fetched, and 24 hours otherwise. A
	// plain list is built from resources at once and shown.
	if (!Audio319778_PlaylistManager.isLoading(this))
	{
		playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio319778_track_types, R.array.Audio319778_track_files);
		if (playlistExpandable)
        {
            needRefreshAction = true;
            loadPlaylistWithMaxAge(showingTrackInfo || isGettingInfo ? 0 : 86400000);
        }
        else
        {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // Uses the same storage key, modes and owner class as expandPlaylist, so both routes
            // describe the list the same way.
            builder.storageKey = "Audio319778/playlist_800919_417767_319778";
            builder = builder.withResources(this, R.array.Audio319778_track_files, R.array.Audio319778_track_titles, R.array.Audio319778_track_descriptions,
                R.array.Audio319778_track_types);
            builder.source = PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();
            refreshList();
        }
    }
	else
	{
		// A load is already running, for example from before recreation. A fresh creation
		// recomputes expandability, and an expansion in progress brings the busy indicator back.
		if (savedInstanceState == null)
		{
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio319778_track_types, R.array.Audio319778_track_files);
			needRefreshAction = playlistExpandable;
		}
		if (Audio319778_PlaylistManager.isExpanding(this))
		{
			showRefreshAction();
		}
	}
	// Volume keys control the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	AdController.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
        lastRotation = display.getRotation();
    }
    // With -1 the tints come from the toolbar theme until a swatch arrives through
    // onToolbarSwatchReady.
    applyToolbarColors(-1);
}

/**
 * Reads the stored shuffle mode, defaulting to SEQUENTIAL, with the same fallbacks and valueOf
 * behaviour as getRepeatMode.
 */
private Playlist.ShuffleMode getPlaylistMode()
{
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
        mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null)
    {
        if (playlist != null)
        {
            mode = playlist.shuffleMode;
        }
        else if (audioService != null)
        {
            mode = audioService.getShuffleMode();
        }
        else
        {
            mode = ShuffleMode.SEQUENTIAL;
        }
    }

    return mode;
}

/**
 * Sets the mode on the local list and reshuffles it for SHUFFLE. Then it sets the mode on the
 * service's list too. Choosing SEQUENTIAL only changes the mode and does not restore any earlier
 * order.
 */
private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg)
{
    if (playlist != null)
    {
        playlist.shuffleMode = mode;
        if (mode == ShuffleMode.SHUFFLE)
        {
            playlist.shuffle();
        }
    }
    Playlist serviceList = audioService != null? audioService.getCurrentPlaylist() : null;
    if (serviceList != null)
    {
        serviceList.shuffleMode = mode;
        if (mode == ShuffleMode.SHUFFLE)
        {
            if (playlist != null)
            {
                // The service's list is reshuffled only when it differs from the local list apart
                // from the track index, so a list that already matches is not shuffled again.
                if (!serviceList.equalsIgnoringTrackIndex(playlist))
                {
                    serviceList.shuffle();
                }
            }
            else
            {
                serviceList.shuffle();
            }
        }
    }
    // The rows are redrawn, so they show the new order at once.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null)
    {
        adapter.notifyDataSetChanged();
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }
    }
    if (toastMsg != null && toastMsg.length() > 0)
    {
        showToast(toastMsg);
    }
}

/**
 * SHUFFLE only applies the active tint over the current icon; the other cases reset the icon and
 * apply the inactive tint.
 */
private void updateShuffleIndicator(ShuffleMode shuffleMode)
{
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
        switch (shuffleMode)
        {
        case SEQUENTIAL:
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }
}

/**
 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
 * saved by savePosition. On a fresh creation with the service bound, track 0 plays if the service
 * is stopped, or paused on another list. A service playing another list is left alone here.
 */
private void refreshList()
{
    if (recyclerView != null)
    {
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319778));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        if (initialLoad && playlist != null && audioService != null)
        {
            boolean isCurrentList = playlist.isSameAs(audioService.getCurrentPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
            {
                playTrack(0);
            }
            initialLoad = false;
        }
    }
}

/**
 * Negative indexes, such as a click on a row with no adapter position, are ignored.
 */
@Override
public void onTrackClick(int listIndex)
{
    if (listIndex >= 0)
    {
        playTrack(listIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }
}

/**
 * Builds the row menu. Each entry uses its action group and the row index as item id, which
 * onContextItemSelected decodes. The info entry needs a resolvable item, and the ringtone entry
 * also needs telephony. An invalid index adds nothing.
 */
@Override
public void onCreateTrackContextMenu(ContextMenu menu, int index)
{
    if (playlist != null)
    {
		if (playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled)
			{
				if (hasTelephony())
				{
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
    }
}

// Brings the cache item states in line with the files on disk and the playback service.
final class CacheSyncTask extends AsyncTask
{
    /**
     * Activity whose playlist, cache and playback services the task reads.
     */
    Audio319778 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        boolean modified = false;
        // Runs only with both a playlist and the cache service. Wi-Fi and auto-download permission
        // are read once per run.
        if (activity.playlist != null && activity.cacheService != null)
        {
            boolean wifiAvailable = ConnectivityUtil.isWifiAvailable();
            boolean autoDownloadAllowed = ConnectivityUtil.isAutoDownloadAllowed();

            if (activity.audioService != null)
            {
                boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                // When the service is on a different list, currentItem is the empty item, so no row is
                // treated as the current one.
                AudioItem currentItem = isCurrentList? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int listIndex = 0; listIndex < count; listIndex++)
                {
                    // Cancellation is checked before each item, so cancelling the task in onStop
                    // stops the loop part-way.
                    if (isCancelled())
                    {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(listIndex);
                    if (audioItem != null)
                    {
                        String itemUri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameTrackAs(currentItem);
                        if (activity.cacheService.hasItem(itemUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                            if (cacheItem.downloaded)
                            {
                                // The downloaded flag survives only if Wi-Fi is available and the
                                // cache file exists at the service's path; otherwise it is cleared
                                // and the list is marked modified.
                                boolean exists = wifiAvailable && activity.cacheService != null &&
                                    itemUri != null && itemUri.length() > 0 && new File(activity.cacheService.getItemPath(itemUri)).exists();
                                if (!exists)
                                {
                                    activity.cacheService.setItemDownloaded(itemUri, false);
                                    modified = true;
                                }
                            }
                            CacheItem.CacheState oldState = cacheItem.state;
                            // Where automatic download is allowed, queued downloadable non-live items are started.
                            // Otherwise any item still marked playing or streaming, other than the
                            // service's current item on this list, is reset to STOPPED.
                            if (autoDownloadAllowed && oldState == CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    activity.cacheService.download(audioItem.uri, false, false);
                                }
                            }
                            else
                            {
                                if ((oldState == CacheState.PLAYING || oldState == CacheState.STREAMING) &&
                                    (!isCurrentTrack || !isCurrentList))
                                {
                                    activity.cacheService.setItemStatus(itemUri, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The service's current track on this list gets STREAMING, PLAYING or
                        // PAUSED from the service's state. This is recorded as a change even if
                        // the state was already set. A stopped service leaves the row as it is.
                        if (isCurrentTrack && isCurrentList)
                        {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                    activity.cacheService.setItemStatus(itemUri, newState);
                                    modified = true;
                                }
                                else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(itemUri, newState);
                                    modified = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                newState = CacheItem.CacheState.PAUSED;
                                activity.cacheService.setItemStatus(itemUri, newState);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a playback service, only the downloaded flags are checked against Wi-Fi
                // and the files.
                int count = activity.playlist.size();
                for (int listIndex = 0; listIndex < count; listIndex++)
                {
                    if (isCancelled())
                    {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(listIndex);
                    if (audioItem != null)
                    {
                        String itemUri = audioItem.uri;
                        if (activity.cacheService.hasItem(itemUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                            if (cacheItem.downloaded)
                            {
                                boolean exists = wifiAvailable && activity.cacheService != null && itemUri != null && itemUri.length() > 0 &&
                                    new File(activity.cacheService.getItemPath(itemUri)).exists();
                                if (!exists)
                                {
                                    activity.cacheService.setItemDownloaded(itemUri, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
        }

        // The result is boxed so onPostExecute can tell whether any cache item changed.
        return new Boolean(modified);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean modified = (Boolean)result;
        if (!isCancelled() && modified.booleanValue() && activity.recyclerView != null)
        {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

/**
 * Takes the cache service from the binder's reference and asks it for the cache file
 * "Audio319778_cache.dat".
 */
private ServiceConnection cacheConnection = new ServiceConnection()
{
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        cacheBound = false;
        cacheStore = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
        cacheBound = true;

        cacheService.requestCache("Audio319778_cache.dat");
    }
};

public class AudioCacheServiceReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

}

/**
 * Handles the playlist manager's broadcasts: LOADED and EXPANDED install the new list, NOT_LOADED
 * starts an expansion, and ERROR_EXPANDING ends the busy indicator.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before playlist is replaced, because it compares the service's list with
            // the old local list. The service counts as playing this list also when it has no list
            // at all.
            boolean playlistPlaying = audioService != null &&
                (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));

            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getPlaylistMode();

            Playlist loadedPlaylist = Audio319778_PlaylistManager.getPlaylist();

            if (loadedPlaylist != null)
            {
                // The loaded list takes the stored modes, then the service's position, and then it
                // is shown. It is saved again, and the service is handed it if it was on the old
                // list.
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                restorePlaylistPosition(playlist);

                refreshList();

                updateShuffleIndicator(getPlaylistMode());
                updateRepeatIndicator(getRepeatMode());

                savePlaylist();

                if (playlistPlaying)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                }
                updateSeekBar();

                // A paused service on this list restarts the time-label blink, since the new list
                // was just attached.
                if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == PlayerState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
        }
        else if ("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No usable saved file means the list is rebuilt from resources.
            expandPlaylist();
        }
        else if ("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same steps as LOADED, but without saving, since the expand request already asks the
            // manager to save. The busy indicator is hidden at the end.
            boolean playlistPlaying = audioService != null &&
                (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));

            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getPlaylistMode();

            Playlist loadedPlaylist = Audio319778_PlaylistManager.getPlaylist();

            if (loadedPlaylist != null)
            {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                restorePlaylistPosition(playlist);

                refreshList();

                updateShuffleIndicator(getPlaylistMode());
                updateRepeatIndicator(getRepeatMode());

                if (playlistPlaying)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                }
            }

            hideRefreshAction();
        }
        else if ("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusName = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
                // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING needs a reaction.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status)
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

// Carries the service's current track and player state over to a freshly loaded playlist.
private void restorePlaylistPosition(Playlist loadedList)
{
    if (audioService != null && loadedList != null)
    {
        Playlist serviceList = audioService.getCurrentPlaylist();
        if (serviceList != null)
        {
            // The index cache is cleared before any lookup, so indexes are recomputed against the
            // freshly loaded list.
            Playlist.clearIndexCache();
            // When the service's list does not match the current local list, the loaded list must
            // be the same list for the position to be carried over; otherwise nothing is handed to
            // the service.
            if (!serviceList.matches(playlist))
            {
                if (!serviceList.isSameAs(loadedList))
                {
                    return;
                }
                // The service's index is trusted only if it still points at the service's current
                // item. Otherwise the item is looked up in the loaded list, first as an item and
                // then by uri. For example, if the current item moved from row 2 to row 5, indexOf
                // returns 5. An index that is still invalid leaves the loaded list's own index.
                int trackIndex = serviceList.getCurrentIndex();
                if (trackIndex == -1 ||
                    !AudioItem.areSameTrack(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        trackIndex = loadedList.indexOf(audioItem);
                        if (trackIndex == -1)
                        {
                            trackIndex = loadedList.indexOfUri(audioItem.uri);
                        }
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }
                if (loadedList.isValidIndex(trackIndex))
                {
                    loadedList.setCurrentIndex(trackIndex);
                }
            }
            // Copies the player state so the rows of the new list show the right play or pause
            // marker.
            loadedList.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(loadedList);
        audioService.startTrackIndex = 0;
    }
}

/**
 * The seek bar is looked up fresh on each call. It is enabled only while the service is on this
 * list. When the track is prepared, max, progress and both time labels come from the service, and
 * a -1 position or duration shows "0:00".
 */
private void updateSeekBar()
{
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
        if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                // A null titleView means the title view cache was dropped by onStop or playTrack,
                // so the title is set from the service again.
                if (titleView == null)
                {
                    setTitleText(audioService.getTrackTitle());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }
                // The progress runnable reposts itself every second only while the service reports
                // playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service is still on this list; the time
            // label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
        }
    }
}

/**
 * Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and the
 * service is on this playlist.
 */
private void updatePlayPauseButtons(boolean isPlaying)
{
    boolean playingPlaylist = isPlaying && isPlayingPlaylist();
	if (playButton == null)
	{
		playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null)
	{
		if (playingPlaylist)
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
		if (playingPlaylist)
		{
			pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			pauseButton.setVisibility(View.GONE);
		}
	}
}

/**
 * Asks the manager to load the saved playlist file, limited by the given maximum age. The receiver
 * handles the LOADED or NOT_LOADED answer.
 */
private void loadPlaylistWithMaxAge(long maxAgeMillis)
{
    Intent intent = new Intent("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.action.LOAD", null, this, Audio319778_PlaylistManager.class);
    intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", "Audio319778_playlist.json");
    intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
}

/**
 * Hands the manager an empty list shell with key, modes and owner through its static setter. The
 * resource ids of files, titles, descriptions and types travel with the intent so the manager can
 * fill the tracks and save the result. The busy indicator stays until EXPANDED or ERROR_EXPANDING
 * arrives.
 */
private void expandPlaylist()
{
    Intent intent = new Intent("net.fentedor.marioringtonessupermp3.Audio319778.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio319778_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio319778.this);
    builder.storageKey = "Audio319778/playlist_800919_417767_319778";
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio319778_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319778_track_files);
    intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319778_track_titles);
    intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319778_track_descriptions);
    intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319778_track_types);
    intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", "Audio319778_playlist.json");
    intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
}

/**
 * Selects the row locally first. Playback starts only if the adapter returns an item and the
 * service is bound. The play intent carries the index with autoplay off, and is also used to bind
 * when the binding was lost.
 */
private void playTrack(int trackIndex)
{
    if (playlist != null)
    {
        playlist.setCurrentIndex(trackIndex);
	}
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = adapter != null ? ((PlaylistAdapter)adapter).getItem(trackIndex) : null;
    if (item != null)
    {
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.fentedor.marioringtonessupermp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next update look it up again.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
}

/**
 * Mirrors service broadcasts onto the controls, but only while the service's current list isSameAs
 * this one.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (isPlayingPlaylist())
        {
            if ("net.fentedor.marioringtonessupermp3.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.STATE");
                intent.getIntExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or unknown. After any state change
                // the rows are redrawn to move the play marker.
                PlayerState state = PlayerState.valueOf(newState);
                switch (state)
                {
                    case Preparing:
                        // Preparing shows the pause button at once, stops the blink with the label
                        // forced visible, and resets progress to 0:00.
                        if (audioService != null)
                        {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the position and shows play. The title is blanked unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    // updateSeekBar restarts the one-second progress updater for the newly playing
                    // track.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.fentedor.marioringtonessupermp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("net.fentedor.marioringtonessupermp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if ("net.fentedor.marioringtonessupermp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, other
                // text clears the title instead, unless it already shows no_track.
                if (newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        newText = "";
                    }
                }
                setTitleText(newText);
            }
            else if ("net.fentedor.marioringtonessupermp3.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("net.fentedor.marioringtonessupermp3.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title text.
                String newText = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.ERROR_MESSAGE");
                if (newText != null)
                {
                    setTitleText(newText);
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
        }
        else if ("net.fentedor.marioringtonessupermp3.SetRingtoneService.ERROR".equals(action))
        {

        }
    }
}

/**
 * The connection for AudioService. It stores the service, syncs the seek bar and blink, reconciles
 * the playlists and refreshes the mode indicators.
 */
private ServiceConnection playbackConnection = new ServiceConnection()
{
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        serviceBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
        serviceBound = true;

        updateSeekBar();

        if (audioService.getPlayerState() == PlayerState.Paused)
        {
            if (blinker != null)
            {
                blinker.start();
            }
		}

        // A service without tracks gets the local list with autoplay off. A service already on the
        // same list becomes the source of truth: the local field and the adapter switch to the
        // service's own list object.
        if (playlist != null && audioService != null)
        {
            Playlist serviceList = audioService.getCurrentPlaylist();
            if (serviceList == null || serviceList.size() == 0)
            {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                audioService.setAutoPlay(false);
            }
            else
            {
                if (playlist.isSameAs(serviceList))
                {
                    playlist = serviceList;
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }
            }
            // Autoplay of track 0 happens at most once per fresh creation: here, or in
            // refreshList, whichever first has both the list and the service. A service already
            // playing or paused on this list keeps its track.
            if (initialLoad)
            {
                // Here a service playing another list is switched to track 0, unlike in
                // refreshList.
                if (audioService.isStopped() || !playlist.isSameAs(audioService.getCurrentPlaylist()))
                {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }
};

/**
 * Each tick flips the current-time label between visible and invisible. Code that stops the
 * blinker also sets the label visible, because a stop can land on the invisible phase.
 */
private BlinkHandler blinker = new BlinkHandler(new Runnable()
{
    @Override
    public void run()
    {
        if (currentTimeView != null)
        {
            if (blinkOn)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
        }
    }
});

/**
 * Polls the service position about once per second and reposts itself only while the service
 * reports playing. It ends once the service stops playing, or when the seek bar or service
 * reference is gone. A -1 position sets progress to -1 and shows "0:00".
 */
private Runnable progressUpdater = new Runnable()
{
    public void run()
    {
        if (audioService != null)
        {
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
					setCurrentTimeText("0:00");
                }
				if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    }
};
}
