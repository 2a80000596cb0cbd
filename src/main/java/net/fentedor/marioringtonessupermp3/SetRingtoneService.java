package net.fentedor.marioringtonessupermp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: it copies the track to the
 * public folder of that type, adds it to the media store and sets it with RingtoneManager. The
 * outcome is broadcast (RINGTONE_SET or ERROR) and shown in a toast, since the screens'
 * receivers do nothing with it.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.fentedor.marioringtonessupermp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.Media.IS_RINGTONE;
        int typeName = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
            typeName = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.Media.IS_ALARM;
            typeName = R.string.alarm_sound;
        }

        Uri uri = null;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, new File(item.uri).getName());
            try (InputStream in = item.isAsset() ? getAssets().open(AudioService.assetPath(folder, item.uri))
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(column, true);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
        } catch (IOException e) {
            uri = null;
        }

        sendBroadcast(new Intent(PREFIX + (uri != null ? "RINGTONE_SET" : "ERROR"))
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
        final String message = getString(uri != null ? R.string.sound_set : R.string.unable_to_set_sound,
                item.title, getString(typeName));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
