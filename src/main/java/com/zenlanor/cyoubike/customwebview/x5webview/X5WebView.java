/*
 * Sets up a Tencent X5 web view for the app's pages: JavaScript, DOM storage and file access are
 * on, and a plain WebViewClient is used. It keeps one X5WebChromeClient instance so the activity
 * can answer file-chooser callbacks.
 */
package com.zenlanor.cyoubike.customwebview.x5webview;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class X5WebView extends WebView {
    /**
     * Field initializers run right after super(), so this is already set when setWebChromeClient
     * uses it below.
     */
    private final X5WebChromeClient x5WebChromeClient = new X5WebChromeClient();

    public X5WebView(Context context) {
        this(context, null);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage provides the window.localStorage that MainActivity.setToken reads.
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // 页面内的跳转留在本 WebView 中
        setWebViewClient(new WebViewClient());
        setWebChromeClient(x5WebChromeClient);
    }

    public void loadWebUrl(String url) {
        loadUrl(url);
    }

    public X5WebChromeClient getX5WebChromeClient() {
        return x5WebChromeClient;
    }
}
