/*
 * Runnable that closes dialog 3 and opens dialog 2 on the activity, filling only the item's title
 * and description and leaving the artist, album, year and shoutcast fields blank.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319778_ShowTrackInfoTask
        implements Runnable {

    final Audio319778 activity;
    final AudioItem item;

    Audio319778_ShowTrackInfoTask(Audio319778 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.refreshTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.refreshTrackInfoViews();
        // The flag is set before showDialog(2), so it is already true when the dialog opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
