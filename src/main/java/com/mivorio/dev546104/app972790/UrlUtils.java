package com.mivorio.dev546104.app972790;

import android.net.Uri;

/**
 * URL checks and formatting for the web-page screen.
 */
public final class UrlUtils {

    /** Scheme of the links that open a screen of this app. */
    static final String APP_SCHEME = "mivorio";

    private UrlUtils() {
    }

    public static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** A tel: link keeps only the number, without spaces or separators. */
    public static Uri toDialUri(Uri uri) {
        return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""));
    }

    /** The address as shown to the user: without the scheme of a web address. */
    public static String getDisplayUrl(Uri uri) {
        String url = uri.toString();
        return isWebUrl(uri) ? url.substring(url.indexOf("//") + 2) : url;
    }

    /** Drops a trailing slash. */
    public static String formatUrl(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
