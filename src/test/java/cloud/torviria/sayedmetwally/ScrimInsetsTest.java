/*
 * Renders both screen layouts under the app theme into 200 by 300 bitmaps. Each is drawn once
 * plainly and once after window insets of 10 left, 20 top, 30 right and 40 bottom. assertScrim
 * compares a pixel from the two drawings. Points inside each inset band must be darkened by the
 * scrim, and points in the content area must be unchanged.
 */
package cloud.torviria.sayedmetwally;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    private static final int W = 200;
    private static final int H = 300;

    /**
     * The view is measured at exactly W by H, laid out at the origin and drawn into a new ARGB
     * bitmap.
     */
    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The pixel is the one drawn without insets, darkened by the 40% black scrim or not. */
    private static void assertScrim(boolean scrim, Bitmap plain, Bitmap drawn, int x, int y) {
        int under = plain.getPixel(x, y);
        int over = drawn.getPixel(x, y);
        int[] want = {Color.red(under), Color.green(under), Color.blue(under)};
        int[] got = {Color.red(over), Color.green(over), Color.blue(over)};
        for (int c = 0; c < 3; c++) {
            assertTrue(x + "," + y + ": " + Integer.toHexString(under) + " -> " + Integer.toHexString(over),
                    Math.abs((scrim ? want[c] * 153 / 255 : want[c]) - got[c]) <= 2);
        }
    }

    @Test
    public void bothScreenLayoutsPaintTheScrimInTheInsetsOnly() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        for (int layout : new int[] {R.layout.audio_main, R.layout.audio_episode_main}) {
            // The window's content frame holds the layout's root, as when a screen sets it.
            FrameLayout content = new FrameLayout(context);
            LayoutInflater.from(context).inflate(layout, content);
            Bitmap plain = draw(content);

            content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
            Bitmap drawn = draw(content);

            // Points inside each band: y 10 in the top 20, y 280 past 260 at the bottom, x 5 in
            // the left 10, and x 185 past 170 on the right.
            assertScrim(true, plain, drawn, 100, 10);
            assertScrim(true, plain, drawn, 100, H - 20);
            assertScrim(true, plain, drawn, 5, 150);
            assertScrim(true, plain, drawn, W - 15, 150);
            // Points just inside the content area: y 30 below the top band, x 15 right of the left
            // band, and (165, 250) inside both the right and bottom edges at 170 and 260.
            assertScrim(false, plain, drawn, 100, 30);
            assertScrim(false, plain, drawn, 15, 150);
            assertScrim(false, plain, drawn, W - 35, H - 50);
        }
    }
}
