package cloud.torviria.sayedmetwally;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can be handed to code that decides when it happens.
 */
final class IntentLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
