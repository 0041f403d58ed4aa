package cloud.torviria.sayedmetwally;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for callers that hold no Context.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * True when there is an active network that is connected. False as well when the application
     * cannot be reached.
     */
    static boolean isConnected() {
        Application application = currentApplication();
        if (application == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when external storage is mounted for reading and writing. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * ActivityThread.currentApplication() is hidden API, so it is reached through reflection.
     * Returns null if that fails. ReflectiveOperationException is not caught by name because it
     * only exists from API 19.
     */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
