package com.mivorio.dev661033.app964542;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose marquee keeps scrolling regardless of real focus. Because isFocused always
 * returns true, any other focus-dependent TextView behaviour also treats this view as focused.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Never call super for the isFocused method. This fools the textview i.e.
    // thinks it has focus and enables the marquee effect unconditionally.
    public boolean isFocused() { return true; }
    // Only pass focus gains on to super; ignoring focus loss keeps the
    // marquee scrolling.
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
    // Only pass window focus gains on to super; ignoring focus loss keeps the
    // marquee scrolling.
    public void onWindowFocusChanged(boolean focused) {
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
