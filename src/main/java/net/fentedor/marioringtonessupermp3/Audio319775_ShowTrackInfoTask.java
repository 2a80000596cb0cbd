/*
 * Runnable bound to one activity and item that closes dialog 3 and opens dialog 2. Here
 * resetTrackInfo and prepareTrackInfoDialog run before any field is set, whereas
 * Audio319775_TrackInfoReadyCallback prepares the dialog after updateTrackInfoViews.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319775_ShowTrackInfoTask implements Runnable {
    final Audio319775 outer;
    final AudioItem item;
    
    Audio319775_ShowTrackInfoTask(final Audio319775 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        // This is the fallback when no track info is available. Only the item's title and
        // description are filled in.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Called after all six fields and the scroll offset are set, so it works from this item's
        // values.
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
