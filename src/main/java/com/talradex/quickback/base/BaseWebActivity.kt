package com.talradex.quickback.base

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import app.web.bridge.JsBridge

/** A screen showing a web page that talks to the app through the JS bridge (window.android). */
open class BaseWebActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun initWebView(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(JsBridge(this, webView), "android")
    }
}
