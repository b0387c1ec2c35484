/*
 * Hosts a WebView that shows bundled or configured web content with a toolbar, a refresh menu
 * item, an ad slot and a bridge for location permissions. onCreate configures the view and picks
 * the start page. The intent's page under the asset folder comes first, then saved WebView state,
 * then the URL from a string resource. WebViewClientImpl sends every navigation through
 * handleUrlLoading, which either hands the URI to another app or lets the WebView load it, and
 * remembers it in lastUrl so a later about:blank can replay it. onPageStarted and onPageFinished
 * keep currentUrl and pageLoading, which drive the refresh item and the connection-error dialog. A
 * geolocation prompt is parked in geolocationCallback and geolocationOrigin until
 * onRequestPermissionsResult, with request code 1, answers it.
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
import java.net.URI;
import java.net.URISyntaxException;

public class Website621048 extends MivorioActivity {

	/**
	 * Both location permissions are requested together under request code 1, and a prompt is only
	 * granted without asking when both are already held.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static helper shared by every instance, used here only to answer isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Can become null after onRenderProcessGone destroys the view, which is why the save,
	 * back-key, refresh and reflection paths check it first.
	 */
	WebView webView;
	/**
	 * Set in onCreateOptionsMenu and null until the menu is inflated, so startRefreshAnimation and
	 * onPageFinished check it first.
	 */
	MenuItem refreshMenuItem;
	
	/**
	 * Last non-blank URL whose load started. Refresh reloads it, and showConnectionError only
	 * reacts to errors on this URL.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; showConnectionError only shows its dialog while this is
	 * true.
	 */
	private boolean resumed;

    /**
     * -1 means not resolved yet; onCreate replaces it once with the ThemeResolver result.
     */
    int activityIndex = -1;

    private int pendingStatus = -1;
	/**
	 * When true, handleUrlLoading sends non-local links to a browser, and sms or smsto links skip
	 * their own branch and go the same way.
	 */
	private boolean openExternalLinks;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu inflated during a load can
	 * start its animation at once.
	 */
	private boolean pageLoading;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
	 * every origin is denied.
	 */
	private boolean geolocationEnabled;
	/**
	 * One flag drives pinch zoom, overview mode and wide viewport in onCreate.
	 */
	private boolean zoomEnabled = true;

    /**
     * Pending WebView geolocation request kept while the system permission dialog is up, together
     * with geolocationOrigin below.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or
	 * any failed invocation is ignored, and nothing happens while webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Ignore
			} catch (IllegalAccessException e) {
				// Ignore
			} catch (InvocationTargetException e) {
				// Ignore
			}
		}
	}

	/**
	 * Expands the refresh item's action view while a page loads, and onPageFinished collapses it
	 * again; before the menu exists this does nothing.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			androidx.core.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Returns true only when the path of url, after "." and ".." segments are resolved, still
	 * starts with the path of baseUrl. For example, base plus "/a.html" passes, while base plus
	 * "/../x" normalizes to "/android_asset/x" and fails. Null paths and URI syntax errors, such
	 * as a page name containing a space, return false.
	 */
	private static boolean isWithinBase(String baseUrl, String url) {
		try {
			String path = new URI(url).getPath();
			String basePath = new URI(baseUrl).getPath();
			if (path == null || basePath == null) {
				return false;
			}
			// The URI is rebuilt from the path alone so normalize collapses dot segments on the
			// bare path.
			String normalized = new URI(null, null, path, null).normalize().getPath();
			return normalized != null && normalized.startsWith(basePath);
		} catch (URISyntaxException e) {
			return false;
		}
	}


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website621048_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The -1 sentinel makes sure the theme index is resolved only once per instance.
        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Website621048_activity_title);
		
		// The sync manager must exist before onResume, onPause and onPageFinished call getInstance
		// on it, so it is created before anything else touches cookies.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new WebChromeClientImpl());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebViewClientImpl());
		// JavaScript, window opening, DOM storage and databases are enabled so pages can run
		// scripts and keep local data, and databases go under the app's own data directory.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, HTTP content on HTTPS pages is allowed in compatibility mode and
		// third-party cookies are accepted for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// The on-screen zoom buttons stay hidden even when zoomEnabled turns pinch zoom on.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app as a VIEW intent with the served MIME type, and
		// IntentHelper.openUrl is the fallback when no app claims that type.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Stays null-safe because getStringExtra may return null, and the check below tests for
		// both null and empty.
		String startingPage = "";
		Intent initialIntent = getIntent();
		if (initialIntent != null) {
			startingPage = initialIntent.getStringExtra("com.mivorio.dev603083.app835271.NAVIGATION_PAGE");
		}
		
		String filename = "file:///android_asset/Website621048";
		
		if (startingPage != null && !startingPage.equals("") && isWithinBase(filename, filename + startingPage)) {
			filename = filename + startingPage;
			webView.loadUrl(filename);
		} else
		
		if (savedInstanceState != null) {
			// The intent page is checked first, so a recreated activity whose intent still carries
			// a valid page reloads that page instead of restoring its history.
			webView.restoreState(savedInstanceState);
		} else {	
			webView.loadUrl(getString(R.string.Website621048_webview_content));
		}
	
		// Advertisement
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Fills the content ad slot; onDelayedAdLoad repeats the same request for the same layout
		// and placement.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Same layout and placement as in onCreate.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state is stored in outState beside the activity's own.
		if (webView != null) {
			webView.saveState(outState);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first. Only when there is nothing left to go back to does
		// the base activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}
	
	@Override
	public void onPause() {
        super.onPause();
		// The WebView is paused through reflection and cookie syncing stops while the activity is
		// hidden; onResume undoes both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Captured here so page callbacks can animate the item, and if a load is already running
		// the animation starts at once.
		refreshMenuItem = (MenuItem) menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// currentUrl is used instead of reload() because after a connection error the view
				// shows about:blank while currentUrl still holds the failed page. reload() is used
				// only when no page has started yet.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation request is handled here; every other
        // result goes to the base class.
        if (requestCode != 1 || geolocationCallback == null || geolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Granted only if there are results and all of them are granted
            boolean granted = grantResults.length > 0;
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The WebView is answered without retaining the decision, and both pending fields are
            // cleared so a later result cannot reach this callback again.
            geolocationCallback.invoke(geolocationOrigin, granted, false);
            geolocationCallback = null;
            geolocationOrigin = null;
        }
    }

     final class WebChromeClientImpl extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
		    if (geolocationEnabled) {
                // When both permissions are already held the origin is allowed at once. Otherwise
                // the request is parked and the system is asked, directly or after a rationale
                // dialog when the system says a rationale should be shown for either permission.
                if (androidx.core.content.ContextCompat.checkSelfPermission(Website621048.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && androidx.core.content.ContextCompat.checkSelfPermission(Website621048.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request so onRequestPermissionsResult and the dialog
                    // listeners answer this same origin.
                    geolocationCallback = callback;
                    geolocationOrigin = origin;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website621048.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Website621048.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website621048.this, locationPermissions, 1);
                    } else {
                        String dlgText = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website621048.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, like dismissing the dialog below, denies the
                                        // origin without asking the system.
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };
                        new androidx.appcompat.app.AlertDialog.Builder(Website621048.this)
                                .setMessage(dlgText).setPositiveButton(android.R.string.ok, dlgListener)
                                .setNegativeButton(android.R.string.cancel, dlgListener).setOnCancelListener(onCancelListener).create().show();
                    }
                }
            } else {
                // With geolocation off, every origin is denied and the decision is not retained.
                callback.invoke(origin, false, false);
            }
        }

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time a database outgrows its quota, the new quota becomes twice the estimate;
			// an estimate of 5 MB yields 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

    /**
     * Routes navigations, reports main-page load errors and tracks page start and finish for the
     * activity.
     */
    final class WebViewClientImpl extends WebViewClient {

        /**
         * Last URL that was handed off or let through, which the about:blank branch replays or
         * reloads.
         */
        String lastUrl = "";

        /**
         * Records the URI before launching so a following about:blank can replay it. Any failure
         * shows errorResid, unless it is 0, and returns false, while handleUrlLoading returns true
         * either way so the WebView never loads these URIs itself.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorResid) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // An error occurred trying to open the link
                if (errorResid != 0) {
                    Toast.makeText(Website621048.this.getApplicationContext(), errorResid, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern, but the intent comes from IntentHelper.createIntent with the scheme, and a
         * failure always shows the generic no-app message.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // An error occurred trying to open the link
                Toast.makeText(Website621048.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is handled outside the WebView and false to let the
         * WebView load it. The checks run in order: internal URLs, tel, sms (only when not in
         * external mode), mailto, geo, market and vnd.youtube, then external mode, the webkit
         * asset folder, about:blank, and finally plain loading.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            boolean urlExternal = openExternalLinks;
            String uriScheme = uri.getScheme();
            String url = uri.toString();

            if (UrlUtils.isInternalUrl(uri)) {
                // Mivorio Internal URL
                if (!IntentHelper.openInternalUrl(Website621048.this, uri)) {
                    Toast.makeText(Website621048.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(uriScheme)) {
                // Dialer URL
                // The numeric argument is passed through to IntentFactory unchanged.
                launchActionIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!urlExternal && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
                // SMS scheme
                launchUriIntent(IntentFactory.buildUri(uri, 5432), uriScheme);
                return true;
            } else if ("mailto".equals(uriScheme)) {
                // Mailto scheme
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(uriScheme)) {
                // Geolocation scheme
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(uriScheme)) {
                // Market scheme
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(uriScheme)) {
                // YouTube scheme
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (urlExternal) {
                // Open in the system browser
                Uri browserUri = null;
                String browserUrl = null;
                try {
                    // Local URLs stay in the WebView even in external mode. Anything else is
                    // converted by IntentFactory.toExternalUri and opened in a browser, with a
                    // toast when no browser exists.
                    if (UrlUtils.isLocalUrl(uri)) {
                        // Load this URL inside the WebView
                        lastUrl = url;
                        return false;
                    } else {
                        browserUri = IntentFactory.toExternalUri(uri);
                        browserUrl = browserUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), browserUrl);
                        } catch (ActivityNotFoundException e) {
                            // No browser available
                            Toast.makeText(Website621048.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = browserUrl;
                        return true;
                    }
                } catch (Exception e) {
                    // An error occurred trying to open the link
                    if (UrlUtils.isLocalUrl(uri)) {
                        // Any other exception lands here, and the toast shows the formatted
                        // original, the converted URL or the original display URL, depending on
                        // how far conversion got. The navigation is consumed in every case.
                        Toast.makeText(Website621048.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (browserUri != null) {
                            Toast.makeText(Website621048.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = browserUrl;
                            return true;
                        } else {
                            Toast.makeText(Website621048.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        }
                    }
                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // The webkit asset folder URL loads in the WebView as is and is not recorded in
                // lastUrl.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Blank page: load the last url normally IF it was NOT an internal or special url
                Uri lastUri = Uri.parse(lastUrl);
                boolean internalUrl = false;
                if (lastUri != null) {
                    String scheme = lastUri.getScheme();
                    // For example, after a tel link lastUrl holds that tel URI, so the blank
                    // navigation dials again through handleUrlLoading. After an https page, that
                    // page is reloaded instead. The recursive call receives a special-scheme URI,
                    // so it never reaches this branch again.
                    internalUrl = (
                            ("mivorio".equals(scheme) ||
                                    "tel".equals(scheme) ||
                                    "mailto".equals(scheme) ||
                                    "geo".equals(scheme) ||
                                    "market".equals(scheme) ||
                                    "vnd.youtube".equals(scheme) ||
                                    "sms".equals(scheme) ||
                                    "smsto".equals(scheme)));
                }
                if (internalUrl) {
                    // Handle the last internal or special url again
                    handleUrlLoading(view, lastUri);
                } else {
                    // Just go back
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Ordinary URLs load in the WebView and become lastUrl.
                lastUrl = url;
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed and recorded as lastUrl.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrlLoading(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Request-based form for newer platforms; it takes the URI from the request and routes it
         * the same way as the string form.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri requestUri = request.getUrl();
            return handleUrlLoading(view, requestUri);
        }

        /**
         * Only errors on currentUrl count, and errors for any other URL are ignored. The page is
         * swapped for about:blank, which onPageStarted does not record, so currentUrl still holds
         * the failed URL for Retry and the refresh item. The dialog appears only while the
         * activity is resumed and not finishing.
         */
        private void showConnectionError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
		        if (resumed && !isFinishing()) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Website621048.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // Same handling as the older callback, using the request URL as the failing URL.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app alive after the renderer dies, but the view is
            // unusable, so it is destroyed and the field nulled. Other code paths check webView
            // for null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Requests pass through to the default behaviour unchanged.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                androidx.core.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank error page keeps Back from landing on it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only track the URL to refresh if it is not a blank page
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // Set before the animation starts so a menu inflated later during this load also
            // animates.
            pageLoading = true;
            startRefreshAnimation();
        }
    }
}
