/*
 * Shows the "url" extra in a single WebView with JavaScript and DOM storage turned on. The
 * back/forward list is kept across recreation through saveState and restoreState, and Back walks
 * that list before leaving the activity. The WebViewClient raises a failure flag for main-frame
 * errors between page start and page finish, and onPageFinished passes the flag to track, which
 * reports at most one event for each activity instance.
 */
package tv.tok.ui.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.tok.TokTvAnalyticsHelper;

/**
 * Shows the page of the "url" extra. With an "analytics_category" extra, the first load of the
 * page is tracked once, as "analytics_action_loaded" or "analytics_action_failed" with
 * "analytics_label".
 */
public class WebActivity extends Activity {

    private WebView webView;
    private boolean failed;
    private boolean tracked;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // Without a url the activity closes before a WebView exists, so webView stays null; that
        // is why onSaveInstanceState, onBackPressed and onDestroy check it.
        if (url == null) {
            finish();
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cleared at every page start, so an error from an earlier navigation does not
                // mark this one as failed.
                failed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors in subresources such as images or scripts are ignored; only a failed main
                // document makes the load count as failed.
                if (request.isForMainFrame()) {
                    failed = true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                track(failed);
            }
        });
        setContentView(webView);
        // After recreation the saved history is restored instead of loading the url again from
        // scratch.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private void track(boolean pageFailed) {
        String category = getIntent().getStringExtra("analytics_category");
        // tracked is set before the action extra is looked up, so a missing action extra still
        // uses up the single report and no later page finish sends one.
        if (tracked || category == null) {
            return;
        }
        tracked = true;
        String action = getIntent().getStringExtra(pageFailed ? "analytics_action_failed" : "analytics_action_loaded");
        if (action != null) {
            TokTvAnalyticsHelper.trackEvent(this, category, action, getIntent().getStringExtra("analytics_label"), null);
        }
    }
}
