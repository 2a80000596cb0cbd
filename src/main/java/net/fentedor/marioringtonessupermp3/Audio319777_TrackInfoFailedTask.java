/*
 * When run, closes dialog 3 on the held activity and then shows a long toast saying track info was
 * unavailable.
 */
package net.fentedor.marioringtonessupermp3;

import android.widget.Toast;

final class Audio319777_TrackInfoFailedTask implements Runnable {
	final Audio319777 owner;
	
	Audio319777_TrackInfoFailedTask(Audio319777 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();					
	}
};
