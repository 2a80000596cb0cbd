/*
 * Shows the track info dialog from an AudioItem alone. It closes dialog 3, fills title and
 * description from the item, blanks artist, album, year and shoutcast, zeroes the scroll and opens
 * dialog 2.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319777_ShowTrackInfoTask implements Runnable {
	final Audio319777 owner;
	final AudioItem inItem;
	
	Audio319777_ShowTrackInfoTask(Audio319777 owner, AudioItem item) {
		this.owner = owner;
		this.inItem = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearPendingState();
		this.owner.restoreTrackInfoScroll();
		
		this.owner.trackInfoTitle = this.inItem.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.inItem.description;
    
    this.owner.trackInfoScrollY = 0;
    this.owner.adaptTrackInfoDialog();
    this.owner.showingTrackInfo = true;	
    this.owner.showDialog(2);	
	}
};
