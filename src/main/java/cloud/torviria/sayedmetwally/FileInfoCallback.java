package cloud.torviria.sayedmetwally;

import android.widget.Toast;

/**
 * Receives the info of a file or asset for the track info dialog. On failure the progress dialog
 * closes with an error toast.
 */
class FileInfoCallback implements TrackInfoTask.Callback {

    private final Podcast25887 activity;
    private final AudioItem item;

    FileInfoCallback(Podcast25887 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public void onTrackInfoFailed() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        Toast.makeText(activity, R.string.error_track_info, Toast.LENGTH_LONG).show();
    }
}
