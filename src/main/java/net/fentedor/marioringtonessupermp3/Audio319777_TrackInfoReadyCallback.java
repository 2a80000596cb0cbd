/*
 * Fills and shows the track info dialog once track info arrives. Title and description come from
 * the stored AudioItem, artist, album and year come from the TrackInfo, and shoutcast is always
 * blank.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319777_TrackInfoReadyCallback implements TrackInfoCallback {
  final Audio319777 owner;
  final AudioItem inItem;
  
	Audio319777_TrackInfoReadyCallback(Audio319777 owner, AudioItem item) {
		this.owner = owner;
		this.inItem = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.clearPendingState();
		
		this.owner.trackInfoTitle = this.inItem.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blanked.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.inItem.description;
		
		// The scroll is zeroed before restoreTrackInfoScroll is called, and then dialog 2 is shown
		// in place of dialog 3, which was removed at the start.
		this.owner.trackInfoScrollY = 0;
		this.owner.adaptTrackInfoDialog();
		this.owner.showingTrackInfo = true;
		this.owner.restoreTrackInfoScroll();
		this.owner.showDialog(2);	
	}
}
