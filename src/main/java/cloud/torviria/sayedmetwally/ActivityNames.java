package cloud.torviria.sayedmetwally;

import android.content.Context;

/**
 * Names of the app's top-level activities, as listed in R.array.activity_000_classes.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /** The entry at index, or "" when index is out of range. */
    static String getParentName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
