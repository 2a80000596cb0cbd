package net.fentedor.marioringtonessupermp3;

final class Audio319776$17
	implements InfoCallback
{
	final Audio319776 outer;
	final AudioItem item;
	
	Audio319776$17(Audio319776 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is shown. Playback is paused while the info is
		// visible.
		outer.removeDialog(3);
		outer.pauseMusic();
		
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
		// Archived only after every field is set, so the archive holds this item's values.
		outer.archiveLastTrackInfo();
		outer.showingTrackInfo = true;
		
		outer.updatePlaybackState();
		outer.showDialog(2);
	}
}
