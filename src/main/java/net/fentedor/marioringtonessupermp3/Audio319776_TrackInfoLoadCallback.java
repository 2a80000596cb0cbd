/*
 * Relays a metadata fetch back to outer. A status with error code -3 or -1 stores its html in
 * lastBad7Html, and other codes are ignored. A loaded result is passed with this item to
 * showTrackInfo.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319776_TrackInfoLoadCallback
	implements MetadataFetchTask.LoadCallback
{
	final Audio319776 outer;
	final AudioItem item;
	
	Audio319776_TrackInfoLoadCallback(Audio319776 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoadStatus(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBad7Html = html;
				break;
			default:
			break;
		}
	}

	@Override
	public final void onResultLoaded(LoadResult loadResult) {
		outer.showTrackInfo(this.item, loadResult);
	}
}
