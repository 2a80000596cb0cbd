/*
 * Runnable for a failed track-info fetch: removes dialog 3 from the activity and shows the
 * unable-to-get-track-info text as a long toast.
 */
package net.fentedor.marioringtonessupermp3;

import android.widget.Toast;

final class Audio319778_TrackInfoFailedTask
        implements Runnable {

    final Audio319778 activity;

    Audio319778_TrackInfoFailedTask(Audio319778 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
