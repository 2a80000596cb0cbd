package net.fentedor.marioringtonessupermp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand over. The screens bind it, call it directly
 * and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents whose actions come from its getters.
 * Every change goes out as a broadcast (category DEFAULT, this package only).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "net.fentedor.marioringtonessupermp3";
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";

    /** Where a list handed over with auto play starts; the screens reset it with every hand-over. */
    public int startTrackIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Runs the command named by the action; START (the binding intent) does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                load(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL)) {
                load(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Index -1 is the list's current track (the first when there is none). The paused track
     * resumes; any other starts from its beginning.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (state == PlayerState.Paused && AudioItem.areSameTrack(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            load(item);
        }
    }

    /**
     * Prepares the item, an asset under the list's folder or a URL, and starts it once prepared.
     */
    private void load(AudioItem item) {
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(assetPath(playlist.mediaFolder, item.uri));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlayerState.Preparing);
            send(new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", item.title));
            send(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /**
     * The asset file of a track: folder/uri, or the bare uri when there is no folder.
     */
    static String assetPath(String folder, String uri) {
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        String message = getString(R.string.unable_to_play, currentItem.title);
        stop();
        send(new Intent(PACKAGE + ".broadcast.ERROR").putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * Goes on as the list's repeat and shuffle rules say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceTrigger.TRACK_COMPLETED)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(PACKAGE + ".broadcast.STATE_CHANGED")
                .putExtra(PACKAGE + ".extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(PACKAGE + ".extra.CURRENT_ITEM", currentItem));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list without touching what plays; with auto play on, a stopped service starts it
     * at startTrackIndex.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && state == PlayerState.Stopped) {
            play(startTrackIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Milliseconds into the track; -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds; -1 when no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The loaded track's title, or the no-track text while stopped.
     */
    public String getTrackTitle() {
        return state != PlayerState.Stopped ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * The item last loaded into the player; null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /**
     * The loaded track comes from the network rather than the app's assets.
     */
    public boolean isStreaming() {
        return currentItem != null && state != PlayerState.Stopped && currentItem.isRemote();
    }

    /**
     * Seeks the prepared track and reports the new position.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            send(new Intent(PACKAGE + ".broadcast.POSITION_CHANGED").putExtra(PACKAGE + ".extra.SEEK_POSITION", position));
        }
    }

    /**
     * The mode lives on the playlist, which the service reads at each track's end.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
