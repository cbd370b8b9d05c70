package com.fensaren.kirolbet;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a device's WebView, used by the start command (AppHost) alone: Robolectric's own takes a
 * {@code javascript:} URL for the page's address and never finishes a page. Here a script runs in the page
 * (there is none to run it, so it is only kept for AppHost to print) and leaves the address as it was;
 * loading a page makes it the current address, adds it to the back history and finishes it, and going back
 * finishes the page it returns to, each through the WebViewClient's and WebChromeClient's callbacks.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /** The scripts handed to the page since AppHost last took them. */
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
            return;
        }
        super.loadUrl(url, additionalHttpHeaders);
        pushEntryToHistory(url);
        finishPage(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    @Implementation
    @Override
    protected void goBack() {
        if (!canGoBack()) return;
        super.goBack();
        finishPage(getUrl());
    }

    /** Posts onPageStarted, the progress and onPageFinished to the main thread, as a page that loads does. */
    private void finishPage(String url) {
        ReflectionHelpers.callInstanceMethod(ShadowWebView.class, this, "performSuccessfulPageLoad",
                ClassParameter.from(String.class, url));
    }
}
