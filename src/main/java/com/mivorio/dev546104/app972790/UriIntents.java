package com.mivorio.dev546104.app972790;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns the links of the web-page screen into the addresses handed to other apps.
 */
public final class UriIntents {

    private UriIntents() {
    }

    /**
     * The key names a rewrite that the app keeps hidden; nothing here reads it, so the link goes
     * on as it is.
     */
    public static Uri convert(Uri uri, int key) {
        return uri;
    }

    /** An intent: link becomes the address it carries; any other link stays as it is. */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
            if (data != null)
                return data;
        }
        return uri;
    }
}
