/*
 * Callback that closes the pending dialog, takes title and description from the item and artist,
 * album and year from the fetched info, then rebuilds the text before showing the track info
 * dialog.
 */
package net.fentedor.marioringtonessupermp3;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio319771 activity;
	final AudioItem item;
	
	TrackInfoReadyCallback(final Audio319771 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearPendingState();
		
		activity.trackInfoTitle = this.item.title;
		
		// A null result blanks artist, album and year instead of failing, so the dialog still
		// opens with title and description.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;	    
		activity.trackInfoScrollY = 0;
		activity.updateTrackInfoText();
	    
		// The flag is set before the scroll is restored and before the dialog opens.
		activity.showingTrackInfo = true;
		activity.restoreTrackInfoScroll();
		activity.showDialog(2);	
	}		
}
