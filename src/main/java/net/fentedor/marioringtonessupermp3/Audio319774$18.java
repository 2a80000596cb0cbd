package net.fentedor.marioringtonessupermp3;

final class Audio319774$18 implements Runnable
{
    final Audio319774 this$0;
    final AudioItem val$track;
    
    Audio319774$18(final Audio319774 audio, final AudioItem track) {
        this.this$0 = audio;
        this.val$track = track;
    }
    
    /**
     * Same result as a null trackInfo in $17, except that restoreTrackInfoScroll runs before the
     * fields are filled and showingTrackInfo is set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.restoreTrackInfoScroll();
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.fillTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
