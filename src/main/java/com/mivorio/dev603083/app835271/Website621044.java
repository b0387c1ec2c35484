/*
 * An activity hosts a WebView and picks its first page in this order: a bundled asset page named
 * by an intent extra, a saved WebView state, or a URL from a string resource. An inner
 * WebViewClient sends every link through handleUri. That method hands internal, phone, SMS, mail,
 * map, store and video-scheme links to other apps through intents and lets the remaining links
 * load in the view. Its lastUrl field remembers the last routed link so that an about:blank
 * navigation can replay it. Page start and finish callbacks set the shared loading flag and expand
 * or collapse the refresh item's action view. An inner WebChromeClient grows database quotas and
 * parks geolocation prompts in geoCallback and geoOrigin until onRequestPermissionsResult answers
 * them.
 */
package com.mivorio.dev603083.app835271;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Website621044 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult reports a grant only when every returned result is granted.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	/**
	 * The value -1 means the theme index has not been resolved yet, so onCreate resolves it once.
	 */
	int activityIndex = -1;
	private int lastId = -1;
	WebView webView;
	/**
	 * URL of the last page that started, other than about:blank. Refresh, error matching and the
	 * Retry button all read it.
	 */
	private String currentUrl;
	/**
	 * When true, SMS links skip their own branch in handleUri, and non-local links are sent to
	 * another app instead of loading here.
	 */
	private boolean openExternally = false;
	/**
	 * True between onResume and onPause. The load-error dialog is only shown while it is set.
	 */
	private boolean resumed;
	/**
	 * Set when a page starts and cleared when it finishes. onCreateOptionsMenu checks it because
	 * the menu can be built after a load has already begun.
	 */
	private boolean loading = false;
	MenuItem refreshItem;
	/**
	 * While this is false, the WebView geolocation setting stays off and every geolocation prompt
	 * is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Pending geolocation answer and the origin it belongs to. Both are cleared after
	 * onRequestPermissionsResult invokes the callback.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (activityIndex == -1) {
			activityIndex = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Website621044_activity_title);

		// The sync manager instance must exist before onPageFinished, onPause and onResume call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new MivorioWebChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new MivorioWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on API 21 and above, where these
		// calls are available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives zoom support, overview mode and the wide viewport. On-screen zoom
		// buttons stay hidden while pinch zoom works.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that views its URL and MIME type. If no such app
		// exists, IntentHelper.openUrl is tried with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.parse(url);
				intent.setDataAndType(data, mimetype);
				try {
					Website621044.this.startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String navPage = "";
		final Intent intent = getIntent();
		if (intent != null) {
			navPage = intent
					.getStringExtra("com.mivorio.dev603083.app835271.NAVIGATION_PAGE");
		}
		if (navPage != null && !navPage.equals("")) {
			final String navUrl = "file:///android_asset/Website621044".concat(navPage);
			webView.loadUrl(navUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website621044_webview_content));
		}

		// onDelayedAdLoad repeats this same call for the same layout and placement.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// The item is kept so the page callbacks and refreshMenuIcon can expand and collapse its
		// action view as loads start and finish.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading) {
			refreshMenuIcon();
		}

		return super.onCreateOptionsMenu(menu);
	}

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void invokeNoArgWebViewMethod(final String methodName) {
		// onPause and onResume pass "onPause" and "onResume" here. If the lookup fails, the
		// WebView is left as it was.
		if (webView != null) {
			try {
				final Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (final NoSuchMethodException e) {
			} catch (final IllegalAccessException e) {
			} catch (final InvocationTargetException e) {
			}
		}
	}

	final class MivorioWebViewClient extends WebViewClient {
		/**
		 * Last URL routed by handleUri or one of the intent helpers. The about:blank branch reads
		 * it to decide what to reopen.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Collapsing the action view ends the loading indicator that refreshMenuIcon expanded,
			// and sync() writes cookies from this load to storage.
			loading = false;
			if (refreshItem != null) {
				androidx.core.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();

			// showLoadErrorDialog loads about:blank. Clearing history once it finishes stops Back
			// from stepping through pages behind the blank page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// currentUrl keeps the page that failed rather than the blank replacement, so Refresh
			// and Retry go back to that page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			refreshMenuIcon();
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			// Older error callback. The request-based overload below ends in the same dialog path.
			showLoadErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showLoadErrorDialog(webView, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			// After the renderer process dies, the view is destroyed and the field set to null.
			// Returning true reports the crash as handled, and later code checks webView for null
			// before using it.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showLoadErrorDialog(final WebView view, final String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				// If the activity is not in the foreground, the page is still blanked but no
				// dialog is shown.
				if (resumed && !isFinishing()) {
					final androidx.appcompat.app.AlertDialog.Builder errorDialog = new androidx.appcompat.app.AlertDialog.Builder(
							Website621044.this);
					errorDialog.setTitle("No Internet connection");
					errorDialog
							.setMessage("Please check your connection and try again.");
					errorDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									// Retry reloads currentUrl, which the about:blank load did not
									// overwrite.
									if (currentUrl != null) {
										view.loadUrl(currentUrl);
									}
								}
							});
					errorDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					errorDialog.create().show();
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
			// Request-based overload for API 24 and above. It routes through the same handleUri as
			// the string overload.
			Uri uri = request.getUrl();

			return handleUri(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is consumed without loading, and lastUrl records it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);

			return handleUri(view, uri);
		}

		/**
		 * Returns true when the link was consumed and false to let the WebView load it. Branch
		 * order matters: internal URLs come first, then fixed schemes, then openExternally, then
		 * the webkit asset and about:blank cases.
		 */
		private boolean handleUri(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();

			String urlString = uri.toString();
			if (UrlUtils.isInternalUrl(uri)) {
				if (!IntentHelper.openInternalUrl(Website621044.this,
						uri)) {
					final String formattedUrl = UrlUtils.getDisplayUrl(uri);
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url,
									formattedUrl), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				final Uri dialUri = IntentFactory.buildUri(
						UrlUtils.toDialUri(uri), 5432);
				// Phone links open the dialer with ACTION_DIAL, so the user still places the call.
				startIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				final Uri smsUri = IntentFactory.buildUri(uri, 5432);
				startIntentWithFallback(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				final Uri mailUri = IntentFactory.buildUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);

				return true;
			} else if ("geo".equals(scheme)) {
				final Uri geoUri = IntentFactory.buildUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				final Uri marketUri = IntentFactory.buildUri(uri, 5432);
				startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				final Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
				startIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				// Links that should not stay in the WebView are handed to another app.
				Uri externalUri = null;
				try {
					// Local URLs still load in this WebView even when links are meant to open
					// externally.
					if (UrlUtils.isLocalUrl(uri)) {
						lastUrl = urlString;
						return false;
					}

					externalUri = IntentFactory.toExternalUri(uri);
					urlString = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(),
								urlString);
					} catch (final ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlString;
					return true;
				} catch (final Exception ex) {

					// The toast shows the converted external URI when conversion succeeded before
					// the failure, and the original URI otherwise.
					final String formattedUrl;
					if (UrlUtils.isLocalUrl(uri)) {
						formattedUrl = UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri));
					} else if (externalUri != null) {
						formattedUrl = UrlUtils.getDisplayUrl(externalUri);
					} else {
						formattedUrl = UrlUtils.getDisplayUrl(uri);
					}

					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url,
									formattedUrl), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				final Uri lastUri = Uri.parse(lastUrl);

				boolean handleUri = false;
				if (lastUri != null) {
					final String lastUrlScheme = lastUri.getScheme();
					handleUri = "mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme)
						|| "geo".equals(lastUrlScheme)
						|| "market".equals(lastUrlScheme)
						|| "vnd.youtube".equals(lastUrlScheme)
						|| "sms".equals(lastUrlScheme)
						|| "smsto".equals(lastUrlScheme);
				}

				if (handleUri) {
					handleUri(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Ordinary links load in place, and lastUrl records them for a later about:blank
				// replay.
				lastUrl = urlString;
				return false;
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
			return super.shouldInterceptRequest(webView, url);
		}

		/**
		 * The URI is written to lastUrl before the attempt, so a failed launch is still recorded.
		 * Any exception from building or starting the intent shows the generic toast and returns
		 * false.
		 */
		private boolean startIntentWithFallback(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
			try {
				final Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (final Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * An errorResourceId of 0 suppresses the toast. handleUri ignores the return value and
		 * reports the link as consumed either way.
		 */
		private boolean startIntentWithFallback(final String action, final Uri uri, final int errorResourceId) {
			lastUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (final Exception e) {
				if (errorResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorResourceId,
							Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}
	}

	final class MivorioWebChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
											final long currentQuota, final long estimatedSize, final long totalUsedQuota,
											final WebStorage.QuotaUpdater quotaUpdater) {

			// The new quota ignores currentQuota and is twice the estimate, so a 5 MB estimate
			// yields a 10 MB quota.
			final long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website621044.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Website621044.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// we already have permission, grant the request
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are stored so the dialog or the permission result
					// can answer later. A second prompt before then replaces the first.
					geoCallback = callback;
					geoOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							Website621044.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(
							Website621044.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// no rationale needed, trigger a permission prompt
						ActivityCompat.requestPermissions(Website621044.this,
								locationPermissions, 1);
					} else {
						final String permissionRequest = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int buttonIndex) {
								// OK requests the permissions, and the result arrives in
								// onRequestPermissionsResult. Cancel denies the prompt at once.
								switch (buttonIndex) {
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website621044.this,
												locationPermissions, 1);
										break;
								}
							}
						};

						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								// Dismissing the dialog without a button also denies, so the page
								// is never left waiting for an answer.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						// the user has denied geolocation in the past, prompt for permissions again
						final androidx.appcompat.app.AlertDialog.Builder permissionsDialog = new androidx.appcompat.app.AlertDialog.Builder(Website621044.this).setMessage(permissionRequest)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener);

						permissionsDialog.create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back moves through WebView history first and leaves the activity only when there is
		// nothing to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Refresh loads currentUrl instead of reloading, so after an error it returns to the
		// failing page rather than the about:blank placeholder.
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * An expanded action view stands for a load in progress. onPageFinished collapses it.
	 */
	protected final void refreshMenuIcon() {
		if (refreshItem != null) {
			androidx.core.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView and stops cookie syncing while the activity is in the background.
		// onResume undoes both.
		invokeNoArgWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Without a pending callback and origin, the result goes to the superclass.
				if (geoCallback != null && geoOrigin != null) {
					boolean granted = false;
					// An empty result array, as when the request is interrupted, counts as a
					// denial.
					if (grantResults.length > 0) {
						// every requested permission has to be granted
						granted = true;
						for (final int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}

					// The third argument false means the decision is not retained for later
					// prompts from this origin.
					geoCallback.invoke(geoOrigin, granted, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resumes the WebView and cookie syncing that onPause suspended, and re-enables the error
		// dialog.
		invokeNoArgWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved state is restored in onCreate only when no navigation extra is present.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website621044_activity_title);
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
		// The check is delegated to the shared static helper, with "material" passed as the style
		// name.
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
