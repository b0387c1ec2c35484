/*
 * Hosts a WebView screen that loads a bundled asset page, a saved state or a default URL from
 * resources, and routes each link by its scheme. WebPageClient.handleUrlScheme decides whether a
 * URL stays in the WebView or goes to another app as an intent, and records it in lastUrl so that
 * a blank page can later re-dispatch it. currentUrl is set in onPageStarted and drives both
 * refresh and the offline dialog. ChromeEventClient answers geolocation prompts by storing the
 * callback and origin in fields, which onRequestPermissionsResult consumes under request code 1.
 * The lifecycle callbacks pause and resume the WebView and cookie sync.
 */
package com.mivorio.dev603083.app835271;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

public class Website621054 extends MivorioActivity
{
	/**
	 * Location permissions requested on behalf of the HTML5 Geolocation API of the web content.
	 */
	private static String[] locationPermissions = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so all instances share it; here it is used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

	int activityIndex = -1;
	WebView webView;
	/**
	 * Holds the last URL whose load started, skipping about:blank. Refresh reloads it, and
	 * showOfflineDialog compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the offline dialog is shown only while it is true.
	 */
	private boolean resumed;
	private int navigationIndex = -1;
	/**
	 * Not assigned anywhere in this class, so it stays false: sms links go through
	 * launchExternalIntent, and the branch that sends other URLs outside is skipped.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
	 * can still show progress.
	 */
	private boolean pageLoading = false;
	/**
	 * Null until onCreateOptionsMenu runs, so every progress call checks it first.
	 */
	MenuItem refreshMenuItem;
	/**
	 * Not assigned in this class, so geolocation is never switched on in onCreate and every prompt
	 * takes the deny branch.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending geolocation prompt between requestPermissions and its result; it is cleared
	 * once answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Expands the refresh item's action view as a loading indicator. Before the menu exists this
	 * does nothing, and onCreateOptionsMenu calls it again if a page is still loading.
	 */
	protected final void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			androidx.core.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	final class ChromeEventClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
			long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				if ((ContextCompat.checkSelfPermission(Website621054.this,
				 android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
				 (ContextCompat.checkSelfPermission(Website621054.this,
				  android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				{
					// Both permissions are held, so the origin is allowed; the final false means
					// the grant is not retained.
					callback.invoke(origin, true, false);
				}
				else
				{
					// Remember the request so the permission result can answer it.
					geoCallback = callback;
					geoOrigin = origin;

					// The rationale dialog is shown only when the system asks for one for either
					// permission; otherwise the request goes out directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website621054.this,
					 android.Manifest.permission.ACCESS_FINE_LOCATION) ||
					 ActivityCompat.shouldShowRequestPermissionRationale(Website621054.this,
					  android.Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									// Requests both permissions under code 1;
									// onRequestPermissionsResult answers the stored callback.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website621054.this, locationPermissions,
											1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel and back-dismissal both deny the stored origin,
										// so the page's request does not stay unanswered.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new androidx.appcompat.app.AlertDialog.Builder(Website621054.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(onCancelListener)
							.create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(Website621054.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				// With geolocation off, every origin is denied without prompting.
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();

		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sharedHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website621054_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or an
	 * exception thrown inside it is caught and ignored, so the call then has no effect.
	 */
	private void callWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException unused)
			{
			}
			catch (IllegalAccessException unused)
			{
			}
			catch (InvocationTargetException unused)
			{
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The index is resolved only once, while activityIndex still holds the -1 sentinel.
		if (activityIndex == -1)
		{
			activityIndex = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Website621054_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeEventClient());

		// Geolocation is switched on only when the flag is set; ChromeEventClient checks the same
		// flag again.
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, for example "/data/data/" plus the
		// package plus "/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, this allows mixed content in compatibility mode and accepts
		// third-party cookies for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// All four zoom settings follow zoomEnabled, while the on-screen zoom buttons stay hidden
		// in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is handed to any app that can view the URL with its MIME type; if none
		// exists, IntentHelper.openUrl is used instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				final Uri parsedUri = Uri.parse(url);

				i.setDataAndType(parsedUri, mimetype);

				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException ex)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String subUrl = "";
		Intent intent = getIntent();

		// getStringExtra may return null, which the check below treats the same as an empty extra.
		if (intent != null)
		{
			subUrl = intent.getStringExtra("com.mivorio.dev603083.app835271.NAVIGATION_PAGE");
		}

		// The order of priority is a non-empty NAVIGATION_PAGE extra, then saved WebView state,
		// then the default URL from resources.
		if ((subUrl != null) && ! subUrl.equals(""))
		{
			String url = "file:///android_asset/Website621054" + subUrl;

			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			// Reads the state that onSaveInstanceState wrote with webView.saveState.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Website621054_webview_content));
		}

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		// onDelayedAdLoad repeats this same load into the same layout.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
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

		// Kept so the page callbacks can expand and collapse its progress view.
		refreshMenuItem = (MenuItem)menu.findItem(R.id.refresh);

		if (pageLoading)
		{
			showRefreshProgress();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// webView may be null after a renderer crash, and Back then leaves the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			webView.goBack();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Refresh loads currentUrl rather than calling reload. After an error the view shows
		// about:blank, and currentUrl still holds the failed page because onPageStarted skips
		// blank pages. The item is consumed even when the WebView is gone.
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null)
			{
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

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView and cookie sync; clearing resumed suppresses the offline dialog while
		// paused.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults)
	{
		boolean handled = false;

		// The result is handled here only for code 1 with a pending prompt; any other result goes
		// to super.
		if (requestCode == 1)
		{
			if ((geoCallback != null) && (geoOrigin != null))
			{
				handled = true;

				// An empty result array counts as denied. For results [GRANTED, DENIED] the loop
				// stops at the second entry and the prompt is denied.
				boolean allGranted = false;

				if (grantResults.length > 0)
				{
					allGranted = true;

					for (int r : grantResults)
					{
						if (r != PackageManager.PERMISSION_GRANTED)
						{
							allGranted = false;
							break;
						}
					}
				}

				geoCallback.invoke(geoOrigin, allGranted, false);
				// Clearing both fields means a later result cannot answer the same prompt twice.
				geoCallback = null;
				geoOrigin = null;
			}
		}

		if (! handled)
		{
			super.onRequestPermissionsResult(requestCode, permission, grantResults);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resumes in the reverse order of onPause, and setting resumed allows the offline dialog
		// again.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView state is kept in the bundle beside the activity's own.
		if (webView != null)
		{
			webView.saveState(outState);
		}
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Intercepts navigation, load progress, errors and renderer crashes for the WebView;
	 * handleUrlScheme holds the routing logic.
	 */
	final class WebPageClient extends WebViewClient
	{
		/**
		 * The most recent URL that was dispatched or let through. Blank-page handling
		 * re-dispatches it; it starts empty.
		 */
		String lastUrl = "";

		private void showOfflineDialog(final WebView view, String failingUrl)
		{
			// Only failures of the current page count, so errors for other URLs on the page are
			// ignored.
			if ((currentUrl != null) && currentUrl.equals(failingUrl))
			{
				// The blank page is not recorded in currentUrl, and onPageFinished clears history
				// when it finishes, so Retry and refresh still reach the failed URL.
				view.loadUrl("about:blank");

				// A dialog must not be shown while paused or finishing, so in that case the page
				// is just blanked.
				if (resumed && ! isFinishing())
				{
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Website621054.this);

					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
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

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					androidx.appcompat.app.AlertDialog alert = builder.create();

					alert.show();
				}
			}
		}

		/**
		 * Records the URI in lastUrl before trying. Any exception, not only a missing activity,
		 * gives a toast and false.
		 */
		private boolean launchExternalIntent(Uri uri, String originalScheme)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentHelper.createIntent(uri, originalScheme);

				startActivity(intent);

				return true;
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
					.show();

				return false;
			}
		}

		/**
		 * Returning true means the WebView does not load the URI; returning false lets it load.
		 * The branches are checked in order, so internal URLs win over every scheme test.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri)
		{
			String loadScheme = uri.getScheme();
			String loadUrl = uri.toString();

			if (UrlUtils.isInternalUrl(uri))
			{
				if (! IntentHelper.openInternalUrl(Website621054.this, uri))
				{
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
						Toast.LENGTH_SHORT)
						.show();
				}

				// lastUrl is recorded even when opening the URL failed.
				lastUrl = uri.toString();

				return true;
			}
			else if ("tel".equals(loadScheme))
			{
				startIntentWithFallback(Intent.ACTION_DIAL,
					IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432),
					R.string.dialer_not_available);

				return true;
			}
			else if (! openExternally && ("sms".equals(loadScheme) || "smsto".equals(loadScheme)))
			{
				launchExternalIntent(
					IntentFactory.buildUri(uri, 5432),
					loadScheme);

				return true;
			}
			else if ("mailto".equals(loadScheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW,
					IntentFactory.buildUri(uri, 5418),
					R.string.no_email_clients_configured);

				return true;
			}
			else if ("geo".equals(loadScheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW,
					IntentFactory.buildUri(uri, 5418),
					R.string.no_app_found_to_open_map_location);

				return true;
			}
			else if ("market".equals(loadScheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW,
					IntentFactory.buildUri(uri, 5432),
					R.string.no_app_found_to_open_market_link);

				return true;
			}
			else if ("vnd.youtube".equals(loadScheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW,
					IntentFactory.buildUri(uri, 5383),
					R.string.no_app_found_to_open_url);

				return true;
			}
			else if (openExternally)
			{
				Uri alternateUri = null;
				String alternateUrl = null;
				String displayedUrl = null;

				try
				{
					if (UrlUtils.isLocalUrl(uri))
					{
						lastUrl = loadUrl;

						return false;
					}
					else
					{
						alternateUri = IntentFactory.toExternalUri(uri);
						alternateUrl = alternateUri.toString();
					}
				}
				catch (Exception ex)
				{
				}

				// Only try to open externally when the external URL could be built.
				if (alternateUrl != null)
				{
					try
					{
						try
						{
							IntentHelper.openUrl(view.getContext(), alternateUrl);
						}
						catch (ActivityNotFoundException ex)
						{
							Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
								.show();
						}

						lastUrl = alternateUrl;

						// Once an external open has been attempted, the load is consumed even if
						// no app was found.
						return true;
					}
					catch (Exception ex2)
					{
					}
				}

				// Reached when no external URL was built or opening it threw; a toast reports the
				// URL shown to the user.
				if (UrlUtils.isLocalUrl(uri))
				{
					displayedUrl = UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri));
				}
				else if (alternateUri != null)
				{
					displayedUrl = UrlUtils.getDisplayUrl(alternateUri);

					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, displayedUrl),
						Toast.LENGTH_SHORT)
						.show();

					lastUrl = alternateUrl;

					return true;
				}
				else
				{
					displayedUrl = UrlUtils.getDisplayUrl(uri);
				}

				Toast.makeText(getApplicationContext(),
					getString(R.string.failed_to_open_url, displayedUrl),
					Toast.LENGTH_SHORT)
					.show();

				lastUrl = loadUrl;

				return true;
			}
			else if ("file:///android_asset/webkit/".equals(loadUrl))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(loadUrl))
			{
				// Re-dispatch the last URL that was replaced by a blank page.
				Uri originalUri = Uri.parse(lastUrl);
				boolean isCustomScheme = false;

				// Only the listed schemes go back through handleUrlScheme; any other lastUrl is
				// loaded directly in the view.
				if (originalUri != null)
				{
					String originalScheme = originalUri.getScheme();

					isCustomScheme = "mivorio".equals(originalScheme) ||
						"tel".equals(originalScheme) ||
						"mailto".equals(originalScheme) ||
						"geo".equals(originalScheme) ||
						"market".equals(originalScheme) ||
						"vnd.youtube".equals(originalScheme) ||
						"sms".equals(originalScheme) ||
						"smsto".equals(originalScheme);
				}

				if (isCustomScheme)
				{
					handleUrlScheme(view, originalUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Any other URL is recorded and left for the WebView to load.
			lastUrl = loadUrl;

			return false;
		}

		/**
		 * Records lastUrl, then starts the intent. On any failure it shows the given message,
		 * unless the resource id is 0, and returns false.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int failedToOpenResourceId)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);

				startActivity(intent);

				return true;
			}
			catch (Exception ex)
			{
				if (failedToOpenResourceId != 0)
				{
					Toast.makeText(getApplicationContext(), failedToOpenResourceId, Toast.LENGTH_SHORT)
						.show();
				}

				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clears the loading state, collapses the indicator and flushes cookies when a page
			// finishes.
			pageLoading = false;

			if (refreshMenuItem != null)
			{
				androidx.core.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}

			CookieSyncManager.getInstance().sync();

			// Clearing history here removes the back entries once the blank error page finishes,
			// so onKeyDown's goBack cannot land on it.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// The blank page is not recorded, so currentUrl keeps the failed URL for Retry and
			// refresh.
			if (! url.equals("about:blank"))
			{
				currentUrl = url;
			}

			pageLoading = true;
			showRefreshProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// The older error callback; both variants pass the failing URL to showOfflineDialog.
			showOfflineDialog(view, failingUrl);
		}

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			@SuppressWarnings("unused")
			final int errorCode = error.getErrorCode();

			// Newer variant: it takes the URL from the request, and the error code is read but not
			// used.
			showOfflineDialog(view, request.getUrl().toString());
		}

		@SuppressLint("NewApi")
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// A crashed renderer leaves this WebView unusable, so it is destroyed and the field
			// nulled; later code, such as onKeyDown, checks webView for null. Returning true tells
			// the system the app handled the crash, so the process is not killed.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The API N+ variant; it passes the request's Uri straight to handleUrlScheme.
			return handleUrlScheme(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String loadUrl)
		{
			// A null or empty URL is consumed without loading, and lastUrl takes that value.
			if ((loadUrl != null) && ! loadUrl.equals(""))
			{
				return handleUrlScheme(view, Uri.parse(loadUrl));
			}
			else
			{
				lastUrl = loadUrl;

				return true;
			}
		}
	}
}
