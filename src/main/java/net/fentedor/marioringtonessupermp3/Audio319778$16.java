package net.fentedor.marioringtonessupermp3;

final class Audio319778$16
        implements MetadataFetchTask.LoadCallback {

    final Audio319778 this$0;

    final AudioItem item;

    Audio319778$16(Audio319778 audio319778, AudioItem audioitem) {
        this$0 = audio319778;
        item = audioitem;
    }

    @Override
    public final void onLoadStatus(String src, int errorCode) {
        // Only codes -3 and -1 record src in lastBadHtml; every other error code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this$0.lastBadHtml = src;
                break;
        }
    }

    @Override
    public final void onResultLoaded(LoadResult result) {
        // Receives only the selection result; the track captured at construction is passed
        // alongside it.
        this$0.showTrackInfo(item, result);
    }
}
