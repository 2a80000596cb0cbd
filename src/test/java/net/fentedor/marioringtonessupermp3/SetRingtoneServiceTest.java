/*
 * Runs SetRingtoneService on one asset track for each of three sound types: ringtone, notification
 * and alarm. After each run it checks the type's system default. That default must point at a
 * media-store row flagged for the type, whose file lies in the type's public folder and matches
 * the asset's size. Each run must also send the service's broadcast and a toast naming the track.
 */
package net.fentedor.marioringtonessupermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix is shared by the intent extras and the broadcast action.
     */
    private static final String P = "net.fentedor.marioringtonessupermp3.SetRingtoneService.";

    @Test
    public void setsAnAssetTrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file name is relative to the folder extra, and the check below opens the asset at
        // that folder joined with the name.
        AudioItem item = new AudioItem("coin_2.mp3", "Ten Coins", "", AudioItem.TrackType.ASSET);
        // The three arrays run in parallel: entry i of each belongs to the same sound type.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            Intent intent = new Intent(app, SetRingtoneService.class)
                    .putExtra(P + "AUDIO_ITEM", item)
                    .putExtra(P + "AUDIO_FOLDER", "Audio319771")
                    .putExtra(P + "RINGTONE_TYPE", types[i]);
            // handleIntent runs the service on the test thread. The idle after it runs whatever
            // the service posted to the main looper before the checks read it.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();

            // The default of the type is a media store row marked with the type, whose file in
            // the type's public folder holds the track.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(sound,
                    new String[] {MediaStore.MediaColumns.DATA, columns[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
                // Only the byte length is compared, not the content.
                assertEquals(app.getAssets().openFd("Audio319771/coin_2.mp3").getLength(), file.length());
                // A value of 1 in the type's column means the row is flagged for that type.
                assertEquals(1, row.getInt(1));
            }
            // The broadcast list keeps earlier iterations' intents, so entry i is this run's,
            // given one broadcast per run.
            Intent broadcast = shadowOf(app).getBroadcastIntents().get(i);
            assertEquals(P + "RINGTONE_SET", broadcast.getAction());
            // Only the start of the toast is checked: the track title and the fixed words after
            // it.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ten Coins is now your"));
        }
    }
}
