/*
 * Paints a drawable over the strips of the view that system windows cover, on top of the layout's
 * children. The constructors read the drawable from attributes and turn off the view's own
 * drawing. fitSystemWindows later stores the insets, turns drawing back on only if a drawable
 * exists, and asks for a redraw. draw then fills the top, bottom, left and right strips. Attaching
 * and detaching register and clear this view as the drawable's callback, so the drawable can ask
 * for redraws only while the view is in a window.
 */
package com.mivorio.dev661033.app964542;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Index 0 of the styleable, or null when the attribute is not set, in which case no scrim is
     * ever drawn.
     */
    private Drawable scrimDrawable;

    /**
     * Reused for all four strips, so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();

    /**
     * Null until the first fitSystemWindows call, so no scrim is drawn before the insets are
     * known.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray attributeArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout,    defStyle, 0);
        if (null == attributeArray) {
            return;
        }
        // Read before recycle, since a recycled TypedArray must not be used again.
        scrimDrawable = attributeArray.getDrawable(0);
        attributeArray.recycle();
        // Stays in effect until fitSystemWindows decides whether there is anything to paint.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the scrim paints over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Offsets the scroll so the strips stay at the view's visible edges while its content
            // is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // draw top
            scrimBounds.set(0, 0, width, insets.top);
            // Example: a 1080x1920 view with top 63 and bottom 126 insets gets a top strip
            // (0,0,1080,63) and a bottom strip (0,1794,1080,1920). Its left and right strips have
            // zero width.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips span only between the top and bottom strips, so the corners are not
            // painted twice.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy, so later changes to the passed Rect do not move the strips.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true marks the insets as consumed, so they are not passed on further.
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
