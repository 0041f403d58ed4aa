package cloud.torviria.sayedmetwally;

import android.widget.Toast;

/**
 * Reports that an asset could not be opened for the track info: closes the progress dialog and
 * shows an error toast.
 */
class AssetOpenErrorReporter implements Runnable {

    private final Podcast25887 activity;

    /** The item is not needed to report the failure. */
    AssetOpenErrorReporter(Podcast25887 activity, AudioItem item) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.error_track_info, Toast.LENGTH_LONG).show();
    }
}
