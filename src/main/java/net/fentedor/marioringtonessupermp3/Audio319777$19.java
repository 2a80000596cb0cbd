package net.fentedor.marioringtonessupermp3;

import android.widget.Toast;

final class Audio319777$19 implements Runnable {
	final Audio319777 $this;
	
	Audio319777$19(Audio319777 owner) {
		this.$this = owner;
	}
	
	@Override
	public final void run() {
		// Only dialog 3 is removed and a toast is shown. The trackInfo fields are left unchanged.
		this.$this.removeDialog(3);
		
    Toast.makeText(this.$this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();					
	}
};
