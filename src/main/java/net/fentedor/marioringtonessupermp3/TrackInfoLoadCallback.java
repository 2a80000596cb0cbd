package net.fentedor.marioringtonessupermp3;

/**
 * Forwards fetch results for a single item to the activity.
 */
final class TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio319771 activity;
	final AudioItem item;
	
	TrackInfoLoadCallback(final Audio319771 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override public final void onLoadStatus(final String problemUrl, final int result) {
		switch (result) {
		// Only codes -3 and -1 store the URL. Other codes leave lastBadHtml as it was.
		case -3:
		case -1:
			// Remember the URL for these result codes, so it is not fetched again
			this.activity.lastBadHtml = problemUrl;
			break;
		}	
	}
	@Override public final void onResultLoaded(final LoadResult result) {
		this.activity.showTrackInfo(this.item, result);
    }		
}
