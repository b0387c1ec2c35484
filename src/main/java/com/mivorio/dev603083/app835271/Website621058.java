/*
 * Hosts one WebView screen, configures it in onCreate, and keeps it in step with the activity
 * lifecycle. The first page is a bundled asset named by the launching intent, the saved WebView
 * state, or a URL string resource. Two inner clients do the page-level work. The chrome client
 * answers storage quota and geolocation prompts, parking a pending geolocation callback in
 * activity fields until onRequestPermissionsResult settles it. The view client sends each URL
 * either to the WebView or to another app, chosen by its scheme. Page start and finish events set
 * the loading flag and currentUrl, which the refresh item and the connection-error retry then use.
 */
package com.mivorio.dev603083.app835271;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Website621058 extends MivorioActivity{

    /**
     * Requested together under request code 1 whenever a page asks for location and either
     * permission is not yet held.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared by all instances of this screen and used here only to decide whether the parent
     * screen is reachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * A value of -1 means not yet resolved, and onCreate then fills it from ThemeResolver.
     */
    int activityIndex = -1;
    WebView webView;
    /**
     * Holds the last URL that started loading other than about:blank. Refresh and the
     * connection-error retry load this URL rather than the WebView's current entry, which is
     * about:blank after an error.
     */
    private String currentUrl;
    /**
     * Null until onCreateOptionsMenu runs. Page start and finish expand and collapse its action
     * view to show a load in progress.
     */
    MenuItem refreshItem;
    /**
     * True between onResume and onPause, and the connection error dialog appears only while it is
     * true.
     */
    private boolean isResumed;
    private int pendingRequestCode=-1;
    /**
     * When true, sms links skip their own branch in handleUrl, and every non-local URL with no
     * dedicated scheme is handed to another app instead of the WebView.
     */
    private boolean openExternally=false;
    /**
     * Set on page start and cleared on page finish, so a menu created in the middle of a load
     * starts with the refresh item expanded.
     */
    private boolean loading=false;
    /**
     * With false, onCreate leaves WebView geolocation off and the chrome client denies each
     * location prompt at once.
     */
    private boolean geolocationEnabled=false;
    /**
     * One switch drives pinch zoom, zoom support, overview mode and wide viewport together in
     * onCreate. The on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled=true;

    /**
     * Set together with pendingGeoOrigin while a geolocation prompt waits for the user's decision.
     * Both are cleared once onRequestPermissionsResult answers the prompt.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;


    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void callWebViewMethod(String methodName) {
        // Does nothing once the WebView is gone, such as after onDestroy or a render process
        // crash. An exception thrown by the invoked method itself, which arrives wrapped in
        // InvocationTargetException, is swallowed as well.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }

    /**
     * An expanded refresh action view marks a running load, and onPageFinished collapses it again.
     * The call has an effect only once the menu exists, which is why onCreateOptionsMenu repeats
     * it when a load is already under way.
     */
    protected final void updateRefreshItem() {
        if(this.refreshItem != null) {
            androidx.core.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website621058_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * All WebView settings and clients are applied before any URL is loaded, so they cover the
     * first page too.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(this.activityIndex == -1) {
            // Resolved only once per instance, since the field starts at -1 and is never reset
            // here.
            this.activityIndex = ThemeResolver.resolve(this);
        }

        this.setToolbarTitle(R.string.Website621058_activity_title);
        // CookieSyncManager.getInstance, called in onPause, onResume and onPageFinished, needs
        // this instance to exist first.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new WebsiteChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebsiteViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, built from the package
        // name.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, hence
        // the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the floating zoom buttons are never shown.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads leave the WebView. The URL and its MIME type go to an ACTION_VIEW intent, and
        // if no activity accepts that pair, IntentHelper.openUrl gets the bare URL as a fallback.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,

                                        String contentDisposition, String mimetype,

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

        String pageToLoad = "";

        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the next check handles.
            pageToLoad = intent.getStringExtra("com.mivorio.dev603083.app835271.NAVIGATION_PAGE");
        }
        if ((pageToLoad != null)
                && (!pageToLoad.equals(""))) {
            String url = "file:///android_asset/" + "Website621058" + pageToLoad;

            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Runs only when no page was requested, so a navigation extra replaces a restored back
            // stack after recreation.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website621058_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this,(LinearLayout) this.findViewById(R.id.contentAdLayout),AdConfig.AdPlacement.CONTENT);

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the view client can expand and collapse this item as pages load.
        this.refreshItem = menu.findItem(R.id.refresh);
        if(this.loading) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        // Nulling the field makes later work skip the WebView, including callWebViewMethod, key
        // handling and refresh.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has history, the key walks back one page and the event is consumed.
        // Otherwise the activity's default handling runs.
        if ((keyCode == 4) && webView != null && (webView.canGoBack())) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload() because after a connection error the
                    // WebView holds about:blank, and reload() would only reload the blank page.
                    // The item counts as handled even when the WebView is gone.
                    if (currentUrl != null) {
                        webView.loadUrl(this.currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing, and clears isResumed so no error dialog opens
        // while the screen is in the background.
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1, the code both requestPermissions calls use, with a parked prompt is handled
        // here. Anything else goes to the superclass.
        if ((requestCode == 1) &&
                (this.pendingGeoCallback != null) &&
                (this.pendingGeoOrigin != null)) {
            // Access is granted only if at least one result came back and every entry is
            // PERMISSION_GRANTED. For example, {GRANTED, DENIED} gives false, and an empty array
            // also counts as denied.
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int r:grantResults) {
                    if (r != android.content.pm.PackageManager.PERMISSION_GRANTED)
                        granted = false;
                }
            }
            // The false third argument asks the WebView not to retain the decision, so the origin
            // is asked again on a later request.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            // Clearing both fields makes a later result with code 1 but no parked prompt fall
            // through to the superclass.
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing, and re-enables error dialogs.
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    /**
     * The WebView state is saved beside the activity's own.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // This state is read back in onCreate only when the intent names no navigation page.
            this.webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        this.setContentView(R.layout.webview_main);
    }


    final class WebsiteChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow asks for twice the estimated size. For example, an estimate of 5 MB
            // sets a quota of 10 MB, and a later overflow raises it again.
            quotaUpdater.updateQuota(estimatedSize*2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled, the prompt is denied at once. Otherwise it is granted if
            // both permissions are held. If not, the callback is parked and the user is asked,
            // with a rationale dialog first when the system suggests one.
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Website621058.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Website621058.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED)) {
                    // Both permissions are already held, so access is granted without asking and
                    // without being retained.
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored before any dialog or request so that onRequestPermissionsResult and
                    // the dialog listeners can answer this same prompt later.
                    Website621058.this.pendingGeoCallback = callback;
                    Website621058.this.pendingGeoOrigin = origin;
                    // The rationale dialog appears when the system reports that either permission
                    // should be explained first.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website621058.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website621058.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = Website621058.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code must match the 1 that
                                        // onRequestPermissionsResult checks, or the parked prompt
                                        // is never answered.
                                        ActivityCompat.requestPermissions(Website621058.this, Website621058.locationPermissions, 1);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        // Choosing Cancel denies the prompt directly, without
                                        // asking the system.
                                        Website621058.this.pendingGeoCallback.invoke(Website621058.this.pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Closing the dialog without a button press, such as with back or
                                // an outside tap, also denies the prompt.
                                Website621058.this.pendingGeoCallback.invoke(Website621058.this.pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website621058.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(dialogCancelListener)
                                .create()
                                .show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Website621058.this, Website621058.locationPermissions, 1);
                    }
                }
            }
            else {
                // Geolocation is off for this screen, so every page prompt is refused.
                callback.invoke(origin, false, false);
            }
        }
    }


    /**
     * Decides, URL by URL, whether the WebView loads a page or another app opens it. lastUrl
     * remembers the last URL handled so that a navigation to about:blank can replay it.
     */
    final class WebsiteViewClient extends WebViewClient
    {
        /**
         * Starts empty, so an about:blank before any other URL passes an empty string to loadUrl.
         */
        String lastUrl="";

        /**
         * On API 24 and above the WebView calls this overload, and the string overload below
         * covers older versions. Both end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request) {
            Uri url = request.getUrl();
            return handleUrl(view,url);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String urlString)
        {
            // Null or empty URLs never reach the engine, because returning true cancels the load.
            if ((urlString == null) || (urlString.equals(""))) {
                lastUrl = urlString;
                return true;
            }

            Uri url = Uri.parse(urlString);
            return handleUrl(view,url);
        }

        /**
         * Returns true when the URL was handled outside the WebView or suppressed, and false to
         * let the WebView load it. Internal URLs are checked first, then fixed schemes, then
         * external mode, then the asset and about:blank cases.
         */
        private boolean handleUrl(WebView view, Uri url)
        {
            String scheme = url.getScheme();
            String urlString = url.toString();
            String lastUrlScheme;

            // The WebView never loads internal URLs. If IntentHelper cannot open one, only a toast
            // reports it.
            if (UrlUtils.isInternalUrl(url)) {
                if (IntentHelper.openInternalUrl(Website621058.this, url) == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Returns true even if no dialer exists, in which case launchAction shows the
                // toast named here.
                this.launchAction("android.intent.action.DIAL", IntentFactory.buildUri(UrlUtils.toDialUri(url), 5432), R.string.dialer_not_available);
                return true;
            } else if ((openExternally==false) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                this.launchIntent(IntentFactory.buildUri(url, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                this.launchAction("android.intent.action.VIEW", IntentFactory.buildUri(url, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.launchAction("android.intent.action.VIEW", IntentFactory.buildUri(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.launchAction("android.intent.action.VIEW", IntentFactory.buildUri(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchAction("android.intent.action.VIEW", IntentFactory.buildUri(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally==true) {
                // Local URLs still load in the WebView in this mode. All others are converted and
                // opened by another app, and a missing app only shows a toast.
                Uri intentUrl = null;
                String urlAsString = null;
                try {
                    if (UrlUtils.isLocalUrl(url)) {
                        lastUrl = urlString;
                        return false;
                    }
                    else {
                        intentUrl = IntentFactory.toExternalUri(url);
                        urlAsString = intentUrl.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), urlAsString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = urlAsString;
                        return true;
                    }
                }
                catch (Exception e) {
                }
                // The toast names the converted URL when conversion succeeded, and otherwise the
                // original. Every path here returns true, so the WebView loads nothing.
                if (UrlUtils.isLocalUrl(url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
                }
                else if (intentUrl != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUrl)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlAsString;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlString;
                return true;
            }
            else {
                // This asset page is always left for the WebView to load itself.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(urlString)) {
                    boolean loadLastUrlAsIntent = false;
                    Uri lastUrlParsed = Uri.parse(lastUrl);
                    if (lastUrlParsed != null) {
                        lastUrlScheme = lastUrlParsed.getScheme();
                        if (("mivorio".equals(lastUrlScheme)) ||
                                ("tel".equals(lastUrlScheme)) ||
                                ("mailto".equals(lastUrlScheme)) ||
                                ("geo".equals(lastUrlScheme)) ||
                                ("market".equals(lastUrlScheme)) ||
                                ("vnd.youtube".equals(lastUrlScheme)) ||
                                ("sms".equals(lastUrlScheme)) ||
                                ("smsto".equals(lastUrlScheme)))
                            loadLastUrlAsIntent = true;
                    }
                    if (loadLastUrlAsIntent) {
                        handleUrl(view,lastUrlParsed);
                    }
                    else  {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
            }
            // Ordinary URLs outside external mode load in the WebView and become the URL that
            // about:blank replays.
            lastUrl = urlString;
            return false;
        }

        /**
         * lastUrl is set before the attempt, so even a failed launch is remembered. A toast id of
         * 0 suppresses the message, and callers ignore the result.
         */
        private boolean launchAction(String action, Uri url, int toastString)
        {
            lastUrl = url.toString();
            try {
                Intent intent = new Intent(action, url);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastString != 0) {
                    Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * The scheme passed in becomes IntentHelper's action argument. Any failure shows the
         * generic no-app toast.
         */
        private boolean launchIntent(Uri url, String action) {
            lastUrl = url.toString();
            try {
                Intent intent = IntentHelper.createIntent(url, action);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Collapses the refresh item and pushes cookies to storage. After the blank error page
         * finishes, all history is dropped, so canGoBack turns false and the back key leaves the
         * activity.
         */
        public void onPageFinished(WebView view, String url) {
            loading=false;
            if(refreshItem != null) {
                androidx.core.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank never overwrites currentUrl, so refresh and retry keep pointing at the
            // page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading=true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Used on older platforms; the request-based overload below covers API 23 and up.
            showConnectionError(view,failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();

            // Only failures of the URL in currentUrl react here, so a failing subresource with a
            // different URL leaves the page alone.
            showConnectionError(view, request.getUrl().toString());

        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // Destroying and nulling the WebView makes the activity's null checks skip it from
            // then on. Returning true tells the system the app handled the crash, so the app keeps
            // running.
            if (Website621058.this.webView != null)
            {
                Website621058.this.webView.destroy();
                Website621058.this.webView = null;
            }
            return true;
        }

        /**
         * Replaces the failed page with about:blank. A Retry/Cancel dialog then appears, but only
         * while the activity is resumed and not finishing.
         */
        private void showConnectionError(final WebView view, String failingUrl)
        {
            if ((Website621058.this.currentUrl != null) && (Website621058.this.currentUrl.equals(failingUrl)))
            {
                view.loadUrl("about:blank");
                if ((Website621058.this.isResumed) && (!Website621058.this.isFinishing()))
                {
                    AlertDialog.Builder ad = new AlertDialog.Builder(Website621058.this);
                    ad.setTitle("No Internet connection");
                    ad.setMessage("Please check your connection and try again.");
                    ad.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Still the failed page, because onPageStarted ignored the about:blank
                            // load above.
                            if (Website621058.this.currentUrl != null) {
                                view.loadUrl(Website621058.this.currentUrl);
                            }
                        }
                    });
                    ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    ad.create().show();
                }
            }
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // Requests pass through unchanged, and the WebView fetches every resource itself.
            return super.shouldInterceptRequest(view, url);
        }
    }

}
