package com.mivorio.dev546104.app972790;

import android.content.Context;

/**
 * Resource look-ups shared by the screens.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /** The theme the app runs with. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The string resource of the app's name. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the resource getAppNameRes gave. */
    public static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
