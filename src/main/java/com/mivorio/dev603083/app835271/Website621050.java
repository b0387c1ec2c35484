/*
 * Shows web content in a WebView screen with a toolbar, a refresh action and an ad slot, and
 * decides for each navigation whether the WebView loads it or another app handles it. onCreate
 * configures the view and picks the first page: an asset page named in the launch intent, then
 * saved state, then a URL from a string resource. The nested page client routes links by scheme,
 * tracks the current and last URLs, drives the refresh indicator and replaces a failed page with a
 * blank one plus a retry dialog. The nested chrome client answers storage quota and location
 * prompts, keeping the location callback in fields until onRequestPermissionsResult resolves it.
 * Lifecycle callbacks pause and resume the WebView and cookie syncing and keep the resumed flag
 * that the error dialog checks.
 */
package com.mivorio.dev603083.app835271;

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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website621050 extends MivorioActivity {
    // Variables
    WebView webView;
    /**
     * -1 marks the index as not yet resolved, so onCreate asks ThemeResolver only when it is still
     * unset.
     */
    int activityIndex = -1;
    private int lastErrorCode = -1;
    /**
     * When true, handleUrl sends non-local URLs, sms links included, to other apps through the
     * external branch instead of loading them here.
     */
    private boolean openExternally = false;
    private boolean pageLoading = false;
    /**
     * Read in onCreate to switch on WebView geolocation and again by ChromeClient on each prompt;
     * while false, every site's location request is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; showConnectionError builds its dialog only while this is
     * true.
     */
    private boolean resumed;

    /**
     * The location callback and its origin are held across the asynchronous permission request;
     * ChromeClient sets both and onRequestPermissionsResult clears both after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Request code that lets onRequestPermissionsResult tell its own location request apart from
     * those it passes to the base class.
     */
    private static final int LOCATION_REQUEST = 1;

    /**
     * Both location permissions are requested together, and the grant check needs every returned
     * result to be granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static MivorioActivity.ActivityHelper activityHelper;

    static {
        activityHelper = new MivorioActivity.ActivityHelper();
    }

    /**
     * URL of the page most recently started, never about:blank, so refresh and Retry reload the
     * real page after an error has swapped in a blank one.
     */
    private String currentUrl;
    /**
     * Set once the options menu is built and null before that, which is why both refresh animation
     * paths check it.
     */
    MenuItem refreshItem;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website621050_activity_title);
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
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Find this screen's index
        if (activityIndex == -1)
            activityIndex = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Website621050_activity_title);

        // Initialize WebView
        CookieSyncManager.createInstance(this);
        // Both clients are attached before any loadUrl below, so even the first navigation goes
        // through WebPageClient routing and ChromeClient prompts.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookies for a given WebView are only available from
        // API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works without on-screen buttons and wide pages open
        // zoomed out to fit, using their viewport width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // ENABLE DOWNLOADING OF FILES
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Hands the file to an app that can view that URL and MIME type, so a link served
                // as application/pdf goes to a PDF viewer; the WebView itself never downloads.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) // if no app handles it, fall back to opening the URL
                {
                    // No app matched the type, so the bare URL is opened through IntentHelper
                    // instead.
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Check if navigation intent detected
        String navigationPage = "";
        Intent i = getIntent();
        if (i != null) {
            // A missing extra yields null, which the check below treats like an empty string.
            navigationPage = i.getStringExtra("com.mivorio.dev603083.app835271.NAVIGATION_PAGE");
        }

        // Check for navigation intent
        if (navigationPage != null && !navigationPage.equals("")) {
            String newUrl = "file:///android_asset/Website621050" + navigationPage;
            webView.loadUrl(newUrl);
        }
        // check if we have a saved activity to restore, otherwise display page from settings
        else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else {
            String primaryViewUrl = getString(R.string.Website621050_webview_content);
            webView.loadUrl(primaryViewUrl);
        }

        // Load ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after the render process has died and onRenderProcessGone released it,
        // so there is nothing to save.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Repeats the ad request into the same layout used in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first and only leaves the screen when there is
        // no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // A page may have started loading before the menu existed; in that case the indicator is
        // started now, since the earlier call found no item.
        if (pageLoading)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is used instead of reload() because after a connection error the
                    // WebView shows about:blank, and reloading that would not bring the failed
                    // page back.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected final void startRefreshAnimation() {
        // An expanded action view on the refresh item serves as the loading indicator;
        // onPageFinished collapses it.
        if (refreshItem != null)
            androidx.core.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView's onPause and onResume are called by name through reflection; the resumed flag
        // is cleared here so no error dialog is built while the screen is paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;

    }

    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                // getMethod finds public methods including inherited ones; a missing method,
                // access failure or exception inside the call is swallowed, so a lifecycle call
                // never fails because of the WebView.
                Method m = WebView.class.getMethod(name);
                m.invoke(this.webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // Method exists...just ignore the exception
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");

        // Cookie syncing runs only while the screen is resumed, matching the stopSync call in
        // onPause.
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * Custom WebViewClient to handle URL links within the WebView
     */
    final class WebPageClient extends WebViewClient {
        /**
         * Last URL this client routed, including ones handed to other apps, so a later about:blank
         * navigation can replay it.
         */
        String lastUrl = "";

        /**
         * lastUrl is recorded before the attempt, so a replay also happens after a failed launch;
         * any failure shows the generic no-app message.
         */
        private boolean startIntentFromUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent actionIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(actionIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Builds a plain intent for the action and URI; on failure a message is shown only when
         * errorTextId is non-zero.
         */
        private boolean startActivityForUri(String action, Uri uri, int errorTextId) {
            this.lastUrl = uri.toString();
            try {
                Intent actionIntent = new Intent(action, uri);
                startActivity(actionIntent);
                return true;
            } catch (Exception e) {
                if (errorTextId != 0)
                    Toast.makeText(getApplicationContext(), errorTextId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer API overload; both overloads route through handleUrl, which returns true when
            // the WebView must not load the URL itself.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked outright and still recorded as lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        private boolean handleUrl(WebView view, Uri uri) {
            // Checks run in a fixed order: internal app URLs, then the special schemes, then the
            // external-open mode, then asset and about:blank cases, and finally an ordinary load
            // in the WebView.
            String scheme = uri.getScheme();
            String urlStr = uri.toString();

            // If internal app URL, launch from within the app
            if (UrlUtils.isInternalUrl(uri)) {
                // Internal URLs never load in the WebView; a failed open shows the display form of
                // the URL in a toast.
                if (!IntentHelper.openInternalUrl(Website621050.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                this.lastUrl = uri.toString();
                return true;
            }

            // tel, mailto, geo, market and vnd.youtube are checked before openExternally, so they
            // always leave the WebView; for example "tel:5551234" goes to the dialer, or shows a
            // "dialer not available" message if none exists. Each branch returns true whether or
            // not the launch worked.
            if ("tel".equals(scheme)) {
                // Handle tel URL... open dialer
                startActivityForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentFromUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Handle mailto URL
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Handle geo URLs as map requests
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Handle market links
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Handle direct YouTube links
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // If external URL loads are enabled, open non-local URLs outside the WebView
            else if (openExternally) {
                Uri newUri = null;
                String newUriString = null;
                try {
                    // Local URLs stay in the WebView even in external mode.
                    if (UrlUtils.isLocalUrl(uri)) {
                        this.lastUrl = urlStr;
                        return false;
                    }

                    // The external form of the URI is built first, so the catch below knows
                    // whether conversion succeeded by checking newUri.
                    newUri = IntentFactory.toExternalUri(uri);
                    newUriString = newUri.toString();

                    // A missing browser only shows a toast; the URL still counts as handled and
                    // becomes lastUrl.
                    try {
                        IntentHelper.openUrl(view.getContext(), newUriString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = newUriString;
                    return true;
                } catch (Exception e) {
                    // The toast names the local URL, the converted URI when conversion succeeded,
                    // or the original URI otherwise; every path returns true, so the WebView loads
                    // nothing.
                    if (UrlUtils.isLocalUrl(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = newUriString;
                        return true;
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = urlStr;
                    return true;
                }
            }
            // Local WebView content
            else if ("file:///android_asset/webkit/".equals(urlStr)) {
                // This exact asset URL is always left for the WebView to load, without touching
                // lastUrl.
                return false;
            }
            // If a URL that chains back to "about:blank", re-attempt the last load
            else if ("about:blank".equalsIgnoreCase(urlStr)) {
                // A navigation to about:blank replays lastUrl: schemes that other apps handle go
                // through handleUrl again, and anything else is loaded into the WebView.
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
                            "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
                        this.handleUrl(view, lastUri);
                    } else
                        view.loadUrl(this.lastUrl);
                } else
                    view.loadUrl(this.lastUrl);
                // The blank page itself is never loaded through this path.
                return true;
            }
            // Otherwise launch in WebView
            else {
                // Ordinary URLs are remembered and returned as false, so the WebView loads them
                // itself.
                this.lastUrl = urlStr;
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the page that failed, for Retry and
            // refresh.
            if (!url.equals("about:blank"))
                currentUrl = url;

            pageLoading = true;
            // The indicator starts for every page, the blank error page included.
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null)
                androidx.core.view.MenuItemCompat.collapseActionView(refreshItem);

            // Flushes cookies set by the finished page to storage.
            CookieSyncManager.getInstance().sync();

            // Clearing history at the blank error page drops the failed navigation from back
            // history, so back does not return to the blank page.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        // Handle client-side errors
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older-API errors and newer-API errors both funnel into showConnectionError with the
            // failing URL.
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request's URL is compared with currentUrl, so failures of a page's own
            // resources, whose URLs differ, are ignored.
            showConnectionError(view, request.getUrl().toString());
        }

        private void showConnectionError(final WebView view, String failingUrl) {
            // Only handle when the loading page is the page that failed
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // The failed page is replaced with about:blank even when no dialog can be shown.
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or finishing.
                if (!resumed || isFinishing())
                    return;

                AlertDialog.Builder b = new AlertDialog.Builder(Website621050.this);
                b.setTitle("No Internet connection");
                b.setMessage("Please check your connection and try again.");
                b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry reloads currentUrl, which the blank page did not overwrite.
                        if (currentUrl != null)
                            view.loadUrl(currentUrl);
                    }
                });
                b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                b.create().show();
            }
        }

        // Handle client side rendering crashes
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and the field nulled; the null checks elsewhere in
            // this class then skip it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            // Returning true reports the crash as handled, so the app process is not terminated
            // along with the renderer.
            return true;
        }
    }

    /**
     * Custom WebChromeClient to handle database quota and geolocation prompts
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow doubles the estimate, so an estimatedSize of 5,000,000 bytes grants a
            // quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website621050.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website621050.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions already granted: allow this origin without asking again;
                    // the last argument false means the decision is not retained.
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is stored because the answer arrives later in
                    // onRequestPermissionsResult or one of the dialog listeners.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // If the system says a rationale should be shown for either permission, the
                    // explanation dialog comes first and the request is made only after OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website621050.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website621050.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website621050.this, locationPermissions, LOCATION_REQUEST);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and dismissing the dialog both deny the origin,
                                        // so the page always receives an answer.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        String text = getString(R.string.location_permission_request);
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website621050.this)
                                .setMessage(text)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale needed, so the system request is made right away and the
                        // stored callback waits for its result.
                        ActivityCompat.requestPermissions(Website621050.this, locationPermissions, LOCATION_REQUEST);
                    }
                }
            } else {
                // With geolocation switched off, every origin is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a location request with a stored callback is handled here; anything else goes to
        // the base class.
        if (requestCode == LOCATION_REQUEST && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            // An empty results array, as when the request is interrupted, counts as denied;
            // otherwise one non-granted entry, such as {GRANTED, DENIED}, makes the whole result
            // false.
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResponse : grantResults) {
                    if (grantResponse != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, granted, false);

            // Clearing both fields ensures the stored callback is answered only once.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
