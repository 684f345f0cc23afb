/*
 * Shows the bundled help page in a web view and fades the view in once the page has finished
 * loading.
 */
package com.weldemex.marple;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import game.BaseActivity;

/**
 * An activity containing the game help page displayed using a web view
 */
public final class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        var webView = (WebView) findViewById(R.id.web_help);
        webView.setVerticalScrollBarEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            // Animates the web view to full opacity over 100 ms, after a 100 ms delay.
            private void fadeInWebView(HelpActivity activity) {
                ((WebView) activity.findViewById(R.id.web_help))
                       .animate()
                       .alpha(1)
                       .setStartDelay(100L)
                       .setDuration(100L)
                       .start();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The fade is posted to the UI thread with runOnUiThread before it touches the
                // view.
                runOnUiThread(() -> fadeInWebView(HelpActivity.this));
            }
        });
        webView.loadUrl("file:///android_asset/help.html");
    }
}
