/*
 * Removes Audio319772's progress dialog 3, then shows a long toast with the
 * unable_to_get_track_info text; it is meant to run on the main thread as a Runnable.
 */
package net.fentedor.marioringtonessupermp3;

import android.widget.Toast;

final class Audio319772_TrackInfoFailedTask implements Runnable
{
    final Audio319772 activity;
    
    Audio319772_TrackInfoFailedTask(final Audio319772 audio) {
        this.activity = audio;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
