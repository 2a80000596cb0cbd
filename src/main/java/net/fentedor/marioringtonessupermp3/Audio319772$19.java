package net.fentedor.marioringtonessupermp3;

import android.widget.Toast;

final class Audio319772$19 implements Runnable
{
    final Audio319772 this$0;
    
    Audio319772$19(final Audio319772 audio) {
        this.this$0 = audio;
    }
    
    /**
     * Closes dialog 3 and shows a long toast instead of the track dialog.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
