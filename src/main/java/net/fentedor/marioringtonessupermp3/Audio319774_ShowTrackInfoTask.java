/*
 * Runnable bound to one activity and one track that closes dialog 3 and nulls trackInfoTask and
 * gettingTrackInfoItem. It then opens dialog 2 using only the track's title and description. Every
 * other text field is set to an empty string before fillTrackInfoViews runs.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319774_ShowTrackInfoTask implements Runnable
{
    final Audio319774 activity;
    final AudioItem track;
    
    Audio319774_ShowTrackInfoTask(final Audio319774 audio, final AudioItem track) {
        this.activity = audio;
        this.track = track;
    }
    
    /**
     * Same result as a null trackInfo in Audio319774_TrackInfoReadyCallback, except that restoreTrackInfoScroll runs before the
     * fields are filled and showingTrackInfo is set.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.restoreTrackInfoScroll();
        this.activity.trackInfoTitle = this.track.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        // The scroll offset starts at 0 for each newly shown track.
        this.activity.trackInfoScrollY = 0;
        this.activity.fillTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
