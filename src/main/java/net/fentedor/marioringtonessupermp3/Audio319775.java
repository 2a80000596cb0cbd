/*
 * Shows one fixed list of audio tracks and plays them through AudioService. The same screen lets
 * the user make any track the ringtone, notification or alarm sound, share it, or read its
 * metadata. onStart binds the service and registers three broadcast receivers, and onStop undoes
 * both, so every path that touches audioService checks it for null first. The playlist is built
 * straight from resource arrays, or, when the tracks need expanding, Audio319775_PlaylistManager
 * loads or expands it and hands the result back through its static current-playlist slot plus a
 * broadcast. Shuffle and repeat modes live in a named SharedPreferences file and are copied into
 * both the local and the service playlist. Setting a sound first passes a write-settings step,
 * then a storage-permission step, and then goes to SetRingtoneService.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Serves as the click listener for the player buttons and as PlaylistAdapter's listener for row
 * clicks and context-menu creation. The adapter is built in refreshPlaylistView with this activity
 * passed for both listener roles.
 */
public class Audio319775 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * The activity's own track list. It is null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast delivers it. onServiceConnected may swap it for the service's
     * own object when isSameAs says both hold the same list.
     */
    private Playlist playlist;
    /**
     * The value -1 means the label resource has not been looked up yet. onCreate fills it once,
     * and the share fallback uses it to name the app.
     */
    int appLabelRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The set-sound operation (1 ringtone, 2 notification, 3 alarm) and the list index of the
     * track. Both are held while a permission dialog or the settings screen is open, and -1 in
     * either means nothing is waiting. Every deny, cancel or completion path sets both back to -1.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionItemIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The starting values of themeColor and toolbarTint are replaced by applyToolbarTheme at the
     * end of onCreate and again when the toolbar swatch arrives. themeColor tints the active
     * controls and the "on" state of the mode indicators, and toolbarTint tints their "off" state.
     */
    private int themeColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested turns true as soon
     * as bindService is called, so a second onStart before the connection arrives does not bind
     * twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    private static boolean sActive = true;
    /**
     * Flipped on every blink tick. Its value decides whether the current-time label is shown or
     * hidden on the next tick.
     */
    private boolean timeVisible = false;
    private int toolbarSwatchColor;
    /**
     * True only for a launch without saved state. The first of onServiceConnected or
     * refreshPlaylistView that finds both a playlist and a service may start track 0, and it
     * clears the flag so this happens at most once.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainedForConfigChange;
    /**
     * True when the track arrays contain entries that Audio319775_PlaylistManager must expand. It
     * is kept in the saved state and decides whether onStop saves and onRestart reloads the list.
     */
    private boolean playlistExpandable;
    /**
     * Records a request to start the refresh animation made before the options menu existed.
     * onCreateOptionsMenu starts the animation once the refresh item is found.
     */
    private boolean progressPendingAction;
    /**
     * Decides whether the refresh item stays in the options menu. It is set when the list is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * The last text put into the track-title view. It is saved across recreation, and the service
     * receiver compares it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * showingTrackInfo says whether dialog 2 is open. trackInfoScrollY is that dialog's scroll
     * offset, restored after recreation by prepareTrackInfoDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The item whose information is being fetched. It is set when the context menu asks for track
     * info and cleared by the callbacks, by cancelling, and by onDestroy. While it is set it is
     * saved as a parcelable, so a recreated screen knows a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The text shown in dialog 2. It is kept in fields and in the saved state, so a recreated
     * dialog can be filled again without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheStore cacheStore;
    private CacheStateUpdateTask cacheStateTask;
    /**
     * The running metadata fetch, if any. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    MetadataTask trackInfoTask;
    /**
     * hasNewBadHtml compares stream URIs against this value. A live stream whose URI equals it
     * skips the metadata fetch and shows empty info. The value is kept across recreation under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * A static checker shared by every instance. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationChecker sParentChecker = new AndromoActivity.NavigationChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.canReachParent(this, "material");
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319775_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Before unbinding, the playlist is handed to the manager for saving when it is expandable.
     * All receivers are unregistered and the cached views are dropped, so onStart can set
     * everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio319775_PlaylistManager.isSavingOrExpanding(this)) {
            // Only save if there isn't already a save in progress
            savePlaylistFile();
        }
        // Cancelling the task makes its background loop stop early, and it keeps onPostExecute
        // from redrawing rows.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinding here releases the binding while the screen is hidden, also one still on its
        // way. Both flags are reset so onStart can bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing trackTitleView makes the next updateSeekBar read the title from the service
        // again. updateSeekBar only writes the title when this field is null. Clearing seekBar
        // ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * Cancels any running metadata fetch, forgets the pending item, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }
    /**
     * Every key written here is read back in onCreate, where the state is actually restored. The
     * dialog's scroll offset is read from its ScrollView only while dialog 2 is showing. Otherwise
     * no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View inner = trackInfoView.findViewById(R.id.scrollview);
            if (inner != null) {
                trackInfoScrollY = inner.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPendingAction);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Nothing extra is restored here, because onCreate reads every saved key from its icicle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //Called when our Options Menu is created
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Get our MenuInflater
        MenuInflater inflater = getMenuInflater();
        //Inflate our menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item becomes a toolbar action that is always visible,
        // with the share icon. When it is disabled, the item is removed from the menu.
        if (shareButtonEnabled) {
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
        // refreshMenuItem is kept only while a refresh action is needed. startRefreshAnimation can
        // only expand the action view once the item exists, so a request recorded earlier through
        // progressPendingAction is acted on here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPendingAction) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Each time the menu opens, the radio entries are checked to match the stored modes, so the
     * menu stays in step with the indicator buttons and the preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu subMenu = shuffleGroup.getSubMenu();
            if (subMenu != null) {
                // A stored SEQUENTIAL checks "shuffle off", and any other mode checks "shuffle
                // on". The repeat switch maps OFF, ONE_TRACK and ALL_TRACKS to their own entries
                // and falls back to "off".
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu subMenu = repeatGroup.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    //Called when an options item is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Get the ID of the item that was clicked
        int itemId = item.getItemId();
        // Cases that leave handled as false, such as the two shuffle entries, also pass the item
        // on to the base class.
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position, then asks the manager to rebuild the list from
            // the resource arrays. expandPlaylist also starts the refresh animation.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stop goes to the service as a start intent carrying its stop action, and the service
            // class comes from the bound instance. Without a bound service nothing is sent.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Each repeat entry is handled only when a playlist exists. Otherwise the item falls
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String msg = "";
                // Share text comes from the service's current title unless that title is empty or
                // the "no track" text. For a remote item the URI is appended. Without a prepared
                // service it describes the selected track, and otherwise the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
                // This fallback produces the listening_to text with the app's name, for the case
                // where neither the service nor the playlist gave any text.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appLabelRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // Add the text to the intent
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;

    }
    /**
     * Request code 50 is the system write-settings screen opened from
     * requestWriteSettingsPermission. The result code is ignored, and the permission is checked
     * directly instead. When it is now granted and an operation is waiting, the flow goes on to
     * the storage step. Otherwise the waiting operation is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Request for write settings
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionItemIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequestCode, pendingPermissionItemIndex);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * A negative index is ignored. Any other index plays that row from the start.
     */
    @Override
    public void onTrackClick(final int listIndex) {
        if (listIndex >= 0) {
            playTrackAt(listIndex);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * The player type is read again each time the screen is shown. With BIND_AUTO_CREATE the
     * service is created if it is not yet running. Each receiver is created and registered only
     * when its field is null, and onStop unregisters it and clears the field.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("net.fentedor.marioringtonessupermp3.audio.action.START", null,
                    Audio319775.this, AudioService.class);
            bindIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The service receiver listens for state, now-playing text, position, track-change and
            // error broadcasts.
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
        if (ringtoneReceiver == null) {
            // The ringtone receiver listens for SetRingtoneService's success and error broadcasts.
            IntentFilter filter2 = new IntentFilter("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("net.fentedor.marioringtonessupermp3.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter2);
            }
        }
        if (playlistManagerReceiver == null) {
            // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded
            // and error broadcasts. These carry the results of loadPlaylistWithMaxAge,
            // expandPlaylist and savePlaylistFile.
            IntentFilter filter3 = new IntentFilter("net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter3);
            }
        }
        // Before the service connects, audioService is usually null, so this call only disables
        // the seek bar. onServiceConnected calls it again.
        updateSeekBar();
    }
    /**
     * Receives the AudioService instance through the ServiceBinder's serviceReference, then
     * reconciles the activity's playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the screen reconnects starts the blinking
            // current-time label right away.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTimeBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                // A service with no playlist or an empty one simply takes the activity's list,
                // with autoplay off, so nothing starts on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    //No playlist set or set to empty playlist; update service
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both hold the same list, the activity adopts the service's object. From
                    // then on the current index is shared, and the adapter shows the service's
                    // order and selection.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Only on a fresh launch, where onCreate set pendingPlaylistRefresh, does playback
                // start at track 0, unless the service is already playing or paused on this list.
                // It happens once.
                if (pendingPlaylistRefresh) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getCurrentPlaylist())) {
                        playTrackAt(0);
                    }
                    pendingPlaylistRefresh = false;
                }
            }
            // The indicators are redrawn from the stored modes once the service is reachable.
            refreshModeIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Keeps the cache service instance on connect and asks it for the cache file
     * "Audio319775_cache.dat". A disconnect forgets the cache store.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio319775_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };
    // Toggles the current-time view to make it blink while paused
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        // Each run applies the current timeVisible value and then inverts it, so successive runs
        // alternate between shown and hidden. For example, starting from false gives invisible,
        // visible, invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Starts playing a new track.
     * 
     * @param index
     *            The index in the playlist of the track to play
     */
    private void playTrackAt(int index) {
        // The current index is moved first, so the row highlight and later share or play actions
        // use the new track even if nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken through the adapter. If no adapter is attached yet, or the adapter has
        // no item at that index, nothing is sent to the service.
        AudioItem current = adapter != null ? adapter.getItem(index) : null;
        if (current != null && audioService != null) {
            // The service receives the whole list with autoplay off, and the index to play goes
            // into the TRACK_INDEX extra of its play action.
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoPlay(false);
            Intent trackIntent = new Intent(audioService.getPlayAction(), null,
                    Audio319775.this, audioService.getClass());
            trackIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.TRACK_INDEX", index);
            startService(trackIntent);
            // Clearing the title view makes the next updateSeekBar show the new track's title.
            trackTitleView = null;
            // When the service is not bound yet, the same play intent is used to bind it.
            // Otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(trackIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    /**
     * Dialog 2 is the track-info dialog. Its inflated view is kept in trackInfoView so
     * updateTrackInfoViews and prepareTrackInfoDialog can fill and scroll it, and OK or cancel
     * marks it closed. Dialog 3 is the indeterminate "getting info" progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio319775.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int btn) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio319775.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the running fetch. removeDialog makes the next
                // showDialog(3) build a fresh dialog, which also runs onPrepareDialog again. With
                // no running task this listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * Turns one of the three RingtoneManager types into its display label for error toasts. Any
     * other value throws IllegalArgumentException. setItemAsSound's callers in this class pass
     * only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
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
     * Called by the fetch callbacks when a result is ready. The UI work goes through handler,
     * which was created on the activity's thread. There the progress dialog is removed, the text
     * is stored, the scroll offset is reset to the top, and dialog 2 is filled and shown.
     */
    void showTrackInfoDialog(final AudioItem requestedItem, final LoadResult data) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(requestedItem, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    updateTrackInfoViews();
                    prepareTrackInfoDialog();
                    showDialog(2);
                    hasNewBadHtml(requestedItem.uri);
                }
            });
        }
    }
    /**
     * Forgets the track info request once its answer has arrived.
     */
    void resetTrackInfo() {
        // The fields are cleared without touching any dialog, so a late callback finds nothing
        // pending.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }
    /**
     * Turns a load result into dialog text. For a title "Radio" and a stream title "Song", the
     * title becomes "Radio", two line separators, then "Song". An empty stream title leaves the
     * item title alone.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        // A null result, or the shared empty result, gives an empty stream-status block, so
        // updateTrackInfoViews hides that section.
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The status block has five lines: online when streamStatus is non-zero and offline
            // otherwise, then current and unique listeners, then peak listeners, then maximum
            // listeners, then bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so updateTrackInfoViews hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Fills dialog 2 from the trackInfo* fields. The callbacks call it once the fields are set,
     * since a dialog shown again is not always prepared again.
     */
    void updateTrackInfoViews() {
        // The five optional sections (artist, album, year, stream status, description) follow the
        // same rule. A non-empty string shows the heading, the divider line and the text together,
        // and an empty or null string hides all three with GONE. Views missing from the layout are
        // skipped.
        if (trackInfoView != null) {
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                // An empty or null title falls back to the track_has_no_title string, so the title
                // row is never blank.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text.setText(trackInfoTitle);
                } else {
                    text.setText(getString(R.string.track_has_no_title));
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
            TextView shoutcastText = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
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
            TextView descriptionText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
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
     * Restores the saved scroll offset of dialog 2.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            // The scroll is posted so it runs after the dialog has laid out its
            // content.
            final ScrollView scrollView = (ScrollView) trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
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
     * Dialog 2 is filled again only while it is meant to be showing. Dialog 3 is prepared on each
     * show, and that is where the fetch for pendingTrackInfoItem starts, so showDialog(3) both
     * shows the progress and starts the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                    prepareTrackInfoDialog();
                }
                break;
            case 3: {
                final AudioItem requestedItem = pendingTrackInfoItem;
                if (requestedItem != null) {
                    // Live streams go to MetadataFetchTask with the stream URI, unless the URI
                    // equals lastBadHtml. In that case the empty result is shown at once, without
                    // a network request.
                    if (requestedItem.type.isLiveStream()) {
                        if (hasNewBadHtml(requestedItem.uri)) {
                            pendingTrackInfoItem = requestedItem;
                            MetadataFetchTask fetchTask =
                                    new MetadataFetchTask(new Audio319775_TrackInfoLoadCallback(this, requestedItem));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] { requestedItem.uri });
                        } else {
                            showTrackInfoDialog(requestedItem, LoadResult.empty());
                        }
                    } else {
                        // Other items use a callback that reports when the info is ready. Bundled
                        // assets are read through an asset file descriptor, and everything else is
                        // fetched over HTTP by its URI.
                        pendingTrackInfoItem = requestedItem;
                        TrackInfoCallback metadataCallback = new Audio319775_TrackInfoReadyCallback(this, requestedItem);
                        if (requestedItem.isAsset()) {
                            AssetMetadataTask fetchTask =
                                    new AssetMetadataTask(metadataCallback);
                            trackInfoTask = fetchTask;
                            try {
                                // Asset paths are relative to the playlist folder, so folder
                                // "tones" with uri "a.mp3" opens "tones/a.mp3". A screen restored
                                // before its playlist arrives has no folder yet.
                                String assetFilename = requestedItem.uri;
                                String folder = playlist != null ? playlist.mediaFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetFilename);
                                fetchTask.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                Handler handler = this.handler;
                                if (handler != null) {
                                    handler.post(new Audio319775_ShowTrackInfoTask(this, requestedItem));
                                }
                            }
                        }
                        else {
                            HttpMetadataTask fetchTask =
                                    new HttpMetadataTask(metadataCallback);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] { requestedItem.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio319775_TrackInfoFailedTask(this));
                }
                break;
            }
        }
    }
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's private preferences. refreshPlaylistView scrolls back to listIndex. When no row
     * is fully visible, RecyclerView.NO_POSITION is stored as row 0. commit writes synchronously
     * before the call returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Sets the shuffle mode on both the local and the service playlist, redraws, and persists the
     * mode under PLAYLIST_MODE. Switching to SHUFFLE reshuffles the local list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getCurrentPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately only when there is no local list, or
                // when the two lists differ apart from their track index. When they compare equal,
                // the local shuffle is not repeated on the service side.
                if (playlist == null || !servicePlaylist.equalsIgnoringTrackIndex(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The rows are redrawn, so they show the new order at once.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(
                "net.fentedor.marioringtonessupermp3.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The option menu passes null, so it shows no toast. The indicator button passes a message
        // that is shown through the single reused toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * The stored preference decides the mode, and SEQUENTIAL is used when nothing is stored. The
     * playlist, service and default fallbacks are used only if getSharedPreferences returns null.
     * A stored name that matches no ShuffleMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "net.fentedor.marioringtonessupermp3.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Works like getShuffleMode, using the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "net.fentedor.marioringtonessupermp3.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * The service, the local list, the indicator and the preference are all updated, so playback,
     * display and the next getRepeatMode agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                "net.fentedor.marioringtonessupermp3.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Remembers the operation and index, then asks for confirmation before leaving for the system
     * settings screen. Request code 50 sends the return to onActivityResult, which takes up the
     * remembered operation. A negative answer or a cancel drops it.
     */
    private void requestWriteSettingsPermission(final int operation, final int index) {
        pendingPermissionRequestCode = operation;
        pendingPermissionItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Start an intent to ask for WRITE_SETTINGS permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The data URI names this app's package, so the settings screen opens on this
                    // app's own write-settings switch.
                    intent.setData(Uri.parse("package:net.fentedor.marioringtonessupermp3"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Just discard the request
                    pendingPermissionRequestCode = -1;
                    pendingPermissionItemIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Just discard the request
                pendingPermissionRequestCode = -1;
                pendingPermissionItemIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }
    /**
     * Before API 23 (Android 6.0), writing system settings needed no runtime grant, so true is
     * returned. From API 23 on, Settings.System.canWrite gives the answer.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    private void requestStoragePermissionThenSet(final int operation, final int index) {
        pendingPermissionRequestCode = operation;
        pendingPermissionItemIndex = index;
        // The operation code doubles as the permission request code, so onRequestPermissionsResult
        // can tell from cases 1 to 3 which sound to set. From Android 10 the sound is written through
        // the media store, which needs no storage permission; Android 13 denies it to this targetSdk.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Without a rationale to show, the system prompt appears at once. When a rationale is
            // due, a confirmation dialog comes first, and only its OK button requests the
            // permission.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!shouldShowRationale) {
                ActivityCompat.requestPermissions(Audio319775.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        operation);
            } else {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio319775.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequestCode = -1;
                            pendingPermissionItemIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
        } else {
            // When storage permission is not needed or already granted, the sound is set right
            // away and the pending state is cleared. For example, operation 2 with index 5 calls
            // setItemAsSound(5, TYPE_NOTIFICATION).
            switch (operation) {
            case 1:
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionItemIndex = -1;
        }
    }
    /**
     * The permission callback carries only the request code, so the track index comes from
     * pendingPermissionItemIndex. An empty grantResults array, as for an interrupted request, sets
     * nothing. The pending state is cleared for every request code, including those passed on to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionItemIndex = -1;
    }
    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, not a
     * live stream, and a phone radio present for ringtones. Each failed check shows its own toast.
     * When all pass, the item, the media folder and the type go to SetRingtoneService, which
     * reports back with a RINGTONE_SET or ERROR broadcast.
     */
    private void setItemAsSound(final int index, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        // Only the ringtone type needs telephony. On a device with PHONE_TYPE_NONE
                        // the ringtone is refused, but notification and alarm sounds still go
                        // through.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.AUDIO_FOLDER", playlist.mediaFolder);
                            ringtoneIntent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The intent carries only the file name, so the list itself travels through the manager's
     * static slot. That slot must be set before the service starts. Completion arrives as a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.action.SAVE", null,
                Audio319775.this, Audio319775_PlaylistManager.class);
        saveIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME",
                "Audio319775_playlist.json");
        Audio319775_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Asks the manager to load the saved list file. The manager is given the maximum age in
     * milliseconds the saved file may have, for example 86400000 for 24 hours. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the not-loaded case leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long freshnessMillisecs) {
        Intent loadIntent = new Intent("net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.action.LOAD", null,
                Audio319775.this, Audio319775_PlaylistManager.class);
        loadIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME",
                "Audio319775_playlist.json");
        loadIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMillisecs);
        startService(loadIntent);
    }
    /**
     * Builds an empty playlist that carries only the storage key, the stored modes and the owner
     * class, and places it in the manager's static slot. The intent passes the ids of the four
     * track arrays, so the manager can fill the list, and asks it to save the result to the same
     * file.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio319775_PlaylistManager.class);
        // This key must stay the same as the one used in onCreate's non-expandable branch, so both
        // paths describe the same list.
        String playlistId = "Audio319775/playlist_800919_417767_319775";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = playlistId;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist dummyPlaylist = builder.build();
        Audio319775_PlaylistManager.setCurrentPlaylist(dummyPlaylist);
        expandIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio319775_track_files);
        expandIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio319775_track_titles);
        expandIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio319775_track_descriptions);
        expandIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio319775_track_types);
        expandIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME",
                "Audio319775_playlist.json");
        expandIntent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The animation runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast carries the
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }
    /**
     * Marks that the instance is being kept for a configuration change. onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The scroll position is saved on every pause, so refreshPlaylistView can restore it even when
     * the activity is not recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfigChange = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * When the screen returns from the background, an expandable list is brought up to date from
     * the manager's last status. EXPANDED expands again, and SAVED reloads the file if it is at
     * most 86400000 ms (one day) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdController.resume();
            PlaylistStatus status = Audio319775_PlaylistManager
                    .readStatus(Audio319775.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }
    /**
     * Without a refresh menu item yet, only the request is recorded. onCreateOptionsMenu acts on
     * it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPendingAction = false;
        } else {
            progressPendingAction = true;
        }
    }
    /**
     * The pending request is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPendingAction = false;
    }
    /**
     * Created while the activity is built, so posted runnables run on the activity's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Looks up the seek bar again on each call and enables it only while the service plays this
     * activity's list. Duration sets the maximum, and a position of -1 shows as 0 and "0:00".
     * While audio is playing, progressUpdater is scheduled to run one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the view was cleared by onStop or
                    // playTrackAt. This avoids overwriting newer text from a broadcast.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service plays this list. The
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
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
    private void setCurrentTime(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }
    private void setTotalTime(String string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }
    /**
     * Also records the text in statusText, so it can be saved and compared with the no_track
     * string by the service receiver.
     */
    private void setTrackTitle(String string) {
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }
    /**
     * Exactly one of the play and pause buttons is visible. A playing service counts as playing
     * only when it plays this activity's list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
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
     * Moves the seek bar once a second. It posts itself again only while audio is playing, so the
     * loop ends on pause, on stop, or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Showing the label at the end makes sure a blink that stopped mid-cycle does not leave the
     * time hidden. Nothing happens before the label has been looked up.
     */
    private void stopTimeBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void startTimeBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }
    /**
     * Puts the bar and the current-time label back to zero, looking the bar up first if it is not
     * cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    private void refreshModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * SHUFFLE keeps the current icon and tints it with themeColor. SEQUENTIAL and any other value
     * reset the icon and use the inactive toolbarTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS both end up tinted with
     * themeColor, and OFF and any other value use toolbarTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Inflates the player controls, wires the buttons to onClick, restores the saved state, and
     * then starts the playlist. An expandable list is loaded through the manager, and any other
     * list is built directly from the resource arrays and shown. The toolbar colours are applied
     * last, after every control exists.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setToolbarTitle(R.string.Audio319775_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID set, the inflated controls keep the id from their own layout instead of
            // taking the stub's id.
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
            playButton.setOnClickListener(Audio319775.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio319775.this);
        }
        ImageButton view;
        view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(Audio319775.this);
        }
        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(Audio319775.this);
        }
        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(Audio319775.this);
        }
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(Audio319775.this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app label resource is looked up only once per instance.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppLabelRes(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when a track-info fetch was pending or the info dialog
        // was showing at save time.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog at save time counts as restoring track info.
            // That choice changes the load's maximum age below.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPendingAction = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Only a launch without saved state may start track 0 on its own.
        pendingPlaylistRefresh = icicle == null;
        // While the manager is not loading or expanding, this instance starts the work itself.
        // Otherwise a request is already running, and its broadcast will deliver the list.
        if (!Audio319775_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio319775_track_types,
                    R.array.Audio319775_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The list is loaded if it is at most one day old. When track info is shown or
                // being restored, the maximum age is 0 instead.
                long freshnessMillisecs = !showingTrackInfo && !restoringTrackInfo ?
                        86400000L : 0L;
                loadPlaylistWithMaxAge(freshnessMillisecs);
            } else {
                String playlistId = "Audio319775/playlist_800919_417767_319775";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = playlistId;
                builder = builder.withResources(this,
                        R.array.Audio319775_track_files,
                        R.array.Audio319775_track_titles,
                        R.array.Audio319775_track_descriptions,
                        R.array.Audio319775_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flag is worked out only on a fresh launch,
            // because a restored launch has it from the saved state. If the manager is expanding,
            // the refresh animation starts.
            if (icicle == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio319775_track_types,
                        R.array.Audio319775_track_files);
            }
            if (Audio319775_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdController.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation as the activity is created.
            lastRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }
    /**
     * The value -1 means no rotation has been read yet.
     */
    private int lastRotation = -1;
    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example "Tune" with
     * artist "A" and year "2001" gives "Tune (A, 2001)". A remote item appends the URI. With no title
     * the URI alone is used. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String name = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                name = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist, hasAlbum, hasYear;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                name = item.uri;
            }
        }
        return getString(R.string.listening_to, name);
    }
    /**
     * True only when the service is bound, this list exists, and the service's current list is the
     * same list according to isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getCurrentPlaylist());
    }
    /**
     * A missing TelephonyManager is treated as a device with a phone, so only a reported
     * PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * True only when the cache service is bound, the URI is non-empty, and the cache service's
     * path for that URI exists as a file.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }
    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when both lists hold the same items.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service has no list, the new
        // one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearIndexCache();
                // When the service list no longer matches the local one, the new list takes over
                // the service's selection, but only if it is the same list. A different list makes
                // the method return without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only if it still points at the track the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first by equality and then by URI. If it cannot be found, the new list's
                    // index stays unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSameTrack(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Try matching by URI only
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so rows and buttons show whether
                // it is playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }
    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.fentedor.marioringtonessupermp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Implementation of a BroadcastReceiver to manage notifications from the
     * playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // useServicePlaylist becomes false when there is no service, or when the service plays
            // another list. In those cases the loaded list is not pushed to the service again
            // after syncServicePlaylist. When it stays true, audioService is known to be non-null.
            boolean useServicePlaylist = true;
            String action = intent.getAction();
            if ("net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSameAs(playlist)) {
                    useServicePlaylist = false;
                }
                // The modes are read from the preferences and applied to the new list, so the
                // user's current choice overrides whatever the loaded file held.
                Playlist.RepeatMode loadedRepeat = getRepeatMode();
                Playlist.ShuffleMode loadedShuffle = getShuffleMode();
                Playlist newPlaylist = Audio319775_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadedRepeat;
                    playlist.shuffleMode = loadedShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    // The loaded list is saved back, together with the modes just applied.
                    savePlaylistFile();
                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTimeBlinking();
                    }
                }
            } else if ("net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSameAs(playlist)) {
                    useServicePlaylist = false;
                }
                Playlist.RepeatMode loadedRepeat = getRepeatMode();
                Playlist.ShuffleMode loadedShuffle = getShuffleMode();
                Playlist newPlaylist = Audio319775_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadedRepeat;
                    playlist.shuffleMode = loadedShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs in the background, bringing the cache service's per-item records in line with the
     * playlist and the player. It returns true when any record changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheStateUpdateTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The activity must be set before execute, because doInBackground reads the playlist and
         * services through it.
         */
        Audio319775 activity;
        @Override
        protected Boolean doInBackground(Object... unused) {
            boolean itemsChanged;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The downloaded flag is cleared when the cached file is missing, or when Wi-Fi
                // is unavailable.
                boolean wifiAvailable = ConnectivityUtil.isWifiAvailable();
                boolean autoDownloadAllowed = ConnectivityUtil.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(
                            activity.audioService.getCurrentPlaylist());
                    // When the service plays another list, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentList ?
                            activity.audioService.getCurrentItem() :
                                AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrackAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Clear the downloaded flag when the cached file is gone
                                if (cacheItem.downloaded
                                        && !(wifiAvailable && activity.isCachedFileOnDisk(uri))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When automatic download is allowed, queued items start
                                // downloading. Only remote, non-live items are downloaded.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (isCurrentList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(wifiAvailable && activity.isCachedFileOnDisk(uri))) {
                                activity.audioCacheService.setItemDownloaded(uri, false);
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
                itemsChanged = false;
            }
            // The loop checks isCancelled before each item, so a cancel from onStop ends the work
            // early.
            return new Boolean(itemsChanged);
        }
        @Override
        protected void onCancelled() {
        }
        /**
         * Rows are redrawn only when the task was not cancelled, something changed, and the list
         * still exists.
         */
        @Override
        protected void onPostExecute(Boolean itemsChanged) {
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Receives state, position and now-playing updates from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service plays a different list, so another screen's
         * playback does not move these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentPlaylist;
            String action = intent.getAction();
            isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                // Ignore these notifications from a different list
                return;
            }
            // The STATE extra must hold a PlayerState name. Preparing shows the new title and the
            // pause button and zeroes the time. Stopped resets the bar and clears a shown title.
            // Playing refreshes the seek bar, which also restarts progressUpdater. Paused starts
            // the time blinking. Every state change redraws the rows.
            if ("net.fentedor.marioringtonessupermp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.STATE");
                intent.getIntExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();
                        // The title is blanked only when it shows real text, so a no_track message
                        // stays in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.fentedor.marioringtonessupermp3.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // A seek by the service moves the bar and the time label at once, without waiting
                // for the next progressUpdater tick.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "net.fentedor.marioringtonessupermp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("net.fentedor.marioringtonessupermp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlaying = intent
                        .getStringExtra("net.fentedor.marioringtonessupermp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped and the
                // title shows real text, the incoming text is blanked, so a stopped player shows
                // no stale title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"net.fentedor.marioringtonessupermp3.broadcast.TRACK_CHANGED".equals(action)
                    && "net.fentedor.marioringtonessupermp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("net.fentedor.marioringtonessupermp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * The adapter is created on the first call and reused after that with the new list swapped in.
     * The list then scrolls back to the row saved by saveListPosition.
     */
    private void refreshPlaylistView() {
        RecyclerView list = recyclerView;
        if (list != null) {
            PlaylistAdapter adapter;
            int layout = R.layout.audio_list_row_audio319775;
            if (list.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, layout);
                list.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) list.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Fresh-launch autoplay runs here when the service was connected before the list
            // arrived. Track 0 plays if the service is stopped, or paused on a different list. The
            // flag is then cleared, so onServiceConnected does not repeat it.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isCurrentList = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }
    /**
     * Reuses one Toast, so quick repeated taps replace the text instead of queuing several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Handles clicks on the player controls.
     */
    @Override
    public void onClick(View view) {
        // Play hands the whole list to the service and plays its current index. With no playlist,
        // index 0 is sent.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Audio319775.this, audioService.getClass());
                    int listPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.TRACK_INDEX", listPosition);
                    playIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list. Otherwise only
                // the local selection moves and the rows are redrawn, and nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button switches between SEQUENTIAL and SHUFFLE and shows a toast
                // saying which is now on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    /**
     * Returns "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Handles a choice from the track context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each entry's item id carries the list index and its group id carries the action, as set
        // up by onCreateTrackContextMenu. An index of -1, or an unknown group, goes to the base
        // class. For example, group 2 at index 4 with write access already granted calls
        // requestStoragePermissionThenSet(2, 4).
        boolean handled;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs write-settings access. Without it, the settings
                    // request runs, and onActivityResult later goes on to the storage step.
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionThenSet(1, index);
                        break;
                    }
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2: // notification
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionThenSet(2, index);
                        break;
                    }
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3: // alarm
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionThenSet(3, index);
                        break;
                    }
                    requestWriteSettingsPermission(3, index);
                }
                break;
            case 4: // share
                if (shareMenuEnabled) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String msg = describeTrack(selected);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info only records the item and opens the progress dialog. onPrepareDialog for
            // dialog 3 starts the actual fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        pendingTrackInfoItem = selected;
                        showDialog(3);
                    }
                }
                break;
            // Downloads go through the bound cache service when there is one. Otherwise an intent
            // to AudioCacheService carries the URI and the autoplay flag. Live streams and items
            // that cannot be downloaded are skipped.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Download only; don't start playing
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, false);
                            break;
                        }
                        Intent downloadIntent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13: // cancel
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both "play from the beginning" and "continue" restart the row through playTrackAt.
            case 14: // play from the beginning
                playTrackAt(index);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // continue
                playTrackAt(index);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the service's current track in this list. A menu opened
            // on any other row does nothing.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getCurrentPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getCurrentPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            // Resetting progress seeks to 0 when the row is playing, and clears the stored
            // progress in the cache service when it is bound. The rows are redrawn only when
            // something was reset.
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean updateView;
                    if (playlist.isSameAs(audioService.getCurrentPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemUri(index), 0);
                        }
                        updateView = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getItemUri(index), 0);
                        updateView = true;
                    } else {
                        updateView = false;
                    }
                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selected.uri);
                            break;
                        }
                        Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", selected.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the menu for a valid row only. The item id carries the row index and the group ids
     * match the cases in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The ringtone entry appears only on devices with a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int menuIndex) {
        if (playlist != null && playlist.isValidIndex(menuIndex)) {
            AudioItem selected = playlist.getItem(menuIndex);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, menuIndex, 0 , R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, menuIndex, 0 , R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, menuIndex, 0 , R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, menuIndex, 0 , R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A color of -1 means the icon tint is read from the toolbar_theme attribute. If that
     * attribute is missing, the previous themeColor is kept. toolbarTint is the inactive tint
     * derived from that theme, or equal to themeColor when there is no theme. Play, pause,
     * previous, next, title and times get themeColor, and both indicators are reset to
     * toolbarTint.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getIconTint(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.themeColor = themeColor;
        }
        this.toolbarTint = this.themeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTint = ThemeUtils.getInactiveTint(
                    ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.themeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.themeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.themeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.themeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(toolbarTint,
                    PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(toolbarTint,
                    PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }
    }
    /**
     * The same listener handles both buttons, so callers branch on the button constant passed to
     * onClick. Dismissing the dialog runs the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * A brand color of -1 means none, so the controls' background is left unchanged. The neutral
     * color goes to applyToolbarTheme, where -1 again falls back to the theme attribute.
     */
    @Override
    protected void onToolbarSwatchReady(int brandColor, int neutralColor) {
        if (brandColor != -1) {
            this.toolbarSwatchColor = brandColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(neutralColor);
    }
}
