package net.fentedor.marioringtonessupermp3;

import android.widget.Toast;

final class Audio319778$19
        implements Runnable {

    final Audio319778 this$0;

    Audio319778$19(Audio319778 audio319778) {
        this$0 = audio319778;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, and no track info dialog is shown on this path.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
