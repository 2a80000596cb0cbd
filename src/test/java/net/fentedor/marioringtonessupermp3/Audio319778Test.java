/*
 * Tests the track screen of dashboard tile 6 through its list, buttons, toolbar menu, context menu
 * and dialogs. JUnit builds a new instance for each test, and the controller field opens the
 * screen from the tile before the test body runs, so every test starts with the screen open and
 * its first track playing. Helpers reach the activity only through screen(), which reads the
 * controller each time, so they keep working after recreate(). Actions are followed by h.deliver()
 * so views and the harness's audio service have caught up before asserts.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The track screen of tile 6 (three asset tracks: Game Over, Lost Life, Time Up), driven through
 * its own list, buttons, menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio319778Test {
    private final ScreenHarness h = new ScreenHarness();
    /**
     * Field initializer, so opening happens during test construction and each test gets its own
     * freshly opened screen.
     */
    private final ActivityController<Audio319778> controller = h.openFromTile(Audio319778.class, 6);

    private Audio319778 screen() {
        // Read on every call so that after controller.recreate() the new activity is used, not a
        // destroyed one.
        return controller.get();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        // Only laid-out rows have holders; the three tracks all fit, so positions 0 to 2 resolve.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        h.deliver();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searching the decor view finds ids anywhere in the window, not just in the content view.
        return text(screen().getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen().findViewById(id).performClick();
        h.deliver();
    }

    private void menu(int id) {
        ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        h.deliver();
    }

    /** Opens the options menu, which marks the current choices, and tells whether this one is marked. */
    private boolean checked(int id) {
        Menu menu = ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();
        // onPrepareOptionsMenu is where the screen marks the current shuffle and repeat choices,
        // so it must run before isChecked is read.
        screen().onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    /** Long-presses the row and picks the context menu entry with the given title. */
    private void contextMenu(int position, int title) {
        // The menu is rebuilt from the row view each time, so its entries are those the screen
        // registers for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first entry whose title equals the localized string is selected and delivered; a
            // missing entry fails the test instead of passing silently.
            if (item.getTitle().equals(screen().getString(title))) {
                screen().onContextItemSelected(item);
                h.deliver();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen().getString(title));
    }

    private void assertPlaying(String title) {
        // Playing must hold in three places at once: the service state, the service's current item
        // and the title shown on screen.
        assertEquals(AudioService.PlayerState.Playing, h.audioService.getPlayerState());
        assertEquals(title, h.audioService.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
    }

    private int repeatIcon() {
        return shadowOf(((ImageView) screen().findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private void completeTrack() {
        // Advances the main looper 1000 ms, which is the track length the seek bar shows (max
        // 1000, "0:01"), so the playing track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void listsItsTracksAndPlaysTheFirst() {
        String[] titles = {"Game Over", "Lost Life", "Time Up"};
        assertEquals(titles.length, ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        // Nothing was tapped: the screen starts playing its first track on opening.
        assertPlaying("Game Over");
    }

    @Test
    public void tappingARowPlaysItAndTheTitleTimeAndSeekBarFollow() {
        tap(1);
        assertPlaying("Lost Life");
        SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // Lost Life's duration is 1000 ms, so the seek bar max is 1000 and the total reads "0:01".
        assertEquals(1000, seekBar.getMax());
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, h.audioService.getPlayerState());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertPlaying("Game Over");
        click(R.id.next);
        assertPlaying("Lost Life");
        click(R.id.prev);
        assertPlaying("Game Over");

        SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true; 600 ms is inside the 1000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        ScreenHarness.idle();
        assertEquals(600, h.audioService.getCurrentPosition());

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, h.audioService.getPlayerState());
        assertEquals(0, seekBar.getProgress());
        // After stop the play button is shown again, so playback can restart.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleReordersTheListShowsItsIndicatorAndIsKept() {
        ImageView indicator = (ImageView) screen().findViewById(R.id.indicator_shuffle);
        ImageView play = (ImageView) screen().findViewById(R.id.play);
        // Before shuffle is turned on, the indicator's color filter differs from the play
        // button's.
        assertNotEquals(play.getColorFilter(), indicator.getColorFilter());
        // Row 2 is "Time Up"; shuffling while it plays puts it first in the new order.
        tap(2);
        menu(R.id.shuffle_mode_on);
        h.rowsShowTheServiceOrder(screen());
        assertEquals(play.getColorFilter(), indicator.getColorFilter());
        click(R.id.next);
        // The playing track led the shuffled order, and the next one follows it there.
        assertEquals("Time Up", text(row(0), R.id.row_title));
        // Next plays whatever track the shuffled order put second.
        assertPlaying(text(row(1), R.id.row_title));

        controller.recreate();
        h.deliver();
        indicator = (ImageView) screen().findViewById(R.id.indicator_shuffle);
        assertEquals(((ImageView) screen().findViewById(R.id.play)).getColorFilter(), indicator.getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_on));
        // After recreation the list keeps the shuffled order, not the asset order.
        assertEquals("Time Up", text(row(0), R.id.row_title));

        menu(R.id.shuffle_mode_off);
        assertNotEquals(((ImageView) screen().findViewById(R.id.play)).getColorFilter(), indicator.getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void repeatDecidesWhatFollowsATrackShowsItsIndicatorAndIsKept() {
        // With repeat single, the first track, Game Over, starts again when it ends.
        menu(R.id.repeat_mode_single);
        completeTrack();
        assertPlaying("Game Over");
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

        controller.recreate();
        h.deliver();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertTrue(checked(R.id.repeat_mode_single));

        // With repeat all, finishing the last row (2) wraps round to row 0, Game Over.
        menu(R.id.repeat_mode_all);
        tap(2);
        completeTrack();
        assertPlaying("Game Over");

        // With repeat off, finishing the last track leaves the player stopped.
        menu(R.id.repeat_mode_off);
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        tap(2);
        completeTrack();
        assertEquals(AudioService.PlayerState.Stopped, h.audioService.getPlayerState());
    }

    /** The person's switch "Modify system settings" for this app. */
    private void setWriteSettings(int mode) {
        // Sets the write-settings app-op for this uid and package through the screen's
        // AppOpsManager.
        shadowOf(screen().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen().getPackageName(), mode);
    }

    /**
     * Write-settings access is off, as after installing: the screen asks for it, the person opens
     * the settings screen from its dialog, allows it and comes back.
     */
    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        // MODE_ERRORED denies the operation, so the first ringtone request must go through the
        // dialog.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHarness.idle();
        // Tile 6 is already open from the field, so the next started-for-result activity is the
        // settings page.
        Intent settings = shadowOf(screen()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The result code is RESULT_CANCELED yet the screen goes on, because it goes by the now
        // allowed app-op rather than by the code.
        shadowOf(screen()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        h.deliver();
        // Permission is granted now, so these two are set with no dialog.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);

        // types[i] pairs with columns[i]: each default sound's media row must carry the flag for
        // its own type.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] columns = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            Uri defaultSound = RingtoneManager.getActualDefaultRingtoneUri(screen(), types[i]);
            try (Cursor sound = screen().getContentResolver().query(defaultSound,
                    new String[] {MediaStore.MediaColumns.TITLE, columns[i]}, null, null, null)) {
                assertTrue(sound.moveToFirst());
                assertEquals("Lost Life", sound.getString(0));
                // A flag value of 1 marks the row as usable for that sound type.
                assertEquals(1, sound.getInt(1));
            }
        }
        // Only the latest toast is checked, the one from the alarm step.
        assertEquals("Lost Life is now your alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackFromItsContextMenu() {
        contextMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Time Up", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoWithTheTags() {
        // The tags are read at once instead of on a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("Lost Life", text(info, R.id.title_text));
        assertEquals("Fentedor Sound Lab", text(info, R.id.artist_text));
        assertEquals("Sound Pack 319778", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("Lost Life sound effect ringtone", text(info, R.id.description_text));
        // The shoutcast field is hidden for a local asset track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // OK, then another row's info shows that row's own title and description.
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        contextMenu(2, R.string.audio_context_menu_track_info);
        // The same dialog object is showing again and refilled with row 2's title and description.
        assertTrue(dialog.isShowing());
        assertEquals("Time Up", text(info, R.id.title_text));
        assertEquals("Time Up sound effect ringtone", text(info, R.id.description_text));
    }

    @Test
    public void toolbarShareSendsWhatPlays() {
        tap(2);
        menu(R.id.share);
        Intent share = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Time Up", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamInfoAfterRemoteTrackInfoShowsTheStreamsFigures() throws Exception {
        // Same harness scenario as for tile 5, here with this class and tile 6.
        h.remoteThenStreamInfo(Audio319778.class, 6);
    }
}
