/*
 * Hosts a web app in a full-screen WebView and links it to native phone and watch features.
 * onCreate configures the WebView, routes in-domain links into it and other links to external
 * apps, and exposes a JavaScript bridge named Android. The bridge methods run off the UI thread
 * and share one status toast, a main-thread handler that dismisses it, and a nearby-node lookup
 * used to report or target a connected wearable. A store review handle is requested at startup and
 * read later by the review flow, which stores its last success time in private preferences to
 * enforce a cooldown.
 */
package com.obtavik.brightmarble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.obtavik.brightmarble.Screen.NoInternetActivity;
import com.obtavik.brightmarble.Utils.Constant;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * A deep link is carried in an intent extra named url, which onCreate and onNewIntent both handle;
 * pull-to-refresh is available only when the page is scrolled to the top.
 */
public class MainActivity extends AppCompatActivity {

    private WebView mWebView;
    private static final int PERMISSION_REQUEST_CODE = 112;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Single toast slot shared by every bridge method that shows a status message, so a new
     * message cancels the one still on screen.
     */
    private Toast statusToast;
    /**
     * Created during activity construction on the main thread, so the delayed toast dismissals it
     * posts run on the main looper.
     */
    private Handler handler = new Handler();

    private ReviewManager reviewManager;
    /**
     * Stays null until the asynchronous request from initializeReviewManager succeeds;
     * launchReviewFlow checks it before use.
     */
    private ReviewInfo reviewInfo;

    private SharedPreferences sharedPreferences;

    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_REVIEW_SHOWN = "review_shown";
    private static final String KEY_LAST_REVIEW_TIME = "last_review_time";
    /**
     * 15 × 60 × 1000 = 900000 ms; launchReviewFlow compares elapsed time since the last successful
     * review against this value.
     */
    private static final long REVIEW_COOLDOWN_MS = 15 * 60 * 1000; // 15 minutes in milliseconds

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_main);

        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The rationale check is false both before the first request and after a permanent
            // denial, so the dialog is requested in those cases but skipped after a single plain
            // denial.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                getNotificationPermission();
            }
        }

        mWebView = findViewById(R.id.activity_main_webview);
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Fixing text zoom at 100 percent stops the system font-size setting from scaling the page
        // text and breaking its layout.
        webSettings.setTextZoom(100);

        // Prevent zooming
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView only, so embedded content from other
        // domains can keep its sessions.
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        // Page script reaches the WebAppInterface methods through a global object named Android;
        // only methods annotated with @JavascriptInterface are visible to it.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        // Loads the start page first; handleIntent runs afterward, so a url extra on the launch
        // intent replaces this page with the requested one.
        mWebView.loadUrl("https://www.wear.sample-studio.example/watchface/");

        handleIntent(getIntent());

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        // Disable SwipeRefreshLayout by default
        swipeRefreshLayout.setEnabled(false);

        // Enable SwipeRefreshLayout only if WebView is at the top
        mWebView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Only a scroll position of exactly zero enables the refresh gesture, so a downward
            // pull in the middle of the page scrolls instead of reloading.
            swipeRefreshLayout.setEnabled(scrollY == 0);
        });

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // When offline, the no-internet screen opens instead of reloading; the spinner is
            // stopped later by onPageFinished after a successful reload.
            if (Constant.isNetworkAvailable(MainActivity.this)) {
                if (mWebView != null) {
                    mWebView.reload();
                }
            } else {
                startActivity(new Intent(MainActivity.this, NoInternetActivity.class));
            }
        });

        initializeReviewManager();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only the url extra is read: hosts accepted by isAppHost load inside the WebView, any other
     * host goes to whatever app handles ACTION_VIEW, and a missing extra or a null intent does
     * nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            // Check if the intent contains a URL or other data
            if (intent.hasExtra("url")) {
                String url = intent.getStringExtra("url");
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();

                    // Check if the host is the same as your web app
                    if (isAppHost(host)) {
                        if (mWebView != null) {
                            mWebView.loadUrl(url);
                        }
                    } else {
                        // Open the URL in an external browser
                        Intent externalIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(externalIntent);
                    }
                }
            }
        }
    }

    /**
     * Accepts the app's domain itself or any subdomain; the leading dot in the suffix test means a
     * host that only ends with the same letters, without a dot before them, is rejected.
     * Lower-casing with Locale.ROOT avoids locale-specific case rules, and a null host (for
     * example from a mailto link) returns false.
     */
    private static boolean isAppHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(java.util.Locale.ROOT);
        return h.equals("wear.sample-studio.example") || h.endsWith(".wear.sample-studio.example");
    }

    @Override
    public void onBackPressed() {
        // The back key first walks back through the WebView history and leaves the activity only
        // when no earlier page is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void getNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // PERMISSION_REQUEST_CODE marks this request so onRequestPermissionsResult can
                // match the answer to it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                break;
        }
    }

    /**
     * Checks connectivity before every link click, so an offline click opens the no-internet
     * screen even for an external link.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();

            if (!Constant.isNetworkAvailable(MainActivity.this)) {
                Intent intent = new Intent(MainActivity.this,
                        NoInternetActivity.class);
                startActivity(intent);
                return true;
            }

            // Returning false lets the WebView load an in-domain link itself; returning true below
            // means the link was passed to another app and the WebView stays on the current page.
            if (uri != null && isAppHost(uri.getHost())) {
                // The URL belongs to your application, load it in the WebView
                return false;
            } else {
                // The URL is outside your application, open it in an external browser
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this scheme; the link is dropped.
                    e.printStackTrace();
                }
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Turns off the refresh spinner started by the pull gesture; without this it would
            // keep spinning after the reload completes.
            if (swipeRefreshLayout != null) {
                // Disable the SwipeRefreshLayout once the page has finished loading
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Connectivity is checked when the error arrives, so only a failure while offline
            // opens the no-internet screen; other errors keep the default WebView handling.
            if (!Constant.isNetworkAvailable(MainActivity.this)) {
                // No internet connection, open the NoInternetActivity
                Intent intent = new Intent(MainActivity.this, NoInternetActivity.class);
                startActivity(intent);
            } else {
                // If there's another type of error, let the superclass handle it
                super.onReceivedError(view, request, error);
            }
        }
    }

    /**
     * Bridge object exposed to page script. Its methods are called on a WebView background thread,
     * so work that needs the UI thread is posted there explicitly.
     */
    private class WebAppInterface {
        private Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void requestReview() {
            // The review API launches UI tied to this activity, so the call is moved from the
            // bridge thread to the UI thread.
            MainActivity.this.runOnUiThread(() -> {
                launchReviewFlow();
            });
        }

        @JavascriptInterface
        public void openNotificationSettings() {
            // EXTRA_APP_PACKAGE opens the notification settings page for this app rather than the
            // system-wide list.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
            mContext.startActivity(intent);
        }

        @JavascriptInterface
        public void openDateTimeSettings() {
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            mContext.startActivity(intent);
        }

        private boolean isWearOS() {
            return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        }

        @JavascriptInterface
        public void openPlayStore(String appPackageName) {
            // Marked browsable so the watch can resolve the market URI to its store app when
            // RemoteActivityHelper delivers it.
            Intent watchintent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + appPackageName))
                    .addCategory(Intent.CATEGORY_BROWSABLE);

            if (statusToast != null) {
                // Cancels the previous message before building a new one so status toasts never
                // stack.
                statusToast.cancel();
            }

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.custom_toast, null);
            ImageView statusCircle = layout.findViewById(R.id.status_circle);
            TextView toastText = layout.findViewById(R.id.toast_text);

            int resourceId = getConnectedNode() != null ? R.drawable.ic_baseline_watch_24 : R.drawable.circle_red;
            statusCircle.setImageResource(resourceId);

            String text = getConnectedNode() != null ? "Check your wearable." : "No Wear OS device is connected.";
            toastText.setText(Html.fromHtml(text));

            statusToast = new Toast(mContext);
            statusToast.setView(layout);
            statusToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
            statusToast.setDuration(Toast.LENGTH_LONG);

            statusToast.show();

            // The toast is dismissed after 5000 ms whatever its LENGTH_LONG duration; the callback
            // reads statusToast when it fires, so it closes whichever toast is current at that
            // moment.
            handler.postDelayed(() -> {
                if (statusToast != null) {
                    statusToast.cancel();
                }
            }, 5000);

            // Each call creates a new single-thread executor for the remote start request; the
            // toast above is shown whether or not the watch accepts the intent.
            RemoteActivityHelper remoteActivityHelper = new RemoteActivityHelper(mContext, Executors.newSingleThreadExecutor());
            remoteActivityHelper.startRemoteActivity(watchintent);
        }

        @JavascriptInterface
        public void checkConnectionStatus() {
            // The device name is looked up only when a nearby node exists, so connectedDeviceName
            // is null just in the branch that does not use it.
            boolean isWearOSConnected = getConnectedNode() != null;

            String connectedDeviceName = isWearOSConnected ? getConnectedDeviceName() : null;
            // The bold tags are rendered by Html.fromHtml below; for a watch named Watch A the
            // toast reads Connected to Watch A with the name in bold.
            String statusText = isWearOSConnected ? "Connected to <b>" + connectedDeviceName + "</b>" : "No Wearable Found";
            int resourceId = isWearOSConnected ? R.drawable.circle_green : R.drawable.circle_red;

            if (statusToast != null) {
                statusToast.cancel();
            }

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.custom_toast, null);
            ImageView statusCircle = layout.findViewById(R.id.status_circle);
            TextView toastText = layout.findViewById(R.id.toast_text);
            statusCircle.setImageResource(resourceId);
            toastText.setText(Html.fromHtml(statusText));
            statusToast = new Toast(mContext);
            statusToast.setView(layout);
            statusToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
            statusToast.setDuration(Toast.LENGTH_LONG);

            statusToast.show();

            handler.postDelayed(() -> {
                if (statusToast != null) {
                    statusToast.cancel();
                }
            }, 5000);
        }

        @JavascriptInterface
        public void openSamsungWearableApp() {
            String samsungWearablePackage = "com.samsung.android.app.watchmanager";

            // The same pattern repeats for every companion-app opener below:
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, and that case shows a red toast instead of starting anything.
            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(samsungWearablePackage);

            if (launchIntent != null) {
                mContext.startActivity(launchIntent);
            } else {
                showCustomToast("Samsung Galaxy Wearable app. not installed.");
            }
        }

        @JavascriptInterface
        public void openMobvoiApp() {
            String MobvoiPackage = "com.mobvoi.companion.at";

            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(MobvoiPackage);

            if (launchIntent != null) {
                mContext.startActivity(launchIntent);
            } else {
                showCustomToast("Mobvoi Health app. not installed.");
            }
        }

        @JavascriptInterface
        public void openPixelWatchApp() {
            String PixelWatchPackage = "com.google.android.apps.wear.companion";

            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(PixelWatchPackage);

            if (launchIntent != null) {
                mContext.startActivity(launchIntent);
            } else {
                showCustomToast("Google Pixel Watch app. not installed.");
            }
        }

        @JavascriptInterface
        public void openHeyTapHealthApp() {
            String HeyTapHealthPackage = "com.heytap.health.international";

            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(HeyTapHealthPackage);

            if (launchIntent != null) {
                mContext.startActivity(launchIntent);
            } else {
                showCustomToast("OHealth app. not installed.");
            }
        }

        @JavascriptInterface
        public void openOnePlusHealthApp() {
            String OnePlusHealthPackage = "com.oneplus.health.international";

            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(OnePlusHealthPackage);

            if (launchIntent != null) {
                mContext.startActivity(launchIntent);
            } else {
                showCustomToast("OnePlus Health app. not installed.");
            }
        }

        @JavascriptInterface
        public void openFossilHealth() {
            String FossilHealthPackage = "com.fossil.wearables.fossil";

            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(FossilHealthPackage);

            if (launchIntent != null) {
                mContext.startActivity(launchIntent);
            } else {
                showCustomToast("Fossil Smartwatches app. not installed.");
            }
        }

        @JavascriptInterface
        public void openFaceLibrary() {
            String FaceLibraryPackage = "com.obtavik.facelibrary";

            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(FaceLibraryPackage);

            if (launchIntent != null) {
                mContext.startActivity(launchIntent);
            } else {
                showCustomToast("FaceLibrary app. not installed.");
            }
        }

        @JavascriptInterface
        public void openWearOSbyGoogle() {
            String WearOSbyGooglePackage = "com.google.android.wearable.app";

            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(WearOSbyGooglePackage);

            if (launchIntent != null) {
                mContext.startActivity(launchIntent);
            } else {
                showCustomToast("WearOS by Google app. not installed.");
            }
        }

        /**
         * Used only for failure messages, so the status icon is always the red circle; the text is
         * set as plain text, not parsed as HTML.
         */
        private void showCustomToast(String message) {
            if (statusToast != null) {
                statusToast.cancel();
            }

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.custom_toast, null);
            ImageView statusCircle = layout.findViewById(R.id.status_circle);
            TextView toastText = layout.findViewById(R.id.toast_text);
            statusCircle.setImageResource(R.drawable.circle_red);
            toastText.setText(message);
            statusToast = new Toast(mContext);
            statusToast.setView(layout);
            statusToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
            statusToast.setDuration(Toast.LENGTH_LONG);

            statusToast.show();

            handler.postDelayed(() -> {
                if (statusToast != null) {
                    statusToast.cancel();
                }
            }, 5000);
        }
    }

    /**
     * Blocks the calling thread on Tasks.await until the node list arrives, and returns the last
     * nearby node in that list, or null when none is nearby or the query fails. Callers here are
     * the bridge methods, which run off the UI thread.
     */
    private Node getConnectedNode() {
        Task<List<Node>> connectedNodesTask = Wearable.getNodeClient(this).getConnectedNodes();
        Node connectedNode = null;
        try {
            List<Node> connectedNodes = Tasks.await(connectedNodesTask);
            // When several nodes are nearby, each match overwrites the previous one, so the last
            // nearby entry in the list wins.
            for (Node node : connectedNodes) {
                if (node.isNearby()) {
                    connectedNode = node;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return connectedNode;
    }

    /**
     * Runs a fresh node lookup rather than reusing an earlier one, so it returns null if the watch
     * has gone away since the caller's own check.
     */
    private String getConnectedDeviceName() {
        Node connectedNode = getConnectedNode();
        if (connectedNode != null) {
            return connectedNode.getDisplayName();
        }
        return null;
    }

    private void initializeReviewManager() {
        reviewManager = ReviewManagerFactory.create(this);
        // The request runs asynchronously, so a review asked for right after startup can find
        // reviewInfo still null and get the not-ready toast.
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
            }
        });
    }

    /**
     * A stored time of 0 means no earlier success, so the elapsed time is the whole current epoch
     * time and the check passes. If the last success was 10 minutes ago, 600000 ms is below 900000
     * ms and the store page opens instead of the in-app review.
     */
    private void launchReviewFlow() {
        long lastReviewTime = sharedPreferences.getLong(KEY_LAST_REVIEW_TIME, 0);
        long currentTime = System.currentTimeMillis();

        if ((currentTime - lastReviewTime) >= REVIEW_COOLDOWN_MS) {
            if (reviewInfo != null) {
                Task<Void> flow = reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);
                flow.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Both keys are written only when the launch task succeeds, so a failed
                        // launch does not start the cooldown.
                        sharedPreferences.edit()
                                .putBoolean(KEY_REVIEW_SHOWN, true)
                                .putLong(KEY_LAST_REVIEW_TIME, currentTime)
                                .apply();
                    }
                });
            } else {
                Toast.makeText(MainActivity.this, "Review flow is not ready yet", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Resolves to the activity's own openPlayStore, which opens the store page on this
            // phone, not the bridge method of the same name that targets the watch.
            openPlayStore("com.obtavik.brightmarble");
        }
    }

    /**
     * No check is made that a store app can handle the market URI before startActivity is called.
     */
    private void openPlayStore(String packageName) {
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=" + packageName))
                .addCategory(Intent.CATEGORY_BROWSABLE));
    }
}
