/*
 * Exercises the JavaScript bridge that MainActivity registers on its WebView under the name
 * Android, calling each method as page script would and checking the toasts and started activities
 * that result. setUp builds the activity, fetches the bridge from the WebView shadow and clears
 * launch-time activities, so each test starts with an empty queue. The call helper runs the method
 * on a separate looper thread while idling the main looper, so work the bridge posts to the main
 * thread runs before assertions read ShadowToast or the queue.
 */
package com.obtavik.brightmarble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Typed as Object because the shadow returns the registered interface untyped; its methods are
     * looked up by name through reflection.
     */
    private Object bridge;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        bridge = shadowOf(webView).getJavascriptInterface("Android");
        shadowOf(app).clearNextStartedActivities();
    }

    /** Calls window.Android.name(args) as a page does: on a thread with a Looper, the main looper running meanwhile. */
    private void call(String name, Object... args) throws Throwable {
        Method method = null;
        // Matches by name alone and keeps the last match if several methods share it, so the
        // arguments given must fit that method's parameters.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                method = m;
            }
        }
        Method target = method;
        target.setAccessible(true);
        // An exception on the worker thread cannot reach the test thread directly, so it is stored
        // here and rethrown after the worker ends, with InvocationTargetException unwrapped to the
        // bridge method's own exception.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        new Handler(thread.getLooper()).post(() -> {
            try {
                target.invoke(bridge, args);
            } catch (InvocationTargetException e) {
                failure.set(e.getCause());
            } catch (IllegalAccessException e) {
                failure.set(e);
            }
            done.countDown();
        });
        // Polls every 10 ms and idles the main looper between polls, so anything the bridge posts
        // to the main thread runs while the worker waits; the final idle runs what was posted just
        // before the latch opened.
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        thread.quitSafely();
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    private static void assertStatusToast(int drawable, String text) {
        Toast toast = ShadowToast.getLatestToast();
        // The toast carries a custom view, and the status is read from its circle drawable's
        // resource id and its text.
        ImageView circle = toast.getView().findViewById(R.id.status_circle);
        TextView toastText = toast.getView().findViewById(R.id.toast_text);
        assertEquals(drawable, shadowOf(circle.getDrawable()).getCreatedFromResId());
        assertEquals(text, toastText.getText().toString());
    }

    @Test
    public void checkConnectionStatusWithoutPlayServicesFindsNoWearable() throws Throwable {
        call("checkConnectionStatus");
        // No wearable is reachable under Robolectric, so the red circle with this text is
        // expected.
        assertStatusToast(R.drawable.circle_red, "No Wearable Found");
    }

    @Test
    public void openPlayStoreWithoutWatchSaysNoneIsConnected() throws Throwable {
        call("openPlayStore", "com.obtavik.facelibrary");
        assertStatusToast(R.drawable.circle_red, "No Wear OS device is connected.");
    }

    @Test
    public void companionAppStartsWhenInstalledElseRedToast() throws Throwable {
        call("openMobvoiApp");
        assertStatusToast(R.drawable.circle_red, "Mobvoi Health app. not installed.");
        assertNull(shadowOf(app).getNextStartedActivity());

        // Registering a launcher activity for the companion package makes the same call start that
        // activity instead of showing the red toast.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.mobvoi.companion.at";
        launcher.activityInfo.name = "com.mobvoi.companion.at.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.mobvoi.companion.at"), launcher);
        call("openMobvoiApp");
        assertEquals("com.mobvoi.companion.at.Main",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsScreensOpen() throws Throwable {
        call("openNotificationSettings");
        Intent notifications = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        // The notification settings intent names this app's package through EXTRA_APP_PACKAGE.
        assertEquals("com.obtavik.brightmarble", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        call("openDateTimeSettings");
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void requestReviewIsNotReadyWithoutReviewInfoAndOpensListingInCooldown() throws Throwable {
        call("requestReview");
        assertEquals("Review flow is not ready yet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // commit writes synchronously, so the next call sees a last review time one minute ago,
        // which counts as within the cooldown and opens the store listing through a market URI
        // instead of the review flow.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_review_time", System.currentTimeMillis() - 60_000).commit();
        call("requestReview");
        assertEquals("market://details?id=com.obtavik.brightmarble",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
