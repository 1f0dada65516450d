package net.mivorio.dev715649.app992346;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved state, hence Parcelable. The uri is
 * an asset's file name (inside the playlist's folder), a local file path or a remote address.
 */
public class AudioItem implements Parcelable {

    /** The track types of the R.array.*_track_types resources. */
    public enum TrackType {
        ASSET("asset"), REMOTE("remote"), STREAM("stream"), PLAYLIST("playlist");

        final String code;

        TrackType(String code) {
            this.code = code;
        }

        /** An unknown or missing code reads as a remote file. */
        static TrackType fromCode(String code) {
            for (TrackType t : values()) {
                if (t.code.equalsIgnoreCase(code == null ? "" : code.trim()))
                    return t;
            }
            return REMOTE;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.type = type == null ? TrackType.REMOTE : type;
    }

    /** The item that stands for "no track": it matches no item, not even another empty one. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file (not a live stream) can be fetched into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE && isHttp();
    }

    /** Only addresses others can open are shared; an asset name or a local path is not. */
    public boolean hasShareableUri() {
        return !isAsset() && isHttp();
    }

    private boolean isHttp() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** The same track: same location and type. The empty item matches nothing. */
    public boolean matches(AudioItem other) {
        return other != null && uri.length() > 0 && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
