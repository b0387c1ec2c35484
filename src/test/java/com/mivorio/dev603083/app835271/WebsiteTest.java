/*
 * Parameterized Robolectric tests that run each of nine Website screens through the same checks:
 * start page and title, links routed to other apps or screens, a load error with retry, refresh
 * progress, Back through history, and downloads handed to other apps. start builds the named
 * activity, optionally with a page in the NAVIGATION_PAGE extra, and caches the activity, its
 * webView1 and the WebViewClient installed on it. Each test calls start first and then calls that
 * client's callbacks by hand as a WebView would. string looks up resources by name, so each
 * screen's title and start URL come from strings prefixed with its class name.
 */
package com.mivorio.dev603083.app835271;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The nine Website screens, each run through the same jobs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The extra key an intent uses to open a screen at a page path such as "/about.html".
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev603083.app835271.NAVIGATION_PAGE";
    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept from the latest start so that a test can save instance state.
     */
    private ActivityController<? extends Activity> controller;
    private AppCompatActivity activity;
    private WebView webView;
    /**
     * Under Robolectric no page really loads, so the tests call this client's callbacks
     * themselves.
     */
    private WebViewClient client;

    public WebsiteTest(String screen) {
        this.screen = screen;
    }

    /**
     * Each run is labelled with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each id becomes a class name; for example "44" gives "Website621044".
        for (String id : "44 47 48 50 52 54 56 57 58".split(" ")) {
            screens.add(new Object[] {"Website6210" + id});
        }
        return screens;
    }

    private void start(String page) throws Exception {
        // The screen class is resolved in this test's package, so each id must name an activity
        // there.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(app, getClass().getPackage().getName() + "." + screen);
        if (page != null) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = (AppCompatActivity) controller.get();
        // Lets anything the screen posted to the main thread run before the WebView and its client
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    private String string(String name, Object... args) {
        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException, so a missing per-screen string fails the test.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()), args);
    }

    private String startPage() {
        return string(screen + "_webview_content");
    }

    @Test
    public void startsOnItsPageOrTheNavigationPage() throws Exception {
        start(null);
        assertEquals(string(screen + "_activity_title"), activity.getSupportActionBar().getTitle());
        // With no extra, the screen loads index.html from its own asset folder; with "/about.html"
        // that path is appended to the same folder.
        assertEquals("file:///android_asset/" + screen + "/index.html", shadowOf(webView).getLastLoadedUrl());

        start("/about.html");
        assertEquals("file:///android_asset/" + screen + "/about.html", shadowOf(webView).getLastLoadedUrl());

        Bundle state = new Bundle();
        // Saving state after a start with a page must write the view hierarchy entry.
        controller.saveInstanceState(state);
        assertTrue(state.containsKey("android:viewHierarchyState"));

        // Only Website621048 is checked with a path that climbs out of its folder through "..",
        // and it must fall back to its start page.
        if (screen.equals("Website621048")) {
            start("/../Website621044/index.html");
            assertEquals(startPage(), shadowOf(webView).getLastLoadedUrl());
        }
    }

    private Intent follow(String url) {
        // Asserts that the client took over the URL, so the WebView will not load it, then returns
        // the intent the screen started, or null if none.
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void routesLinksToOtherAppsAndScreens() throws Exception {
        start(null);
        // tel: links become ACTION_DIAL, and the * and # in the number must survive unchanged in
        // the scheme-specific part.
        Intent dial = follow("tel:+1555*0100#2");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+1555*0100#2", dial.getData().getSchemeSpecificPart());
        assertEquals(Intent.ACTION_VIEW, follow("mailto:someone@example.com").getAction());
        assertEquals(Intent.ACTION_SENDTO, follow("sms:5550100").getAction());

        Intent internal = follow("mivorio://Website621047/about.html");
        assertEquals(getClass().getPackage().getName() + ".Website621047", internal.getComponent().getClassName());
        assertEquals("/about.html", internal.getStringExtra(NAVIGATION_PAGE));

        // A link to an unknown screen is still consumed, and the failed_to_open_url toast shows
        // the URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen"));
        assertEquals(string("failed_to_open_url", "mivorio://NoSuchScreen"), ShadowToast.getTextOfLatestToast());

        // checkActivities(true) makes startActivity throw when no activity matches, which is how
        // the geo link reaches the no-app toast; the setting stays on for the rest of this test.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=harbour"));
        assertEquals(string("no_app_found_to_open_map_location"), ShadowToast.getTextOfLatestToast());

        // Plain http links are not taken over, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/page.html"));
    }

    @Test
    public void loadErrorOffersRetry() throws Exception {
        start(null);
        // Started, then failed, as a real WebView would report them. The error blanks the page
        // with about:blank and shows a dialog whose positive button reloads the start page.
        client.onPageStarted(webView, startPage(), null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", startPage());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets any work posted by the button run before the loaded URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(startPage(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshShowsProgressAndReloads() throws Exception {
        start(null);
        // The refresh item's action view is expanded while a page loads and collapsed when it
        // finishes.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        client.onPageStarted(webView, startPage(), null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, startPage());
        assertFalse(refresh.isActionViewExpanded());

        // Loading about:blank first shows that refresh loads the start page, not merely the
        // current URL again.
        webView.loadUrl("about:blank");
        activity.onOptionsItemSelected(refresh);
        assertEquals(startPage(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughHistoryAndDownloadsGoToOtherApps() throws Exception {
        start(null);
        // With history present, Back must call goBack exactly once and report the key as handled.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        String url = "http://example.com/file.mp3";
        // Arguments are the URL, user agent, content disposition, MIME type and length; the first
        // intent carries both the URL and the type.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
        Intent typed = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, typed.getAction());
        assertEquals(url, typed.getDataString());
        assertEquals("audio/mpeg", typed.getType());

        // A browser takes the link but no app the file's type.
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
        // With checkActivities on and only an http browser registered, the typed intent matches
        // nothing, so the screen falls back to the same URL with no type.
        shadowOf(app).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
        Intent plain = shadowOf(app).getNextStartedActivity();
        assertEquals(url, plain.getDataString());
        assertEquals(null, plain.getType());

        // After the renderer died there is no WebView, and Back leaves the screen.
        client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            // true reports that the renderer crashed, rather than being killed by the system to
            // reclaim memory.
            public boolean didCrash() {
                return true;
            }

            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
