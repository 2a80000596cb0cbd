/*
 * Runnable that closes dialog 3 on outer and shows a long toast with the unable_to_get_track_info
 * string.
 */
package net.fentedor.marioringtonessupermp3;

import android.widget.Toast;

final class Audio319776_TrackInfoFailedTask
	implements Runnable
{
	final Audio319776 outer;
	
	Audio319776_TrackInfoFailedTask(Audio319776 outer)
	{
		super();
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
