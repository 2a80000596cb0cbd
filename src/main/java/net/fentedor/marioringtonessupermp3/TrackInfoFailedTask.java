/*
 * Runnable that removes the dialog with id 3 and shows a long toast saying the track info could
 * not be fetched; it leaves the track info fields untouched.
 */
package net.fentedor.marioringtonessupermp3;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio319771 activity;
	
	TrackInfoFailedTask(final Audio319771 activity) {
		this.activity = activity;
	}
	
	@Override public final void run() {
		activity.removeDialog(3);      	
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        	
    }		
}
