/*
 * Tests the track screen opened from dashboard tile 5 by driving its list, buttons, toolbar menu,
 * context menu and dialogs, then checking the playing service, the views, started intents and the
 * media store. Each test calls open() first, which fills controller and screen; every helper below
 * reads screen, so none works before it. The shared ScreenHarness supplies the application, the
 * bound audio service and the delivery and idling steps. Helpers that act follow the action with
 * h.deliver() so the screen has reacted before a test asserts.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The Audio319777 screen, opened from its dashboard tile and worked with its own controls and
 * menus.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio319777Test {
    /**
     * Dashboard tile position handed to openFromTile; the stream-info test passes the same 5
     * literally, so the two must stay equal.
     */
    private static final int TILE = 5;

    /**
     * One harness per test instance, used by every helper for the application, the audio service
     * and delivering pending work.
     */
    private final ScreenHarness h = new ScreenHarness();
    /**
     * Set by open() and replaced on each further call; controller is kept so a test can recreate
     * the activity.
     */
    private ActivityController<Audio319777> controller;
    /**
     * Must be refetched from controller after recreate(), because the old activity instance is
     * gone.
     */
    private Audio319777 screen;

    private void open() {
        // Calling open() a second time, as the toolbar share test does, points controller and
        // screen at the new activity.
        controller = h.openFromTile(Audio319777.class, TILE);
        screen = controller.get();
    }

    private RecyclerView list() {
        // findViewHolderForAdapterPosition only returns holders for laid-out rows, so the row
        // indexes used here (0 to 2) must be on screen.
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        h.deliver();
    }

    private void menu(int id) {
        // The activity shadow's clickMenuItem routes the id to the options menu handling, as a
        // toolbar tap would.
        shadowOf(screen).clickMenuItem(id);
        h.deliver();
    }

    /** Opens the row's context menu and picks the entry with that title. */
    private void contextMenu(int row, int title) {
        // Same as pick but then delivers; track info uses pick alone so it can wait on the
        // metadata task before delivering.
        pick(row, title);
        h.deliver();
    }

    private void pick(int row, int title) {
        // A fresh ContextMenuBuilder is filled by the row view's own createContextMenu, so the
        // entries are the ones the screen registers for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their localized title from the string resource, and the last
            // matching entry is the one picked.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                picked = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(picked);
    }

    /**
     * The switch on the system's "modify system settings" page: MODE_DEFAULT until the person
     * allows it.
     */
    private void setWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings app-op for this process's uid and this package, which is what
        // the screen checks before changing a system sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), mode);
    }

    private String sharedText() {
        // Takes the next started activity off the screen's queue, so each call consumes one
        // started intent.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsTracks() {
        open();
        RecyclerView list = list();
        // The expected titles come from the screen's own string array, so the count and order of
        // rows must match it exactly.
        String[] titles = screen.getResources().getStringArray(R.array.Audio319777_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], row.getText().toString());
        }
    }

    @Test
    public void tappedRowPlaysAndTheControlsWork() {
        // Every media source reports a 125000 ms duration with no preparation delay; 125 s is 2
        // min 5 s, hence "2:05" and a seek bar max of 125000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        open();
        // Row 1 is the "Hurry Up" track.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        h.deliver();
        assertEquals(AudioService.PlayerState.Playing, h.audioService.getPlayerState());
        assertEquals("Hurry Up", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, h.audioService.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, h.audioService.getPlayerState());
        assertEquals("Hurry Up", h.audioService.getCurrentItem().title);

        // Next from row 1 moves to row 2, "Bonus"; previous goes back.
        click(R.id.next);
        assertEquals("Bonus", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Hurry Up", text(R.id.track_title));

        // The listener is called directly with fromUser true, as a drag would; 61000 ms is 61 s,
        // shown as "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        // Runs the work the seek posted before the service position is read.
        ScreenHarness.idle();
        assertEquals(61000, h.audioService.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, h.audioService.getPlayerState());
        // Stopping clears the title and puts the seek bar back to 0.
        assertEquals("", text(R.id.track_title));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatChoicesWorkShowAndAreKept() {
        open();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        h.deliver();

        menu(R.id.shuffle_mode_on);
        // Checks that the rows now follow the service's shuffled queue rather than the track
        // array.
        h.rowsShowTheServiceOrder(screen);
        menu(R.id.repeat_mode_single);
        // The playing track leads the shuffled order; at its end it plays again.
        RecyclerView.Adapter adapter = list().getAdapter();
        assertEquals("Hurry Up", ((PlaylistAdapter) adapter).getItem(0).title);
        // Moves the main looper clock on 1000 ms so the playing track reaches its end; with repeat
        // single it starts again instead of advancing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlayerState.Playing, h.audioService.getPlayerState());
        assertEquals("Hurry Up", h.audioService.getCurrentItem().title);

        // Recreating the activity checks that shuffle and repeat choices outlive the instance.
        controller.recreate();
        h.deliver();
        screen = controller.get();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        // An active indicator carries the same color filter as the play button; an inactive one
        // differs.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The drawable's source resource tells which repeat icon is shown: repeat-one for single,
        // plain repeat for off.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void contextMenuSetsRingtoneNotificationAndAlarmSound() {
        // MODE_DEFAULT means the switch has not been turned on yet, so the first ringtone request
        // has to ask.
        setWriteSettings(AppOpsManager.MODE_DEFAULT);
        open();
        // Settings are not writable yet: the screen asks first, the person agrees and allows it on
        // the system's page, and the screen goes on when it comes back.
        contextMenu(2, R.string.audio_context_menu_ringtone);
        // The latest dialog is the screen's explanation of why it needs the setting.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's click start the settings activity before the queue is read.
        ScreenHarness.idle();
        Intent settings;
        do {
            // The queue begins with the dashboard's launch of the screen.
            settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()));
        // The mode is allowed before the result arrives, so the screen's check on returning finds
        // the permission granted and goes on.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        h.deliver();
        // Row 2 is "Bonus", so each default sound set from row 2 must resolve to a media store row
        // titled "Bonus".
        assertDefaultIsBonus(RingtoneManager.TYPE_RINGTONE);

        // From then on the sound is set at once.
        contextMenu(2, R.string.audio_context_menu_notification_sound);
        assertDefaultIsBonus(RingtoneManager.TYPE_NOTIFICATION);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertDefaultIsBonus(RingtoneManager.TYPE_ALARM);
    }

    private void assertDefaultIsBonus(int type) {
        // Reads the system default for the given type and looks up the TITLE column of the media
        // row it points to.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        try (Cursor row = screen.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            // moveToFirst fails if the default URI resolves to no row.
            assertTrue(row.moveToFirst());
            assertEquals("Bonus", row.getString(0));
        }
    }

    @Test
    public void contextMenuSharesTheTrack() {
        open();
        // Row 1's share text is the listening_to format filled with "Hurry Up".
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Hurry Up"), sharedText());
    }

    @Test
    public void contextMenuShowsTrackInfoFromTheTags() throws Exception {
        open();
        // Picks without delivering because the tags are read by metadataTask, which must finish
        // first.
        pick(2, R.string.audio_context_menu_track_info);
        // The tags are read off the main thread; the dialog follows on it.
        screen.metadataTask.get(20, TimeUnit.SECONDS);
        ScreenHarness.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Bonus", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Fentedor Sound Lab", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Sound Pack 319777", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("Bonus sound effect ringtone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // OK, then another row's info shows that row's own title and description.
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(0, R.string.audio_context_menu_track_info);
        screen.metadataTask.get(20, TimeUnit.SECONDS);
        ScreenHarness.idle();
        assertTrue(info.isShowing());
        assertEquals("Star Power", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Star Power sound effect ringtone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void toolbarShareSendsWhatPlaysOrTheAppName() {
        open();
        menu(R.id.share);
        // With no row tapped the shared text names row 0's track, "Star Power", since it is what
        // plays after opening.
        assertEquals(screen.getString(R.string.listening_to, "Star Power"), sharedText());

        // Without a player nothing plays, and the app's name is shared.
        shadowOf(h.app).declareComponentUnbindable(new ComponentName(h.app, AudioService.class));
        open();
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sharedText());
    }

    @Test
    public void streamInfoAfterRemoteTrackInfoShowsTheStreamsFigures() throws Exception {
        // Runs the harness scenario of remote track info followed by stream info on this screen
        // class and tile 5.
        h.remoteThenStreamInfo(Audio319777.class, 5);
    }
}
