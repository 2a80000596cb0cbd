/*
 * Runs a playlist screen for bundled and resource-listed audio tracks. It builds a Playlist either
 * directly from resource arrays or through Audio319772_PlaylistManager, whose LOAD, EXPAND and
 * SAVE intents answer with broadcasts, and hands the list to a bound AudioService that does the
 * playing. Service state flows back through AudioServiceReceiver broadcasts and direct service
 * calls into the play/pause buttons, seek bar, time labels and title, and a fresh launch starts
 * track 0 once both the list and the service exist. onStart binds the service and registers the
 * receivers and onStop reverses both, so updates only arrive while the screen is started. A long
 * press on a row offers setting the track as ringtone, notification or alarm sound through a
 * WRITE_SETTINGS then storage permission chain ending in SetRingtoneService, plus sharing and a
 * track info dialog filled by background metadata tasks, while shuffle and repeat modes persist in
 * shared preferences and are read back whenever needed.
 */
package net.fentedor.marioringtonessupermp3;

import android.Manifest;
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

public class Audio319772 extends AndromoActivity implements
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener,
        View.OnClickListener {

    private static boolean sShowHints = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it, passing
     * "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    /**
     * Background color for the music controls, set only when onToolbarSwatchReady receives a
     * swatch other than -1.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTitle. It is saved and restored with the instance state, and the
     * Stopped handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; most methods check it
     * for null because the bind completes some time after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop.
     * serviceBindPending is set when a bind is requested and stays set after the connection
     * arrives until onStop clears it, so onStart requests a bind only when neither flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Non-null exactly while registered: created and registered in onStart, unregistered and
     * nulled in onStop. The ringtone and playlist manager receivers follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled by cacheServiceConnection. The download, delete and progress actions of the context
     * menu call it directly when present and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop; CacheStatusTask only redraws the list when it finishes
     * without being cancelled.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; fillTrackInfoViews and
     * restoreTrackInfoScroll do nothing while it is null.
     */
    private View trackInfoView;
    /**
     * Text and scroll position shown by dialog 2. showTrackInfo writes them, onSaveInstanceState
     * saves them and onCreate reads them back so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched behind progress dialog 3; non-null while a fetch is
     * running. It is saved as a parcelable, and its presence on restore makes onCreate load the
     * playlist with a max age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata fetch; cancelled when dialog 3 is cancelled and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last item whose asset metadata could not be opened; isNewHtml compares against
     * it. Declared volatile so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list needs expanding by Audio319772_PlaylistManager. It decides
     * whether onCreate builds the list itself, whether onRestart reloads or re-expands, and
     * whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Set only when onCreate runs without saved state, and cleared after the first attempt to
     * start track 0 in either onServiceConnected or refreshPlaylistView, whichever finds both the
     * list and the service present.
     */
    private boolean pendingPlaylistLoad;
    private boolean retainingInstance;

    /**
     * List of tracks. Its adapter is created once in refreshPlaylistView and later given new
     * Playlist instances; other methods call notifyDataSetChanged on it to redraw row states.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    /**
     * Refresh item of the options menu, or null while the menu does not exist or refresh is not
     * needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning records a request to show the refresh action that arrived before the menu
     * item existed, and onCreateOptionsMenu replays it. refreshNeeded decides whether the refresh
     * item stays in the menu. Both survive recreation through the saved state.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;

    /**
     * True while dialog 2 is meant to be visible; the dialog's OK button and cancel clear it, and
     * onPrepareDialog refills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * -1 means the app label resource has not been read yet. onCreate fills it once.
     */
    int appLabelRes = -1;
    /**
     * The activity's playlist. When the service already holds a list that isSameAs this one,
     * onServiceConnected replaces this reference with the service's instance so both work on one
     * index and state.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * Permission flow state, where -1 means nothing is pending. Types 1, 2 and 3 stand for
     * ringtone, notification and alarm, as the context menu groups and onRequestPermissionsResult
     * map them, and the type also serves as the permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * View caches. seekBar is looked up again in updateSeekBar and nulled in onStop; titleView is
     * nulled in playTrack and onStop so the next updateSeekBar takes the track title from the
     * service again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Active and inactive tint colors for the toolbar controls; applyToolbarColor overwrites both,
     * and onCreate calls it before the icons are updated.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;

    /**
     * Switches for the context menu entries and for showing share as an action; they are only read
     * in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Looked up lazily and kept; updatePlayPauseVisibility shows one of the two at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toggled by the blink runnable so successive runs alternate the time label between visible
     * and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; used to run
     * dialog work after background fetches report back.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Builds the share text for one item: "title (artist, album, year)" with empty parts left out,
     * then the uri for remote items; with no title only the uri is used. For title "Theme", no
     * artist, album "Hits" and year "1990" the inner text is "Theme (Hits, 1990)". The single
     * return wraps the inner text in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, and commas appear only between parts that are present.
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveAlbum) {
                        result += album;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                }
                // Remote items get their uri appended after a space, so the shared text carries
                // the stream or file address.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the uri stands alone, and no remote check is made.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Receives the AudioService once a bind completes. It reconciles the activity's playlist with
     * the service's, performs the fresh-launch autoplay and updates the shuffle and repeat icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the running service; from here on the service is
            // called directly as well as through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed at once so a track already playing shows its position
            // without waiting for a broadcast.
            updateSeekBar();
            // A paused service gets its blinking stopped, as the Paused branch of
            // AudioServiceReceiver does.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getCurrentPlaylist();
                // A service with no list or an empty one receives the activity's list, with start
                // index 0 and autoplay off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the contents match, the activity adopts the service's instance and
                    // points the adapter at it, so rows are drawn from the list the service plays.
                    // A different list is left with the service untouched.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // On a fresh launch (no saved state), the first track starts as soon as both the
                // playlist and the service exist. The flag is cleared so this happens once.
                // refreshPlaylistView handles the case where the playlist arrives second. A service
                // already playing or paused on this list keeps its track.
                if (pendingPlaylistLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getCurrentPlaylist())) {
                        playTrack(0);
                    }
                    pendingPlaylistLoad = false;
                }
            }
            // The icons follow the modes stored in preferences, not the service's own modes.
            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIcon(mode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the cache service is asked to load the named cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio319772_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Each run flips the time label between visible and invisible; BlinkHandler decides when runs
     * happen.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second. It reposts itself only while the service
     * is playing and seekBar is set, so pausing, stopping or onStop, which nulls seekBar, ends the
     * chain; updateSeekBar starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatMilliSecs(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to load the saved playlist JSON no older than
     * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.action.LOAD", null,
                this, Audio319772_PlaylistManager.class);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME",
                "Audio319772_playlist.json");
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one listener that tells them apart by its
     * which argument; a cancel by back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(android.R.string.ok, listener);
        alertDialog.setNegativeButton(android.R.string.cancel, listener);
        alertDialog.setOnCancelListener(cancelListener);
        alertDialog.create().show();
    }

    /**
     * Second step of setting a sound: records the pending type and index, then either asks for
     * WRITE_EXTERNAL_STORAGE or, when it is held or the platform is Android 10 or later, calls
     * setAsType at once. A later grant is finished by onRequestPermissionsResult using the stored
     * index.
     */
    private void requestStoragePermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an explanation dialog comes first and only
            // its OK button sends the request; Cancel or dismissal drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals type here, so the request code is 1, 2 or 3,
                                // which onRequestPermissionsResult maps back to a sound kind.
                                ActivityCompat.requestPermissions(Audio319772.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // With no rationale due, the system request is sent directly with the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }
        } else {
            // With the permission granted, or from Android 10 on, where SetRingtoneService writes
            // through the media store without it, the action runs at once and the pending state
            // is cleared.
            switch (type) {
                // Example: type 2 with index 5 on Android 10 calls setAsType(5, TYPE_NOTIFICATION)
                // and then clears the pending pair.
                case 1:
                    setAsType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Reports fetched track info. It clears the running fetch state at once, then on the handler
     * thread removes progress dialog 3, builds the dialog 2 texts from the item and result, and
     * shows dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result or the LoadResult.empty() value, which onPrepareDialog passes
                    // when no fetch is made, gives only the item title and no stream section.
                    if (result != null && result != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A stream title goes below the item title after a blank line: title
                        // "Radio" with stream title "Live" gives "Radio", an empty line, then
                        // "Live".
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream section: online or offline from streamStatus, where non-zero
                        // means online, then current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        trackInfoShoutcast =
                            (result.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                            + newLine +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are not taken from the result, so fillTrackInfoViews
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The views are filled before showDialog because dialog 2 may already exist;
                    // onPrepareDialog fills them again while showingTrackInfo is set.
                    fillTrackInfoViews();
                    restoreTrackInfoScroll();
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml. For example, with lastBadHtml "a"
     * the url "b" gives true, while "a" and null give false.
     */
    private boolean isNewHtml(String url) {
        boolean result = false;
        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the rows,
     * updates the icon, stores the mode under PLAYLIST_MODE and shows message when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getCurrentPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is shuffled separately only when it does not
                    // equalsIgnoringTrackIndex the activity's list, so a list matching the one
                    // just shuffled is not reshuffled.
                    if (!serviceList.equalsIgnoringTrackIndex(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        // The rows are redrawn, so they show the new order at once.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so getShuffleMode reads the new value on its next call.
        SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the icon with the active text color; SEQUENTIAL and any other mode reset the
     * drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, updates the icon and stores
     * the mode under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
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
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the active
     * text color, since the last SRC_IN filter replaces any earlier one, and OFF uses the inactive
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A playing state reported for another playlist is shown as not playing, so this screen offers
     * Play for its own list. When both buttons exist, exactly one of them is visible afterward.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        if (isPlaying && !isPlayingPlaylist()) {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step for setting a sound when WRITE_SETTINGS is not held: stores the pending pair and,
     * on OK, opens the system write settings screen for this package with request code 50.
     * onActivityResult then continues with requestStoragePermission; Cancel or dismissal clears
     * the pair.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.fentedor.marioringtonessupermp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use and then only
     * gets new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the toolbar colors and tints the transport controls. A textColor of -1 means take the
     * icon tint of the toolbar theme; the inactive tint is derived from the text color when a
     * toolbar theme exists.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                toolbarTextColor = ThemeUtils.getIconTint(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            toolbarTextColor = textColor;
        }
        // Without a toolbar theme the inactive tint stays equal to the text color.
        toolbarTintColor = toolbarTextColor;
        int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            toolbarTintColor = ThemeUtils.getInactiveTint(ThemeUtils.getThemedContext(this, resourceId), toolbarTextColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarTextColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTextColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon recolor them for the active modes.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Checks that external storage is mounted, that pos names an item, that it is not a live
     * stream and, for ringtones, that the device has telephony; then starts SetRingtoneService
     * with the item, the media folder and the RingtoneManager type. Each failed check shows a long
     * toast instead.
     */
    private void setAsType(int pos, int type) {
        String name;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An index outside the list leaves item null, which gives the could-not-get-item
                // toast.
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        name = getTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // Only ringtones need telephony; notification and alarm sounds are still
                        // allowed on devices without it.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.AUDIO_FOLDER", playlist.mediaFolder);
                            intent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            name = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG)
                .show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at index: marks it current in the activity's list, gives the list to the
     * service with autoplay off and sends the play action with TRACK_INDEX. Nothing is sent when
     * the adapter has no item there or the service is not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.fentedor.marioringtonessupermp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar set the title from the
            // service's new track.
            titleView = null;
            // bindService gets the same play intent; the seek bar is then updated in
            // onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Turns milliseconds into the time label text through TimeFormatter.
     */
    private static String formatMilliSecs(int milliSecs) {
        return TimeFormatter.formatTime(milliSecs);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319772_activity_title);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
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
    public void onTrackClick(int index) {
        // Negative indices are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. The group id names the action and the item id carries
     * the row position, and onContextItemSelected reads both back. Track info needs an item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Saves the list scroll position and the playlist's state whenever the screen loses the
        // foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Finishes the storage permission step. Request codes 1, 2 and 3 map to ringtone, notification
     * and alarm and, when granted, call setAsType with the stored pendingIndex; a denial does
     * nothing. The pending pair is cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = -1;
                    switch (requestCode) {
                        case 1:
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case 2:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case 3:
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    setAsType(pendingIndex, type);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * True only when the service exists and its current list isSameAs the activity's; broadcasts,
     * buttons and the seek bar use this to tell whether the service is playing this screen's list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    /**
     * Only expandable playlists act here: ads resume, then a manager status of EXPANDED triggers a
     * new expansion and SAVED a reload no older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdController.resume();
            PlaylistStatus status = Audio319772_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the track info dialog and menu state. The scroll offset is read from the live dialog
     * only while it shows; otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores saved dialog and
     * menu state. Then it builds the playlist itself from resource arrays, asks the manager to
     * load an expandable one, or waits for a manager already at work to broadcast its result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio319772_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip laying itself out again when only its items
        // change.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppLabelRes(this);
        }
        boolean startTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                startTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh launch starts track 0 by itself; a recreated activity leaves the service as
        // it is.
        pendingPlaylistLoad = savedInstanceState == null;
        // When the manager is idle the list is produced here; otherwise the manager's coming
        // broadcast delivers it.
        if (!Audio319772_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio319772_track_types, R.array.Audio319772_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 is passed when the track info dialog was showing or being fetched
                // before recreation, and one day otherwise.
                loadPlaylist(showingTrackInfo || startTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same storage key, so both paths describe the same
                // playlist.
                builder.storageKey = "Audio319772/playlist_800919_417767_319772";
                Playlist.PlaylistBuilder resourceBuilder = builder
                    .withResources(
                        this, R.array.Audio319772_track_files,
                        R.array.Audio319772_track_titles,
                        R.array.Audio319772_track_descriptions,
                        R.array.Audio319772_track_types);
                // Modes come from preferences, so a rebuilt list keeps the user's shuffle and
                // repeat choices.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch with the manager busy, expandability is recomputed so the refresh
            // item appears when needed; a recreated activity keeps the saved value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio319772_track_types, R.array.Audio319772_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the refresh action, or queues the request until the
            // menu exists.
            if (Audio319772_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdController.loadInto(this, contentAdLayout);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(
            int swatchColor, int titleTextColor) {
        // A swatch of -1 leaves the control bar color alone, but the title color is still applied
        // to the controls.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running metadata fetch and drops the service reference, so later callbacks
        // find no service to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onStart() {
        // Binds to AudioService with the START action and player type 0 unless a bind is active or
        // pending, registers the three broadcast receivers and refreshes the seek bar.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("net.fentedor.marioringtonessupermp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.ERROR");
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
        // The expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable
                && !Audio319772_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding covers a bind still on its way too, or its connection would leak.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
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
        // Clearing the cached views stops the seekUpdater chain, which reposts only while seekBar
        // is set, and makes the next updateSeekBar fetch the title again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request in
     * refreshSpinning for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh action if present and drops any queued request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A builder with the
     * storage key and current modes is handed over through the manager's static setPlaylist before
     * the EXPAND intent, which names the arrays and the JSON file and asks for a save afterward.
     * The refresh action stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio319772_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio319772/playlist_800919_417767_319772";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio319772_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319772_track_files);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319772_track_titles);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319772_track_descriptions);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319772_track_types);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", "Audio319772_playlist.json");
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
     * service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ignore = false;
            if (!isPlayingPlaylist()) {
                ignore = true;
            }
            if (!ignore) {
                if ("net.fentedor.marioringtonessupermp3.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateStr = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.STATE");
                    intent.getIntExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name makes valueOf throw.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerStateStr);
                    switch (state) {
                        // Preparing: title from the service, pause button shown, time label
                        // blinking and reset to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped: position reset to 0:00, play button shown and the time label
                        // blinking.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is blanked unless it is null or already the no_track text.
                            if (statusText == null
                                    || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTitle("");
                            }
                            break;
                        // Playing: updateSeekBar reads duration and position and starts the
                        // once-a-second updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkHandler != null) {
                                blinkHandler.stop();
                            }
                            break;
                    }
                    // Every state change redraws the rows so each shows the current play state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.fentedor.marioringtonessupermp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates only apply while the seek bar is cached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.fentedor.marioringtonessupermp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatMilliSecs(position));
                    }
                } else if ("net.fentedor.marioringtonessupermp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A real text on a stopped service
                    // is blanked unless the current title is null or no_track; for example, with
                    // title "Song A" and a stopped service, a new text "Song B" becomes empty.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlayerState state = audioService.getPlayerState();
                            if (state == AudioService.PlayerState.Stopped) {
                                if (statusText == null
                                        || statusText.equals(getString(R.string.no_track))) {
                                } else {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTitle(text);
                } else if ("net.fentedor.marioringtonessupermp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.fentedor.marioringtonessupermp3.broadcast.ERROR".equals(action)) {
                    // Error text from the service replaces the title; a missing message leaves the
                    // title unchanged.
                    String text = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTitle(text);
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
            if ("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.fentedor.marioringtonessupermp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the service's play
     * state. It returns whether any entry changed, and onPostExecute redraws the list only then.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio319772 activity;

        @Override
        final protected Object doInBackground(Object[] args) {
            boolean changed = false;
            boolean isWifi = false;
            boolean autoDownloadAllowed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                isWifi = ConnectivityUtil.isWifiAvailable();
                autoDownloadAllowed = ConnectivityUtil.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item counts only when the service plays this list;
                    // isCurrent is acted on only together with sameList.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    AudioItem serviceItem = null;
                    if (sameList) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each step, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioPath = item.uri;
                            boolean isCurrent = item.isSameTrackAs(serviceItem);
                            if (activity.audioCacheService.hasItem(audioPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioPath);
                                if (cacheItem.downloaded) {
                                    boolean doesExist = false;
                                    if (isWifi) {
                                        if (activity.audioCacheService != null
                                                && audioPath != null && audioPath.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(audioPath));
                                            doesExist = file.exists();
                                        }
                                    }
                                    if (!doesExist) {
                                        activity.audioCacheService.setItemDownloaded(audioPath, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto download is allowed,
                                // but only for downloadable items that are not live streams.
                                if (autoDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's state; a stopped service leaves the entry as it is.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked; play states stay as
                    // they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioPath = item.uri;
                            if (activity.audioCacheService.hasItem(audioPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioPath);
                                if (cacheItem.downloaded) {
                                    boolean doesExist = false;
                                    if (isWifi) {
                                        if (activity.audioCacheService != null
                                                && audioPath != null && audioPath.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(audioPath));
                                            doesExist = file.exists();
                                        }
                                    }
                                    if (!doesExist) {
                                        activity.audioCacheService.setItemDownloaded(audioPath, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService queue = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean changed = (Boolean) param;
            // A cancelled task or an unchanged cache leaves the list as drawn.
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A missing service or new list does nothing; with no service list the new list is simply
        // handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getCurrentPlaylist();
            if (serviceList != null) {
                // Playlist's static index cache is cleared before the comparisons below.
                Playlist.clearIndexCache();
                // When the service's list no longer matches the activity's old list, the service
                // keeps its own list unless that isSameAs the new one; then the service's current
                // track is located in the new list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused while it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by uri. Example: index 3 holds X but the service plays Y, and
                    // Y sits at 5 in the new list, so 5 becomes current.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSameTrack(
                                    serviceList.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state so its rows show it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist
     * with the preference modes and share it with the service; NOT_LOADED falls back to expanding
     * from resources; an ERROR with ERROR_EXPANDING hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when a service exists and its list is null or
                // isSameAs the old activity list, in which case the service also receives the new
                // list below.
                boolean samePlaylist = true;
                if (audioService == null
                        || (audioService.getCurrentPlaylist() != null
                            && !audioService.getCurrentPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319772_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back to the JSON file; the expanded branch has no
                    // such call because EXPAND was sent with SAVE_AFTER_EXPANDING.
                    savePlaylistFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list stops the blinking, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.stop();
                            }
                        }
                    }
                }
            } else if ("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null
                        || (audioService.getCurrentPlaylist() != null
                            && !audioService.getCurrentPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319772_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                // The refresh action is hidden once expansion reports back, whether or not a list
                // came with it.
                hideRefreshAction();
            } else if ("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // A status name outside PlaylistStatus makes valueOf throw; only
                    // ERROR_EXPANDING leads to an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, with OFF when none is stored. The playlist,
     * service and OFF fallbacks apply only when no preferences object is returned, and a stored
     * name outside RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Works like getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Shows the current playlist: creates the adapter on first use with this activity as context
     * and both listeners, otherwise swaps in the list; then scrolls to the row savePlaylistState
     * stored and handles the fresh-launch autoplay when the service is already connected.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            PlaylistAdapter adapter = null;
            if (playlistView.getAdapter() == null) {
                adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio319772
                );
                playlistView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the first fully visible row saved by savePlaylistState, and 0 when
                // none was saved.
                int index = prefs.getInt("listIndex", 0);
                if (playlistLayoutManager != null) {
                    playlistLayoutManager.scrollToPosition(index);
                }
            }
            // Track 0 starts when the service is stopped, or paused on another list; a playing
            // service keeps playing whatever it holds.
            if (pendingPlaylistLoad && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as telephony present.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Runs the row action chosen in the long-press menu, with the item id as row position and the
     * group id as action. Ringtone, notification and alarm go through requestWriteSettings first
     * when settings cannot be written, else straight to requestStoragePermission, both ending in
     * setAsType. Unknown groups and an item id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int index = item.getItemId();
        if (index != -1) {
            AudioItem trackItem = null;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // From Android 6 on, WRITE_SETTINGS is checked first; before that
                        // canWriteSettings returns true and the storage step follows directly.
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                1,
                                index);
                        } else {
                            requestWriteSettings(
                                1,
                                index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                2,
                                index);
                        } else {
                            requestWriteSettings(
                                2,
                                index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                3,
                                index);
                        } else {
                            requestWriteSettings(
                                3,
                                index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                // The share text comes from describeTrack and is sent with a
                                // plain-text ACTION_SEND intent.
                                String message = describeTrack(trackItem);
                                // An empty description falls back to the app name
                                // inside the "listening to" text.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(
                                                this, appLabelRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Groups 14 and 15 start playing the row.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause is sent only when the row is the current track of the list the service
                // plays.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getCurrentPlaylist());
                        if (isSame && playlist.isCurrentIndex(index)) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stop follows the same rule as pause: only the service's current track of this
                // list.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getCurrentPlaylist());
                        if (isSame && playlist.isCurrentIndex(index)) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart: a current row is sought to 0 on the service. In both branches the
                // cached progress for the row's uri is reset to 0 when the cache service is bound,
                // and the rows are redrawn after any change.
                case 18:
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getCurrentPlaylist());
                        if (isSame && playlist.isCurrentIndex(index)) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String path = playlist.getItemUri(index);
                                audioCacheService.setItemProgress(path, 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                String path = playlist.getItemUri(index);
                                audioCacheService.setItemProgress(path, 0);
                                changed = true;
                            }
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Track info: the item is stored and progress dialog 3 shown; onPrepareDialog then
                // starts the fetch for it.
                case 6:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            gettingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads with autoplay and group 12 without; both skip live streams
                // and items that are not downloadable. Without a bound cache service the request
                // goes by intent.
                case 11:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy, directly or by intent when the cache service is not
                // bound.
                case 19:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Returns straight from super, so result is not set to true for unknown
                    // groups.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Pins share as an always-shown action with its icon, or removes it; keeps the refresh item
     * only when refreshNeeded and replays a refresh request queued before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; any shuffle mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItem = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(menuItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItem = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(menuItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave result false, so super also sees them; repeat entries act and
        // report handled only when a playlist exists.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                result = true;
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                break;
            }
            case R.id.refresh: {
                result = true;
                // Scroll position and play state are saved before the list is rebuilt.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null);
                }
                break;
            }
            case R.id.share: {
                result = true;
                String message = "";
                // Share text prefers the service's prepared track and then the playlist's current
                // track. The app name is used when both are missing.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += serviceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(
                                this, appLabelRes));
                }
                // The share text goes out as a plain-text ACTION_SEND intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Transport and mode buttons. Play, pause and stop go to the service by intent; previous
        // and next go to the service only when it plays this list and otherwise move this list's
        // current index without playing.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        // The play intent carries the list's current index, or 0 when there is no
                        // list.
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("net.fentedor.marioringtonessupermp3.extra.TRACK_INDEX", index);
                        intent.putExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Moving the index here starts no playback; the redraw just shows the new
                        // current row.
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Fills dialog 2 from the trackInfo* fields; called once they are set, since a dialog shown
     * again is not always prepared again.
     */
    void fillTrackInfoViews() {
        // Each of artist, album, year, stream and description shows its heading, line view and
        // text only when its text is non-empty and hides all three otherwise; an empty title shows
        // the no-title text.
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Scrolls dialog 2 to trackInfoScrollY.
     */
    void restoreTrackInfoScroll() {
        if (trackInfoView != null) {
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    // Restores the saved scroll position once the dialog is laid out
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled when shown again, for example after recreation. Dialog 3 starts the
        // fetch for gettingTrackInfoItem: stream page for live streams, asset metadata for assets,
        // HTTP metadata for other uris; with no item the failure task is posted.
        if (id == 2) {
            if (showingTrackInfo) {
                fillTrackInfoViews();
                restoreTrackInfoScroll();
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml is not fetched; its info shows at
                    // once with an empty result.
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio319772_TrackInfoLoadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoCallback callback = new Audio319772_TrackInfoReadyCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.mediaFolder : null;
                            // Assets sit under the playlist's media folder when one is set: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException error) {
                            // When the asset cannot be opened, the fetch state is cleared and, on
                            // the handler, the progress dialog is removed, the uri stored in
                            // lastBadHtml and the fallback info task run.
                            error.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        lastBadHtml = item.uri;
                                        new Audio319772_ShowTrackInfoTask(Audio319772.this, item).run();
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask task = new HttpMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio319772_TrackInfoFailedTask(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates dialog 2, the track info dialog whose view is kept in trackInfoView, and dialog
        // 3, an indeterminate progress dialog shown while a fetch runs.
        Dialog result = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.track_info_title);
                alertDialog.setView(trackInfoView);
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing dialog 2 clears showingTrackInfo so it is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                result = alertDialog.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) creates it anew. With no task running the
                        // dialog only closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    private void savePlaylistState() {
        // Stores the first fully visible row, or 0 when none is, as listIndex, plus the playlist's
        // player state and current index, in this activity's private preferences.
        if (playlistLayoutManager != null) {
            int position = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateSeekBar() {
        // Looks the seek bar up again and enables it only while the service plays this list. With
        // a prepared track it sets max to the duration, the position and both time labels,
        // refreshes the title when titleView was dropped, and starts seekUpdater if playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitle(audioService.getTrackTitle());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatMilliSecs(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00 as total time.
                    if (totalTime != -1) {
                        setTotalTime(formatMilliSecs(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromTouch) {
                        // Only user drags seek, and only on this screen's list; progress set by
                        // code is skipped.
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatMilliSecs(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistFile() {
        // The manager takes the playlist through its static setPlaylist before the SAVE intent,
        // which names the JSON file to write.
        Intent intent = new Intent("net.fentedor.marioringtonessupermp3.Audio319772.PlaylistManager.action.SAVE", null,
                this, Audio319772_PlaylistManager.class);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", "Audio319772_playlist.json");
        Audio319772_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private String getTypeLabel(int type) {
        // Names the sound kind for toasts; any type other than the three RingtoneManager constants
        // throws IllegalArgumentException.
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private boolean canWriteSettings() {
        // Before Android 6 there is no WRITE_SETTINGS check, so the result is true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void setTitle(String text) {
        // Records text as statusText, which is saved with the instance state and checked by the
        // Stopped handling, and writes it to the track title view when one exists.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode, Intent data) {
        // Request code 50 returns from the write settings screen. If writing is now allowed and a
        // pair is pending, the storage permission step continues; otherwise the pending pair is
        // cleared. Every result also reaches super.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
