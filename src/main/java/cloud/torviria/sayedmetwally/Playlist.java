/*
 * Holds a podcast's tracks, the selected track and the shuffle and repeat modes, and moves the
 * selection when asked. PlaylistBuilder fills a track list from parallel arrays, reading any FEED
 * entry over HTTP as RSS and adding its enclosures as tracks; build() then copies the builder's
 * fields into a Playlist unless the build failed. PlaylistLoader.load reads a JSON file from the
 * app's private files into a builder, which the Playlist(loader, context) constructor turns into a
 * playlist, and save writes a playlist back under the same keys. Both helpers report progress
 * through volatile status fields that can be set to CANCELLED from outside, and their long loops
 * check that between steps.
 */
package cloud.torviria.sayedmetwally;

import android.content.Context;
import android.support.v4.util.ObjectsCompat;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a podcast together with the selection and the player state. Built by
 * {@link PlaylistBuilder} (from the track arrays, expanding feeds), saved and loaded as JSON by
 * {@link PlaylistLoader}.
 */
public class Playlist {

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum PlaylistSource { MANUAL, FEED }

  /** MANUAL: the user asked for the next track; AUTOMATIC: the previous one ended. */
  public enum TrackAdvance { MANUAL, AUTOMATIC }

  /**
   * One generator is shared by every playlist; reset() swaps in a new one, so the shuffle sequence
   * is not tied to any single playlist.
   */
  private static Random random = new Random();

  public String playlistId;
  public String title;
  public String link;
  public PlaylistSource source;
  public String folder;
  public ShuffleMode shuffleMode;
  public RepeatMode repeatMode;
  public String updated;
  public String imageUrl;
  public String description;
  public String artist;
  public String className;
  public String parentClassName;
  public long timestamp;
  public List<AudioItem> tracks;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
  /**
   * -1 means no track is selected. setCurrentIndex never stores an out-of-range value, but the
   * builder and loader pass their index through unchecked, so getCurrentTrack can return null even
   * when this is not -1.
   */
  private int currentIndex = -1;

  Playlist(final PlaylistBuilder builder) {
    playlistId = builder.playlistId;
    title = builder.title;
    link = builder.link;
    source = builder.source;
    folder = builder.folder;
    shuffleMode = builder.shuffleMode;
    repeatMode = builder.repeatMode;
    updated = builder.updated;
    imageUrl = builder.imageUrl;
    description = builder.description;
    artist = builder.artist;
    timestamp = builder.timestamp;
    // A builder whose addTracks never ran has null tracks; the empty list keeps getTrackCount and
    // the index checks from hitting null.
    tracks = builder.tracks != null ? builder.tracks : new ArrayList<AudioItem>();
    currentIndex = builder.currentIndex;
    // className is always the id; parentClassName falls back to it when the builder was made by
    // the id and title constructor or the saved JSON had none.
    className = playlistId;
    parentClassName = builder.parentClassName != null ? builder.parentClassName : className;
  }

  /**
   * The context is not used. load must have run first: before that the loader's builder is null
   * and this throws a NullPointerException.
   */
  public Playlist(final PlaylistLoader loader, final Context context) {
    this(loader.builder);
  }

  /** Starts a new shuffle sequence. */
  public static void reset() {
    random = new Random();
  }

  /** True when the podcast's track types name a feed, which is read into episodes. */
  public static boolean isExpandable(final Context context) {
    // Any single FEED entry among the configured track types makes the podcast expandable.
    for (final String type : context.getResources().getStringArray(R.array.Podcast25887_track_types)) {
      if (AudioItem.ItemKind.FEED.name().equals(type)) {
        return true;
      }
    }
    return false;
  }

  /** Two playlists match when they carry the same id, whatever their tracks. */
  public boolean matches(final Playlist other) {
    // Playlists with a null id match only when they are the same object.
    return other != null && (other == this || (playlistId != null && playlistId.equals(other.playlistId)));
  }

  public int getTrackCount() {
    return tracks.size();
  }

  public boolean isValidIndex(final int index) {
    return index >= 0 && index < tracks.size();
  }

  public AudioItem getTrack(final int index) {
    return isValidIndex(index) ? tracks.get(index) : null;
  }

  public String getFile(final int index) {
    final AudioItem item = getTrack(index);
    return item != null ? item.file : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(final int index) {
    if (isValidIndex(index)) {
      currentIndex = index;
    }
  }

  public boolean isCurrent(final int index) {
    // Checking for -1 keeps isCurrent(-1) false when nothing is selected and currentIndex is also
    // -1.
    return index != -1 && index == currentIndex;
  }

  public AudioItem getCurrentTrack() {
    return getTrack(currentIndex);
  }

  public int indexOfFile(final String file) {
    for (int t = 0; t < tracks.size(); t++) {
      // ObjectsCompat.equals lets a null file match a track with a null file; with duplicate files
      // the first index wins.
      if (ObjectsCompat.equals(tracks.get(t).file, file)) {
        return t;
      }
    }
    return -1;
  }

  /**
   * Moves to the following track as the shuffle and repeat modes say. Returns false, leaving the
   * selection, when an automatic advance runs past the end with repeat off.
   */
  public boolean next(final TrackAdvance advance) {
    final int count = tracks.size();
    if (count == 0) {
      return false;
    }
    // Repeat-one replays the same index only when the track ended by itself and one is selected; a
    // manual next still moves on.
    if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    int next;
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // Shuffle may pick the current track again and never stops at the end, so repeat OFF does
      // not end a shuffled list.
      next = random.nextInt(count);
    } else {
      // With nothing selected (-1) the sequential step lands on track 0.
      next = currentIndex + 1;
      if (next >= count) {
        // Example with 3 tracks at index 2: an automatic advance with repeat OFF gives next = 3,
        // returns false and stays on 2; with ALL_TRACKS or a manual advance the selection wraps to
        // 0.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
          return false;
        }
        next = 0;
      }
    }
    currentIndex = next;
    return true;
  }

  public boolean previous() {
    final int count = tracks.size();
    if (count == 0) {
      return false;
    }
    // Shuffle and repeat are not consulted here: from 0 or -1 the selection wraps to the last
    // track, e.g. index 2 of 3.
    currentIndex = currentIndex <= 0 ? count - 1 : currentIndex - 1;
    return true;
  }

  public static class PlaylistBuilder {

    public enum BuildStatus { PENDING, RUNNING, UNEXPANDED, COMPLETE, CANCELLED, FAILED }

    /**
     * Volatile so a cancel() from another thread is seen by a running addTracks or parseRss loop.
     */
    public volatile BuildStatus buildStatus = BuildStatus.PENDING;
    public String playlistId;
    public String title;
    public String link;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String updated;
    public String imageUrl;
    public String description;
    public String artist;
    public String parentClassName;
    public long timestamp;
    public ArrayList<AudioItem> tracks;
    int currentIndex = -1;

    public PlaylistBuilder(final Context context) {
      // The calling context's class name becomes the parent class name, which the Playlist
      // constructor would otherwise fill with the id.
      parentClassName = context.getClass().getName();
    }

    public PlaylistBuilder(final String playlistId, final String title) {
      this.playlistId = playlistId;
      this.title = title;
    }

    public void cancel() {
      buildStatus = BuildStatus.CANCELLED;
    }

    public boolean isCancelled() {
      return buildStatus == BuildStatus.CANCELLED;
    }

    /** Null when adding the tracks failed. */
    public Playlist build() {
      // Only FAILED yields null; a PENDING, RUNNING or CANCELLED builder still builds, a cancelled
      // one with the tracks added before the cancel.
      return buildStatus == BuildStatus.FAILED ? null : new Playlist(this);
    }

    /**
     * Adds one track per entry of the parallel arrays; a FEED entry is read over HTTP and adds
     * one track per episode. An unreadable feed or arrays that do not match fail the build.
     */
    public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                                     final String[] descriptions, final String[] types) {
      // Each call starts a fresh list, so calling it twice replaces the earlier tracks instead of
      // appending to them.
      buildStatus = BuildStatus.RUNNING;
      tracks = new ArrayList<AudioItem>();
      // Mismatched lengths fail before anything is read, leaving the list empty.
      if (files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
        buildStatus = BuildStatus.FAILED;
        return this;
      }
      try {
        for (int t = 0; t < files.length && !isCancelled(); t++) {
          // valueOf throws IllegalArgumentException for a type name that is not an ItemKind, which
          // the catch below turns into a failed build.
          final AudioItem.ItemKind kind = AudioItem.ItemKind.valueOf(types[t]);
          if (kind == AudioItem.ItemKind.FEED) {
            // The feed entry's own title and description are not used; its episodes are added in
            // feed order at this point in the list.
            readFeed(files[t]);
          } else {
            final AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.file = files[t];
            item.title = titles[t];
            item.description = descriptions[t];
            item.kind = kind;
            tracks.add(item.build());
          }
        }
      } catch (final IOException | XmlPullParserException | IllegalArgumentException e) {
        // Tracks added before the error stay in the list, but the FAILED status makes build()
        // return null.
        buildStatus = BuildStatus.FAILED;
        return this;
      }
      // A cancelled build keeps its CANCELLED status and gets no timestamp.
      if (!isCancelled()) {
        timestamp = System.currentTimeMillis();
        buildStatus = BuildStatus.COMPLETE;
      }
      return this;
    }

    private void readFeed(final String url) throws IOException, XmlPullParserException {
      final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      // A stalled server raises a SocketTimeoutException, an IOException, after 15 s and so fails
      // the build.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        final InputStream in = connection.getInputStream();
        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);
        parseRss(parser);
      } finally {
        // Disconnecting in finally releases the connection even when the response code is wrong or
        // parsing throws.
        connection.disconnect();
      }
    }

    /** Reads an RSS 2.0 channel; items without an enclosure have nothing to play and are left out. */
    private void parseRss(final XmlPullParser parser) throws IOException, XmlPullParserException {
      boolean sawChannel = false;
      AudioItem.AudioItemBuilder item = null;
      String channelAuthor = null;
      // Cancellation is checked before each parser event, so a long feed stops partway through.
      for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
        // A closing item tag is an END_TAG, so it must be handled before the START_TAG filter
        // below. Items without an enclosure URL are dropped, and a missing item author takes the
        // channel author only if that tag came earlier in the feed.
        if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
          if (item.artist == null) {
            item.artist = channelAuthor;
          }
          if (item.file != null) {
            tracks.add(item.build());
          }
          item = null;
        }
        if (event != XmlPullParser.START_TAG) {
          continue;
        }
        // With namespace processing off, getName returns prefixed names such as itunes:author,
        // which is why the prefixes are compared literally.
        final String name = parser.getName();
        if ("channel".equals(name)) {
          sawChannel = true;
        } else if ("item".equals(name)) {
          item = new AudioItem.AudioItemBuilder();
        } else if ("enclosure".equals(name)) {
          if (item != null) {
            // Only an enclosure inside an item counts; with several enclosures the last URL wins.
            item.file = parser.getAttributeValue(null, "url");
          }
        } else if (item != null) {
          if ("title".equals(name)) {
            item.title = parser.nextText();
          } else if ("description".equals(name)) {
            item.description = parser.nextText();
          } else if ("pubDate".equals(name)) {
            item.date = parser.nextText();
          } else if ("itunes:author".equals(name)) {
            item.artist = parser.nextText();
          } else if ("itunes:subtitle".equals(name)) {
            item.album = parser.nextText();
          } else if ("itunes:duration".equals(name)) {
            item.duration = parseDuration(parser.nextText());
          }
        } else if ("itunes:author".equals(name)) {
          channelAuthor = parser.nextText();
          // An artist already set on the builder is kept; the channel author only fills an empty
          // one.
          if (artist == null) {
            artist = channelAuthor;
          }
        } else if ("lastBuildDate".equals(name)) {
          updated = parser.nextText();
        } else if ("link".equals(name) && link == null) {
          link = parser.nextText();
        }
      }
      // A document with no channel element, such as an Atom feed, fails the build even if it
      // parsed.
      if (!sawChannel) {
        throw new XmlPullParserException("not an RSS feed");
      }
    }

    /** itunes:duration is seconds, MM:SS or HH:MM:SS. */
    static int parseDuration(final String text) {
      int seconds = 0;
      // Each part shifts the total by 60: "1:02:03" gives ((1)*60+2)*60+3 = 3723, and "90" gives
      // 90. An empty or non-numeric part throws NumberFormatException, an
      // IllegalArgumentException, which fails the build.
      for (final String part : text.trim().split(":")) {
        seconds = seconds * 60 + Integer.parseInt(part.trim());
      }
      return seconds;
    }
  }

  /**
   * Reads and writes a playlist as JSON in the app's private files. The timestamp is the time the
   * tracks were built, so a list that is saved again keeps its age.
   */
  public static class PlaylistLoader {

    public enum LoadState { PENDING, RUNNING, COMPLETE, FAILED, CANCELLED }

    public volatile LoadState state = LoadState.PENDING;
    /**
     * Copied from the playlist's build time only after a load or save that completes.
     */
    public long timestamp;
    private Playlist playlist;
    private PlaylistBuilder builder;

    public PlaylistLoader() {
    }

    public PlaylistLoader(final Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    /** A missing file throws FileNotFoundException; unreadable contents leave the state FAILED. */
    public void load(final Context context, final String filename) throws IOException {
      state = LoadState.RUNNING;
      final StringBuilder text = new StringBuilder();
      // A missing file throws FileNotFoundException from openFileInput before anything is parsed.
      final FileInputStream in = context.openFileInput(filename);
      try {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          text.append(line).append('\n');
        }
      } finally {
        in.close();
      }
      // A cancel set while the file was read skips parsing and leaves the builder null.
      if (isCancelled()) {
        return;
      }
      try {
        final JSONObject json = new JSONObject(text.toString());
        // Android's JSONObject drops keys put with null, so fields saved as null come back as
        // these fallbacks.
        builder = new PlaylistBuilder(json.optString("playlistId", null), json.optString("title", null));
        builder.link = json.optString("link", null);
        // Missing enum names fall back to the defaults; an unknown name throws
        // IllegalArgumentException and the load ends FAILED.
        builder.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.MANUAL.name()));
        builder.folder = json.optString("folder", null);
        builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        builder.updated = json.optString("updated", null);
        builder.imageUrl = json.optString("imageUrl", null);
        builder.description = json.optString("description", null);
        builder.artist = json.optString("artist", null);
        builder.parentClassName = json.optString("parentClassName", null);
        // The saved index is not checked against the number of tracks here.
        builder.currentIndex = json.optInt("currentIndex", -1);
        // The timestamp and the tracks array are required: getLong and getJSONArray throw
        // JSONException when they are absent, failing the load.
        builder.timestamp = json.getLong("timestamp");
        builder.tracks = new ArrayList<AudioItem>();
        final JSONArray tracks = json.getJSONArray("tracks");
        for (int t = 0; t < tracks.length(); t++) {
          final JSONObject track = tracks.getJSONObject(t);
          final AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
          // Each track needs a file; the other fields are optional, and a missing kind makes the
          // track REMOTE.
          item.file = track.getString("file");
          item.title = track.optString("title", null);
          item.description = track.optString("description", null);
          item.date = track.optString("date", null);
          item.artist = track.optString("artist", null);
          item.album = track.optString("album", null);
          item.duration = track.optInt("duration", 0);
          item.kind = AudioItem.ItemKind.valueOf(track.optString("kind", AudioItem.ItemKind.REMOTE.name()));
          builder.tracks.add(item.build());
        }
        timestamp = builder.timestamp;
        state = LoadState.COMPLETE;
      } catch (final JSONException | IllegalArgumentException e) {
        e.printStackTrace();
        state = LoadState.FAILED;
      }
    }

    public void save(final Context context, final String filename) throws IOException {
      state = LoadState.RUNNING;
      try {
        final JSONObject json = new JSONObject();
        json.put("playlistId", playlist.playlistId);
        json.put("title", playlist.title);
        json.put("link", playlist.link);
        json.put("source", playlist.source != null ? playlist.source.name() : null);
        json.put("folder", playlist.folder);
        json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
        json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
        json.put("updated", playlist.updated);
        json.put("imageUrl", playlist.imageUrl);
        json.put("description", playlist.description);
        json.put("artist", playlist.artist);
        json.put("parentClassName", playlist.parentClassName);
        // The private index is reachable because the loader is nested in Playlist.
        json.put("currentIndex", playlist.currentIndex);
        // The build time is written unchanged, so a playlist saved again keeps its original age.
        json.put("timestamp", playlist.timestamp);
        final JSONArray tracks = new JSONArray();
        for (final AudioItem item : playlist.tracks) {
          final JSONObject track = new JSONObject();
          track.put("file", item.file);
          track.put("title", item.title);
          track.put("description", item.description);
          track.put("date", item.date);
          track.put("artist", item.artist);
          track.put("album", item.album);
          track.put("duration", item.duration);
          // Every track must have a kind, since name() is called on it.
          track.put("kind", item.kind.name());
          tracks.put(track);
        }
        json.put("tracks", tracks);
        // MODE_PRIVATE replaces any earlier file of that name rather than appending.
        final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        timestamp = playlist.timestamp;
        state = LoadState.COMPLETE;
      } catch (final JSONException e) {
        state = LoadState.FAILED;
        // The JSONException is wrapped so callers handle a single IOException for both write and
        // encoding errors.
        throw new IOException(e);
      }
    }
  }
}
