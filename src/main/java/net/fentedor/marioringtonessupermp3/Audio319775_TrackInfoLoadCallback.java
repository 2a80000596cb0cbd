/*
 * Callback bound to one activity and one AudioItem when created. Status codes arrive through
 * onLoadStatus, and the final LoadResult arrives through onResultLoaded, which passes the item and
 * result to showTrackInfoDialog.
 */
package net.fentedor.marioringtonessupermp3;

final class Audio319775_TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio319775 outer;
    final AudioItem item;
    
    Audio319775_TrackInfoLoadCallback(final Audio319775 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    /**
     * Only codes -3 and -1 keep the HTML in lastBadHtml. All other codes are ignored.
     */
    @Override
    public final void onLoadStatus(final String html, final int code) {
        switch (code) {
            case -3: 
            case -1: {
                this.outer.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }
    
    @Override
    public final void onResultLoaded(final LoadResult fileSelectionResult) {
        // The result is not inspected here; showTrackInfoDialog decides what is shown.
        this.outer.showTrackInfoDialog(this.item, fileSelectionResult);
    }
}
