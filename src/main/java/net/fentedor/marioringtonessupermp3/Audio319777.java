/*
 * Drives a screen that lists a fixed set of audio tracks and plays them through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound, share it,
 * or view its metadata. The track list is built straight from resource arrays, or, when it has
 * expandable tracks, comes from Audio319777_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into the playlist field. onStart binds the playback service and
 * registers the receivers, and onStop releases them, so every control and broadcast handler works
 * through the shared playlist and audioService fields. Repeat and shuffle modes persist in a
 * shared preferences file, list position in the activity's own preferences, and track-info dialog
 * state in the saved instance bundle.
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

public class Audio319777 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean showIntro = true;
    /**
     * Shared by every instance of this class; only isParentReachable uses it, passing the activity
     * and the "material" key.
     */
    private static AndromoActivity.NavigationChecker activityHelper = new AndromoActivity.NavigationChecker();

    private static String getAnalyticsEventName() {
        // Lower-cases the fixed type name, so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.fentedor.marioringtonessupermp3.R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(net.fentedor.marioringtonessupermp3.R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.fentedor.marioringtonessupermp3.R.string.Audio319777_activity_title);
    }

    /**
     * Resource id of the app label, used by AppInfo.getAppName to name the app in share text when
     * no track text is available.
     */
    int appLabelRes = -1;

    /**
     * 50 is the startActivityForResult code for the system write-settings screen. The codes 1 to 3
     * are both permission request codes and the kind of sound to set, so
     * onRequestPermissionsResult can map the code it gets back straight onto a RingtoneManager
     * type.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * The sound request and track index waiting on a permission answer; -1 in both means nothing
     * is pending. Each path that ends a request, whether granted, refused or cancelled, resets
     * both, so a later answer cannot act on a stale track.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing a second toast behind it.
     */
    private Toast toast = null;
    /**
     * Tints for active controls and for inactive shuffle and repeat indicators; applyThemeColors
     * recomputes both from the toolbar theme or the swatch tint before they are used.
     */
    private int controlColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Second step of setting a sound. It records the request, then either asks for the storage
     * permission (only before Android 10 and only when not yet granted) or, when no request is
     * needed, sets the sound at once. The system's answer to a request arrives in
     * onRequestPermissionsResult under the same requestCode.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Stored before any dialog opens, because the dialog listeners and
        // onRequestPermissionsResult read the request and track from these fields, not from their
        // own arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // From Android 10 SetRingtoneService writes through the media store, which needs no storage
        // permission; the system no longer grants it to this target SDK there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, an explanation dialog comes first; OK then makes
            // the real request, while Cancel, a back press or any other button drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(net.fentedor.marioringtonessupermp3.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio319777.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale to show, the system request is made directly; its answer
                // still comes back through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Runs instead of the storage step when the app may not yet write system settings. It explains
     * the need, and on OK opens the system screen for this package with
     * REQUEST_MANAGE_WRITE_SETTINGS. The pending request stays stored across that round trip, and
     * onActivityResult resumes it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(net.fentedor.marioringtonessupermp3.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app itself
                                // rather than a list of all apps.
                                intent.setData(Uri.parse("package:net.fentedor.marioringtonessupermp3"));
                                Audio319777.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Back from the write-settings screen, access is checked again with canWriteSystemSettings
     * rather than read from resultCode. If it was granted, the stored request continues with the
     * storage step; if not, it is dropped. Other request codes only pass to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                // Both values must still be set; a request cleared in the meantime is not resumed.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked, since each request here asks for a single
     * permission. The track index is read from pendingTrackIndex, because the system's answer
     * carries only the request code. A refused permission simply does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes other than the three sound requests belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every answer, including codes passed to the base class, so no request
        // outlives its reply.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons, which is why each caller's listener switches on
     * the button id; the cancel listener covers a back press, which fires no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Final step of setting a sound. It checks in order that external storage is mounted, a
     * playlist exists, the index yields an item, the item is not a live stream, and that a
     * ringtone is not being set on a device without a phone radio. Each failed check shows its own
     * toast. When all pass, SetRingtoneService is started with the item, the playlist's media
     * folder and the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null, which falls through to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(net.fentedor.marioringtonessupermp3.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                net.fentedor.marioringtonessupermp3.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.AUDIO_FOLDER", playlist.mediaFolder);
                        intent.putExtra("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            net.fentedor.marioringtonessupermp3.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        net.fentedor.marioringtonessupermp3.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(net.fentedor.marioringtonessupermp3.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display word for toasts. Any other type throws
     * IllegalArgumentException, so callers may pass only the three types the request codes stand
     * for.
     */
    private String getRingtoneTypeName(int type) {
        String s;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(net.fentedor.marioringtonessupermp3.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(net.fentedor.marioringtonessupermp3.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(net.fentedor.marioringtonessupermp3.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    /**
     * Null or empty messages are ignored, so callers may pass an optional message unchecked.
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
     * Shows exactly one of play and pause. Pause appears only when the caller reports playing and
     * the service's list is this screen's list, so playback of another screen's playlist still
     * shows play here. Each button is looked up again for as long as its field is still null.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean playingThis = (playing && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.fentedor.marioringtonessupermp3.R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.fentedor.marioringtonessupermp3.R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and any
     * other mode reset the shuffle drawable and dim it with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(net.fentedor.marioringtonessupermp3.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(net.fentedor.marioringtonessupermp3.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(net.fentedor.marioringtonessupermp3.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable with the active tint; ALL_TRACKS and OFF both use
     * the plain repeat drawable and differ only in tint, active against inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(net.fentedor.marioringtonessupermp3.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(net.fentedor.marioringtonessupermp3.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(net.fentedor.marioringtonessupermp3.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(net.fentedor.marioringtonessupermp3.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, net.fentedor.marioringtonessupermp3.R.attr.colorPrimary));
                    repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(net.fentedor.marioringtonessupermp3.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Binding state for the cache service. On connect, the service is taken from the binder's
     * reference and asked for this screen's cache file. On disconnect, the bound flag and
     * cacheStore are cleared.
     */
    private boolean cacheBound = false;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio319777_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Selects trackIndex in the local playlist, hands the whole playlist to the service and sends
     * the play action carrying the index. The item is read from the list adapter, so nothing is
     * played before refreshPlaylistView has created the adapter, or when the index has no item
     * there.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Every hand-over of a playlist to the service resets startTrackIndex to 0 and turns
            // auto-play off. The calls elsewhere in this class follow the same pattern.
            audioService.startTrackIndex = 0;
            audioService.setAutoPlay(false);
            // Now start playing the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.fentedor.marioringtonessupermp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes the next updateSeekBar reload the title from the
            // service, because it writes the title only while trackTitleView is null.
            trackTitleView = null;
            // When the service is not bound yet, the same play intent is used to bind it; the seek
            // bar then updates from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * serviceBindRequested is set as soon as bindService is called, and serviceBound once the
     * connection arrives. onStart checks both so it never binds twice, and onStop unbinds when
     * either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // On connect, stores the service, updates the seek bar and blinking, then reconciles
        // playlists. An empty service list is given the local one. A service list that isSameAs
        // the local one replaces the local object and the adapter's list, so the screen and the
        // service then point at one instance, with its current index and player state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service shows the blinking elapsed time, as the Paused broadcast case does.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A service already playing or paused on this list keeps its track.
                if (initialLoad) {
                    // Only on a fresh start of the screen: track 0 begins playing when the service
                    // is stopped or holds a different playlist.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getCurrentPlaylist()))
                        playTrackAt(0);
                    // Also cleared in refreshPlaylistView, so whichever of the two first sees both
                    // a service and a playlist decides auto-play, and only once.
                    initialLoad = false;
                }
            }
            // Icons follow the stored preferences, which take priority over whatever modes the
            // service holds.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * Re-reads the seek bar on each call and enables it only while the service plays this
     * playlist. With a prepared track, the maximum becomes the duration, the position and times
     * are shown (a -1 from the service shows 0:00), and progressRunnable is scheduled for one
     * second later while playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(net.fentedor.marioringtonessupermp3.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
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
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Set on every call; setOnSeekBarChangeListener replaces the previous listener, so
                // listeners do not accumulate.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the dragged thumb even when no seek is sent
                            // because another playlist is playing.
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
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. A
     * template playlist with the storage key, current modes and owner class is published first
     * through the static setCurrentPlaylist, while the intent itself carries only resource ids,
     * the file name and the save flag. The spinner shown here is hidden by the receiver on
     * PLAYLIST_EXPANDED, or on ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio319777_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same storage key as the playlist built directly in onCreate.
        builder.storageKey = "Audio319777/playlist_800919_417767_319777";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio319777_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILES_RES_ID", net.fentedor.marioringtonessupermp3.R.array.Audio319777_track_files);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TITLES_RES_ID", net.fentedor.marioringtonessupermp3.R.array.Audio319777_track_titles);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.fentedor.marioringtonessupermp3.R.array.Audio319777_track_descriptions);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.fentedor.marioringtonessupermp3.R.array.Audio319777_track_types);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", "Audio319777_playlist.json");
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeInMilliseconds
     * through as the age limit: 86400000 (one day) from onRestart and normally from onCreate, 0
     * when onCreate restored track info. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMilliseconds) {
        Intent intent = new Intent("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.action.LOAD", null, this, Audio319777_PlaylistManager.class);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", "Audio319777_playlist.json");
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        this.startService(intent);
    }

    /**
     * Gives the list its adapter on the first call, with this activity as context and as both
     * track-click and context-menu listener, or else hands the current playlist to the existing
     * adapter. It then scrolls to the row saved by savePlaybackState, 0 if none was saved, and on
     * the first load may start track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this,
                        playlist, net.fentedor.marioringtonessupermp3.R.layout.audio_list_row_audio319777));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll back to the last saved list position.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int lastPosition = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastPosition);
                }
            }

            if (initialLoad && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                // Track 0 starts here only when the service is still preparing, or is paused on a
                // different playlist; in every case initialLoad is cleared.
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode from the shared "AudioActivity" preferences file, defaulting to
     * OFF. valueOf throws if the stored text is not a RepeatMode name. The playlist, service and
     * OFF fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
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
     * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as default;
     * valueOf throws on a stored name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, in this activity's own preferences.
     * refreshPlaylistView reads listIndex back. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            // Save the list position so it can be restored when the list is shown again.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Publishes the playlist through the static setCurrentPlaylist before starting the SAVE
     * action, since the intent itself carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.action.SAVE", null, this, Audio319777_PlaylistManager.class);
        intent.putExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.FILENAME", "Audio319777_playlist.json");
        Audio319777_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * True only when both exist and the service's current list isSameAs the local one; the
     * broadcast receiver, the seek bar and the prev and next buttons all depend on it.
     */
    private boolean isPlaylistPlaying() {
        return !(audioService == null || playlist == null) && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    /**
     * Hands newPlaylist to the service while keeping the service's track selected. When the
     * service list matches the old local list, only the player state is copied. When it differs
     * from both the old and the new list, the service belongs to another playlist and is left
     * untouched. Otherwise the index carries over: the service's own index if it still points at
     * the item it plays, else that item's position in the new list, found by item and then by uri.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearIndexCache();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // selection in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached whenever the service has a list, so the new list always takes the
                // service's player state before being handed over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty key and an existing file at the path the
     * service gives for that key.
     */
    private boolean cachedFileExists(String key) {
        return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getItemPath(key)).exists();
    }

    /**
     * Background reconciliation of cache entries with the playlist and the playback service. The
     * activity field must be set before execute, since doInBackground reads it without a null
     * check. The Boolean result says whether any entry changed, and onPostExecute redraws the list
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio319777 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean wifiAvailable = ConnectivityUtil.isWifiAvailable();
                boolean autoDownloadAllowed = ConnectivityUtil.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        boolean isCurrent = item.isSameTrackAs(currentItem);
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A downloaded flag is kept only while Wi-Fi is available and the
                            // cached file exists. For example, a downloaded item whose file is
                            // present but with Wi-Fi off is marked not downloaded, and changed
                            // becomes true.
                            if (cacheItem.downloaded && !(wifiAvailable && activity.cachedFileExists(key))) {
                                activity.cacheService.setItemDownloaded(key, false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Where automatic downloads are allowed (connected and not metered),
                            // queued items that are streamable and not live are passed to
                            // download. Live streams are never downloaded here.
                            if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // current track of the list the service plays is reset to STOPPED.
                                if (!isSamePlaylist || !isCurrent) {
                                    // In both of these cases, make sure to reset the playing status to STOPPED
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item takes its state from the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused, and no change in other states. This
                        // runs even for an item that had no cache entry.
                        if (isSamePlaylist && isCurrent) {
                            // In this block, we make sure the item's cache state matches AudioService
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the downloaded flags are checked
                    // against Wi-Fi and the cached files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.downloaded && !(wifiAvailable && activity.cachedFileExists(key))) {
                                activity.cacheService.setItemDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn after cancellation, for example when onStop cancelled the task,
            // or when no entry changed.
            final boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Below Android 6.0 there is no write-settings permission to check, so the result stays true.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this))
                result = true;
            else
                result = false;
        }
        return result;
    }

    // True unless the device reports that it has no phone radio
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Receives AudioService broadcasts while the screen is started; onStart registers it and
     * onStop removes it. State changes set play and pause, blinking, seek bar and title, and then
     * redraw the rows. Position changes move the seek bar, now-playing text replaces the title,
     * and an error message replaces it as well.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // Only broadcasts about this Activity's playlist are handled.
                return;
            }

            if ("net.fentedor.marioringtonessupermp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.STATE");
                intent.getIntExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Preparing shows the pause button before playback begins, resets the bar and
                    // time to zero and takes the new title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so after a restart it may need looking up
                        // here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(net.fentedor.marioringtonessupermp3.R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        // A title showing the no-track string stays; any other title is cleared on
                        // stop.
                        if (statusText != null && !statusText.equals(getString(net.fentedor.marioringtonessupermp3.R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.fentedor.marioringtonessupermp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.fentedor.marioringtonessupermp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("net.fentedor.marioringtonessupermp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string. While the service is stopped,
                // incoming text is blanked whenever the current title is set and differs from the
                // no-track string.
                if (message == null || message.length() == 0)
                    message = getString(net.fentedor.marioringtonessupermp3.R.string.no_track);
                else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(net.fentedor.marioringtonessupermp3.R.string.no_track)))
                            message = "";
                    }
                }
                setTrackTitleText(message);
            } else if ("net.fentedor.marioringtonessupermp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.fentedor.marioringtonessupermp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.fentedor.marioringtonessupermp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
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
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
     * current playlist with the stored modes, sync it into the service and redraw; LOADED also
     * saves it and refreshes the seek bar. NOT_LOADED falls back to expanding from resources, and
     * EXPANDED or an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: true when the service has no playlist or
                // one equal to the old local list. The local variable declared below shadows the
                // field from that line on, which is why the field is written through
                // Audio319777.this.playlist.
                boolean isCurrentPlaylist = (audioService != null &&
                        (audioService.getCurrentPlaylist() == null ||
                                audioService.getCurrentPlaylist().isSameAs(playlist)));
                // Modes are read from preferences first, so the loaded list takes the user's saved
                // modes rather than whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio319777_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio319777.this.playlist = playlist;
                    Audio319777.this.playlist.repeatMode = repeatMode;
                    Audio319777.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio319777.this.playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistState();
                    // When the service held this list or none, the new instance is handed over
                    // again and its start index reset, as every hand-over in this class does.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(Audio319777.this.playlist);
                        audioService.startTrackIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from the resource lists
                expandPlaylist();
            } else if ("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, made against the list held before expansion.
                boolean isCurrentPlaylist = (audioService != null &&
                        (audioService.getCurrentPlaylist() == null ||
                                audioService.getCurrentPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio319777_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio319777.this.playlist = playlist;
                    Audio319777.this.playlist.repeatMode = repeatMode;
                    Audio319777.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio319777.this.playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(Audio319777.this.playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.fentedor.marioringtonessupermp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the screen.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The screen's list; replaced by the playlist broadcasts, and by the service's own instance
     * when onServiceConnected finds the two equal.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * Last text passed to setTrackTitleText, kept so it can be compared with the no-track string
     * and restored after recreation.
     */
    private String statusText;
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu then shows it once refreshMenuItem is known.
     */
    private boolean progressWhenReady = false;
    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist goes through the
     * manager.
     */
    private boolean needRefreshAction = false;
    /**
     * Whether the resource track list has expandable entries; it chooses between the manager path
     * and building the playlist directly in onCreate, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    private final Handler handler = new Handler();
    /**
     * True only when the activity starts without saved state; the first place that sees both a
     * playlist and a service may start track 0 and then clears it.
     */
    private boolean initialLoad;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean lastRotation = false;
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int lastRotationValue = -1;
    private boolean blinkVisible = false;

    /**
     * Each tick hides or shows the elapsed-time text in turn; startBlinking runs it while paused,
     * and stopBlinking ends it with the text visible.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Moves the seek bar to the service position and re-posts itself one second later only while
     * the service plays, so the chain ends by itself after a pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Requires the time view, because stopping also makes the text visible again in case a tick
     * left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text for an item: the title with any of artist, album and year in parentheses,
     * then the uri for remote items, all wrapped by the listening_to string. For example, title
     * Song, artist Band and year 1999 with no album give "Song (Band, 1999)". An item without a
     * title uses its uri alone; a null item gives the wrapper with empty text.
     */
    private String buildListeningText(AudioItem item) {
        String message = "";
        if (item != null) {
            if (item.title == null || item.title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    message = item.uri;
                }
            } else {
                message = item.title;
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artistName;
                        if (hasAlbum) {
                            message += ", " + albumName;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += albumName;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.isRemote()) {
                    if (message.length() > 0)
                        message += " ";
                    message += item.uri;
                }
            }
        }
        return getString(net.fentedor.marioringtonessupermp3.R.string.listening_to, message);
    }

    /**
     * Negative positions are ignored; any other position starts that track through playTrackAt.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each item's id is the track position, which
     * onContextItemSelected reads back as the index, and the group id selects the action. Track
     * info is offered only when the row has an item, ringtone only on devices with a phone radio,
     * and the other entries as their flags allow.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(ContextMenuGroupId.TRACK_INFO, position, Menu.NONE, net.fentedor.marioringtonessupermp3.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(net.fentedor.marioringtonessupermp3.R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(ContextMenuGroupId.SET_RINGTONE, position, Menu.NONE, net.fentedor.marioringtonessupermp3.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ContextMenuGroupId.SET_NOTIFICATION_SOUND, position, Menu.NONE, net.fentedor.marioringtonessupermp3.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ContextMenuGroupId.SET_ALARM_SOUND, position, Menu.NONE, net.fentedor.marioringtonessupermp3.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ContextMenuGroupId.SHARE, position, Menu.NONE, net.fentedor.marioringtonessupermp3.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for track context items. onCreateTrackContextMenu adds only TRACK_INFO,
     * SET_RINGTONE, SET_NOTIFICATION_SOUND, SET_ALARM_SOUND and SHARE, while onContextItemSelected
     * also handles the MEDIAPLAYER_ groups. The three SET_ values equal the matching REQUEST_
     * codes.
     */
    private class ContextMenuGroupId {
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int MEDIAPLAYER_CACHING = 11;
        static final int MEDIAPLAYER_DOWNLOAD = 12;
        static final int MEDIAPLAYER_CANCEL_CACHING = 13;
        static final int MEDIAPLAYER_PLAY = 14;
        static final int MEDIAPLAYER_USE_CACHE_AND_PLAY = 15;
        static final int MEDIAPLAYER_PAUSE_PLAYBACK = 16;
        static final int MEDIAPLAYER_STOP_PLAYBACK = 17;
        static final int MEDIAPLAYER_RESET_PLAYBACK = 18;
        static final int MEDIAPLAYER_DELETE = 19;
        static final int SET_RINGTONE = 1;
        static final int SET_NOTIFICATION_SOUND = 2;
        static final int SET_ALARM_SOUND = 3;
    }

    /**
     * The item id is the track index; an id of -1 carries no track and goes to the base class, as
     * do unknown groups. Every handled group returns true, whether or not its action could run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            switch (groupId) {
                case ContextMenuGroupId.TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.type.isLiveStream();
                            // The item waits in pendingTrackItem until onPrepareDialog starts the
                            // metadata fetch for dialog 3, the progress dialog.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case ContextMenuGroupId.SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; the storage step then runs
                        // directly when access is granted, or only after the system settings
                        // screen returns when it is not.
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case ContextMenuGroupId.SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case ContextMenuGroupId.SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                        }
                    }
                    break;
                case ContextMenuGroupId.SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String msg = buildListeningText(audioItem);
                                // Falls back to naming the app when the built text is empty.
                                if (msg.length() == 0) {
                                    msg = getString(net.fentedor.marioringtonessupermp3.R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, net.fentedor.marioringtonessupermp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, net.fentedor.marioringtonessupermp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case ContextMenuGroupId.MEDIAPLAYER_CACHING:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are cached. With the cache service
                        // bound it is called directly; otherwise an intent starts it with the uri
                        // and an AUTOPLAY extra, true here and false for MEDIAPLAYER_DOWNLOAD.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case ContextMenuGroupId.MEDIAPLAYER_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.fentedor.marioringtonessupermp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case ContextMenuGroupId.MEDIAPLAYER_CANCEL_CACHING:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case ContextMenuGroupId.MEDIAPLAYER_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.fentedor.marioringtonessupermp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.fentedor.marioringtonessupermp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case ContextMenuGroupId.MEDIAPLAYER_PLAY:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ContextMenuGroupId.MEDIAPLAYER_PAUSE_PLAYBACK:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing; other rows do nothing.
                    if (audioService != null && playlist != null &&
                            (isPlaylistPlaying()
                                    && playlist.isCurrentIndex(index))) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case ContextMenuGroupId.MEDIAPLAYER_STOP_PLAYBACK:
                    if (audioService != null && playlist != null &&
                            (isPlaylistPlaying()
                                    && playlist.isCurrentIndex(index))) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case ContextMenuGroupId.MEDIAPLAYER_RESET_PLAYBACK:
                    if (audioService != null && playlist != null) {
                        boolean scheduleRedraw = false;
                        // Resetting the service's current track also seeks the player to 0; for
                        // any other track only the stored cache progress is zeroed, which needs
                        // the cache service, and the rows are redrawn only when something was
                        // reset.
                        boolean isCurrent = playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            scheduleRedraw = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                                scheduleRedraw = true;
                            }
                        }
                        if (scheduleRedraw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ContextMenuGroupId.MEDIAPLAYER_USE_CACHE_AND_PLAY:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Saves list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        lastRotation = false;
    }

    /**
     * State of the track-info dialogs: 2 shows the info and 3 is the progress dialog while
     * fetching. The text fields, scroll offset, showing flag and pending item go into the instance
     * bundle, so the dialogs come back after recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo = false;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; null when no fetch is pending.
     */
    AudioItem pendingTrackItem;
    MetadataTask metadataTask;
    /**
     * Saved and restored with the instance state; a live stream whose url equals it gets no new
     * fetch.
     */
    volatile String lastBadHtml;

    /**
     * Creates dialog 3, an indeterminate progress dialog whose cancel stops the metadata task and
     * removes the dialog, and dialog 2, an alert around the inflated track-info layout. That
     * layout is kept in trackInfoView so adaptTrackInfoDialog and restoreTrackInfoScroll can reach
     * it. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog)dialog;
                progress.setMessage(getString(net.fentedor.marioringtonessupermp3.R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(net.fentedor.marioringtonessupermp3.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = dialogBuilder
                        .setTitle(net.fentedor.marioringtonessupermp3.R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Cleared on close, so onPrepareDialog does not refill the
                                        // info and recreation does not restore it.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo* fields; each metadata row, together with its heading and
     * line, is shown only when its text is non-empty. Called once the fields are set, since a
     * dialog shown again is not always prepared again.
     */
    void adaptTrackInfoDialog() {
        if (trackInfoView != null) {
            TextView titleText = null;
            titleText = (TextView) trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    // A missing title still shows a placeholder string, unlike the other rows,
                    // which are hidden when empty.
                    titleText.setText(getString(net.fentedor.marioringtonessupermp3.R.string.track_has_no_title));
                }
            }

            // Each row's heading, line and text views are shown or hidden together, and any of
            // them may be absent from the layout, so each is null-checked.
            View artistHeading = trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.album_heading);
            View albumLine = trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.year_heading);
            View yearLine = trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);

                    descriptionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Restores the saved scroll offset of dialog 2 once it is laid out.
     */
    void restoreTrackInfoScroll() {
        if (trackInfoView != null) {
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.scrollview);
            if (scrollView != null)
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
        }
    }

    /**
     * Dialog 2 is filled by adaptTrackInfoDialog. For dialog 3, the metadata fetch for
     * pendingTrackItem starts here, so it also runs again when the dialog is re-prepared after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                adaptTrackInfoDialog();
                restoreTrackInfoScroll();
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream metadata by url unless the url equals lastBadHtml, in
                // which case dialog 2 is shown at once with an empty result, giving the item's own
                // title and description.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio319777_TrackInfoLoadCallback(this, item));
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(new Audio319777_TrackInfoReadyCallback(this, item));
                        metadataTask = task;
                        try {
                            String assetPath = item.uri;
                            // Asset uris are relative to the playlist's media folder when one is
                            // set; for example folder audio and uri a.mp3 open audio/a.mp3, while
                            // a null or empty folder opens a.mp3 as is.
                            if (playlist == null || playlist.mediaFolder == null || "".equals(playlist.mediaFolder)) {
                            } else {
                                assetPath = playlist.mediaFolder + "/" + assetPath;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed in the package; either case takes the catch below.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException io) {
                            io.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            // Posted so that the info is shown after onPrepareDialog has
                            // returned.
                            if (handler != null) handler.post(new Audio319777_ShowTrackInfoTask(this, item));
                        }
                    } else {
                        // Non-live items that are not assets go to HttpMetadataTask with their
                        // uri.
                        HttpMetadataTask task = new HttpMetadataTask(new Audio319777_TrackInfoReadyCallback(this, item));
                        metadataTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With nothing pending, for example after a restore, the progress dialog is
                // removed on the next loop pass and a toast says the info could not be got.
                if (handler != null)
                handler.post(new Audio319777_TrackInfoFailedTask(this));
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Ends a pending fetch without showing anything; showTrackInfo begins with the same two steps.
     */
    void clearPendingState() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Switches for the ringtone, notification, alarm and share entries of the context menu, and
     * for the share item of the options menu; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores it under
     * REPEAT_MODE where getRepeatMode reads it, and toasts the message if one is given. Menu
     * choices pass null, while the indicator button passes a text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the local list, shuffling it for SHUFFLE, and then to the service's
     * list. The service copy is shuffled only when it differs from the local list apart from the
     * track index, so a list already reordered above is not reordered twice. Turning shuffle off
     * only sets the mode field; nothing is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getCurrentPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                // Without a local playlist to compare against, always shuffle the service's copy
                if (playlist != null) {
                    needShuffle = !audioServicePlaylist.equalsIgnoringTrackIndex(playlist);
                }
                if (needShuffle)
                    audioServicePlaylist.shuffle();
            }
        }
        // The rows are redrawn, so they show the new order at once.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("net.fentedor.marioringtonessupermp3.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Expands the refresh item's action view as a busy sign, or, when the options menu is not
     * built yet, records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * statusText is recorded even when no title view exists yet, so it can still be compared with
     * the no-track string and saved.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(net.fentedor.marioringtonessupermp3.R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(net.fentedor.marioringtonessupermp3.R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(net.fentedor.marioringtonessupermp3.R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Also drops any deferred request, so a later onCreateOptionsMenu does not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Reads the player type, binds the playback service once per start with a START action, and
     * lets onServiceConnected do the rest. Each receiver is registered only while its field is
     * null, matching onStop, which unregisters each one and nulls it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.fentedor.marioringtonessupermp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fentedor.marioringtonessupermp3.broadcast.STATE_CHANGED");
            filter.addAction("net.fentedor.marioringtonessupermp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.fentedor.marioringtonessupermp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.fentedor.marioringtonessupermp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.fentedor.marioringtonessupermp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fentedor.marioringtonessupermp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.fentedor.marioringtonessupermp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.fentedor.marioringtonessupermp3.Audio319777.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves the playlist if it is expandable and not already being saved, then releases the
     * service binding and the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio319777_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }

        // A running cache check is cancelled, so its onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still on its way is released too, or its connection would leak.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Lazily cached views are dropped, so lookups after a restart find the current ones.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed: expanded again when
     * the manager's stored status is EXPANDED, reloaded with a one-day age limit when it is SAVED,
     * and otherwise left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdController.resume();
            PlaylistStatus status = Audio319777_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the title; onCreate reads the same
     * keys back. The scroll offset is read from the live view and written only while the info
     * dialog is showing, so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(net.fentedor.marioringtonessupermp3.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the music controls, wires their buttons to onClick, sets up the list, restores
        // saved state and then starts getting the playlist. An expandable playlist comes through
        // the manager, unless it is already expanding; otherwise it is built from the four
        // resource arrays and shown at once.
        super.onCreate(savedInstanceState);

        setToolbarTitle(net.fentedor.marioringtonessupermp3.R.string.Audio319777_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(net.fentedor.marioringtonessupermp3.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(net.fentedor.marioringtonessupermp3.R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(net.fentedor.marioringtonessupermp3.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(net.fentedor.marioringtonessupermp3.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = null;
        prevButton = (ImageButton) findViewById(net.fentedor.marioringtonessupermp3.R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = null;
        nextButton = (ImageButton) findViewById(net.fentedor.marioringtonessupermp3.R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(net.fentedor.marioringtonessupermp3.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(net.fentedor.marioringtonessupermp3.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        /*
         * Use this setting to improve performance if you know that changes in content do not
         * change the layout size of the RecyclerView
         */
        recyclerView = (RecyclerView) findViewById(net.fentedor.marioringtonessupermp3.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an app label resource that has not been read yet.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppLabelRes(this);
        }

        boolean hasRestoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a fetch in progress or an open info dialog counts as restored track info,
            // which lowers the load's age limit to 0.
            hasRestoredTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        initialLoad = (savedInstanceState == null);

        // While the manager is still expanding, no new load starts here; the spinner is shown
        // again if it is loading, and the playlist arrives through its broadcast.
        if (!Audio319777_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    net.fentedor.marioringtonessupermp3.R.array.Audio319777_track_types, net.fentedor.marioringtonessupermp3.R.array.Audio319777_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(showingTrackInfo || hasRestoredTrackInfo ? 0 /* 0 seconds */ :
                        86400000L /* 1 day */);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio319777/playlist_800919_417767_319777";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        net.fentedor.marioringtonessupermp3.R.array.Audio319777_track_files,
                        net.fentedor.marioringtonessupermp3.R.array.Audio319777_track_titles,
                        net.fentedor.marioringtonessupermp3.R.array.Audio319777_track_descriptions,
                        net.fentedor.marioringtonessupermp3.R.array.Audio319777_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        net.fentedor.marioringtonessupermp3.R.array.Audio319777_track_types, net.fentedor.marioringtonessupermp3.R.array.Audio319777_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio319777_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys then change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentAdLayout = (LinearLayout) findViewById(net.fentedor.marioringtonessupermp3.R.id.contentAdLayout);

        AdController.loadInto(this, adContentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // -1 takes the control colours from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat items that match the stored modes,
     * so the menu follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item always visible when enabled, and removes it otherwise. The refresh item
     * stays only when needRefreshAction is set, and a spinner requested before the menu existed is
     * shown now; without it, refreshMenuItem is nulled so the spinner methods do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handled items return true. Shuffle items, repeat items without a playlist and unknown ids
     * also go to the base class and return its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean shouldSuperBeCalled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, net.fentedor.marioringtonessupermp3.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                shouldSuperBeCalled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                shouldSuperBeCalled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                    shouldSuperBeCalled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                    shouldSuperBeCalled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                    shouldSuperBeCalled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                // The share text comes from the service's prepared track (its title, plus the uri
                // for remote items), else from the local current item, else it just names the app.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getTrackTitle();
                    if (track != null && track.length() > 0
                            && !track.equals(getString(net.fentedor.marioringtonessupermp3.R.string.no_track))) {
                        message = getString(net.fentedor.marioringtonessupermp3.R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(net.fentedor.marioringtonessupermp3.R.string.listening_to, AppInfo.getAppName(this, appLabelRes));

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, message);

                startActivity(share);
                break;
            default:
                shouldSuperBeCalled = true;
                break;
        }

        return !shouldSuperBeCalled || super.onOptionsItemSelected(item);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands the local playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next go to the service when it plays this playlist; otherwise they only
     * move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case net.fentedor.marioringtonessupermp3.R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("net.fentedor.marioringtonessupermp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.fentedor.marioringtonessupermp3.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case net.fentedor.marioringtonessupermp3.R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case net.fentedor.marioringtonessupermp3.R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case net.fentedor.marioringtonessupermp3.R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, net.fentedor.marioringtonessupermp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case net.fentedor.marioringtonessupermp3.R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, net.fentedor.marioringtonessupermp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case net.fentedor.marioringtonessupermp3.R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.fentedor.marioringtonessupermp3.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.fentedor.marioringtonessupermp3.R.string.audio_shuffle_is_off));
                    }
                    break;
                case net.fentedor.marioringtonessupermp3.R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // toasting each new mode.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.fentedor.marioringtonessupermp3.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.fentedor.marioringtonessupermp3.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(net.fentedor.marioringtonessupermp3.R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Sets controlColor from the given tint, or from the toolbar theme's icon tint when color is
     * -1, then derives inactiveColor from it through the theme. Buttons and texts take
     * controlColor; the shuffle and repeat indicators take inactiveColor until their update
     * methods tint them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Take the control color from the toolbar theme
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                controlColor = ThemeUtils.getIconTint(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            controlColor = color;
        }

        // Initially, assume no blend at all
        inactiveColor = controlColor;

        // Blend the inactive color with the toolbar theme
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveTint(ThemeUtils.getThemedContext(this, theme), controlColor);
        }

        ImageView playButton = (ImageView) findViewById(net.fentedor.marioringtonessupermp3.R.id.play);
        if (playButton != null)
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(net.fentedor.marioringtonessupermp3.R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(net.fentedor.marioringtonessupermp3.R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(controlColor);
        TextView currentTime = (TextView) findViewById(net.fentedor.marioringtonessupermp3.R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(controlColor);
        ImageView prevButton = (ImageView) findViewById(net.fentedor.marioringtonessupermp3.R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(net.fentedor.marioringtonessupermp3.R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(net.fentedor.marioringtonessupermp3.R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(net.fentedor.marioringtonessupermp3.R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(net.fentedor.marioringtonessupermp3.R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(controlColor);
    }

    /**
     * A swatch colour of -1 leaves the music controls background unchanged. The tint goes
     * to applyThemeColors, so -1 there falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(net.fentedor.marioringtonessupermp3.R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(tintColor);
    }

    /**
     * Last swatch colour applied to the music controls background.
     */
    private int toolbarColor;

    /**
     * Ends a fetch and shows its result. It clears the pending state, then through the handler
     * removes the progress dialog, fills the trackInfo fields and shows dialog 2. An empty or null
     * result keeps just the item title; otherwise a non-empty stream title is appended after a
     * blank line, and the status and listener figures form the stream section.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
                        else
                            trackInfoTitle = item.title;
                        // A streamStatus of 0 reads as offline and anything else as online; the
                        // listener counts and the bitrate each fill one formatted line below it.
                        trackInfoShoutcast = (result.streamStatus != 0 ? getString(net.fentedor.marioringtonessupermp3.R.string.metadata_status_online) :
                                getString(net.fentedor.marioringtonessupermp3.R.string.metadata_status_offline)) +
                                newline +
                                getString(net.fentedor.marioringtonessupermp3.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                newline +
                                getString(net.fentedor.marioringtonessupermp3.R.string.metadata_peak_listeners, result.peakListeners) +
                                newline +
                                getString(net.fentedor.marioringtonessupermp3.R.string.metadata_max_listeners, result.maxListeners) +
                                newline +
                                getString(net.fentedor.marioringtonessupermp3.R.string.metadata_bitrate, result.bitrate);
                    }

                    // Cleared so that adaptTrackInfoDialog hides the artist, album and year rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly shown info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    adaptTrackInfoDialog();
                    restoreTrackInfoScroll();

                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

}
