/*
 * Holds one track's file, metadata and kind as final fields, filled from a mutable
 * AudioItemBuilder and fixed by build(). streamType is derived from kind, not given. isSame and
 * areSame match tracks by file alone, while equals compares every stored field. writeToParcel and
 * CREATOR must handle the fields in the same order, so that a parceled item rebuilds through the
 * builder.
 */
package cloud.torviria.sayedmetwally;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

/**
 * One track of a playlist: an episode file, a live stream, an asset, or a podcast feed that the
 * playlist builder expands into episodes. It travels in Intents and Bundles, hence Parcelable.
 */
public class AudioItem implements Parcelable {

  /**
   * The kinds named by the track types array. FEED entries are expanded into REMOTE episodes.
   */
  public enum ItemKind { REMOTE, LIVE_STREAM, LOCAL, ASSET, RESOURCE, FEED }

  public enum StreamType {
    ON_DEMAND, LIVE;

    public boolean isLiveStream() {
      return this == LIVE;
    }
  }

  /**
   * Built from an untouched builder: every string is null, duration is 0 and kind is REMOTE, so
   * streamType is ON_DEMAND. empty() returns this one shared instance.
   */
  private static final AudioItem EMPTY = new AudioItemBuilder().build();

  public final String file;
  public final String title;
  public final String description;
  public final String date;
  public final String artist;
  public final String album;
  /** Length in seconds, 0 when unknown. */
  public final int duration;
  public final ItemKind kind;
  public final StreamType streamType;

  public static class AudioItemBuilder {
    public String file;
    public String title;
    public String description;
    public String date;
    public String artist;
    public String album;
    public int duration;
    public ItemKind kind = ItemKind.REMOTE;

    public AudioItem build() {
      return new AudioItem(this);
    }
  }

  AudioItem(final AudioItemBuilder builder) {
    file = builder.file;
    title = builder.title;
    description = builder.description;
    date = builder.date;
    artist = builder.artist;
    album = builder.album;
    duration = builder.duration;
    kind = builder.kind;
    // Only LIVE_STREAM gives LIVE; every other kind, FEED included, gives ON_DEMAND. The field is
    // never parceled and is computed again here on unparceling.
    streamType = kind == ItemKind.LIVE_STREAM ? StreamType.LIVE : StreamType.ON_DEMAND;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isRemote() {
    return file != null && (file.startsWith("http://") || file.startsWith("https://"));
  }

  public boolean isLocal() {
    return kind == ItemKind.LOCAL || (file != null && (file.startsWith("/") || file.startsWith("file:")));
  }

  public boolean isAsset() {
    return kind == ItemKind.ASSET;
  }

  public boolean isResource() {
    return kind == ItemKind.RESOURCE;
  }

  /** Two items are the same track when they name the same file. */
  public boolean isSame(final AudioItem other) {
    // ObjectsCompat.equals is null-safe, so two items that both have a null file count as the same
    // track.
    return other != null && ObjectsCompat.equals(file, other.file);
  }

  public static boolean areSame(final AudioItem a, final AudioItem b) {
    // Two nulls give true through ==; a null a with a non-null b gives false.
    return a == b || (a != null && a.isSame(b));
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof AudioItem)) {
      return false;
    }
    final AudioItem other = (AudioItem) o;
    // streamType is left out because it follows from kind, which is compared.
    return ObjectsCompat.equals(file, other.file) && ObjectsCompat.equals(title, other.title)
            && ObjectsCompat.equals(description, other.description) && ObjectsCompat.equals(date, other.date)
            && ObjectsCompat.equals(artist, other.artist) && ObjectsCompat.equals(album, other.album)
            && duration == other.duration && kind == other.kind;
  }

  @Override
  public int hashCode() {
    // Only file is hashed. Equal items always share a file, so this agrees with equals, but items
    // that differ only in metadata share a hash.
    return file != null ? file.hashCode() : 0;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel out, final int flags) {
    out.writeString(file);
    out.writeString(title);
    out.writeString(description);
    out.writeString(date);
    out.writeString(artist);
    out.writeString(album);
    out.writeInt(duration);
    // Written by name; createFromParcel must read the values in exactly this order.
    out.writeString(kind.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(final Parcel in) {
      final AudioItemBuilder builder = new AudioItemBuilder();
      builder.file = in.readString();
      builder.title = in.readString();
      builder.description = in.readString();
      builder.date = in.readString();
      builder.artist = in.readString();
      builder.album = in.readString();
      builder.duration = in.readInt();
      // valueOf throws IllegalArgumentException if the name is not an ItemKind constant.
      builder.kind = ItemKind.valueOf(in.readString());
      return builder.build();
    }

    @Override
    public AudioItem[] newArray(final int size) {
      return new AudioItem[size];
    }
  };
}
