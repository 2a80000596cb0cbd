/*
 * Opens the screen from dashboard tile 4 through the ScreenHarness and drives it with row clicks,
 * control clicks, toolbar items via Robolectric's clickMenuItem, and context-menu entries picked
 * by their displayed title. It then checks the views against the AudioService. Each test calls
 * open() itself, so a test can set the media info provider first, as the controls test does. Time
 * moves by idling the main looper rather than by waiting, and the activity must be read from c
 * again after every recreate.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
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
import org.robolectric.shadows.ShadowAppOpsManager;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio319776Test {
    /**
     * JUnit builds a new instance for each test, so each test gets its own harness.
     */
    private final ScreenHarness h = new ScreenHarness();
    /**
     * Set by open() and kept so a test can recreate the screen.
     */
    private ActivityController<Audio319776> c;

    private Audio319776 open() {
        c = h.openFromTile(Audio319776.class, 4);
        return c.get();
    }

    private static View row(Audio319776 a, int position) {
        // Throws when the row is not laid out, because findViewHolderForAdapterPosition then
        // returns null.
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the row's context menu as a long press does and picks the entry with that title. */
    private static MenuItem contextItem(Audio319776 a, int position, int title) {
        // Entries are matched by their shown title against the string resource. The first match
        // wins, and if none matches the test fails.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(a.getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context entry " + a.getString(title));
    }

    private String sharedText(Audio319776 a) {
        // Takes the next started activity off Robolectric's queue, so each call uses up one
        // started intent.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tileOpensTheListOfTracksAndPlaysTheFirst() {
        Audio319776 a = open();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Three rows in list order, with the first track already playing just from opening.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Level Start", text(row(a, 0), R.id.row_title));
        assertEquals("Course Clear", text(row(a, 1), R.id.row_title));
        assertEquals("Castle Clear", text(row(a, 2), R.id.row_title));
        assertTrue(h.audioService.isPlaying());
        assertEquals("Level Start", text(a.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void rowsAndControlsPlayPauseSkipSeekAndStop() {
        // Set before open() so every track reports 125000 ms: 125 s is 2:05, and the seek bar's
        // max takes the raw milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        Audio319776 a = open();
        View screen = a.getWindow().getDecorView();
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);

        row(a, 1).performClick();
        h.deliver();
        assertEquals("Course Clear", h.audioService.getCurrentItem().title);
        assertEquals("Course Clear", text(screen, R.id.track_title));
        assertEquals("2:05", text(screen, R.id.time_total));
        assertEquals(125000, bar.getMax());
        // Three seconds on the main looper's clock read as 0:03, and progress / 1000 gives 3.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("0:03", text(screen, R.id.time_current));
        assertEquals(3, bar.getProgress() / 1000);

        a.findViewById(R.id.pause).performClick();
        h.deliver();
        assertTrue(h.audioService.isPaused());
        int pausedAt = h.audioService.getCurrentPosition();
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        a.findViewById(R.id.play).performClick();
        h.deliver();
        assertTrue(h.audioService.isPlaying());
        // Resuming must not go back before the paused position.
        assertTrue(h.audioService.getCurrentPosition() >= pausedAt);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        // Next from Course Clear on row 1 goes to Castle Clear; prev returns to Course Clear.
        a.findViewById(R.id.next).performClick();
        h.deliver();
        assertEquals("Castle Clear", text(screen, R.id.track_title));
        a.findViewById(R.id.prev).performClick();
        h.deliver();
        assertEquals("Course Clear", text(screen, R.id.track_title));

        // A user drag to 60000 ms; after idling, the service position and the label both read
        // 1:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        ScreenHarness.idle();
        assertEquals(60000, h.audioService.getCurrentPosition());
        assertEquals("1:00", text(screen, R.id.time_current));

        // Stop clears the title, resets the time to 0:00 and brings the play button back.
        shadowOf(a).clickMenuItem(R.id.stop);
        h.deliver();
        assertTrue(h.audioService.isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChoicesChangeThePlayShowAndAreKept() {
        Audio319776 a = open();
        row(a, 2).performClick();
        h.deliver();
        ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        // An indicator that is on takes the controls' tint.
        Object on = ((ImageView) a.findViewById(R.id.play)).getColorFilter();
        // Both indicators start off, so neither has the play button's tint yet.
        assertNotEquals(on, shuffle.getColorFilter());
        assertNotEquals(on, repeat.getColorFilter());

        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        h.rowsShowTheServiceOrder(a);
        // The playing track moves to the front of the shuffled list.
        assertEquals(0, h.audioService.getCurrentPlaylist().getCurrentIndex());
        assertEquals("Castle Clear", h.audioService.getCurrentItem().title);
        assertEquals(on, shuffle.getColorFilter());

        // Repeat single takes the tint and the repeat-one icon, and after a second the same track
        // is still playing.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(on, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(h.audioService.isPlaying());
        assertEquals("Castle Clear", h.audioService.getCurrentItem().title);

        // The recreated screen must bring back shuffle, repeat single and the shuffled rows with
        // Castle Clear first; the indicator views are looked up again in the new activity.
        c.recreate();
        ScreenHarness.idle();
        a = c.get();
        shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
        repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("Castle Clear", text(row(a, 0), R.id.row_title));

        // Turning repeat off drops the tint, and a second later the service has moved to index 1
        // with a different track.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
        assertNotEquals(on, repeat.getColorFilter());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, h.audioService.getCurrentPlaylist().getCurrentIndex());
        assertNotEquals("Castle Clear", h.audioService.getTrackTitle());
    }

    @Test
    public void contextMenuSetsRingtoneNotificationAndAlarmSound() {
        Audio319776 a = open();
        // As on a new install, the app may not change system settings yet.
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // The first choice asks for it; the person goes to the settings screen and allows it there.
        a.onContextItemSelected(contextItem(a, 1, R.string.audio_context_menu_ringtone));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHarness.idle();
        // The settings screen is started for a result, so it is read from the for-result queue.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // After the op is allowed and RESULT_OK comes back, row 1's track, Course Clear, is
        // expected to be the ringtone.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        h.deliver();
        // Once allowed, the notification and alarm choices are made directly, with no dialog to
        // answer.
        a.onContextItemSelected(contextItem(a, 0, R.string.audio_context_menu_notification_sound));
        h.deliver();
        a.onContextItemSelected(contextItem(a, 2, R.string.audio_context_menu_alarm_sound));
        h.deliver();

        // The arrays pair by index: the ringtone is Course Clear from row 1, the notification is
        // Level Start from row 0, and the alarm is Castle Clear from row 2. The default URI for
        // each type is queried and its title compared.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] titles = {"Course Clear", "Level Start", "Castle Clear"};
        for (int i = 0; i < types.length; i++) {
            try (Cursor sound = a.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(a, types[i]),
                    new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
                assertTrue(sound.moveToFirst());
                assertEquals(titles[i], sound.getString(0));
            }
        }
    }

    @Test
    public void contextMenuSharesTheTrack() {
        Audio319776 a = open();
        // Sharing row 2 from its context menu names Castle Clear in the ACTION_SEND text.
        a.onContextItemSelected(contextItem(a, 2, R.string.audio_context_menu_share));
        assertEquals("Listening to Castle Clear", sharedText(a));
    }

    @Test
    public void contextMenuShowsTheTrackInfoFromItsTags() throws Exception {
        Audio319776 a = open();
        a.onContextItemSelected(contextItem(a, 1, R.string.audio_context_menu_track_info));
        // Waits up to 20 seconds for the info task, and a timeout throws. Idling then runs what
        // the task posted, which shows the dialog.
        a.trackInfoTask.get(20, TimeUnit.SECONDS);
        ScreenHarness.idle();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Course Clear", text(info, R.id.title_text));
        assertEquals("Fentedor Sound Lab", text(info, R.id.artist_text));
        assertEquals("Sound Pack 319776", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("Course Clear sound effect ringtone", text(info, R.id.description_text));

        // OK, then another row's info shows that row's own title and description.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.onContextItemSelected(contextItem(a, 2, R.string.audio_context_menu_track_info));
        a.trackInfoTask.get(20, TimeUnit.SECONDS);
        ScreenHarness.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // info is the first dialog's decor view, so the second request must reuse that dialog for
        // the new texts to appear in it.
        assertEquals("Castle Clear", text(info, R.id.title_text));
        assertEquals("Castle Clear sound effect ringtone", text(info, R.id.description_text));
    }

    @Test
    public void toolbarSharesWhatPlaysOrTheAppName() {
        Audio319776 a = open();
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Level Start", sharedText(a));

        // The system brings the screen back after the player service was gone: nothing plays.
        ScreenHarness restarted = new ScreenHarness();
        c.recreate();
        ScreenHarness.idle();
        a = c.get();
        // The new harness's service reports stopped, so sharing now falls back to the app-name
        // text.
        assertTrue(restarted.audioService.isStopped());
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Mario Ringtones", sharedText(a));
    }

    @Test
    public void streamInfoAfterRemoteTrackInfoShowsTheStreamsFigures() throws Exception {
        // Runs the shared stream-info check with this test's harness and tile 4.
        h.remoteThenStreamInfo(Audio319776.class, 4);
    }
}
