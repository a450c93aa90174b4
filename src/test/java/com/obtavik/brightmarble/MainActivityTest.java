/*
 * Checks MainActivity's start-up under Robolectric: four notification channels with set
 * importances, the start page, the notification permission request, and where a url extra goes. A
 * url whose host is the app host or one of its subdomains must load in the WebView, and any other
 * value must leave through an ACTION_VIEW intent while the WebView shows the start page. Each test
 * builds a fresh activity from the launcher intent through launch and reads the WebView's last
 * loaded URL through loaded. Started activities are read from the application shadow's queue in
 * order, so each read consumes the next entry.
 */
package com.obtavik.brightmarble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page expected when the url extra is absent or names another host, compared verbatim with
     * the WebView's last load.
     */
    private static final String START = "https://www.wear.sample-studio.example/watchface/";
    /**
     * Action of the system intent that a runtime permission request starts.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> launch(String url) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (url != null) {
            intent.putExtra("url", url);
        }
        // setup() runs create, start, post-create, resume and visible, so any intent handling in
        // those callbacks has already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String loaded(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startRegistersChannelsLoadsStartPageAndAsksForNotifications() {
        MainActivity activity = launch(null).get();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(4, manager.getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("ANNOUNCEMENTS_CHANNEL_ID").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("DISCOUNTS_CHANNEL_ID").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("COUPONS_CHANNEL_ID").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("UPDATES_CHANNEL_ID").getImportance());

        assertEquals(START, loaded(activity));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void urlExtraOfAppHostLoadsInWebView() {
        // Host matching is expected to ignore case and accept subdomains, so
        // Shop.WEAR.sample-studio.example still loads in the app.
        for (String url : new String[]{"https://wear.sample-studio.example/a", "https://Shop.WEAR.sample-studio.example/b"}) {
            assertEquals(url, loaded(launch(url).get()));
            // The last activity started is the notification permission request, not ACTION_VIEW.
            assertEquals(REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void urlExtraOfOtherHostGoesOutside() {
        // xwear.sample-studio.example ends with the host text but not on a dot boundary, so it
        // must go outside, and "not a url" must arrive unchanged as the intent data.
        for (String url : new String[]{"https://example.org/x", "https://xwear.sample-studio.example/x", "not a url"}) {
            assertEquals(START, loaded(launch(url).get()));
            Intent out = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(url, out.getDataString());
        }
    }

    @Test
    public void newIntentIsHandledLikeTheLaunchIntent() {
        ActivityController<MainActivity> controller = launch(null);
        // newIntent delivers a second intent to the running activity, and its url must be loaded
        // or handed off exactly as on launch.
        controller.newIntent(new Intent().putExtra("url", "https://wear.sample-studio.example/new"));
        assertEquals("https://wear.sample-studio.example/new", loaded(controller.get()));

        controller.newIntent(new Intent().putExtra("url", "https://example.org/new"));
        assertEquals("https://example.org/new", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
