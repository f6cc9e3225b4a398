/*
 * Stand-in for the ad SDK that the stations' ad calls were written against; no ad SDK is part of
 * this build. It shows a plain placeholder in the ad layout (R.id.contentAdLayout) and loads nothing.
 */
package com.mivorio.dev661033.app964542;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdManager {
    private AdManager() {
    }

    /**
     * Puts the placeholder into layout, in place of whatever it held.
     */
    public static void loadContentAd(Context context, ViewGroup layout) {
        if (layout == null) {
            return;
        }
        TextView placeholder = new TextView(context);
        placeholder.setText(R.string.ad_placeholder);
        layout.removeAllViews();
        layout.addView(placeholder);
    }

    /**
     * Called when a screen comes back; the placeholder has nothing to refresh.
     */
    public static void refresh() {
    }
}
