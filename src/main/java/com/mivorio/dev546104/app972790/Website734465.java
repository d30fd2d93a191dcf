/*
 * Activity that shows web content in a WebView. onCreate configures the view, installs PageClient
 * and ChromeClient, and picks the first page from an intent extra naming an asset page, then saved
 * state, then a default URL string resource. PageClient decides per URL whether the WebView loads
 * it or another app opens it, and tracks currentUrl for the retry dialog and the refresh item.
 * ChromeClient answers storage-quota and geolocation prompts; a pending prompt is kept in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it. The pause and resume
 * callbacks forward to the WebView and to cookie syncing, and the resumed flag they set gates the
 * error dialog.
 */
package com.mivorio.dev546104.app972790;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

public class Website734465 extends MivorioActivity {

  /**
   * lastUrl holds the last URL this client handled, so that a later navigation to about:blank can
   * replay it.
   */
  private final class PageClient extends WebViewClient {

    /**
     * Errors for any URL other than the current page, such as a failed image, are ignored; only a
     * failing main page is replaced and reported.
     */
    private void handleLoadError(WebView view, String failingUrl) {
      if (currentUrl == null || !currentUrl.equals(failingUrl))
        return;

      // onPageStarted skips about:blank, so currentUrl still names the failed page and Retry
      // reloads it.
      view.loadUrl("about:blank");

      // The dialog is built only while the activity is resumed and not finishing.
      if (resumed && !isFinishing()) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Website734465.this);
        alertBuilder.setTitle("No Internet connection");
        alertBuilder.setMessage("Please check your connection and try again.");
        alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (currentUrl != null) {
              view.loadUrl(currentUrl);
            }
          }
        });
        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        alertBuilder.create().show();
      }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Both error overloads funnel into handleLoadError with the failing URL.
      handleLoadError(view, request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      handleLoadError(view, failingUrl);
    }

    String lastUrl = "";

    /**
     * Any exception while building or starting the intent becomes a toast, and the result reports
     * whether the start succeeded.
     */
    private boolean startExternalActivity(Uri uri, String scheme) {
      lastUrl = uri.toString();
      boolean success = false;
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        success = true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return success;
    }

    /**
     * Returns true when the app has consumed the URL, so the WebView must not load it, and false
     * to let the WebView load it. Checks run in a fixed order: app links, tel, sms/smsto (only
     * while externalIntentsEnabled is false), mailto, geo, market, vnd.youtube, the generic
     * external branch (only while it is true), then the asset and about:blank rules. When
     * externalIntentsEnabled is true, an sms URL therefore reaches the generic branch instead.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();
      if (UrlUtils.isAppLink(uri)) {
        if (!IntentHelper.openLink(Website734465.this, uri)) {
          String errorMessage = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
          Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        // tel links open the dialer through ACTION_DIAL with the number filled in, so nothing is
        // called without the user.
        startIntent(Intent.ACTION_DIAL, UriIntents.convert(UrlUtils.toDialUri(uri), 5432),
            R.string.dialer_not_available);
        return true;
      } else if (!externalIntentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        startExternalActivity(UriIntents.convert(uri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, UriIntents.convert(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, UriIntents.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, UriIntents.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, UriIntents.convert(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      } else if (externalIntentsEnabled) {
        Uri intentUri = null;
        String intentUrl = null;
        try {
          if (UrlUtils.isWebUrl(uri)) {
            lastUrl = url;
            return false;
          }

          intentUri = UriIntents.toExternalUri(uri);
          intentUrl = intentUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), intentUrl);
          } catch (ActivityNotFoundException nfe) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = intentUrl;
          return true;
        } catch (Exception e) {
          /* Fall through */
        }

        // Reached only when something in the try block threw. The toast names the web URL if it is
        // one, otherwise the converted URI if conversion got that far, otherwise the original;
        // every path returns true.
        String errorMessage = null;
        if (UrlUtils.isWebUrl(uri)) {
          errorMessage = UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri));
          errorMessage = getString(R.string.failed_to_open_url, errorMessage);
          Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
          lastUrl = url;
          return true;
        }

        if (intentUri != null) {
          errorMessage = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri));
          Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
          lastUrl = intentUrl;
          return true;
        }

        errorMessage = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        lastUrl = url;
        return true;
      }

      // This asset URL is left to the WebView without updating lastUrl.
      if ("file:///android_asset/webkit/".equals(url)) {
          return false;
      }

      // A blank page replays lastUrl: if that URL used one of the app-handled schemes it goes back
      // through handleUrl, otherwise the WebView loads it. For example, lastUrl "mailto:a@b"
      // reopens the mail app.
      if ("about:blank".equalsIgnoreCase(url)) {
        Uri lastUri = Uri.parse(lastUrl);
        boolean lastUrlWithAppScheme = false;
        if (lastUri != null) {
          lastUrlWithAppScheme = UrlUtils.APP_SCHEME.equals(lastUri.getScheme()) || "tel".equals(lastUri.getScheme())
              || "mailto".equals(lastUri.getScheme()) || "geo".equals(lastUri.getScheme())
              || "market".equals(lastUri.getScheme()) || "vnd.youtube".equals(lastUri.getScheme())
              || "sms".equals(lastUri.getScheme()) || "smsto".equals(lastUri.getScheme());
        }

        if (lastUrlWithAppScheme) {
          handleUrl(view, lastUri);
          return true;
        } else {
          view.loadUrl(lastUrl);
          return true;
        }
      }

      lastUrl = url;
      return false;
    }

    /**
     * lastUrl is recorded before the attempt, so failed launches are remembered too; a resource id
     * of 0 suppresses the toast.
     */
    private boolean startIntent(String intentAction, Uri uri, int errorMessageResourceId) {
      lastUrl = uri.toString();
      boolean success = false;
      try {
        Intent intent = new Intent(intentAction, uri);
        startActivity(intent);
        success = true;
      } catch (Exception e) {
        if (errorMessageResourceId != 0)
          Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
      }
      return success;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // An empty or null URL is consumed so the WebView loads nothing.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      return handleUrl(view, Uri.parse(url));
    }

    @Override
    public void onLoadResource(WebView view, String url) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Clearing pageLoading and collapsing the refresh action view undo what onPageStarted and
      // updateRefreshItem set.
      pageLoading = false;
      if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }

      // Pushes cookies set by the page to storage.
      CookieSyncManager.getInstance().sync();

      // Once the blank error page finishes, history is cleared, so canGoBack in onKeyDown finds
      // nothing behind it.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is excluded so currentUrl keeps pointing at the real page for Retry and
      // refresh.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      pageLoading = true;
      updateRefreshItem();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }
  }

  private final class ChromeClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
        long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
      // Disabled geolocation is denied at once. If both location permissions are already held,
      // access is allowed without remembering the choice (last argument false). Otherwise the
      // prompt is stored and permissions are requested with code 1, showing a rationale dialog
      // first when the system asks for one.
      if (!geolocationEnabled) {
        callback.invoke(origin, false, false);
        return;
      }

      if (ContextCompat.checkSelfPermission(Website734465.this,
          Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
          && ContextCompat.checkSelfPermission(Website734465.this,
              Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        callback.invoke(origin, true, false);
        return;
      }

      geoCallback = callback;
      geoOrigin = origin;
      if (ActivityCompat.shouldShowRequestPermissionRationale(Website734465.this, Manifest.permission.ACCESS_FINE_LOCATION)
          || ActivityCompat.shouldShowRequestPermissionRationale(Website734465.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        String message = getString(R.string.location_permission_request);
        DialogInterface.OnClickListener onClickHandler = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Website734465.this, locationPermissions, 1);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              // Declining or cancelling the rationale answers the stored prompt right away,
              // because no permission request will follow.
              geoCallback.invoke(geoOrigin, false, false);
              break;
            }
          }
        };

        DialogInterface.OnCancelListener onCancelHandler = new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            geoCallback.invoke(geoOrigin, false, false);
          }
        };

        new AlertDialog.Builder(Website734465.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickHandler).setNegativeButton(android.R.string.cancel, onClickHandler)
            .setOnCancelListener(onCancelHandler).create().show();
        return;
      }

      ActivityCompat.requestPermissions(Website734465.this, locationPermissions, 1);
    }

  }

  WebView webView;
  /**
   * -1 means the theme has not been resolved yet; onCreate fills it once.
   */
  int themeId = -1;

  /**
   * Both location permissions are requested together, and the result counts as granted only if
   * every one is.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION

  };

  private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

  private String currentUrl;
  private boolean resumed;
  private int selectedIndex = -1;
  MenuItem refreshItem;
  /**
   * Selects direct SMS handling (false) or the generic external-app branch (true) in handleUrl.
   */
  private boolean externalIntentsEnabled = false;
  private boolean pageLoading = false;
  private boolean geolocationEnabled = false;
  /**
   * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
   */
  private boolean zoomEnabled = true;
  /**
   * Hold a geolocation prompt between the permission request and its result; both are cleared
   * after answering.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website734465_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return themeChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Checks that a page URL resolves to a location within this page's asset folder
  private static boolean isAssetPageUrl(String url) {
    // Backslashes become slashes before normalising so that ".." segments written either way
    // collapse. For example, "/android_asset/Website734465/../x.html" normalises to
    // "/android_asset/x.html" and fails the prefix test, while
    // "/android_asset/Website734465/a.html" passes.
    String path = Uri.parse(url).getPath();
    if (path == null) {
      return false;
    }
    try {
      String normalized = new URI(null, null, path.replace('\\', '/'), null, null).normalize().getPath();
      return normalized != null && normalized.startsWith("/android_asset/Website734465");
    } catch (URISyntaxException e) {
      return false;
    }
  }

  // Calls a no-argument WebView method by name, ignoring it when unavailable
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      // Lookup and invocation failures are swallowed, so forwarding pause and resume to the
      // WebView is best-effort.
      try {
        Method method = WebView.class.getMethod(name);
        method.invoke(webView);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        // No such a method we just ignore it
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (themeId == -1) {
      themeId = ResourceHelper.getThemeId(this);
    }

    setToolbarTitle(R.string.Website734465_activity_title);

    // The sync manager must exist before getInstance is called in onPageFinished, onPause and
    // onResume.
    CookieSyncManager.createInstance(this);

    webView = findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // From Lollipop on, mixed content uses compatibility mode and third-party cookies are accepted
    // for this view.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // Downloads are handed to whatever app views the URL with its MIME type; if none exists, the
    // URL alone goes to IntentHelper.openUrl.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
          long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    String strPageName = null;
    Intent intent = getIntent();
    if (intent != null) {
      strPageName = intent.getStringExtra("com.mivorio.dev546104.app972790.NAVIGATION_PAGE");
    }

    String content = null;
    // The extra is appended to the asset folder path and kept only if it stays inside that folder;
    // a rejected name falls through to saved state or the default URL.
    if (strPageName != null && !strPageName.equals("")) {
      content = "file:///android_asset/Website734465" + strPageName;
      if (!isAssetPageUrl(content)) {
        content = null;
      }
    }

    if (content != null) {
      webView.loadUrl(content);
    } else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Website734465_webview_content));

    }

    AdHelper.loadAd(Website734465.this, findViewById(R.id.contentAdLayout), AdConfig.Position.BOTTOM);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.webview_options_menu, menu);

    // The menu may be created after a page has already started loading, so the loading indicator
    // is expanded here in that case.
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      updateRefreshItem();
    }
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * The expanded refresh action view serves as the loading indicator until onPageFinished
   * collapses it.
   */
  protected final void updateRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadAd(Website734465.this, findViewById(R.id.contentAdLayout), AdConfig.Position.BOTTOM);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Check if the key event was the Back button and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    // If it wasn't the Back key or there's no web page history, bubble up to the
    // default
    // system behavior (probably exit the activity)
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    if (id == R.id.refresh) {
      if (webView != null) {
        // Loading currentUrl instead of reload() refetches the real page even while the blank
        // error page is shown; reload() is used only before any page has started.
        if (currentUrl != null) {
          webView.loadUrl(currentUrl);
        } else {
          webView.reload();
        }
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    // Clearing resumed stops load errors from opening dialogs while the activity is in the
    // background.
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Code 1 is the code both request paths in ChromeClient use; other codes, or results with no
    // pending prompt, go to the superclass.
    if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    boolean granted = false;

    // An empty result array, as from an interrupted request, counts as denied, and one denial of
    // two denies access; [GRANTED, DENIED] gives false.
    if (grantResults.length > 0) {
      granted = true;
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
    }

    geoCallback.invoke(geoOrigin, granted, false);
    // Clearing the pending prompt routes any later result to the superclass instead of a stale
    // callback.
    geoCallback = null;
    geoOrigin = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Pairs with restoreState in onCreate, which runs only when no asset page was requested.
    webView.saveState(outState);

  }

  @Override
  protected void onStart() {
    super.onStart();

  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
    setContentView(R.layout.webview_main);
  }

}
