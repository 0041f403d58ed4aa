// Stand-in for the ad service, which is not rebuilt: banners stay empty and interstitials go
// straight on to what follows them.
package cloud.torviria.sayedmetwally;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The ad calls of the app's screens, with no ads behind them.
 */
final class AdManager {

    private AdManager() {
    }

    /** Would fill the layout with a banner. It stays empty. */
    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would show an interstitial first. The launcher runs at once. */
    static void showInterstitial(Activity activity, Runnable launcher) {
        launcher.run();
    }

    /** Would pause ad work for a stopped screen. Nothing to do. */
    static void onActivityStop(Activity activity) {
    }

    /** Would resume ad work. Nothing to do. */
    static void resume() {
    }
}
