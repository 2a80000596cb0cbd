package net.fentedor.marioringtonessupermp3;

final class Audio319778$17
        implements TrackInfoCallback {

    final Audio319778 this$0;
    final AudioItem item;

    Audio319778$17(Audio319778 audio319778, AudioItem audioitem) {
        this$0 = audio319778;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = item.title;
        if (ti != null) {
            this$0.trackInfoArtist = ti.artist;
            this$0.trackInfoAlbum = ti.album;
            this$0.trackInfoYear = ti.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, whatever TrackInfo holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoDialog();
        // Shown last, after fields and views are refreshed, so it opens with current values.
        this$0.showDialog(2);
    }
}
