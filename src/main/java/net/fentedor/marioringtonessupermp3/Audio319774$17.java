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
     * 2, with artist, album and genre blanked.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio319774.access$5200(this.this$0);
        this.this$0.trackTitle = this.val$track.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$track.path;
        Audio319774.access$4900(this.this$0);
        // The comment is always cleared. trackInfoReady is set before access$5400 and
        // showDialog(2) run.
        this.this$0.trackInfoReady = true;
        Audio319774.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
