/*
 * Forwards a metadata load for one track to its Audio319774 activity, which displays the result.
 * Status codes -3 and -1 store the given HTML text in the activity's lastBadHtml, and other codes
 * are ignored.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319774_TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback
{
    final Audio319774 activity;
    final AudioItem track;
    
    Audio319774_TrackInfoLoadCallback(final Audio319774 audio, final AudioItem track) {
        this.activity = audio;
        this.track = track;
    }
    
    @Override
    public final void onLoadStatus(final String lastBadHtml, final int code) {
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = lastBadHtml;
                break;
        }
    }
    
    @Override
    public final void onResultLoaded(final LoadResult result) {
        this.activity.showTrackInfo(this.track, result);
    }
}
