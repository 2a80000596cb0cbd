/*
 * Failure path for a track info request: when run, it removes dialog 3 and shows a long toast,
 * leaving every trackInfo field untouched.
 */
package net.fentedor.marioringtonessupermp3;

import android.widget.Toast;

final class Audio319775_TrackInfoFailedTask implements Runnable {
    final Audio319775 outer;
    
    Audio319775_TrackInfoFailedTask(final Audio319775 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
