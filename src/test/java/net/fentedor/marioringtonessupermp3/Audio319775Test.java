/*
 * Drives the pipe-sound screen through Robolectric. Each test opens it from a dashboard tile via
 * the ScreenHarness, acts on it with row clicks, control clicks, toolbar actions and context-menu
 * entries, and checks the views against the AudioService. The click and menu helpers call the
 * harness's deliver right after acting, before any assertion reads state. Playback time is moved
 * forward by advancing the main looper's clock rather than by waiting. The fields are filled in
 * setup, and a has to be fetched from c again after every recreate because the controller then
 * holds a new activity.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The pipe sounds screen, opened from its dashboard tile. Opening it plays its first track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio319775Test {
    /**
     * The dashboard tile index handed to openFromTile in setup; the stream-info test at the end
     * passes the same value, 3, directly.
     */
    private static final int TILE = 3;

    private ScreenHarness h;
    /**
     * Kept so tests can recreate the screen; after c.recreate() the activity held in a is stale
     * and is read again with c.get().
     */
    private ActivityController<Audio319775> c;
    private Audio319775 a;

    @Before
    public void openFromTile() {
        h = new ScreenHarness();
        // Tracks a minute and a half long, so positions read as whole seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The media info provider is set before this call, so the track the screen starts on
        // opening already reports the 90000 ms duration.
        c = h.openFromTile(Audio319775.class, TILE);
        a = c.get();
    }

    @Test
    public void listsItsTracks() {
        assertEquals("Pipe Warp", rowTitle(0));
        assertEquals("Vine", rowTitle(1));
        assertEquals("Door", rowTitle(2));
        assertEquals(3, list().getAdapter().getItemCount());
        // The playing row is marked by its activated state; row 0 has it straight after opening.
        assertTrue(row(0).isActivated());
    }

    @Test
    public void tappingARowPlaysItAndTheTitleTimeAndSeekBarFollow() {
        row(2).performClick();
        h.deliver();
        assertPlaying("Door");
        assertEquals("Door", text(R.id.track_title));
        // 90000 ms is 90 s, shown as minutes and seconds, so 1:30; the seek bar's max takes the
        // raw milliseconds.
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(90000, seekBar().getMax());
        assertTrue(row(2).isActivated());

        // Advancing the main looper's clock by two seconds runs whatever the screen posted for
        // that span: 2000 ms reads as 0:02, and progress / 1000 gives 2, so progress is in
        // milliseconds too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, seekBar().getProgress() / 1000);
    }

    @Test
    public void pausePlayNextPreviousStopAndSeekControlThePlayer() {
        // Pause swaps the pause button for the play button; play swaps them back and resumes the
        // same track.
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, h.audioService.getPlayerState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());

        click(R.id.play);
        assertPlaying("Pipe Warp");
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        // In list order, next from Pipe Warp goes to Vine and prev comes back to Pipe Warp.
        click(R.id.next);
        assertPlaying("Vine");
        assertEquals("Vine", text(R.id.track_title));
        click(R.id.prev);
        assertPlaying("Pipe Warp");

        // A drag of the seek bar's thumb.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 65000, true);
        // Idling runs what the listener handed on; 65000 ms is 65 s, so both the service position
        // and the label land at 1:05.
        ScreenHarness.idle();
        assertEquals(65000, h.audioService.getCurrentPosition());
        assertEquals("1:05", text(R.id.time_current));

        // Stop is a toolbar action, not a button; it resets progress to 0 and the label to 0:00
        // and brings the play button back.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, h.audioService.getPlayerState());
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChoicesChangeThePlayShowTheirIndicatorAndAreKept() {
        // Captured before any mode is on, as the tint an indicator has while it is off.
        ColorFilter inactive = tint(R.id.indicator_shuffle);
        row(2).performClick();
        h.deliver();

        // Shuffling puts the current track first; the rest follow it.
        menu(R.id.shuffle_mode_on);
        h.rowsShowTheServiceOrder(a);
        assertEquals("Door", currentListTitle(0));
        // An indicator that is on differs from the off tint and takes the play button's tint.
        assertNotEquals(inactive, tint(R.id.indicator_shuffle));
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        // Next from the front of the shuffled list plays its second entry, and row 1 shows that
        // same title, so the rows follow the service's order.
        click(R.id.next);
        assertPlaying(currentListTitle(1));
        assertEquals(currentListTitle(1), rowTitle(1));

        // With repeat single, letting the 90-second track run to its end plays index 1 again
        // instead of moving on.
        menu(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        complete();
        assertPlaying(currentListTitle(1));

        // With repeat all, next moves from index 1 to 2, the last of three, and that track's
        // completion wraps around to index 0.
        menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.next);
        complete();
        assertPlaying(currentListTitle(0));

        // The new activity must again show both modes in its indicators, have both choices checked
        // in the toolbar menu and keep the shuffled order with Door first.
        c.recreate();
        a = c.get();
        h.deliver();
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        Menu options = a.toolbar.getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals("Door", rowTitle(0));
        assertPlaying(currentListTitle(0));
    }

    @Test
    public void contextMenuSetsTheTrackAsRingtoneNotificationAndAlarmSound() {
        // The write-settings app op is set to MODE_DEFAULT so the screen finds no permission to
        // change system settings.
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_DEFAULT);

        // The screen asks for the system settings permission first; the person opens the
        // settings screen from its dialog, allows the app to modify them and comes back.
        contextMenu(1, 1);
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenHarness.idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The settings screen returns RESULT_CANCELED, yet the ringtone is still expected to be
        // set, so that assertion rests on the app op now being MODE_ALLOWED.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        h.deliver();
        assertDefault(RingtoneManager.TYPE_RINGTONE, "Vine", MediaStore.Audio.Media.IS_RINGTONE);

        // With the op allowed, the notification and alarm choices are made without going through
        // the permission dialog again.
        contextMenu(2, 2);
        h.deliver();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "Door", MediaStore.Audio.Media.IS_NOTIFICATION);

        contextMenu(3, 0);
        h.deliver();
        assertDefault(RingtoneManager.TYPE_ALARM, "Pipe Warp", MediaStore.Audio.Media.IS_ALARM);
    }

    @Test
    public void contextMenuSharesTheTrack() {
        // Group 4 on row 1 starts an ACTION_SEND intent whose text names Vine.
        contextMenu(4, 1);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Vine", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShowsTheTrackInfoWithItsTags() throws Exception {
        // The info is read by a task; get waits up to 20 seconds for it, and a timeout throws,
        // hence the throws clause. Idling afterwards runs what the task posted to the main thread,
        // which shows the dialog.
        contextMenu(6, 1);
        a.trackInfoTask.get(20, TimeUnit.SECONDS);
        ScreenHarness.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Vine", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Fentedor Sound Lab", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Sound Pack 319775", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("Vine sound effect ringtone",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The shoutcast line stays hidden for this track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // OK, then another row's info shows that row's own title and description.
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        contextMenu(6, 2);
        a.trackInfoTask.get(20, TimeUnit.SECONDS);
        ScreenHarness.idle();
        // The assertions read the first dialog object, so the second request must show that same
        // dialog again, filled with the new row's text.
        assertTrue(info.isShowing());
        assertEquals("Door", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Door sound effect ringtone",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    /**
     * Turned while the info of an asset track is being read and its playlist manager is still
     * loading, the screen has no list yet; it shows the track's title and description.
     */
    @Test
    public void turnedWhileReadingTrackInfoBeforeItsListArrivesShowsTheTitle() {
        // This executor drops every task it is given, so the info read never runs and is still
        // pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(6, 1);
        ScreenHarness.idle();
        // commit() writes synchronously, so the recreated screen reads the playlist manager's
        // status as LOADING; the preferences name and the key have to match the ones the manager
        // reads.
        a.getSharedPreferences("net.fentedor.marioringtonessupermp3.Audio319775.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();

        c.recreate();
        // A new activity after the recreate, so every later lookup must go through this reference.
        a = c.get();
        // The system brings the spinner back, created and prepared anew; Robolectric keeps no
        // managed dialog across a recreate, so the test shows it as the system would.
        a.showDialog(3);
        ScreenHarness.idle();

        // With no list yet, the dialog still shows the chosen row's own title and description,
        // Vine on row 1.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Vine", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Vine sound effect ringtone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void toolbarShareSendsTheNowPlayingTextOrTheAppName() {
        // While the first track plays, the share text names it.
        menu(R.id.share);
        assertEquals("Listening to Pipe Warp", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The system ended the app in the background; the screen comes back to a new, idle
        // player, with no track chosen.
        Bundle state = new Bundle();
        // The saved state is restored into a new activity built from the same intent, with a new
        // harness, rather than through c.recreate().
        c.saveInstanceState(state);
        h = new ScreenHarness();
        a = Robolectric.buildActivity(Audio319775.class, a.getIntent()).setup(state).get();
        h.deliver();
        // With no track chosen, the share text falls back to the app-name text.
        menu(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mario Ringtones", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private RecyclerView list() {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Works only for rows the RecyclerView has laid out; otherwise
        // findViewHolderForAdapterPosition returns null and this line throws.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String currentListTitle(int position) {
        // Reads the service's current playlist, which follows the shuffle, rather than the rows.
        return h.audioService.getCurrentPlaylist().getItem(position).title;
    }

    private SeekBar seekBar() {
        return (SeekBar) a.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ColorFilter tint(int id) {
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    private int icon(int id) {
        // Compares drawables by the resource id they were created from, as recorded by
        // Robolectric's shadow.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        h.deliver();
    }

    private void menu(int id) {
        // performIdentifierAction runs the toolbar item as if it had been chosen from the menu.
        a.toolbar.getMenu().performIdentifierAction(id, 0);
        h.deliver();
    }

    /** Long-presses the row and chooses the context menu's entry of that group. */
    private void contextMenu(int group, int position) {
        // A ContextMenuBuilder lets the row's own context-menu code fill a real menu. The first
        // item in the wanted group goes to onContextItemSelected, and a missing group fails the
        // test with an AssertionError.
        ContextMenu menu = new ContextMenuBuilder(a);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                a.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry " + group);
    }

    private void complete() {
        // 90 seconds covers the whole 90000 ms track set in setup, so the current track reaches
        // its end before deliver runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        h.deliver();
    }

    private void assertPlaying(String title) {
        // Checks both that the service is playing and which item it is playing.
        assertEquals(AudioService.PlayerState.Playing, h.audioService.getPlayerState());
        assertEquals(title, h.audioService.getCurrentItem().title);
    }

    private void assertDefault(int type, String title, String column) {
        // Queries the sound now set as the default for the type, reading its title and the
        // matching flag column. The cursor is closed by try-with-resources.
        try (Cursor row = a.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(a, type),
                new String[] {MediaStore.MediaColumns.TITLE, column}, null, null, null)) {
            // The row has to exist, carry the expected title and have its flag column set to 1.
            assertTrue(row.moveToFirst());
            assertEquals(title, row.getString(0));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void streamInfoAfterRemoteTrackInfoShowsTheStreamsFigures() throws Exception {
        // Runs the shared stream-info check on this screen from tile 3, through its own harness
        // rather than the one built in setup.
        new ScreenHarness().remoteThenStreamInfo(Audio319775.class, 3);
    }
}
