/*
 * Receives metadata fetch callbacks for one AudioItem: it shows the loaded result on the activity
 * and records the source of certain failures.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319778_TrackInfoLoadCallback
        implements MetadataFetchTask.LoadCallback {

    final Audio319778 activity;

    final AudioItem item;

    Audio319778_TrackInfoLoadCallback(Audio319778 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onLoadStatus(String src, int errorCode) {
        switch (errorCode) {
            // Codes -3 and -1 store the source in activity.lastBadHtml; all other codes are
            // ignored.
            case -3:
            case -1:
                activity.lastBadHtml = src;
                break;
        }
    }

    @Override
    public final void onResultLoaded(LoadResult result) {
        activity.showTrackInfo(item, result);
    }
}
