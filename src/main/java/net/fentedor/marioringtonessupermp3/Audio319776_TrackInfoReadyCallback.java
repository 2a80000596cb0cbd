package net.fentedor.marioringtonessupermp3;

final class Audio319776_TrackInfoReadyCallback
	implements TrackInfoCallback
{
	final Audio319776 outer;
	final AudioItem item;
	
	Audio319776_TrackInfoReadyCallback(Audio319776 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is shown, and the request is no longer pending.
		outer.removeDialog(3);
		outer.clearPendingState();
		
		outer.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings, never null.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		// The new info opens at its top.
		outer.trackInfoScrollY = 0;
		// Filled only after every field is set, so the views show this item's values.
		outer.fillTrackInfoViews();
		outer.showingTrackInfo = true;
		
		outer.restoreTrackInfoScroll();
		outer.showDialog(2);
	}
}
