/*
 * Applies the same inset scrim to a LinearLayout: it stores the insets given to fitSystemWindows
 * and paints a drawable over the four covered strips after the children are drawn. It reads its
 * drawable through the ScrimInsetsFrameLayout styleable, so both classes take the same XML
 * attribute. Drawing stays off until insets arrive and a drawable exists. The drawable's callback
 * is tied to this view only while it is attached to a window.
 */
package com.mivorio.dev661033.app964542;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * @see ScrimInsetsFrameLayout
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Styleable index 0; left null when the attribute is absent, and then draw never paints a
     * scrim.
     */
    private Drawable scrimDrawable;

    /**
     * One Rect shared by the four strips, so no object is created per frame.
     */
    private Rect scrimBounds = new Rect();

    /**
     * Remains null until fitSystemWindows runs; draw skips the scrim until then.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray attributeArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout,    defStyle, 0);
        if (null == attributeArray) {
            return;
        }
        // Taken before recycle, because the TypedArray cannot be read after it is returned.
        scrimDrawable = attributeArray.getDrawable(0);
        attributeArray.recycle();
        // Kept until fitSystemWindows finds out whether a drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children go first, so the strips cover them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Cancels the scroll offset so the strips stay on the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // draw top
            scrimBounds.set(0, 0, width, insets.top);
            // Example: a 720x1280 view with a top inset of 48 and a left inset of 20 gets a top
            // strip (0,0,720,48) and a left strip (0,48,20,1280).
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The left and right strips run only between the top and bottom ones, so the corners
            // are covered once.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Undoes the translate so later drawing on this canvas is unaffected.
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so later changes to the caller's Rect do not shift the strips.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // True marks the insets as consumed, so they go no further.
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
