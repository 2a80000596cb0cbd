package net.fentedor.marioringtonessupermp3;

final class Audio319772$18 implements Runnable
{
    final Audio319772 this$0;
    final AudioItem val$track;
    
    Audio319772$18(final Audio319772 audio, final AudioItem track) {
        this.this$0 = audio;
        this.val$track = track;
    }
    
    /**
     * Same result as a null trackInfo in $17, except that access$5400 runs before the fields are
     * filled and trackInfoReady is set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio319772.access$5200(this.this$0);
        Audio319772.access$5400(this.this$0);
        this.this$0.trackTitle = this.val$track.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$track.path;
        Audio319772.access$4900(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
