/*
 * Tests for the Audio319772 screen, opened from dashboard tile 1. Each test builds its own
 * ScreenHarness. Most tests pass the screen's class and tile to a static helper, and expected
 * values come from the screen's own resources rather than fixed titles, so the helpers hold for
 * any screen of this template. Tests that need one only for a time label, the seek bar or the tags
 * set a media duration or an inline AsyncTask executor before opening the screen. Context-menu
 * groups 1 to 3 set ringtone, notification and alarm sounds, 4 shares and 6 shows track info.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.graphics.ColorUtils;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * The Audio319772 screen's jobs, opened from its dashboard tile. The helpers take the screen's
 * class and tile, so Audio319774Test runs them against the screen cloned from this one.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio319772Test {

    @Test
    public void listsItsTracks() {
        listsTracks(Audio319772.class, 1);
    }

    @Test
    public void tappingARowPlaysIt() {
        tapPlays(Audio319772.class, 1);
    }

    @Test
    public void controlsPauseResumeSkipStopAndSeek() {
        controls(Audio319772.class, 1);
    }

    @Test
    public void shuffleAndRepeatChoicesAreKept() {
        shuffleAndRepeat(Audio319772.class, 1);
    }

    @Test
    public void contextMenuSetsRingtoneNotificationAndAlarmSound() {
        setsSounds(Audio319772.class, 1);
    }

    @Test
    public void contextMenuSharesTheTrack() {
        sharesTrack(Audio319772.class, 1);
    }

    /** Drawn by the native graphics, the dialog's OK reads on the dialog's white, as in every dialog. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contextMenuShowsTheTrackInfoWithItsTags() {
        // The phone-sized qualifiers and native graphics give the dialog real dimensions and real
        // pixels to sample.
        showsTrackInfo(Audio319772.class, 1);
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The decor is drawn into an ARGB bitmap so the colour behind the OK button can be read.
        Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(drawn));
        TextView ok = (TextView) decor.findViewById(android.R.id.button1);
        int[] at = new int[2];
        ok.getLocationInWindow(at);
        // The pixel one step inside the button's top-left corner is the background behind its
        // text; the text must reach a 4.5:1 contrast against it.
        assertTrue(ColorUtils.calculateContrast(ok.getCurrentTextColor(), drawn.getPixel(at[0] + 1, at[1] + 1)) >= 4.5);
    }

    @Test
    public void toolbarSharesWhatPlays() {
        toolbarShare(Audio319772.class, 1);
    }

    /** The playing track's title and times read against the controls panel, as on every screen. */
    @Test
    public void controlsTextsStandOutOnTheirPanel() {
        Activity activity = new ScreenHarness().openFromTile(Audio319772.class, 1).get();
        // The panel's background is read as a plain ColorDrawable; each label below must reach at
        // least 3:1 contrast against that colour.
        int panel = ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor();
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            int text = ((TextView) activity.findViewById(id)).getCurrentTextColor();
            assertTrue(ColorUtils.calculateContrast(text, panel) >= 3);
        }
    }

    // The jobs, for a screen of this template.

    static <T extends Activity> void listsTracks(Class<T> screen, int tile) {
        Activity activity = new ScreenHarness().openFromTile(screen, tile).get();
        // The expected titles are this screen's own string array, so the same helper works for a
        // cloned screen with other tracks.
        String[] expected = array(activity, "_track_titles");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(expected.length, list.getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(row(list, i), R.id.row_title));
        }
    }

    static <T extends Activity> void tapPlays(Class<T> screen, int tile) {
        ScreenHarness h = new ScreenHarness();
        Activity activity = h.openFromTile(screen, tile).get();
        // A fresh launch plays the first track.
        assertEquals(0, h.audioService.getCurrentPlaylist().getCurrentIndex());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String title = text(row(list, 2), R.id.row_title);
        row(list, 2).performClick();
        h.deliver();
        assertEquals(AudioService.PlayerState.Playing, h.audioService.getPlayerState());
        assertEquals(title, h.audioService.getCurrentItem().title);
        assertEquals(title, text(activity.getWindow().getDecorView(), R.id.track_title));
        assertTrue(row(list, 2).isActivated());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // Without a duration provider the track lasts 1000 ms, so the seek bar's max is 1000, and
        // 1000 ms formats as "0:01".
        assertEquals(1000, seekBar.getMax());
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // Opened again from its tile while that track plays, the screen leaves it playing.
        h.openFromTile(screen, tile);
        assertEquals(AudioService.PlayerState.Playing, h.audioService.getPlayerState());
        assertEquals(title, h.audioService.getCurrentItem().title);
    }

    static <T extends Activity> void controls(Class<T> screen, int tile) {
        ScreenHarness h = new ScreenHarness();
        // The 90-second duration is set before opening, so the first track can take a seek to
        // 61000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        Activity activity = h.openFromTile(screen, tile).get();
        View decor = activity.getWindow().getDecorView();
        activity.findViewById(R.id.pause).performClick();
        h.deliver();
        assertEquals(AudioService.PlayerState.Paused, h.audioService.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Dragging the seek bar moves the paused track, which resumes there.
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        // 61000 ms is 61 seconds, which gives 1 minute and 1 second, "1:01"; the label follows the
        // drag even while paused.
        assertEquals("1:01", text(decor, R.id.time_current));
        activity.findViewById(R.id.play).performClick();
        h.deliver();
        assertEquals(AudioService.PlayerState.Playing, h.audioService.getPlayerState());
        // Dividing by 1000 allows for playback having moved slightly past 61 seconds since
        // resuming.
        assertEquals(61, h.audioService.getCurrentPosition() / 1000);

        // Titles are captured in list order: next from index 0 shows titles[1], and next then prev
        // lands on titles[1] again.
        String[] titles = new String[3];
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < 3; i++) {
            titles[i] = text(row(list, i), R.id.row_title);
        }
        activity.findViewById(R.id.next).performClick();
        h.deliver();
        assertEquals(titles[1], text(decor, R.id.track_title));
        activity.findViewById(R.id.next).performClick();
        h.deliver();
        activity.findViewById(R.id.prev).performClick();
        h.deliver();
        assertEquals(titles[1], h.audioService.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, h.audioService.getPlayerState());

        shadowOf(activity).clickMenuItem(R.id.stop);
        h.deliver();
        assertEquals(AudioService.PlayerState.Stopped, h.audioService.getPlayerState());
        // Stop resets the time label, the seek bar and the play button.
        assertEquals("0:00", text(decor, R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    static <T extends Activity> void shuffleAndRepeat(Class<T> screen, int tile) {
        ScreenHarness h = new ScreenHarness();
        ActivityController<T> controller = h.openFromTile(screen, tile);
        Activity activity = controller.get();
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The off filter is captured first; both indicators start with it.
        ColorFilter off = shuffle.getColorFilter();
        assertEquals(off, repeat.getColorFilter());

        // Shuffling while the last track plays puts it first, so the others follow it.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String last = text(row(list, 2), R.id.row_title);
        row(list, 2).performClick();
        h.deliver();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        h.rowsShowTheServiceOrder(activity);
        Playlist playing = h.audioService.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(last, playing.getItem(0).title);
        // After shuffling, the track that was playing is item 0 and also the current index, so the
        // rest of the shuffled list follows it.
        assertEquals(0, playing.getCurrentIndex());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        // Running the one-second track to its end moves on to shuffled item 1.
        complete();
        assertEquals(playing.getItem(1).title, h.audioService.getCurrentItem().title);

        // Repeating one track plays it again when it ends.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audioService.getRepeatMode());
        // With repeat-one on, the repeat indicator takes the same filter that shuffle-on has.
        assertEquals(on, repeat.getColorFilter());
        String current = h.audioService.getCurrentItem().title;
        complete();
        assertEquals(current, h.audioService.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, h.audioService.getPlayerState());

        controller.recreate();
        // After recreation the new activity must show both modes as still on, and the repeat-one
        // drawable.
        h.deliver();
        activity = controller.get();
        assertEquals(on, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // Both modes are switched back off, and the shuffle indicator must return to the filter
        // captured at the start.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(off, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.RepeatMode.OFF, h.audioService.getRepeatMode());
    }

    static <T extends Activity> void setsSounds(Class<T> screen, int tile) {
        ScreenHarness h = new ScreenHarness();
        Activity activity = h.openFromTile(screen, tile).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // As on a fresh install, the app may not modify system settings.
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE));
        // Write-settings is denied before the first choice, so only that first choice goes through
        // the permission dialog.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Group i + 1 lines up with types[i]: 1 ringtone, 2 notification, 3 alarm, each chosen
            // on row i.
            choose(activity, row(list, i), i + 1);
            if (i == 0) {
                // The first choice asks for the "modify system settings" grant: the person agrees,
                // allows it on the settings screen and comes back.
                ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ScreenHarness.idle();
                // The settings screen must have been started for a result, because returning from
                // it is what resumes the pending choice.
                ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
                appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
                shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            }
            h.deliver();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            try (Cursor track = activity.getContentResolver().query(sound,
                    new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
                assertTrue(track.moveToFirst());
                // Each default sound's media-store title must match the row it was chosen from.
                assertEquals(text(row(list, i), R.id.row_title), track.getString(0));
            }
        }
    }

    static <T extends Activity> void sharesTrack(Class<T> screen, int tile) {
        Activity activity = new ScreenHarness().openFromTile(screen, tile).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Group 4 is share; the expected text is the listening_to string formatted with row 1's
        // title.
        choose(activity, row(list, 1), 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.listening_to, text(row(list, 1), R.id.row_title)),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    static <T extends Activity> void showsTrackInfo(Class<T> screen, int tile) {
        // AsyncTask work runs inline on the calling thread, so the tag read finishes when the menu
        // item is chosen, and idle() then shows the dialog.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = new ScreenHarness().openFromTile(screen, tile).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        choose(activity, row(list, 2), 6);
        ScreenHarness.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View view = info.getWindow().getDecorView();
        assertEquals(text(row(list, 2), R.id.row_title), text(view, R.id.title_text));
        assertEquals("Fentedor Sound Lab", text(view, R.id.artist_text));
        // For Audio319772, substring(5) drops the 5-letter "Audio", so the expected album is
        // "Sound Pack 319772".
        assertEquals("Sound Pack " + screen.getSimpleName().substring(5), text(view, R.id.album_text));
        assertEquals("2024", text(view, R.id.year_text));
        assertEquals(array(activity, "_track_descriptions")[2], text(view, R.id.description_text));
        // The stream heading stays hidden for a packaged track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        // OK, then another row's info shows that row's own title and description.
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        choose(activity, row(list, 0), 6);
        ScreenHarness.idle();
        // The second choice reuses the same dialog, so the view fetched earlier now shows row 0's
        // title and description.
        assertTrue(info.isShowing());
        assertEquals(text(row(list, 0), R.id.row_title), text(view, R.id.title_text));
        assertEquals(array(activity, "_track_descriptions")[0], text(view, R.id.description_text));
    }

    static <T extends Activity> void toolbarShare(Class<T> screen, int tile) {
        ScreenHarness h = new ScreenHarness();
        Activity activity = h.openFromTile(screen, tile).get();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The service's title is captured while the first track plays, for comparison after stop.
        String title = h.audioService.getTrackTitle();
        assertEquals(activity.getString(R.string.listening_to, title), send.getStringExtra(Intent.EXTRA_TEXT));

        // Once stopped, the list's current track is described.
        shadowOf(activity).clickMenuItem(R.id.stop);
        h.deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        send = shadowOf(activity).getNextStartedActivity();
        // After stop the share text still names the captured title, even though the service's own
        // title has become the no_track string.
        assertEquals(activity.getString(R.string.listening_to, title), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.no_track), h.audioService.getTrackTitle());
    }

    // Helpers.

    /** Opens the row's context menu and chooses its item of the given group. */
    static void choose(Activity activity, View row, int group) {
        // The builder is filled by the row's context-menu listener, as a long press would fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        // Fails when the row offers no item of that group, rather than passing silently.
        throw new AssertionError("no menu item in group " + group);
    }

    /** The screen's own resource array of the given suffix, e.g. Audio319772_track_titles. */
    static String[] array(Activity activity, String suffix) {
        // The array's id is looked up by name, for example "Audio319772" + "_track_titles"; a
        // missing array gives id 0, and getStringArray then throws.
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                activity.getClass().getSimpleName() + suffix, "array", activity.getPackageName()));
    }

    static View row(RecyclerView list, int position) {
        // There is no idle here, so callers must have let the list lay out first, or the view
        // holder is null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Lets the playing one-second track run to its end. */
    static void complete() {
        // Advances the main looper's clock by one second, the length of a track without a duration
        // provider.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void streamInfoAfterRemoteTrackInfoShowsTheStreamsFigures() throws Exception {
        // The remote-then-stream-info check is handed to the harness with this screen's class and
        // tile.
        new ScreenHarness().remoteThenStreamInfo(Audio319772.class, 1);
    }
}
