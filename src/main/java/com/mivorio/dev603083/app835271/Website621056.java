/*
 * Hosts a WebView that opens one of three things: a bundled asset page named by an intent extra, a
 * restored session, or a start URL from resources. It sits on a toolbar screen with a refresh menu
 * item and a content banner ad. ChromeClient answers database quota and geolocation prompts; a
 * prompt that needs runtime permission is parked in fields until onRequestPermissionsResult
 * delivers the answer. UrlWebViewClient routes each navigation by scheme to other apps or back to
 * the WebView, records the last URL it saw, blanks the page and offers a retry when the current
 * page fails, and drops the WebView if its render process dies. Lifecycle callbacks forward pause
 * and resume to the WebView by reflection and start or stop cookie syncing.
 */
package com.mivorio.dev603083.app835271;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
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

public class Website621056 extends MivorioActivity
{
	/**
	 * -1 marks the index as unset; onCreate asks ThemeResolver only while it still holds -1.
	 */
	int activityIndex = -1;
	protected boolean isParentReachable()
    {
        // Asks the shared static helper, passing this activity and the fixed key "material".
        return parentChecker.isParentReachable(this, "material");
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

   public String[] getParentClassNamesArray()
    {
    	// Parent class names come from the string array resource activity_000_classes.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private int pendingCode = -1;
    
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult grants
     * geolocation only when every returned result is granted.
     */
    private static String[] locationPermissions = new String[] { 
    	android.Manifest.permission.ACCESS_FINE_LOCATION, 
    	android.Manifest.permission.ACCESS_COARSE_LOCATION };
	
	/**
	 * While false, sms and smsto links go to launchExternalIntent and the generic external-scheme
	 * branch of handleUrlOverride is skipped.
	 */
	private boolean handleIntentSchemes = false;
	
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the refresh item expanded.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves the WebView geolocation setting alone and the prompt handler
     * denies every origin at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together; the
     * on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    
    WebView webView;
    /**
     * Callback and origin of a geolocation prompt waiting for the runtime permission answer; they
     * are set together and cleared together once the answer is passed on.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;    
    /**
     * Last started page other than about:blank, read by refresh, by the offline dialog's Retry,
     * and to decide whether a load error concerns the shown page.
     */
    private String currentUrl;

    /**
     * Looks up a public no-argument WebView method by name and calls it, ignoring lookup and call
     * failures. It does nothing once the WebView field is null, as after render process loss.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod( methodName );
                method.invoke( webView );
            }
            catch ( NoSuchMethodException | IllegalAccessException | InvocationTargetException e )
            {
            }
        }
    }

    @Override
	public void onPause() {
		super.onPause();

		invokeWebViewMethod( "onPause" );
		// Relies on the CookieSyncManager instance created in onCreate.
		CookieSyncManager.getInstance().stopSync();
		// showOfflineDialog checks this flag, so no dialog is shown while the activity is paused.
		resumed = false;
	}

	private boolean resumed;
	
	@Override
	public void onResume() 
	{
		super.onResume();

		invokeWebViewMethod( "onResume" );
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onStart() 
	{
		super.onStart();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The WebView writes its history into the bundle; onCreate restores it only when no
			// navigation page extra is given.
			webView.saveState(outState);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website621056_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}
	
	MenuItem refreshItem;

	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again. Before the menu exists this does nothing, and onCreateOptionsMenu catches up.
	 */
	protected final void updateRefreshItem()
	{
		if (refreshItem != null)
			androidx.core.view.MenuItemCompat.expandActionView(refreshItem);
	}	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The index is resolved once per instance; any value other than -1 keeps what was already
		// set.
		if(activityIndex == -1)
		{
			// Runs after super.onCreate, so the activity is already set up when ThemeResolver sees
			// it.
			activityIndex = ThemeResolver.resolve(this);
		}
		
		setToolbarTitle(R.string.Website621056_activity_title);

    	// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
    	// onPageFinished.
    	CookieSyncManager.createInstance(this);

    	webView = (WebView)findViewById(R.id.webView1);
    	
        webView.setWebChromeClient(new ChromeClient());
        
        if (geolocationEnabled)
        	webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // From Lollipop on, mixed content follows compatibility mode and third-party cookies are
        // accepted for this WebView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        // The plugin state is set only on API levels above ECLAIR_MR1.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed, with their MIME type, to any app that can view them; if none
        // exists, IntentHelper.openUrl gets only the URL.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
            	Intent i = new Intent(Intent.ACTION_VIEW);
            	
                Uri uri = Uri.parse(url);
                i.setDataAndType(uri, mimetype);
                
                try
                {
                	startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                	IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			// getStringExtra gives null when the extra is absent; the check below treats null like
			// empty.
			navigationPage = intent.getStringExtra("com.mivorio.dev603083.app835271.NAVIGATION_PAGE");
		}
		
		if (navigationPage != null && !navigationPage.equals(""))
		{
			String url = "file:///android_asset/" + "Website621056" + navigationPage;
			webView.loadUrl(url);
		}
		else
		{
	        if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
	        }
	        else {
	        	webView.loadUrl(getString(R.string.Website621056_webview_content));
	        }
		}

		// Banner ad
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // The same slot is filled again in onDelayedAdLoad.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);	 
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// If a page started loading before the menu existed, onPageStarted found no item, so the
		// expanded state is applied here.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading)
			updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	
    /**
     * Handles WebView browser-side prompts; its geolocation path shares the pending fields with
     * onRequestPermissionsResult.
     */
    final class ChromeClient extends WebChromeClient 
	{
		/**
		 * Grants twice the estimate regardless of the current quota; an estimatedSize of 3,000,000
		 * bytes yields a quota of 6,000,000.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Double the size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		/**
		 * Three outcomes: denied at once while geolocationEnabled is false, granted when both
		 * permissions are held, otherwise deferred. The final false in each invoke keeps the
		 * WebView from remembering the decision.
		 */
		@Override
    	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    		
    		if (!geolocationEnabled)
    		{
    			callback.invoke(origin, false, false);
    			return;
    		}
    		
    		if (ContextCompat.checkSelfPermission(Website621056.this, 
    			android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED 
    			&& ContextCompat.checkSelfPermission(Website621056.this, 
    			android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    		{
    			// Location permissions already granted
    			callback.invoke(origin, true, false);
    		}
    		else
    		{
    			// Save callback and origin
    			pendingGeoCallback = callback;
    			// Only one prompt is kept; a second prompt arriving before the answer replaces the
    			// first callback and origin.
    			pendingGeoOrigin = origin;
				
				// Request code 1 must match the check in onRequestPermissionsResult.
				final int permCode = 1;
					
				// When the system asks for no rationale on either permission, the request goes out
				// directly; otherwise a dialog explains first.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(
    				Website621056.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
    				!(ActivityCompat.shouldShowRequestPermissionRationale(
    					Website621056.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)))
    			{
    				// Request permission from Android
    				ActivityCompat.requestPermissions(Website621056.this, locationPermissions, permCode);
    				// Return until permission result is received
					return;
    			}
    			
				String msg = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	switch(which){
                    		case DialogInterface.BUTTON_POSITIVE:
                    			
                    			// Request permission from Android
                				ActivityCompat.requestPermissions(Website621056.this, locationPermissions, permCode);
                				// Return until permission result is received
                        		return;

                  			case DialogInterface.BUTTON_NEGATIVE:
                  				
                  				pendingGeoCallback.invoke(pendingGeoOrigin, false, false);	
                  				break;
                    	}
                    }
				};
				// Dismissing the dialog without pressing a button also denies the saved origin.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {

	    				pendingGeoCallback.invoke(pendingGeoOrigin, false, false);	
					}
				};
				
				AlertDialog dialog = new AlertDialog.Builder(Website621056.this)
				   .setMessage(msg)
				   .setPositiveButton(android.R.string.ok, listener)
				   .setNegativeButton(android.R.string.cancel, listener)
				   .setOnCancelListener(cancelListener)
				   .create();
				dialog.show();
    		}
    	}
	}
    
	/**
	 * Decides for each navigation whether the WebView loads it or another app opens it. It also
	 * watches page start, finish and error events to keep currentUrl, pageLoading and the refresh
	 * item in step.
	 */
	final class UrlWebViewClient extends WebViewClient
	{


		/**
		 * Records the URI in lastUrl before trying, so the about:blank branch can replay it. On
		 * any failure it shows the fallback toast unless the id is 0, and returns false.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackStringId)
		{
			lastUrl = uri.toString();
			
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (fallbackStringId != 0)
					Toast.makeText(getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
				
				return false;
			}
		}
		
		/**
		 * Like launchIntentWithFallback, but IntentHelper builds the intent from the scheme, and a
		 * failure always shows the no-app toast.
		 */
		private boolean launchExternalIntent(Uri uri, String uriScheme)
		{
			lastUrl = uri.toString();
			
			try
			{
				Intent intent = IntentHelper.createIntent(uri, uriScheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Acts only when the failing URL equals currentUrl, so errors for other requests are
		 * ignored. The page is blanked even when the dialog is skipped because the activity is
		 * paused or finishing.
		 */
		private void showOfflineDialog(final WebView webView, String failedUrl)
		{
			if (currentUrl != null && currentUrl.equals(failedUrl))
			{
				webView.loadUrl("about:blank");
				
				if (!resumed || isFinishing())
					return;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Website621056.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() 
				{
					@Override
				    public void onClick(DialogInterface dialog, int which)
				    {
						// Retry reloads currentUrl, which still names the failed page because
						// onPageStarted ignores about:blank.
						if (currentUrl != null)
							webView.loadUrl(currentUrl);
				    }	
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
										
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}); 
				
				builder.create().show();
			}
		}
		
		/**
		 * Checks run in this order: internal URLs, then the fixed schemes, then the generic branch
		 * when handleIntentSchemes is set, then the asset root and about:blank; anything else is
		 * recorded and loaded. Returning true keeps the WebView from loading the URL.
		 */
		private boolean handleUrlOverride(WebView webView, Uri uri)
		{			
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// Internal URLs are consumed even when no app opened them; only a toast reports the
			// failure.
			if (UrlUtils.isInternalUrl(uri))
			{
				boolean launchedApp = IntentHelper.openInternalUrl(Website621056.this, uri);
				
				if (!launchedApp)
				{
					String failedMessage = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
					Toast.makeText(getApplicationContext(), failedMessage, Toast.LENGTH_SHORT).show();	
				}
				
				lastUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme))
			{
				// Dial links are converted by UrlUtils.toDialUri and opened with ACTION_DIAL,
				// which shows the dialer rather than calling.
				launchIntentWithFallback(Intent.ACTION_DIAL,
						IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				
				return true;
			}
			else if (!handleIntentSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}
			else if (handleIntentSchemes)
			{
				// Local URLs go back to the WebView. Any other URL is converted by
				// IntentFactory.toExternalUri and opened; resolved records whether the conversion
				// succeeded.
				Uri actual = null;
				String newUrl = null;
				boolean resolved = false;
				
				try
				{
					if (UrlUtils.isLocalUrl(uri))
					{
						// Let the WebView load it
						lastUrl = url;
						return false;
					}
					
					actual = IntentFactory.toExternalUri(uri);
					newUrl = actual.toString();
					resolved = true;
				} 
				catch (Exception e)
				{
					// Fall through to the failure message
				}

				if (resolved)
				{
					try
					{
						try
						{
							IntentHelper.openUrl(webView.getContext(), newUrl);
						}
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = newUrl;
						return true;
					}
					catch (Exception e2)
					{
						// Fall through to the failure message
					}
				}

				// The failure toast names the formatted local URL, the converted URI if conversion
				// worked but opening threw, or else the original URI.
				if (UrlUtils.isLocalUrl(uri))
				{
					String message = getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri)));
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				else if (actual != null)
				{
					String failedMessage = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(actual));
					Toast.makeText(getApplicationContext(), failedMessage, Toast.LENGTH_SHORT).show();	
					lastUrl = newUrl;
					return true;
				}
				else
				{
					String failedMessage = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
					Toast.makeText(getApplicationContext(), failedMessage, Toast.LENGTH_SHORT).show();	
				}
				
				lastUrl = url;
				return true;
			}
			
			if ("file:///android_asset/webkit/".equals(url))
			{
				// Content should be in assets so let WebView handle it
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// WebView is sending blank but lets check previous request
				Uri last = Uri.parse(lastUrl);
				
				boolean handle = false;
				
				if (last != null)
				{
					scheme = last.getScheme();
					handle = ("mivorio".equals(scheme) 
							|| "tel".equals(scheme) 
							|| "mailto".equals(scheme) 
							|| "geo".equals(scheme) 
							|| "market".equals(scheme) 
							|| "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme) 
							|| "smsto".equals(scheme));
				}
				
				if (handle)
					handleUrlOverride(webView, last);
				else
					webView.loadUrl(lastUrl);

				return true;
			}
			
			lastUrl = url;
			return false;
		}
		
		/**
		 * Last URL routed or let through; it starts empty.
		 */
		private String lastUrl = "";
	
		@Override
		@TargetApi(android.os.Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
		{
			// The request-based overload used from API N on feeds the same routing as the string
			// overload.
			return handleUrlOverride(webView, request.getUrl());
		}
		
		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView webView, String url)
		{
			// A null or empty URL is consumed without loading and recorded as is.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			
			return handleUrlOverride(webView, Uri.parse(url));
		}
	
		@Override
		@TargetApi(android.os.Build.VERSION_CODES.N)
		public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error)
		{
			// Both error overloads pass only the failing URL to showOfflineDialog.
			int errorCode = error.getErrorCode();
			String url = request.getUrl().toString();
			
			showOfflineDialog(webView, url);
		}
		
		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView webView, int errorCode, String description, String url)
		{
			showOfflineDialog(webView, url);
		}
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// This tests the activity's webView field, not the view passed in. After this,
			// lifecycle calls and the back key skip the WebView.
			if(webView != null){
				webView.destroy();
				webView = null;
			}

			// Returning true so the activity isn't destroyed
			return true;
		}
		
		@Override
		@SuppressWarnings("deprecation")
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
	    @SuppressWarnings("deprecation")
		@Override
	    public void onLoadResource(WebView view, String url)
	    {
	    }

		@Override
	    public void onPageFinished(WebView view, String url)
	    {
			// Clears the loading state and collapses the refresh item that onPageStarted expanded.
			pageLoading = false;
			
			if (refreshItem != null)
				androidx.core.view.MenuItemCompat.collapseActionView(refreshItem);
			
			// Flushes cookies after each finished page.
			CookieSyncManager.getInstance().sync();
			
			// Keep the blank error page out of the history
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
	    }

		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) 
	    {
			// Skipping about:blank keeps the failed page's URL for Retry and refresh after the
			// offline dialog blanks the view.
			if (!url.equals("about:blank"))
				currentUrl = url;
			
			pageLoading = true;
			updateRefreshItem();
	    }
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Check if Back key was pressed
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        // The back key walks WebView history first; the default handling runs only without
	        // history or once the WebView is gone.
	        webView.goBack();
	        return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Refresh loads currentUrl rather than reloading, so after an error it returns to the
			// failed page instead of the blank one; reload() runs only if no page has started. The
			// item counts as handled even with no WebView.
			case R.id.refresh:
				if (webView != null)
				{
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
			
				return true;				
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the banner into the same slot onCreate used.
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);	
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        // Only request code 1 with a pending prompt is handled here; anything else goes to the
        // superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
        {
        	// Granted only if every requested permission was granted
        	boolean hasPerms = grantResults.length > 0;
			for(int i: grantResults){
				if(i != PackageManager.PERMISSION_GRANTED){
					hasPerms = false;
					break;
				}
			}	
        	
        	pendingGeoCallback.invoke(pendingGeoOrigin, hasPerms, false);
        	
        	// Clearing both fields stops a later result from answering the same prompt twice.
        	pendingGeoCallback = null;
        	pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
