package net.fentedor.marioringtonessupermp3;

/**
 * Receives the ID3 tags that AssetMetadataTask or HttpMetadataTask read, on the main thread. The
 * tags are null when the track could not be read.
 */
interface TrackInfoCallback {

    void onTrackInfoLoaded(TrackInfo trackInfo);
}
