package net.fentedor.marioringtonessupermp3;

final class Audio319772_TrackInfoReadyCallback implements TrackInfoCallback
{
    final Audio319772 activity;
    final AudioItem track;
    
    Audio319772_TrackInfoReadyCallback(final Audio319772 audio, final AudioItem track) {
        this.activity = audio;
        this.track = track;
    }
    
    /**
     * Dialog 3 is always removed before dialog 2 is shown. A null trackInfo still reaches dialog
     * 2, with artist, album and year blanked.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.track.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.fillTrackInfoViews();
        // The stream status is always cleared. showingTrackInfo is set before
        // restoreTrackInfoScroll and showDialog(2) run.
        this.activity.showingTrackInfo = true;
        this.activity.restoreTrackInfoScroll();
        this.activity.showDialog(2);
    }
}
