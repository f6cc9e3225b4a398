/*
 * Static helpers that resolve theme attributes. One looks up the resource id that a theme maps an
 * attribute to, and one wraps a context in a style. The colour getters read one attribute from
 * whatever context they are handed, so passing them the wrapper from loadTheme gives the colours
 * of the wrapped style.
 */
package com.mivorio.dev661033.app964542;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the app's theme attributes, such as the style that R.attr.toolbar_theme names, and the
 * colours of a style.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the context's theme gives attr, or 0 when the theme does not set it.
     */
    public static int getThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId names the final resource;
        // an attribute that holds a literal value rather than a reference also leaves resourceId
        // at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A context that applies the style themeResId on top of the context's theme.
     */
    public static Context loadTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour (white when the theme has none).
     */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's accent colour, or defaultColor when the theme has none.
     */
    public static int getAccentColor(Context themed, int defaultColor) {
        return getColor(themed, R.attr.colorAccent, defaultColor);
    }

    private static int getColor(Context themed, int attr, int defaultColor) {
        // The attribute array has one element, so index 0 in the TypedArray is attr; recycling in
        // finally frees the array even if getColor throws.
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
