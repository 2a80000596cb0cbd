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
		// Archived only after every field is set, so the archive holds this item's values.
		outer.archiveLastTrackInfo();
		outer.showingTrackInfo = true;
		
		outer.updatePlaybackState();
		outer.showDialog(2);
	}
}
