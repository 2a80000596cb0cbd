/*
 * Receives the loaded TrackInfo for one item and copies it, with the item's own title and
 * description, into the activity's trackInfo fields. It then removes dialog 3 and shows dialog 2.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319778_TrackInfoReadyCallback
        implements TrackInfoCallback {

    final Audio319778 activity;
    final AudioItem item;

    Audio319778_TrackInfoReadyCallback(Audio319778 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.refreshTrackInfoViews();
        // showingTrackInfo is set before refreshTrackInfoDialog and showDialog(2) run.
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoDialog();
        activity.showDialog(2);
    }
}
