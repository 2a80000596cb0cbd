package net.fentedor.marioringtonessupermp3;

final class Audio319774$17 implements TrackInfoCallback
{
    final Audio319774 this$0;
    final AudioItem val$track;
    
    Audio319774$17(final Audio319774 audio, final AudioItem track) {
        this.this$0 = audio;
        this.val$track = track;
    }
    
    /**
     * Dialog 3 is always removed before dialog 2 is shown. A null trackInfo still reaches dialog
     * 2, with artist, album and year blanked.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.fillTrackInfoViews();
        // The stream status is always cleared. showingTrackInfo is set before
        // restoreTrackInfoScroll and showDialog(2) run.
        this.this$0.showingTrackInfo = true;
        this.this$0.restoreTrackInfoScroll();
        this.this$0.showDialog(2);
    }
}
