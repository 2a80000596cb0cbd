package net.fentedor.marioringtonessupermp3;

final class Audio319778$18
        implements Runnable {

    final Audio319778 this$0;
    final AudioItem item;

    Audio319778$18(Audio319778 audio319778, AudioItem audioitem) {
        this$0 = audio319778;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Fills the dialog from the track alone. Artist, album, year and shoutcast are always
        // blank on this path.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.refreshTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        // Shown only after the views are refreshed with the new title and description.
        this$0.showDialog(2);
    }
}
