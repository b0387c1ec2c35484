/*
 * Hosts one WebView that shows a bundled asset page named by an intent extra, restored saved
 * state, or a start URL from resources, and keeps the user inside it for ordinary web links. Two
 * inner clients drive it: ChromeClient answers geolocation and storage-quota requests, and
 * PageViewClient sends special link schemes to other apps, tracks the last page, and shows a retry
 * dialog when the main page fails to load. The activity and the clients share currentUrl,
 * pageLoading, resumed and the pending geolocation callback. Lifecycle callbacks keep the WebView
 * and cookie syncing paused or running in step with the activity.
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

public class Website621057 extends MivorioActivity
{
	/**
	 * Both location permissions are requested together with request code 1, and
	 * onRequestPermissionsResult matches that code.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	WebView webView;
	MenuItem refreshMenuItem;

	int activityIndex = -1;

	/**
	 * URL of the last page that started loading other than about:blank; refresh and the offline
	 * dialog's Retry reload it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause, so the offline dialog is only shown while the activity is
	 * in the foreground.
	 */
	private boolean resumed;
	private static ActivityHelper sharedHelper = new ActivityHelper();
	private int pendingIndex = -1;
	/**
	 * Chooses which branch of handleUrl treats sms links and unknown schemes: when false, sms and
	 * smsto go through openExternalIntent; when true, they fall into the generic external-intent
	 * branch.
	 */
	private boolean intentHandlingEnabled = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * start the refresh animation.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation request while the runtime permission prompt is open, so it can be
	 * answered from onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	protected boolean isParentReachable()
	{
		return sharedHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
	
	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website621057_activity_title);
    }

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// activityIndex starts at -1 and is resolved only once per instance.
		if (activityIndex == -1) activityIndex = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Website621057_activity_title);


		// CookieSyncManager must exist before onPause, onResume and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		// Geolocation is switched on in WebSettings only when the flag allows it; ChromeClient
		// checks the same flag before granting.
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's private databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Every zoom-related setting follows zoomEnabled, while the on-screen zoom buttons stay
		// hidden, so only pinch zoom remains.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that can view the URL with its MIME type, and fall back
		// to IntentHelper.openUrl when no app takes it.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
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

		// Start page priority is the intent extra first, then saved WebView state, then the
		// default URL resource.
		String navPage = "";
		Intent currentIntent = getIntent();
		if (currentIntent != null)
		{
			navPage = currentIntent.getStringExtra("com.mivorio.dev603083.app835271.NAVIGATION_PAGE");
		}
		if (navPage != null && !navPage.equals(""))
		{
			String url = "file:///android_asset/Website621057" + navPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
 		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Website621057_webview_content));
		}

		AdLoader.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.CONTENT);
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
		// The item is kept so that page-load callbacks can expand or collapse its action view
		// later.
		this.refreshMenuItem = menu.findItem(R.id.refresh);

		// A page may already be loading before the menu is built, so the animation is started here
		// as well as in onPageStarted.
		if (pageLoading)
		{
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.CONTENT);
	}

	@Override public void onDestroy()
	{
                super.onDestroy();
        }

	@Override
	public boolean onKeyDown(
            int keyCode,
            KeyEvent event)
	{
		// Back first walks the WebView history, and leaves the activity only when no earlier page
		// remains or the WebView has been released.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
				case R.id.refresh:
				{
					if (webView != null)
					{
						// Reloading currentUrl rather than calling reload() returns to the real
						// page when the offline dialog has replaced it with about:blank.
						if (currentUrl != null)
						{
							webView.loadUrl(currentUrl);
						}
						else
						{
							webView.reload();
						}
					}
					return true;
				}
				default:
					return super.onOptionsItemSelected(item);
		}
	}

	@Override public void onPause()
	{
		super.onPause();
		// The WebView is paused together with the activity, and cookie syncing stops until
		// onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only a result for request code 1 that has a pending geolocation request is handled here;
		// anything else goes to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			boolean allowed = true;
			// An empty result array, as after an interrupted request, counts as a denial, and a
			// single non-granted entry also denies: [GRANTED, DENIED] gives false.
			if (grantResults.length > 0)
			{
				for (int grantResult : grantResults)
				{
					if (grantResult != PackageManager.PERMISSION_GRANTED)
					{
						allowed = false;
						break;
					}
				}
			}
			else
			{
				allowed = false;
			}
			// The third argument false means the decision is not retained for the origin; clearing
			// both fields afterwards stops a later result from answering the same request twice.
			geoCallback.invoke(geoOrigin, allowed, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView state is written beside the activity's own.
		if (webView != null)
		{
			// Saved state is read back by restoreState in onCreate only when no navigation page
			// extra is present.
			webView.saveState(outState);
		}
	}

	@Override public void onStart()
	{
		super.onStart();
	}

	@Override public void onStop()
	{
		super.onStop();
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; if the method is missing,
	 * inaccessible or throws, the call does nothing.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	/**
	 * Expanding the refresh item's action view is how loading progress is shown; onPageFinished
	 * collapses it.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			androidx.core.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Access is granted at once only when both fine and coarse location are already
				// held; otherwise the request is stored and the user is asked.
				if (ContextCompat.checkSelfPermission(Website621057.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website621057.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
						.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					geoCallback = callback;
					geoOrigin = origin;
					// When Android says an explanation should be shown, a dialog comes first: OK
					// starts the permission request, while Cancel or dismissing denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website621057.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website621057.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                        {
                            @Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Website621057.this, locationPermissions, 1);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
                        };
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
                        };
						androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(Website621057.this);
						dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
						dialogBuilder.create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(Website621057.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				// With geolocation disabled, every origin is denied without prompting.
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(
				String url,
				String databaseIdentifier,
				long currentQuota,
				long estimatedSize,
				long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater)
		{
			// The quota is raised to twice the estimated size, so a database estimated at 5 MB
			// gets 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	final class PageViewClient extends WebViewClient
	{
		/**
		 * Last URL this client handled or handed to another app; an about:blank navigation uses it
		 * to return to or replay that link.
		 */
		String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
		{
			Uri url = request.getUrl();
			return handleUrl(view, url);
		}

		/**
		 * Returns true when the link was consumed here, so the WebView does not load it, and false
		 * when the WebView should load it itself; branches are tried in order and the first match
		 * wins.
		 */
		private boolean handleUrl(WebView view, Uri url)
		{
			String scheme = url.getScheme();
			String urlAsString = url.toString();
			// Internal links are always consumed, and a toast reports that they could not be
			// opened when IntentHelper fails.
			if (UrlUtils.isInternalUrl(url))
			{
				if (!IntentHelper.openInternalUrl(Website621057.this, url))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// Phone links open the dialer and are never loaded in the WebView.
				this.launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(url), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!intentHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				openExternalIntent(IntentFactory.buildUri(url, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				this.launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				this.launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				this.launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				this.launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (intentHandlingEnabled)
			{
				Uri intentUri = null;
				String intentUrl = null;
				try
				{
					// Local URLs still load in the WebView in this mode; every other URL is
					// converted and sent to an external app.
					if (UrlUtils.isLocalUrl(url))
					{
						lastUrl = urlAsString;
						return false;
					}
					intentUri = IntentFactory.toExternalUri(url);
					intentUrl = intentUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), intentUrl);
					}
					catch (final ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl;
					return true;
				}
				catch (final Exception e)
				{
				}
				// Reached only when an exception leaves the try block; a converted URI, if one was
				// made, is the one shown in the toast and recorded.
				if (UrlUtils.isLocalUrl(url))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
				}
				else if (intentUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
					lastUrl = intentUrl;
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlAsString;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(urlAsString))    // Filter out some weird behaviour
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlAsString))
			{
				// A navigation to about:blank is replaced by the last known link: a special-scheme
				// link is sent through handleUrl again, and any other is reloaded in the WebView.
				boolean openingIntent = false;
				url = Uri.parse(lastUrl);
				if (url != null)
				{
					scheme = url.getScheme();
					openingIntent = "mivorio".equals(scheme);
					openingIntent |= "tel".equals(scheme);
					openingIntent |= "mailto".equals(scheme);
					openingIntent |= "geo".equals(scheme);
					openingIntent |= "market".equals(scheme);
					openingIntent |= "vnd.youtube".equals(scheme);
					openingIntent |= "sms".equals(scheme);
					openingIntent |= "smsto".equals(scheme);
				}
				if (openingIntent)
				{
					handleUrl(view, url);
				}
				else
				{
					view.loadUrl(lastUrl); // Go back to last known good URL
				}
				return true;
			}
			lastUrl = urlAsString;
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String urlAsString)
		{
			// Null or empty URLs are consumed and never loaded.
			if (urlAsString == null || urlAsString.equals(""))
			{
				lastUrl = urlAsString;
				return true;
			}
			else
			{
				Uri url = Uri.parse(urlAsString);
				return handleUrl(view, url);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			final int errorCode = error.getErrorCode();
			final String failingUrl = request.getUrl().toString();
			// Both error callbacks funnel into showOfflineDialog, which ignores failures of
			// anything but the current main page.
			showOfflineDialog(view, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showOfflineDialog(view, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Release the WebView once its render process is gone
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		@Override public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		private boolean launchIntentWithFallback(String intentAction, Uri uri, int errorResId)
		{
			// lastUrl is recorded before launching so an about:blank navigation can replay this
			// link; any launch failure shows the toast unless errorResId is 0.
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				return true;
			}
			catch (final Exception e)
			{
				if (errorResId != 0)
				{
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean openExternalIntent(Uri intentUri, String scheme)
		{
			lastUrl = intentUri.toString();
			try
			{
				// IntentHelper builds the intent from the URI and scheme; any failure to start it
				// becomes a "no app found" toast and a false result.
				Intent intent = IntentHelper.createIntent(intentUri, scheme);
				startActivity(intent);
			}
			catch (final Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		private void showOfflineDialog(final WebView view, final String failingUrl)
		{
			// Failures of subresources or older pages are ignored, since only a failure of
			// currentUrl counts.
			if (currentUrl == null || !currentUrl.equals(failingUrl)) return;
			// about:blank replaces the error page, and onPageStarted leaves currentUrl unchanged
			// for it, so Retry still reloads the failed page.
			view.loadUrl("about:blank"); // Ensure we're showing nothing
			// The dialog is skipped when the activity is paused or finishing, because showing it
			// then could fail.
			if (resumed && !isFinishing())
			{
				androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(Website621057.this);
				dialogBuilder.setTitle("No Internet connection");
				dialogBuilder.setMessage("Please check your connection and try again.");
				dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (currentUrl != null)
						{
							view.loadUrl(currentUrl);
						}
					}
				});
				dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				Dialog dialog = dialogBuilder.create();
				dialog.show();
			}
		}

		@Override public void onPageFinished(
            final WebView view,
            final String url)
		{
			pageLoading = false;
	        if (refreshMenuItem != null)
            {
                androidx.core.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

			// Cookies are flushed to storage after each finished page.
			CookieSyncManager.getInstance().sync();
			// History is cleared after the blank page so Back does not land on it.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}

		@Override public void onPageStarted(
            final WebView view,
            final String url,
            final Bitmap favicon)
		{
			// about:blank is never recorded as currentUrl, which keeps refresh and Retry pointed
			// at the real page.
			if (!url.equals("about:blank"))
			{
		    	currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}
	}
}
