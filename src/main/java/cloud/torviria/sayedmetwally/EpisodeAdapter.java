/*
 * Shows the playlist's tracks in a RecyclerView, one inflated row per track, with title,
 * description and a status line. The status comes from the player's state when the row is the
 * current track and that state is Preparing, Playing or Paused, and from the cache control
 * otherwise. Clicks and context menus are handed to the listeners with the row's adapter position.
 * Replacing the playlist or the cache control redraws every row.
 */
package cloud.torviria.sayedmetwally;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's episodes, one row each: title, description and the episode's state, which
 * is the player's for the current track and the cache's otherwise.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeHolder> {

  public interface EpisodeClickListener {
    void onEpisodeClick(int position);
  }

  public interface EpisodeMenuListener {
    void onEpisodeContextMenu(ContextMenu menu, int position);
  }

  private final Context context;
  private final EpisodeClickListener clickListener;
  private final EpisodeMenuListener menuListener;
  private Playlist playlist;
  private AudioCacheControl cacheControl;

  public EpisodeAdapter(final Context context, final EpisodeClickListener clickListener,
                        final EpisodeMenuListener menuListener, final Playlist playlist,
                        final AudioCacheControl cacheControl) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.cacheControl = cacheControl;
  }

  /**
   * Every row is redrawn, since the track count and all tracks may differ.
   */
  public void setPlaylist(final Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * Cache status only shows while a control is set, so setting or clearing it redraws all rows.
   */
  public void setCacheControl(final AudioCacheControl cacheControl) {
    this.cacheControl = cacheControl;
    notifyDataSetChanged();
  }

  public AudioItem getItem(final int position) {
    return playlist != null ? playlist.getTrack(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.getTrackCount() : 0;
  }

  @Override
  public EpisodeHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    return new EpisodeHolder(LayoutInflater.from(context).inflate(R.layout.podcast_episode_item, parent, false));
  }

  @Override
  public void onBindViewHolder(final EpisodeHolder holder, final int position) {
    // playlist needs no null check here, because rows are bound only for positions below
    // getItemCount, which is 0 while playlist is null.
    final AudioItem item = playlist.getTrack(position);
    holder.title.setText(item.title);
    // A null description is shown as empty, so a recycled row never keeps the text of its previous
    // track.
    holder.description.setText(item.description != null ? item.description : "");
    holder.status.setText(getStatusText(position, item));
  }

  private String getStatusText(final int position, final AudioItem item) {
    // Only Preparing, Playing and Paused override the cache; any other player state falls through,
    // so a stopped current track shows its cache status.
    if (playlist.isCurrent(position)) {
      switch (playlist.playerState) {
        case Preparing:
          return context.getString(R.string.buffering);
        case Playing:
          return CacheItem.CacheState.PLAYING.getDisplayText(context);
        case Paused:
          return CacheItem.CacheState.PAUSED.getDisplayText(context);
        default:
          break;
      }
    }
    if (cacheControl != null) {
      return cacheControl.getStatus(item.file).getDisplayText(context);
    }
    // With no cache control, rows with no live player state have no status text.
    return "";
  }

  final class EpisodeHolder extends RecyclerView.ViewHolder
          implements View.OnClickListener, View.OnCreateContextMenuListener {

    final TextView title;
    final TextView description;
    final TextView status;

    EpisodeHolder(final View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.episode_title);
      description = (TextView) itemView.findViewById(R.id.episode_description);
      status = (TextView) itemView.findViewById(R.id.episode_status);
      itemView.setOnClickListener(this);
      itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(final View view) {
      // getAdapterPosition gives the row's place in the current data, so a click after inserts or
      // removals reaches the right track; it is RecyclerView.NO_POSITION while the row has no
      // place in the data.
      clickListener.onEpisodeClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
      menuListener.onEpisodeContextMenu(menu, getAdapterPosition());
    }
  }
}
