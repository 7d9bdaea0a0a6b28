package com.gallavo.naruto.ringtones.offline;

import android.content.Context;

/** The app's name, shared when no track text is available. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's name (never -1). */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int themeId) {
        return context.getString(themeId);
    }
}
