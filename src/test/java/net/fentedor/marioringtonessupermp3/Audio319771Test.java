/*
 * Drives the screen through its public views and menus, then checks both the views and the
 * AudioService state that the harness exposes. open() stores the ActivityController in a field, so
 * a test can recreate the activity and check what survives. Rows are read only after idling the
 * main looper, so the RecyclerView has laid them out. Context menu actions are chosen by group id:
 * 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info. Some tests make every media
 * source report a 90-second duration so that the time labels can be checked.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/**
 * The coin screen, opened from its dashboard tile and driven through its own rows, buttons and
 * menus. Opening it plays its first track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio319771Test {
    /**
     * Expected row titles in adapter order; the tests index rows by these positions, for example
     * row 2 is "Coin Block".
     */
    private static final String[] TITLES = {"Coin", "Ten Coins", "Coin Block", "One Up"};

    /**
     * A fresh harness per test instance; its audioService is what the player-state assertions
     * read.
     */
    private final ScreenHarness h = new ScreenHarness();
    /**
     * Kept so tests can call recreate() and then fetch the new activity instance.
     */
    private ActivityController<Audio319771> controller;

    private Audio319771 open() {
        controller = h.openFromTile(Audio319771.class, 0);
        return controller.get();
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    /** The row as drawn at the next frame. */
    private static View row(Activity a, int position) {
        // Without this idle, findViewHolderForAdapterPosition returns null for a row not yet laid
        // out after a list change, and itemView would throw.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(Activity a, int position) {
        return ((TextView) row(a, position).findViewById(R.id.row_title)).getText().toString();
    }

    /** The row is marked as the track the service is on. */
    private static boolean marked(Activity a, int position) {
        // Activated state is how the adapter marks the current track; tests check that the mark
        // moves when another row plays.
        return row(a, position).isActivated();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        h.deliver();
    }

    /**
     * Checks the service state, the service's current item and the on-screen title together, so a
     * mismatch between them fails.
     */
    private void assertPlaying(Activity a, String title) {
        assertEquals(AudioService.PlayerState.Playing, h.audioService.getPlayerState());
        assertEquals(title, h.audioService.getCurrentItem().title);
        assertEquals(title, text(a, R.id.track_title));
    }

    /** Long-presses a row and picks the context menu item of the group. */
    private void contextMenu(Audio319771 a, int position, int group) {
        // createContextMenu fills this builder through the row's context-menu listener, just as a
        // long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Delivered straight to the activity's onContextItemSelected, which routes the
                // action by the item's group.
                a.onContextItemSelected(item);
                return;
            }
        }
        // Failing loudly stops a test from passing silently when the row offers no item of that
        // group.
        throw new AssertionError("no context menu item of group " + group);
    }

    private static String sentText(Activity a) {
        Intent sent = shadowOf(a).getNextStartedActivity();
        // Both the action and the MIME type are checked so that a chooser or another intent does
        // not pass.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsTracks() {
        Audio319771 a = open();
        assertEquals(TITLES.length, list(a).getAdapter().getItemCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], title(a, i));
        }
    }

    @Test
    public void tappingARowPlaysItAndTheTitleTimeAndSeekBarFollow() {
        // Every source now reports a 90000 ms duration and no preparation delay, so the seek bar
        // max and total time are known.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        Audio319771 a = open();
        assertPlaying(a, "Coin");
        // Opening the screen plays the first track, so row 0 is marked before any tap.
        assertTrue(marked(a, 0));

        row(a, 2).performClick();
        h.deliver();
        assertPlaying(a, "Coin Block");
        assertTrue(marked(a, 2));
        assertFalse(marked(a, 0));
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(90000, seekBar.getMax());
        // 90000 ms is 90 seconds, which gives 1 minute and 30 seconds, so the label is "1:30".
        assertEquals("1:30", text(a, R.id.time_total));

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(a, R.id.time_current));
        // Progress is divided by 1000 so that sub-second drift in the clock does not fail the
        // check.
        assertEquals(2, seekBar.getProgress() / 1000);

        // Opened again from its tile while that track plays, the screen leaves it playing.
        assertPlaying(h.openFromTile(Audio319771.class, 0).get(), "Coin Block");
    }

    @Test
    public void pausePlayNextPreviousStopAndSeekBarDragWork() {
        // Same 90-second duration, so a seek to 30000 ms lies within the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        Audio319771 a = open();
        row(a, 1).performClick();
        h.deliver();

        click(a, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, h.audioService.getPlayerState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        // The time blinks while paused.
        View time = a.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Half a second of looper time must flip the paused time label's visibility; the test only
        // checks that it changed.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals(shown, time.getVisibility());

        click(a, R.id.play);
        assertPlaying(a, "Ten Coins");
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        click(a, R.id.next);
        // From row 1, next goes to row 2 ("Coin Block"), and prev then returns to row 1.
        assertPlaying(a, "Coin Block");
        click(a, R.id.prev);
        assertPlaying(a, "Ten Coins");

        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 30000 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenHarness.idle();
        assertEquals(30000, h.audioService.getCurrentPosition());
        // 30000 ms is 30 seconds, shown as "0:30".
        assertEquals("0:30", text(a, R.id.time_current));

        // Stop is a menu item rather than a button, so it is clicked through the activity's menu.
        shadowOf(a).clickMenuItem(R.id.stop);
        h.deliver();
        assertEquals(AudioService.PlayerState.Stopped, h.audioService.getPlayerState());
        // After stop, both the seek bar and the time label go back to zero.
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeOrderAndTrackEndShowTheirIndicatorAndAreKept() {
        Audio319771 a = open();
        ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        // The unshuffled tint is captured before shuffle is turned on, to prove that the
        // indicator's filter changes.
        Object sequentialTint = shuffle.getColorFilter();

        // The last track moves to the front, so next goes on to another track instead of stopping.
        row(a, 3).performClick();
        h.deliver();
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        h.rowsShowTheServiceOrder(a);
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        click(a, R.id.next);
        assertEquals(AudioService.PlayerState.Playing, h.audioService.getPlayerState());
        // With "One Up" moved first, next plays some other track instead of ending the list.
        assertNotEquals("One Up", h.audioService.getCurrentItem().title);
        // Row 0 now shows "One Up", so the list follows the shuffled order.
        assertEquals("One Up", title(a, 0));

        // Repeating one track plays it again at its end.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        // getCreatedFromResId shows which drawable the repeat indicator now uses.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        String title = h.audioService.getCurrentItem().title;
        // Without a duration provider the track lasts one second, so one second of looper time
        // reaches its end, and repeat-one restarts the same title.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        h.deliver();
        assertPlaying(a, title);

        // recreate() replaces the activity, so a is refetched; the old shuffle view's filter is
        // then compared with the new view's.
        controller.recreate();
        a = controller.get();
        h.deliver();
        assertEquals(shuffle.getColorFilter(), ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // Repeat-one must still act after recreation: the same title plays again at the track's
        // end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        h.deliver();
        assertPlaying(a, title);
    }

    @Test
    public void contextMenuSetsRingtoneNotificationAndAlarmSoundAfterThePermissionRequests() throws Exception {
        // MODE_ERRORED denies WRITE_SETTINGS, so the screen has to ask for the grant before it can
        // set a sound.
        AppOpsManager appOps = h.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio319771 a = open();

        // The screen asks for "modify system settings"; the person agrees and turns it on.
        contextMenu(a, 1, 1);
        ScreenHarness.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHarness.idle();
        // The dialog's positive button must open the system's manage-write-settings screen.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The result is cancelled, yet the ringtone is expected to be set, because the grant was
        // switched to allowed before the activity returns.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        h.deliver();
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Ten Coins");

        // The grant is now allowed, so the notification and alarm choices need no dialog.
        contextMenu(a, 2, 2);
        h.deliver();
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "Coin Block");
        contextMenu(a, 3, 3);
        h.deliver();
        assertDefaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "One Up");
    }

    /**
     * Looks up the media store row behind the current default sound of the type, and checks its
     * title and that its type flag column is 1.
     */
    private void assertDefaultSound(int type, String column, String title) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(h.app, type);
        try (Cursor row = h.app.getContentResolver().query(sound,
                new String[] {MediaStore.MediaColumns.TITLE, column}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(title, row.getString(0));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void contextMenuShareSendsTheTracksText() {
        Audio319771 a = open();
        contextMenu(a, 2, 4);
        assertEquals("Listening to Coin Block", sentText(a));
    }

    @Test
    public void contextMenuTrackInfoShowsTheTagsAndTheDescription() throws Exception {
        Audio319771 a = open();
        contextMenu(a, 1, 6);
        // Waits up to 20 seconds for the screen's track info task; the idle that follows lets the
        // dialog show its result.
        a.trackInfoTask.get(20, TimeUnit.SECONDS);
        ScreenHarness.idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Ten Coins", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Fentedor Sound Lab", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Sound Pack 319771", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("Ten Coins sound effect ringtone",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The stream section stays hidden for a packaged track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // OK, then another row's info shows that row's own title and description.
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        contextMenu(a, 3, 6);
        a.trackInfoTask.get(20, TimeUnit.SECONDS);
        ScreenHarness.idle();
        // The same dialog object is showing again with the new row's fields, so the screen reuses
        // one info dialog.
        assertTrue(info.isShowing());
        assertEquals("One Up", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One Up sound effect ringtone",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void toolbarShareSendsTheNowPlayingTextOrTheAppName() {
        Audio319771 a = open();
        shadowOf(a).clickMenuItem(R.id.share);
        // The first track plays on open, so the share text names "Coin".
        assertEquals("Listening to Coin", sentText(a));

        // Stopped, the service ends; the screen created again binds a new one and nothing plays.
        shadowOf(a).clickMenuItem(R.id.stop);
        h.deliver();
        ScreenHarness fresh = new ScreenHarness();
        controller.recreate();
        fresh.deliver();
        a = controller.get();
        shadowOf(a).clickMenuItem(R.id.share);
        // With nothing playing on the new service, the share text falls back to a fixed name
        // instead of a track title.
        assertEquals("Listening to Mario Ringtones", sentText(a));
    }

    @Test
    public void streamInfoAfterRemoteTrackInfoShowsTheStreamsFigures() throws Exception {
        h.remoteThenStreamInfo(Audio319771.class, 0);
    }
}
