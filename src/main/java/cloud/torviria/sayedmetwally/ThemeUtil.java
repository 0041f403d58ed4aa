package cloud.torviria.sayedmetwally;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtil {

    private ThemeUtil() {
    }

    /** The theme's colorPrimary, or 0 when the theme does not define it. */
    static int getColor(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The app's label. The colour does not change the text; it is accepted for the callers. */
    static String getLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The resource id a reference attribute points to, or 0 when the theme does not set it. */
    static int resolveAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** A context that applies the theme themeResId on top of the context's own theme. */
    static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The context theme's textColorPrimary (a state list gives its default colour), else black. */
    static int resolveColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }
}
