/*
 * Finds the app's display name: getAppNameRes reads the manifest label's resource id, and
 * getAppName resolves a given id or falls back to the PackageManager's label.
 */
package com.mivorio.dev661033.app964542;

import android.content.Context;

/**
 * The app's name, as used in the "listening to" share text.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource of the app's name (its manifest label), 0 if the label is not a resource.
     */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        if (nameResId != 0) {
            return context.getString(nameResId);
        }
        // A literal, non-resource manifest label has id 0, so that case must go through
        // getApplicationLabel.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
