/*
 * Checks the Website734465 web screen: its start page, how its WebViewClient routes links, the
 * refresh menu, the back key and the retry dialog after a load error. setUp builds the activity
 * through setup and takes the WebView's client from the shadow. Tests therefore call the client
 * callbacks directly and read the results from the shadow, without loading any real pages.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    private Website734465 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Website734465.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void startPageIsTheBundledPage() {
        assertEquals("file:///android_asset/Website734465/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void bundledLinkOpensInTheView() {
        // false leaves the bundled page to load inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Website734465/about.html"));
    }

    @Test
    public void schemeLinksStartTheirIntents() {
        // true means the screen handled the link itself by starting an activity, which is read
        // back next.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 555 0100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The spaces in "tel:+1 555 0100" are removed, giving "tel:+15550100".
        assertEquals("tel:+15550100", dial.getDataString());

        // geo and market links are passed on unchanged as ACTION_VIEW data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=Central+Park"));
        assertEquals("geo:0,0?q=Central+Park", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void linkWithNoAppToastsInstead() {
        // With checkActivities on, starting an activity that nothing resolves fails, so the screen
        // takes its toast path instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "mailto:support@example.com");
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsTheCurrentPage() {
        // The page recorded by onPageStarted is what refresh loads; loading about:blank afterwards
        // shows that refresh does not simply reuse the last loaded url.
        client.onPageStarted(webView, "file:///android_asset/Website734465/about.html", null);
        webView.loadUrl("about:blank");
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertEquals("file:///android_asset/Website734465/about.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageHistory() {
        ShadowWebView shadow = shadowOf(webView);
        webView.loadUrl("file:///android_asset/Website734465/about.html");
        // Back is consumed, returning true, and calls goBack once only when the view reports that
        // it can go back.
        shadow.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void loadErrorOffersRetry() {
        String page = "file:///android_asset/Website734465/about.html";
        client.onPageStarted(webView, page, null);
        // -2 is passed as the error code as given; the page argument is the one to reload.
        client.onReceivedError(webView, -2, "failed", page);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }
}
