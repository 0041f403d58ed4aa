/*
 * LinearLayout that paints a drawable, read from the insetForeground attribute of the
 * ScrimInsetsFrameLayout styleable, over the four inset bands passed to fitSystemWindows.
 * Construction reads the drawable and disables drawing. fitSystemWindows saves a copy of the
 * insets, re-enables drawing only when a drawable exists, and posts a redraw. draw then paints the
 * children first and overlays the scrim bands.
 */
package cloud.torviria.sayedmetwally;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;

    private Rect insets;
    private Rect scrimRect = new Rect();
    private OnInsetsChangedListener insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyleAttr, 0);
        if (a == null) return;

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing is skipped until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        // Without stored insets or a drawable, only the children are drawn.
        if (insets != null) {
            if (scrimDrawable != null) {
                int saveCount = canvas.save();
                // The translation by the scroll offset keeps the bands on the visible edges; the
                // saved count restores the canvas afterwards.
                canvas.translate(getScrollX(), getScrollY());

                // Top
                scrimRect.set(0, 0, width, insets.top);
                scrimDrawable.setBounds(scrimRect);
                scrimDrawable.draw(canvas);

                // Bottom
                scrimRect.set(0, height - insets.bottom, width, height);
                scrimDrawable.setBounds(scrimRect);
                scrimDrawable.draw(canvas);

                // Left
                scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
                scrimDrawable.setBounds(scrimRect);
                scrimDrawable.draw(canvas);

                // Right
                scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
                scrimDrawable.setBounds(scrimRect);
                scrimDrawable.draw(canvas);

                canvas.restoreToCount(saveCount);
            }
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // A copy is kept so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // super is skipped, so no padding is applied from the insets; returning true marks them as
        // consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable's callback points at this view only while it is attached, so drawable
            // invalidations reach it only during that time.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public static interface OnInsetsChangedListener {
    }

    public void setOnInsetsCallback(final OnInsetsChangedListener listener) {
        insetsCallback = listener;
    }
}
