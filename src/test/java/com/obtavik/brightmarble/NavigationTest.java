/*
 * Tests the navigation and connectivity rules around MainActivity's WebView, the network check in
 * Constant and the retry button of NoInternetActivity. The network helper rewrites the shadow
 * ConnectivityManager's active network, and online and offline switch between Wi-Fi and VPN-only;
 * each test sets this before the code under test reads it. WebView callbacks are called directly
 * on the client taken from the WebView shadow, with a proxy implementing WebResourceRequest, and
 * outcomes are read from the application's queue of started activities.
 */
package com.obtavik.brightmarble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtavik.brightmarble.Screen.NoInternetActivity;
import com.obtavik.brightmarble.Utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

    /** Sets the active network to one with the given transports, or to none. */
    private void network(int... transports) {
        // Only a null array marks the default network inactive; calling network() with no
        // arguments passes an empty array and installs capabilities with no transports.
        if (transports == null) {
            shadowOf(connectivity).setDefaultNetworkActive(false);
            return;
        }
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        // The capabilities are attached to the current active network, so the next
        // Constant.isNetworkAvailable call reads them.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private void online() {
        network(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private void offline() {
        // VPN is not one of the transports Constant accepts, so a VPN-only network counts as
        // offline even though an active network exists.
        network(NetworkCapabilities.TRANSPORT_VPN);
    }

    /** A page request for the url; the client reads only its URL, and it is no main-frame load. */
    private static WebResourceRequest request(String url) {
        // The handler answers getUrl, the only method returning Uri, with the parsed url and every
        // other call with false, so boolean queries such as isForMainFrame and hasGesture report
        // false.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getReturnType() == Uri.class ? Uri.parse(url) : false);
    }

    private MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears activities started during setup, such as the notification permission request, so
        // each test sees only what its own calls start.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.activity_main_webview);
    }

    private String startedClass() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Consumes one queue entry and gives null rather than failing when nothing was started.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void networkIsAvailableOnlyOverWifiCellularOrEthernet() {
        // The cast makes the varargs array itself null, reaching the no-network branch.
        network((int[]) null);
        assertFalse(Constant.isNetworkAvailable(app));
        for (int transport : new int[]{NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET}) {
            // Each accepted transport is paired with VPN to show that the extra VPN transport does
            // not stop it counting.
            network(NetworkCapabilities.TRANSPORT_VPN, transport);
            assertTrue(Constant.isNetworkAvailable(app));
        }
        network(NetworkCapabilities.TRANSPORT_VPN);
        assertFalse(Constant.isNetworkAvailable(app));
    }

    @Test
    public void linksStayInAppOrGoOutsideOnlineAndOpenNoInternetOffline() {
        online();
        WebView webView = webView(main());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Online, a subdomain of the app host is left to the WebView (false) and starts nothing,
        // while another host is consumed (true) and opened with ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://shop.wear.sample-studio.example/p")));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/p")));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/p", out.getDataString());

        offline();
        // Offline, even the app's own host is consumed and NoInternetActivity opens instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://wear.sample-studio.example/p")));
        assertEquals(NoInternetActivity.class.getName(), startedClass());

        // A scheme that no installed app handles is consumed, not a crash.
        online();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // both the request overload and the String overload must return true without letting that
        // failure escape.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("nosuchapp:p")));
        // A separately built client covers the deprecated String overload.
        assertTrue(new MyWebViewClient().shouldOverrideUrlLoading(webView, "nosuchapp:p"));
    }

    @Test
    public void loadErrorOpensNoInternetOnlyOffline() {
        online();
        WebView webView = webView(main());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The error argument is null; online, the error must start nothing.
        client.onReceivedError(webView, request("https://wear.sample-studio.example/p"), null);
        assertNull(shadowOf(app).getNextStartedActivity());

        offline();
        client.onReceivedError(webView, request("https://wear.sample-studio.example/p"), null);
        assertEquals(NoInternetActivity.class.getName(), startedClass());
    }

    @Test
    public void finishedPageStopsTheSpinner() {
        MainActivity activity = main();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        refresh.setRefreshing(true);
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), "https://wear.sample-studio.example/");
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void pullToRefreshOnlyAtTopReloadsOnlineAndOpensNoInternetOffline() throws Exception {
        online();
        MainActivity activity = main();
        WebView webView = webView(activity);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // The enabled state follows the WebView's vertical scroll: off before any scroll, still
        // off at an offset of 200, on again at 0.
        assertFalse(refresh.isEnabled());
        webView.scrollTo(0, 200);
        assertFalse(refresh.isEnabled());
        webView.scrollTo(0, 0);
        assertTrue(refresh.isEnabled());

        // The listener is read from SwipeRefreshLayout's private mListener field by reflection, so
        // the test can fire a refresh without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener onRefresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(refresh);
        onRefresh.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertNull(shadowOf(app).getNextStartedActivity());

        offline();
        onRefresh.onRefresh();
        // The reload count staying at 1 shows that the offline refresh opens NoInternetActivity
        // without reloading.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(NoInternetActivity.class.getName(), startedClass());
    }

    @Test
    public void backWalksWebViewHistoryThenLeaves() {
        MainActivity activity = main();
        shadowOf(webView(activity)).setCanGoBack(true);
        // With history available, back steps the WebView back once and keeps the activity open;
        // without history, back finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retryStaysOfflineAndReturnsToMainOnline() {
        NoInternetActivity activity = Robolectric.setupActivity(NoInternetActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The retry button is found by position, as the first child of the content root, so a
        // layout change that moves it breaks this lookup.
        Button retry = (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        offline();
        retry.performClick();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        online();
        retry.performClick();
        // Online, retry starts MainActivity and finishes NoInternetActivity; offline it did
        // neither.
        assertEquals(MainActivity.class.getName(), startedClass());
        assertTrue(activity.isFinishing());
    }
}
