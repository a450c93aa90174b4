/*
 * Starts the app's launcher activity inside Robolectric, passing the url system property on as the
 * url extra when it is set. It then prints the URL the WebView last loaded and each activity the
 * app asked to start elsewhere.
 */
package com.obtavik.brightmarble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is this app's host. Not part of the test run; started by
 * {@code mvn -q test -Dtest=Launch [-Durl=...]}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the app's own launcher intent, so the activity starts as it would from the home
        // screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("url") != null) {
            intent.putExtra("url", System.getProperty("url"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        // Drains the started-activities queue until it returns null, printing each entry once.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("Started elsewhere: " + started);
        }
    }
}
