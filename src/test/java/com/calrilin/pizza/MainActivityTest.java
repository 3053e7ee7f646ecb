/*
 * Drives MainActivity under Robolectric and checks what it does: which URLs its two web views
 * load, how the main view's WebViewClient routes links and switches the progress, back and menu
 * controls, how the navigation drawer opens and locks, and how the "OmniJSI" JavaScript bridge
 * changes the title, city spinner and cafe list. setUp builds a fresh activity for every test. The
 * helpers read state through shadows and advance the main looper so that posted work runs before
 * any assertion. Network state is faked on the shadowed ConnectivityManager, and the activity
 * reacts to it only after the connectivity broadcast is sent by hand.
 */
package com.calrilin.pizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebViewClient;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Local asset that the main view is sent to whenever no active network is reported.
     */
    private static final String DISCONNECT = "file:///android_asset/disconnect.html";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Network info present right after setup, kept so a test can go offline and then restore the
     * same connection.
     */
    private NetworkInfo online;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the pages are already loaded and the receivers
        // registered when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        online = connectivity().getActiveNetworkInfo();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Changing the shadow alone does not notify the activity; the broadcast runs its receiver, and
     * idling lets any posted work finish. Passing null simulates having no network.
     */
    private void setNetwork(NetworkInfo info) {
        shadowOf(connectivity()).setActiveNetworkInfo(info);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * Advances the main looper clock by 100 ms, which runs queued messages and any delayed work
     * due within that window.
     */
    private void idle() {
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private ShadowWebView main() {
        return shadowOf(activity.mWebView);
    }

    /**
     * Returns null if nothing was registered under that name; the cast ties these tests to the
     * activity's nested bridge class.
     */
    private MainActivity.appJSInterface bridge() {
        return (MainActivity.appJSInterface) main().getJavascriptInterface("OmniJSI");
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private DrawerLayout drawerLayout() {
        return activity.findViewById(R.id.drawer_layout);
    }

    /**
     * The drawer animates through computeScroll, so 50 rounds of scroll plus a 100 ms idle give it
     * about 5 s of simulated time to settle before its final state is read.
     */
    private boolean drawerOpen() {
        for (int i = 0; i < 50; i++) {
            drawerLayout().computeScroll();
            idle();
        }
        return drawerLayout().isDrawerOpen(Gravity.LEFT);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startLoadsSiteWithDeviceIdAndBridgeAndMenu() {
        // No ANDROID_ID is stored yet, so the uuid parameter comes out empty.
        assertEquals(string(R.string.app_url) + "?uuid=", main().getLastLoadedUrl());
        assertNotNull(bridge());
        assertEquals(string(R.string.menu_url), shadowOf(activity.menuWebView).getLastLoadedUrl());

        // The stored ID only reaches activities created after this point, which is why a second
        // instance is built.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(string(R.string.app_url) + "?uuid=a1b2", shadowOf(second.mWebView).getLastLoadedUrl());
    }

    @Test
    public void linksOutsideTheAppDomainOpenInAnotherApp() {
        WebViewClient client = main().getWebViewClient();
        // Host matching ignores case, so the mixed-case subdomain stays in the app. A host that
        // only ends in the same text, without a dot boundary, is sent out.
        String[] inApp = {"https://pizza.example.com/a", "https://M.Pizza.Example.com/b"};
        for (String url : inApp) {
            assertFalse(url, client.shouldOverrideUrlLoading(activity.mWebView, url));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        String[] outside = {"https://badpizza.example.com/", "mailto:a@b.c"};
        for (String url : outside) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.mWebView, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // With activity checking on, starting an intent that nothing resolves throws inside
        // Robolectric. The assertion below shows the client still returns true instead of failing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "nosuchapp:x"));
    }

    @Test
    public void pageLoadShowsProgressThenPageAndBackOrMenu() {
        WebViewClient client = main().getWebViewClient();
        client.onPageStarted(activity.mWebView, "https://pizza.example.com/a", null);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar1));
        assertEquals(View.GONE, visibility(R.id.activity_main_webview));

        // Two history entries make canGoBack true when the page finishes, so the back button
        // replaces the menu button.
        main().pushEntryToHistory("https://pizza.example.com/");
        main().pushEntryToHistory("https://pizza.example.com/a");
        client.onPageFinished(activity.mWebView, "https://pizza.example.com/a");
        assertEquals(View.GONE, visibility(R.id.progressBar1));
        assertEquals(View.VISIBLE, visibility(R.id.activity_main_webview));
        assertEquals(View.VISIBLE, visibility(R.id.btnBack));
        assertEquals(View.GONE, visibility(R.id.btnMenu));

        // Finishing on the site root, even with a query, leaves canGoBack false although two
        // entries were pushed, so the menu button returns.
        client.onPageFinished(activity.mWebView, "https://pizza.example.com/?uuid=x");
        assertFalse(activity.mWebView.canGoBack());
        assertEquals(View.GONE, visibility(R.id.btnBack));
        assertEquals(View.VISIBLE, visibility(R.id.btnMenu));
    }

    @Test
    public void menuButtonTogglesDrawer() {
        activity.findViewById(R.id.btnMenu).performClick();
        assertTrue(drawerOpen());
        activity.findViewById(R.id.btnMenu).performClick();
        assertFalse(drawerOpen());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        main().pushEntryToHistory("https://pizza.example.com/");
        main().pushEntryToHistory("https://pizza.example.com/a");
        // The first press steps back once without finishing. The second has no history left, so
        // goBack is not called again and the activity finishes.
        activity.findViewById(R.id.btnBack).performClick();
        assertEquals(1, main().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(1, main().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cartButtonLoadsCart() {
        activity.findViewById(R.id.btnCart).performClick();
        assertEquals(string(R.string.cart_link), main().getLastLoadedUrl());
    }

    @Test
    public void menuLinkLoadsInMainViewAndClosesDrawer() {
        activity.findViewById(R.id.btnMenu).performClick();
        assertTrue(drawerOpen());
        String url = "https://pizza.example.com/pepperoni";
        // The menu view's client reports the link as handled and loads it in the main view
        // instead.
        assertTrue(shadowOf(activity.menuWebView).getWebViewClient().shouldOverrideUrlLoading(activity.menuWebView, url));
        assertEquals(url, main().getLastLoadedUrl());
        assertFalse(drawerOpen());
    }

    @Test
    public void setTitleShowsTextInTopBar() {
        // Idling runs any work the bridge posted to the main thread before the title text is read.
        bridge().setTitle("Пепперони");
        idle();
        assertEquals("Пепперони", activity.appTitle.getText().toString());
    }

    @Test
    public void connectivityChangeSwitchesBetweenSiteAndOfflinePage() {
        // Offline state means the disconnect page, a hidden navigation bar and a drawer locked
        // closed.
        setNetwork(null);
        assertEquals(DISCONNECT, main().getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.navigation));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout().getDrawerLockMode(Gravity.LEFT));

        // Blanking the menu first proves that reconnecting reloads menu_url, rather than the load
        // from setup being seen.
        activity.menuWebView.loadUrl("about:blank");
        setNetwork(online);
        assertEquals(string(R.string.app_url) + "?uuid=", main().getLastLoadedUrl());
        assertEquals(string(R.string.menu_url), shadowOf(activity.menuWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.navigation));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLayout().getDrawerLockMode(Gravity.LEFT));

        // After destroy, no receiver for connectivity changes may remain registered.
        controller.destroy();
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void offlineShowsDisconnectPageAndKeepsMenuShut() {
        // The network drops without a broadcast, so only the page-start check can react.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        WebViewClient client = main().getWebViewClient();
        client.onPageStarted(activity.mWebView, "https://pizza.example.com/a", null);
        assertEquals(DISCONNECT, main().getLastLoadedUrl());
        // Resetting first shows that starting the disconnect page itself does not trigger another
        // redirect.
        activity.mWebView.loadUrl("about:blank");
        client.onPageStarted(activity.mWebView, DISCONNECT, null);
        assertEquals("about:blank", main().getLastLoadedUrl());

        activity.findViewById(R.id.btnMenu).performClick();
        assertFalse(drawerOpen());
        // An activity created while offline never loads its menu view.
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(offline.menuWebView).getLastLoadedUrl());
    }

    @Test
    public void setCitySelectsItsEntryAndIgnoresUnknownOnes() {
        // A known key selects its labelled spinner entry, and an unknown key leaves the current
        // selection unchanged.
        bridge().setCity("spb");
        idle();
        assertEquals("Санкт-Петербург", activity.spinner.getSelectedItem());
        bridge().setCity("nowhere");
        idle();
        assertEquals("Санкт-Петербург", activity.spinner.getSelectedItem());
    }

    @Test
    public void addCafeAppendsCafeAndSelectsIt() {
        // The new cafe's label is appended to listCity as its last item and becomes the spinner
        // selection.
        bridge().addCafe("moscow_sao");
        idle();
        assertEquals("Кафе Москва САО", activity.listCity.get(activity.listCity.size() - 1));
        assertEquals("Кафе Москва САО", activity.spinner.getSelectedItem());
    }
}
