package net.fentedor.marioringtonessupermp3;

final class Audio319774$16 implements MetadataFetchTask.LoadCallback
{
    final Audio319774 this$0;
    final AudioItem val$track;
    
    Audio319774$16(final Audio319774 audio, final AudioItem track) {
        this.this$0 = audio;
        this.val$track = track;
    }
    
    /**
     * Only codes -3 and -1 store the status text in lastBadHtml on the outer object. Every other
     * code is ignored.
     */
    @Override
    public final void onLoadStatus(final String lastBadHtml, final int code) {
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = lastBadHtml;
                break;
        }
    }
    
    @Override
    public final void onResultLoaded(final LoadResult result) {
        this.this$0.showTrackInfo(this.val$track, result);
    }
}
