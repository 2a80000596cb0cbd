/*
 * Receives metadata fetch events for one AudioItem. The status text for load states -3 and -1 is
 * kept in the owner's lastBadHtml, and a loaded result is passed, together with the item, to
 * showTrackInfo.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319777_TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio319777 owner;
	final AudioItem inItem;
	
	Audio319777_TrackInfoLoadCallback(Audio319777 owner, AudioItem item) {
		this.owner = owner;
		this.inItem = item;		
	}
	
	@Override
	public final void onLoadStatus(String loadStatus, int loadState) {
		/* keep the raw response for these error states */
		switch (loadState) {
		case -3:
		case -1:			
			this.owner.lastBadHtml = loadStatus;
			break;
			
		default: break;
		}					
	}

	@Override
	public final void onResultLoaded(LoadResult result) {
		this.owner.showTrackInfo(this.inItem, result);
	}
};
