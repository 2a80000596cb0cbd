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
	
	@Override public final void onRawContent(final String problemRawContent, final int result) {
		switch (result) {
		// Only codes -3 and -1 store the raw content. Other codes leave lastBadHtml as it was.
		case -3:
		case -1:
			// Remember the raw content for these result codes
			this.activity.lastBadHtml = problemRawContent;
			break;
		}	
	}
	@Override public final void onLoaded(final LoadResult result) {
		this.activity.showTrackInfo(this.item, result);
    }		
}
