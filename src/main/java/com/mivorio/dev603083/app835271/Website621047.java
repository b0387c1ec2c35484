/*
 * Shows web content in a WebView and hands links with non-web schemes to other apps through
 * intents. onCreate configures the view and loads one of three pages: a bundled asset named by an
 * intent extra, a restored saved state, or a configured start URL. The inner WebViewClient records
 * the last page URL in lastUrl, drives a loading indicator on the refresh menu item and replaces
 * failed pages with a blank page and a retry dialog. The WebChromeClient answers storage-quota and
 * geolocation prompts. A pending geolocation callback is held in fields until
 * onRequestPermissionsResult answers it, and pause/resume forward to the WebView and cookie
 * syncing.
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

public class Website621047 extends MivorioActivity {
	/**
	 * Static, so every instance shares it; it is used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new ActivityHelper();
    int activityIndex = -1;
	
	private int requestCode = -1;
    /**
     * When false, sms/smsto links go to startExternalIntent and ordinary URLs load in the WebView;
     * when true, every URL that no earlier check claims and that is not local is opened outside
     * the app.
     */
    private boolean useIntentHandling = false;
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies every
     * location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Both permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Holds the WebView's location prompt while the system permission dialog is open;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

	//web view
	WebView webView;

	/**
	 * Last non-blank URL whose load started; refresh and the Retry button reload it, and an error
	 * dialog appears only for a failure of this URL.
	 */
	private String lastUrl;
	/**
	 * True between onResume and onPause; while false, the error handler still blanks the page but
	 * shows no dialog.
	 */
	private boolean resumed;
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	private MenuItem refreshMenuItem;
	
	

    /**
     * Calls a public no-argument WebView method by name through reflection and ignores any
     * failure; does nothing once webView is null after a renderer crash.
     */
    private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
			}
		}
	}
	
	/**
	 * Expanding the refresh item's action view shows the loading state; onPageFinished collapses
	 * it again.
	 */
	protected final void showLoadingIndicator()
    {
    	if (refreshMenuItem != null)
    		androidx.core.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

	/**
	 * Tracks page loads for the activity and decides per URL whether the WebView loads it or an
	 * outside app receives it.
	 */
	final class AppWebViewClient extends WebViewClient
	{
	    /**
	     * Last URL passed through routing, including external-scheme links; the about:blank branch
	     * of routeUrl reads it to repeat the last action.
	     */
	    String currentUrl = "";
	
	    private void showErrorDialog(final WebView view, String url) {
		    if (lastUrl != null && lastUrl.equals(url)) {
			    view.loadUrl("about:blank");
	
			    if (resumed && !isFinishing()) {
				    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Website621047.this);
				    builder.setTitle("No Internet connection");
				    builder.setMessage("Please check your connection and try again.");
	
				    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
						    if (lastUrl != null) {
							    view.loadUrl(lastUrl);
						    }
					    }
				    });
	
				    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
						    dialog.dismiss();
					    }
				    });
	
				    Dialog dialog = builder.create();
                    dialog.show();
			    }
		    }
	    }
		
		public void onLoadResource(WebView view, String url)
		{
	    }
		
        /**
         * Clears the loading state, collapses the indicator and flushes cookies to storage. After
         * the blank error page, the whole history is cleared, so Back leaves the activity instead
         * of stepping onto the blank or failed entry.
         */
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            
            if (refreshMenuItem != null)
            	androidx.core.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            
            CookieSyncManager.getInstance().sync();
            
            if (url.equals("about:blank"))
            	view.clearHistory();
        }
        /**
         * about:blank is kept out of lastUrl so that refresh and retry still target the real page.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            if (!url.equals("about:blank"))
	            lastUrl = url;
            pageLoading = true;
            showLoadingIndicator();
        }
	   
		/**
		 * Destroys and drops the crashed WebView; returning true keeps the app process running.
		 * onKeyDown, onSaveInstanceState, refresh and invokeWebViewMethod check webView for null
		 * afterwards.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view,
										   RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true; // Report the renderer crash as handled.
		}

        /**
         * The older error callback passes the failing URL as a string; the newer overload below
         * reads it from the request.
         */
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl
              ) {
	        showErrorDialog(view, failingUrl);
        }

		/**
		 * Defers to the default behaviour, so requests are not intercepted.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
        }
        
		/**
		 * This callback can fire for sub-resources as well; the lastUrl comparison in
		 * showErrorDialog keeps those from blanking the page.
		 */
		@TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            showErrorDialog(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		    Uri url = request.getUrl();
		    return routeUrl(view, url);
	    }
	    
        
		/**
		 * A null or empty URL is consumed by returning true, so the WebView does not attempt to
		 * load it.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
		    if (url == null || url.equals("")) {
		    	currentUrl = url;
		    	return true;
		    }
		
		    Uri uri = Uri.parse(url);
		    return routeUrl(view, uri);
	    }
	    
	    /*
	    Route URL, returns true if the url was handled here.
	    Returns false if Webview should continue its default action.
	     */
		private boolean routeUrl(WebView view, Uri url) {
		    String scheme = url.getScheme();
		    String urlString = url.toString();
	
		    // Checks run in a fixed order and the first match wins, so tel:, mailto:, geo:,
		    // market: and vnd.youtube: links go to their own intents even when useIntentHandling
		    // is true.
		    if (UrlUtils.isInternalUrl(url)) {
			    // Custom url
			    if (!IntentHelper.openInternalUrl(Website621047.this, url)) {
				    // Returning true even when opening fails stops the WebView from loading the
				    // internal link itself.
				    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
			    }
	
			    currentUrl = url.toString();
			    return true;
		    }
	
		    if ("tel".equals(scheme)) {
			    // toDialUri rewrites the link before ACTION_DIAL, which opens the dialer without
			    // placing the call.
			    startIntentOrToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(url), 5432), R.string.dialer_not_available);
			    return true;
		    } else if (!useIntentHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
			    startExternalIntent(IntentFactory.buildUri(url, 5432), scheme);
			    return true;
		    } else if ("mailto".equals(scheme)) {
			    startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), R.string.no_email_clients_configured);
			    return true;
		    } else if ("geo".equals(scheme)) {
			    startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), R.string.no_app_found_to_open_map_location);
			    return true;
		    } else if ("market".equals(scheme)) {
			    startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5432), R.string.no_app_found_to_open_market_link);
			    return true;
		    } else if ("vnd.youtube".equals(scheme)) {
			    startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5383), R.string.no_app_found_to_open_url);
			    return true;
		    } else if (useIntentHandling) {
		    	Uri startUrl = null;
		    	String startUrlString = null;

			    try {
				    if (UrlUtils.isLocalUrl(url)) {
					    currentUrl = urlString;
					    return false;
				    }
				    startUrl = IntentFactory.toExternalUri(url);
				    startUrlString = startUrl.toString();
				    try {
			            IntentHelper.openUrl(view.getContext(), startUrlString);
				    } catch (ActivityNotFoundException e) {
					    // Intent not handled by default
					    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				    }
				    currentUrl = startUrlString;
				    return true;
			    } catch (Exception ex) {
			    }
	
			    // The fallback toast names the converted URL when conversion succeeded and the
			    // failure came later; if toExternalUri threw, startUrl is still null and the
			    // original URL is shown.
			    if (UrlUtils.isLocalUrl(url)) {
				    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
				    currentUrl = urlString;
			    } else if (startUrl != null) {
				    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(startUrl)), Toast.LENGTH_SHORT).show();
				    currentUrl = startUrlString;
			    } else {
				    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
				    currentUrl = urlString;
			    }
	
			    return true;
		    }
	
		    // This asset URL is passed to the WebView unchanged and is not recorded in currentUrl.
		    if ("file:///android_asset/webkit/".equals(urlString)) {
			    return false;
		    }
	
		    // A blank page re-routes or reloads the last url.
            if ("about:blank".equalsIgnoreCase(urlString))
            {
                // If the last routed URL has one of the schemes listed below, routing runs again
                // for it; for example, a currentUrl of "tel:123" opens the dialer again. Any other
                // URL is reloaded. Returning true keeps the blank page from loading.
                Uri lastUri = Uri.parse(currentUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    boolean handled = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);

                    if (handled)
                        routeUrl(view, lastUri);
                    else
                        view.loadUrl(currentUrl);
                } else
                    view.loadUrl(currentUrl);
                
                return true;
            }
	
		    // An ordinary URL is recorded and left for the WebView to load.
		    currentUrl = urlString;
		    return false;
	    }
	
		/**
		 * currentUrl is set before the launch attempt, so the about:blank branch can repeat it
		 * even when no app was found. A zero message id suppresses the toast. The boolean result
		 * is not read by routeUrl.
		 */
		private boolean startIntentOrToast(String action, Uri uri, int message) {
	        currentUrl = uri.toString();
	        
	        try
	        {
	            Intent intent = new Intent(action, uri);
	            startActivity(intent);
	            return true;
	        }
	        catch (Exception e)
	        {
		        if (message != 0)
			        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	            return false;
	        }
	    }
	
		/**
		 * Builds the intent through IntentHelper with the scheme passed as the type, and shows a
		 * generic toast on any failure.
		 */
		private boolean startExternalIntent(Uri uri, String type) {
	        currentUrl = uri.toString();
	        
	        try
	        {
	            Intent intent = IntentHelper.createIntent(uri, type);
	            startActivity(intent);
	            return true;
	        }
	        catch (Exception e)
	        {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	            return false;
	        }
	    }
    }

    /**
     * Answers storage-quota requests and geolocation prompts coming from the page.
     */
    final class AppWebChromeClient extends WebChromeClient
	{
        @Override
        public void onExceededDatabaseQuota(String url,
                String databaseIdentifier, 
                long currentQuota,          
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater
              ) {
            // Grants twice the page's estimate; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled) {
                // Geolocation is enabled, check the location permissions
                if (androidx.core.content.ContextCompat.checkSelfPermission(Website621047.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        androidx.core.content.ContextCompat.checkSelfPermission(Website621047.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Have permission already
                    callback.invoke(origin, true, false);
                } else {
                    // Need to request it (or request permission with explanation)
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The system request is made directly unless either permission needs a
                    // rationale, in which case an explanatory dialog asks first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website621047.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website621047.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website621047.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK starts the system request, whose answer arrives in
                                // onRequestPermissionsResult; Cancel, and dismissing the dialog,
                                // deny the prompt at once.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website621047.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(Website621047.this);
                        alertDialog.setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // Geolocation is switched off for this screen, so every prompt is denied.
                callback.invoke(origin, false, false);
            }
        }
    }
    
    
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);

	     
		// activityIndex starts at -1 and is resolved only once.
		if (activityIndex == -1)
			activityIndex = ThemeResolver.resolve(this);
	     
	     setToolbarTitle(R.string.Website621047_activity_title);
         

	     // Must run before the getInstance calls in onPageFinished, onPause and onResume.
	     CookieSyncManager.createInstance(this);
	     webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before the first loadUrl below, so the first page's callbacks
        // are already handled.
        webView.setWebChromeClient(new AppWebChromeClient());
     	
     	if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
     	}
     	
	     webView.setWebViewClient(new AppWebViewClient());
	     webView.getSettings().setJavaScriptEnabled(true);
	     webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	     webView.getSettings().setLightTouchEnabled(true);
	     webView.getSettings().setDatabaseEnabled(true);
	     webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
         webView.getSettings().setDomStorageEnabled(true);

	     // On Lollipop and later, mixed content is allowed in compatibility mode and third-party
	     // cookies are accepted.
	     if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
             webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		     CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	     }

	     if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
	         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	     }
	     
	     webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when zoomEnabled turns pinch zoom on.
        webView.getSettings().setDisplayZoomControls(false);
         webView.getSettings().setSupportZoom(zoomEnabled);
         webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
         webView.getSettings().setUseWideViewPort(zoomEnabled);
	    
	    // A download is first offered to any app that handles its MIME type; with none, the URL is
	    // handed to IntentHelper.openUrl.
	    webView.setDownloadListener(new DownloadListener() {
               public void onDownloadStart(String url, String userAgent,
                                           String contentDisposition, String mimetype,
                                           long contentLength) {
                   
                   Intent i = new Intent(Intent.ACTION_VIEW);    
                   i.setDataAndType(Uri.parse(url), mimetype);
                   try {
                    startActivity(i);
                   }
                   catch (ActivityNotFoundException e) {
                       IntentHelper.openUrl(webView.getContext(), url);
                   }
               }
            });

	 	// getStringExtra returns null when the extra is absent, hence the null check below.
	 	String startingPage = "";

	 	Intent intent = getIntent();
	 	if (intent != null)
		 	startingPage = intent.getStringExtra("com.mivorio.dev603083.app835271.NAVIGATION_PAGE");
		
		if (startingPage != null && !startingPage.equals("")) {
            String url = "file:///android_asset/Website621047" + startingPage;
			webView.loadUrl(url);
		} else {
	 	
		     //restore the saved page state if there is one
		     if (savedInstanceState != null) {
		         // The WebView history saved in onSaveInstanceState is restored only when no
		         // starting page extra was given.
		         webView.restoreState(savedInstanceState);
		     } else {
			     //otherwise load the configured start url
			     String url  = getString(R.string.Website621047_webview_content);
			     webView.loadUrl(url);
		     }
		}

	     // onDelayedAdLoad repeats this load into the same layout.
	     AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
     }

     public boolean onCreateOptionsMenu(Menu menu) {
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.webview_options_menu, menu);
       // The menu can be created after a page has already started loading, so the indicator is
       // shown here if a load is still running.
       refreshMenuItem = menu.findItem(R.id.refresh);
       if (pageLoading)
    	   showLoadingIndicator();
       return super.onCreateOptionsMenu(menu);
     }

     public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
         case R.id.refresh:
         	if (webView != null) {
         		// lastUrl is preferred over reload because, after an error, the WebView shows
         		// about:blank while lastUrl still holds the failed page. reload() covers the case
         		// where nothing has started loading yet.
         		if (lastUrl != null)
         			webView.loadUrl(lastUrl);
         		else
                     webView.reload();
         	}
             return true;
         default:
             return super.onOptionsItemSelected(item);
         }
     }

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// webView is checked for null, because the field is set to null after a renderer crash.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			// Back steps through the WebView history first and reaches the base class only when
			// none is left.
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
	     // Pausing the WebView, stopping cookie sync and clearing resumed together stop background
	     // work and suppress error dialogs while the activity is not in front.
	     invokeWebViewMethod("onPause");
	     
	     CookieSyncManager.getInstance().stopSync();
	     
	     resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Only request code 1 with a parked prompt is answered here. Access is allowed only if
	    // every result is granted; an empty result array denies it. For example, [GRANTED, DENIED]
	    // gives false.
	    if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allow = false;
            if (grantResults.length > 0) {
                allow = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;

        } else {
            // Other request codes, or a result arriving with nothing parked, go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

     @Override
     public void onResume() {
         super.onResume();
         
         // Mirrors onPause: resumes the WebView and cookie syncing and allows error dialogs again.
         invokeWebViewMethod("onResume");
         
         CookieSyncManager.getInstance().startSync();
         
         resumed = true;
     }

     @Override
     public void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         // The WebView's state is written beside the activity's own.
         if (webView != null)
        	 webView.saveState(outState);
     }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same string resource as the toolbar title.
        return getString(R.string.Website621047_activity_title);
    }

    /**
     * These lifecycle overrides only delegate to the base class.
     */
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
	 public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	 @Override
	 protected boolean isParentReachable() {
	    // Delegates to the shared static helper, passing "material" as the style name.
	    return navigationHelper.isParentReachable(this, "material");
    }
	 
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
