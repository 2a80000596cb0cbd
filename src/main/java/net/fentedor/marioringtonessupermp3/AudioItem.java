package net.fentedor.marioringtonessupermp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. It travels in intents (SetRingtoneService, the audio service's
 * broadcasts), so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types named by the _track_types string arrays: asset, remote, stream, podcast.
     */
    public enum TrackType {
        /** A file under assets/<folder>/<uri>. */
        ASSET,
        /** An http URL of a file that can be downloaded. */
        REMOTE,
        /** A live stream URL; not downloadable, its info comes from the stream's status page. */
        STREAM,
        /** A podcast feed URL, expanded into one item per episode. */
        PODCAST;

        static TrackType fromToken(final String token) {
            return valueOf(token.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /** Relative asset name or URL. */
    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Matches no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSameTrack(final AudioItem a, final AudioItem b) {
        return a != null && a.isSameTrackAs(b);
    }

    /**
     * The same track: same uri and type, whatever the title or description say.
     */
    public boolean isSameTrackAs(final AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The uri is a URL (remote file, live stream or feed), worth showing when shared.
     */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return type == other.type && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && TextUtils.equals(artist, other.artist)
                && TextUtils.equals(album, other.album) && TextUtils.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
