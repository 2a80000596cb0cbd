/*
 * Handles the result of loading track info for one audio item. It clears the activity's track-info
 * fields, then fills them from the loaded info, or with empty strings when none came back. Title
 * and description come from the item, and the dialogs are swapped to show the result.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319775_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio319775 outer;
    final AudioItem item;
    
    Audio319775_TrackInfoReadyCallback(final Audio319775 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Resets scrolling so the new track info is shown from the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
