package cloud.torviria.sayedmetwally;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched because no track was chosen: closes the
 * progress dialog and shows an error toast.
 */
class NoTrackErrorReporter implements Runnable {

    private final Podcast25887 activity;

    NoTrackErrorReporter(Podcast25887 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.error_track_info, Toast.LENGTH_LONG).show();
    }
}
