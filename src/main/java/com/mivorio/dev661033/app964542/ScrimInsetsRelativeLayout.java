/*
 * Gives a RelativeLayout the same inset scrim: fitSystemWindows stores the system-window insets,
 * and draw paints a drawable across the four covered strips after the children. The drawable comes
 * from the ScrimInsetsFrameLayout styleable, so the attribute name matches the frame version.
 * Drawing is off until insets arrive, then on only if a drawable exists. The drawable's callback
 * points at this view only while it is attached.
 */
package com.mivorio.dev661033.app964542;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * @see ScrimInsetsFrameLayout
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Read from styleable index 0; null when not set, and then draw leaves the view untouched.
     */
    private Drawable scrimDrawable;

    /**
     * Reused by each strip, so no Rect is allocated while drawing.
     */
    private Rect scrimBounds = new Rect();

    /**
     * Null until fitSystemWindows is first called, which keeps draw from painting before the
     * insets are known.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray attributeArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout,    defStyle, 0);
        if (null == attributeArray) {
            return;
        }
        // Read before recycle, since the TypedArray is invalid afterwards.
        scrimDrawable = attributeArray.getDrawable(0);
        attributeArray.recycle();
        // Lasts until fitSystemWindows checks whether there is a drawable to paint.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim goes on top because the children are drawn first.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Compensates for scrolling so the strips stay on screen edges.
            canvas.translate(getScrollX(), getScrollY());

            // draw top
            scrimBounds.set(0, 0, width, insets.top);
            // Example: an 800x600 view with a right inset of 40 and a bottom inset of 30 gets a
            // bottom strip (0,570,800,600) and a right strip (760,0,800,570).
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side strips run only between the top and bottom strips, so no corner is painted
            // twice.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Restores the canvas to its state before the translate.
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy, so the caller's Rect can change without moving the strips.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // True means the insets are consumed here and not passed on.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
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

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
