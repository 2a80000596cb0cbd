/*
 * Runnable that closes the activity's pending dialog and shows the track info dialog using only
 * the item's own title and description, with artist, album, year and shoutcast blanked. It writes
 * the activity's track info fields first and then calls updateTrackInfoText, so the text is built
 * from the new values before showDialog opens it.
 */
package net.fentedor.marioringtonessupermp3;

final class ShowTrackInfoTask implements Runnable {
	final Audio319771 activity;
	final AudioItem item;
	
	ShowTrackInfoTask(final Audio319771 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override public final void run() {
        // Close downloading dialog, show dialog of info
    	
        activity.removeDialog(3);  
        activity.clearPendingState();
        activity.restoreTrackInfoScroll();
        
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;	    
        activity.trackInfoScrollY = 0;
        activity.updateTrackInfoText();
        
        activity.showingTrackInfo = true;           
    	activity.showDialog(2);
	}		
}
