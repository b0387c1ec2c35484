/*
 * Shows one WebView page, loaded from a bundled asset named by an intent extra, from restored
 * state, or from a configured URL string. The inner WebViewClient decides for each navigation
 * whether the WebView loads the URL or an outside app handles it. It records each handled URL in
 * lastUrl so that a later about:blank navigation can replay it. The page callbacks share
 * pageLoading, currentUrl and refreshItem with the options menu, which keeps the refresh item's
 * action view expanded while a page loads. Geolocation prompts wait in pendingGeoCallback and
 * pendingGeoOrigin until the permission result for request code 1 arrives.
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
import android.view.KeyEvent;
import android.view.Menu;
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

public class Website621052 extends MivorioActivity
{
	/**
	 * Shared by every instance; only isParentReachable reads it.
	 */
	private final static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	WebView webView;
	MenuItem refreshItem;

	private boolean pageResumed;
	private String currentUrl;
	private int savedIndex = -1;
	/**
	 * Private and never assigned in this class, so it stays false: handleUrl takes the sms branch
	 * and skips the branch that opens URLs outside the app.
	 */
	private boolean useIntentForUrls = false;
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * origin that asks.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * -1 means not yet resolved; onCreate fills it once from ThemeResolver.
	 */
	int activityIndex = -1;

	/**
	 * Holds the WebView's geolocation callback and origin between the prompt and the permission
	 * result; both are set together and cleared together.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private final static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a waiting callback is handled here; every other result goes to
		// the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean hasPermission = true;

			// An empty result array, as when the request is interrupted, counts as a denial, and
			// one non-granted entry denies all: {GRANTED, DENIED} gives false.
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						hasPermission = false;
						break;
					}
				}
			} else {
				hasPermission = false;
			}

			// The last argument false asks WebView not to remember the decision, so the origin is
			// asked again next time.
			pendingGeoCallback.invoke(pendingGeoOrigin, hasPermission, false);
			// Clearing both fields makes a later code-1 result skip the delivery branch, so the
			// callback is not invoked twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method or a
	 * call that throws is ignored so the lifecycle method goes on. Nothing happens once webView is
	 * null after a renderer crash.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// ignore
			} catch (IllegalAccessException e) {
				// ignore
			} catch (InvocationTargetException e) {
				// ignore
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (activityIndex == -1)
			activityIndex = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Website621052_activity_title);

		// The cookie sync manager must exist before onPause and onResume call getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, secure pages may load some insecure content, and the WebView accepts
		// third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// With zoomEnabled true, pinch zoom works while the on-screen zoom buttons stay hidden,
		// and pages start zoomed out to fit the wide viewport.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Each download goes to an outside app as a VIEW intent with the URL and MIME type; if no
		// app takes it, the bare URL is handed to IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent dloadIntent = new Intent(Intent.ACTION_VIEW);
				dloadIntent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(dloadIntent);
				} catch (ActivityNotFoundException exception) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageUrl = getString(R.string.Website621052_webview_content);
		String initialPage = "";
		Intent i = getIntent();
		if (i != null) {
			// getStringExtra can return null; the check below treats null like an empty string.
			initialPage = i.getStringExtra("com.mivorio.dev603083.app835271.NAVIGATION_PAGE");
		}
		if (initialPage != null && !initialPage.equals("")) {
			pageUrl = "file:///android_asset/Website621052" + initialPage;
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
			// Leaving pageUrl null skips loadUrl, which would otherwise replace the page just
			// restored with its history.
			pageUrl = null;
		}
		if (pageUrl != null)
			webView.loadUrl(pageUrl);

		// onDelayedAdLoad makes the same call into the same layout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * refreshItem is null until the options menu exists; onPageFinished collapses the item again.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null)
			androidx.core.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A load can start before the menu is built, so the loading state is applied here as well.
		if (pageLoading)
			updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// Reloading currentUrl, not calling reload(), matters after an error: the
					// WebView then shows about:blank, but currentUrl still holds the page that
					// failed.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// handleLoadError shows its dialog only while this flag is true.
		pageResumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		pageResumed = true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website621052_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state is written beside the activity's own; onCreate reads it back through
		// restoreState.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	final class PageWebViewClient extends WebViewClient {
		/**
		 * The last URL handed to the WebView or to an outside app; an about:blank navigation reads
		 * it to decide what to reopen. It starts as an empty string.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the loading state collapses the refresh item and saves cookies. When
			// about:blank finishes, the whole back history is cleared, so onKeyDown then finds
			// canGoBack false.
			pageLoading = false;
			if (refreshItem != null)
				androidx.core.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that, after an error, currentUrl still points at the page
			// that failed.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The old and the API 24 error callbacks both end in handleLoadError with the failing
			// URL as a string.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * The WebView is destroyed and the field set to null; every other use of webView in this
		 * class checks for null. Returning true tells the system the app has handled the renderer
		 * loss.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// The WebView renderer for this app has crashed.
			if (webView != null) {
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

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, so the WebView loads nothing, and it is recorded in
			// lastUrl.
			if (url != null && !url.equals(""))
				return handleUrl(view, Uri.parse(url));
			else {
				lastUrl = url;
				return true;
			}
		}
		private void handleLoadError(WebView view, String url) {
			// Only a failure of the main page, the one matching currentUrl, acts; errors for other
			// URLs are ignored. The page is replaced by about:blank, and the dialog is shown only
			// while the activity is resumed and not finishing. Retry loads currentUrl again.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");

				if (pageResumed && !isFinishing()) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Website621052.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					androidx.appcompat.app.AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
		private boolean handleUrl(WebView view, Uri uri) {
			return handleUrl(view, uri, uri.getScheme(), uri.toString());
		}

		/**
		 * Returns true when the WebView must not load the URL and false when it loads it. Checks
		 * run in this order: internal links, tel, sms or smsto, mailto, geo, market, vnd.youtube,
		 * the outside-browser branch, the webkit asset URL, about:blank, and everything else. For
		 * example "mailto:x" starts a VIEW intent and returns true, while an https URL falls to
		 * the last branch and returns false.
		 */
		private boolean handleUrl(WebView view, Uri uri, String scheme, String urlString) {
			if (UrlUtils.isInternalUrl(uri))
			{
				if(!IntentHelper.openInternalUrl(Website621052.this, uri))
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!useIntentForUrls && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (useIntentForUrls)
			{
				// Local URLs stay in the WebView. Any other URL is converted with toExternalUri
				// and opened outside. An exception thrown during that work falls through to the
				// toasts below, where a non-null webUrl shows the conversion had already worked.
				Uri webUrl = null;
				String webUrlString = null;
				try
				{
					if (UrlUtils.isLocalUrl(uri))
					{
						lastUrl = urlString;
						return false;
					}
					webUrl = IntentFactory.toExternalUri(uri);
					webUrlString = webUrl.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), webUrlString);
					}
					catch (ActivityNotFoundException ex)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = webUrlString;
					return true;
				}
				catch (Exception ex)
				{
				}
				if (UrlUtils.isLocalUrl(uri))
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))),
							Toast.LENGTH_SHORT).show();
				}
				else if (webUrl != null)
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(webUrl)),
							Toast.LENGTH_SHORT).show();
					lastUrl = webUrlString;
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlString;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(urlString))
			{
				// This exact asset URL is always left to the WebView.
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString))
			{
				// If lastUrl used a scheme that is handed to other apps, or "mivorio", handleUrl
				// runs on it again and its intent is launched a second time. For example "tel:123"
				// reopens the dialer. Any other lastUrl is reloaded. Either way the blank page
				// itself is not loaded.
				Uri prevUri = Uri.parse(lastUrl);
				boolean wasBlockedUri = false;

				if (prevUri != null)
				{
					String previousUriScheme = prevUri.getScheme();
					if ("mivorio".equals(previousUriScheme) ||
							"tel".equals(previousUriScheme) ||
							"mailto".equals(previousUriScheme) ||
							"geo".equals(previousUriScheme) ||
							"market".equals(previousUriScheme) ||
							"vnd.youtube".equals(previousUriScheme) ||
							"sms".equals(previousUriScheme) ||
							"smsto".equals(previousUriScheme))
					{
						wasBlockedUri = true;
					}
				}

				// Either reopen the blocked URI or reload the previous page
				if (wasBlockedUri)
				{
					handleUrl(view, prevUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}

				return true;
			}
			else
			{
				// Every URL not matched above is loaded by the WebView and remembered.
				lastUrl = urlString;
				return false;
			}
		}

		private boolean launchExternalIntent(Uri uri, String scheme)
		{
			Intent newIntent = null;
			// lastUrl is set before the launch, so it is recorded even if the launch fails. Any
			// exception shows a toast and returns false; handleUrl ignores the return value.
			lastUrl = uri.toString();
			try
			{
				newIntent = IntentHelper.createIntent(uri, scheme);
				startActivity(newIntent);
				return true;
			}
			catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean launchIntent(String action, Uri uri, int errorResId)
		{
			Intent newIntent = null;
			// lastUrl is set first here too; an errorResId of 0 fails without a toast.
			lastUrl = uri.toString();
			try
			{
				newIntent = new Intent(action, uri);
				startActivity(newIntent);
				return true;
			}
			catch (Exception ex)
			{
				if (errorResId != 0)
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Asks for twice the estimated size; an estimate of 5 MB requests a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// If both fine and coarse location are granted, the origin is allowed at once.
			// Otherwise the callback waits in the fields, and hasPermission stays false so the
			// callback is not invoked here. The runtime request then goes out directly, or after a
			// rationale dialog whose OK button sends it and whose Cancel button or dismissal
			// denies the origin.
			if (geolocationEnabled) {
				boolean hasPermission = true;
				final String PERMISSION_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
				final String PERMISSION_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
				if (!(ContextCompat.checkSelfPermission(Website621052.this, PERMISSION_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Website621052.this, PERMISSION_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					hasPermission = false;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website621052.this, PERMISSION_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website621052.this, PERMISSION_COARSE_LOCATION)) {
						final String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website621052.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Website621052.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener);
						androidx.appcompat.app.AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						ActivityCompat.requestPermissions(Website621052.this, locationPermissions, 1);
					}
				}
				if (hasPermission) {
					callback.invoke(origin, true, false);
				}
			} else {
				// With geolocation turned off, every prompt is denied without asking the user.
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is left to the shared helper, called with "material".
		return helper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
