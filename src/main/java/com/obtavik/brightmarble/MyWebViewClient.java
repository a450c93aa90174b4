package com.obtavik.brightmarble;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class MyWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Uri uri = Uri.parse(url);

        // Lower-cased with Locale.ROOT so host matching does not depend on the device locale.
        String host = uri.getHost() != null ? uri.getHost().toLowerCase(java.util.Locale.ROOT) : null;
        // file: URLs always stay in the WebView. Otherwise only the exact host or a dot-prefixed
        // subdomain counts as internal.
        if (url.startsWith("file:") || (host != null && (host.equals("www.sample-studio.example") || host.endsWith(".www.sample-studio.example")))) {
            // The URL is within your WebView content, load it into the WebView
            return false;
        } else {
            // Open the URL in an external browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this scheme; the link is dropped.
                e.printStackTrace();
            }
            return true;
        }
    }
}
