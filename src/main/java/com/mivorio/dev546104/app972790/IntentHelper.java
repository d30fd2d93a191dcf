package com.mivorio.dev546104.app972790;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that hand a link to another app or to a screen of this one.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /** A link of a scheme another app handles, such as sms:. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the screen an app link names: mivorio://ScreenClass/page opens ScreenClass, on page
     * when it shows web pages. Returns false when the app has no such screen.
     */
    public static boolean openLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty())
            return false;
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        if (uri.getPath() != null && !uri.getPath().isEmpty())
            intent.putExtra(activity.getPackageName() + ".NAVIGATION_PAGE", uri.getPath());
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
