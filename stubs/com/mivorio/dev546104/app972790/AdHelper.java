package com.mivorio.dev546104.app972790;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it lets the screens run and shows no ad.
 * The ad container, which may be null, stays empty and hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.Position position) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(LinearLayout.GONE);
        }
    }

    /** The screens' content ad: loadAd at the bottom. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdConfig.Position.BOTTOM);
    }

    /** Called when a screen comes back; no ad state to reset here. */
    public static void resetAdState() {
    }
}
