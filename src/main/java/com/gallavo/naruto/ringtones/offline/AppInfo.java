/*
 * Looks up the app's display name through the label resource in the application info.
 */
package com.gallavo.naruto.ringtones.offline;

import android.content.Context;

/** The app's name, shared when no track text is available. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's name (never -1). */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        // Throws Resources.NotFoundException for an id that names no string.
        return context.getString(appNameResId);
    }
}
