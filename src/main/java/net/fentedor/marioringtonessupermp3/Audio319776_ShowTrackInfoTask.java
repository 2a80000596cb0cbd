/*
 * Runnable that shows dialog 2 for an item using only its own title and description. It closes
 * dialog 3, clears the pending state, blanks the artist, album, year and shoutcast fields, and
 * resets the scroll to the top before filling the views.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319776_ShowTrackInfoTask
	implements Runnable
{
	final Audio319776 outer;
	final AudioItem item;

	Audio319776_ShowTrackInfoTask(Audio319776 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearPendingState();
		// Unlike the info callback, this restores the scroll before the fields are filled.
		outer.restoreTrackInfoScroll();
		
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.fillTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
