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
}
