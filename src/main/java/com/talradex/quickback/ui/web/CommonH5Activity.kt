/*
 * Shows a web page with a title, a loading bar and, when asked, saving of pictures. onCreate sets
 * a fixed title if one is given, lets initWebView set up the WebView, then installs a chrome
 * client that drives the bar and the page title, and loads the address from pageUrl. Back walks
 * the page history before closing, and onDestroy releases the WebView.
 */
package com.talradex.quickback.ui.web

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import app.net.RetrofitClient
import app.util.logError
import app.util.saveToAlbum
import app.util.showToast
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseWebActivity
import okhttp3.Request
import java.io.File

/**
 * The in-app web page: a title bar over a WebView with the JS bridge. Extras: "url" (a page address;
 * one without a scheme gets https://), "title" (optional; otherwise the page's own title shows) and
 * "supportSave" (a long press on a picture saves it to the album).
 */
class CommonH5Activity : BaseWebActivity() {

    private lateinit var webView: WebView

    override fun getLayoutId(): Int = R.layout.activity_common_h5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = findViewById(R.id.web_view)
        val titleView = findViewById<TextView>(R.id.tv_title)
        val progress = findViewById<ProgressBar>(R.id.pb_loading)
        val fixedTitle = intent.getStringExtra("title")
        if (!fixedTitle.isNullOrEmpty()) titleView.text = fixedTitle
        findViewById<View>(R.id.tv_back).setOnClickListener { goBack() }

        initWebView(webView)
        // Set after initWebView, so this chrome client is the one in use.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress.progress = newProgress
                // The bar hides at 100 and shows again whenever a new load reports less.
                progress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // A fixed title always wins; the page's own title is used only without one and
                // only when it is not empty.
                if (fixedTitle.isNullOrEmpty() && !title.isNullOrEmpty()) titleView.text = title
            }
        }
        if (intent.getBooleanExtra("supportSave", false)) {
            webView.setOnLongClickListener {
                val hit = webView.hitTestResult
                // Only presses on a picture or a linked picture count, and the hit's extra is
                // taken as the address to download.
                val isImage = hit.type == WebView.HitTestResult.IMAGE_TYPE ||
                    hit.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                if (isImage && !hit.extra.isNullOrEmpty()) {
                    saveImage(hit.extra!!)
                    true
                } else {
                    // Returning false leaves any other long press to the WebView's own handling.
                    false
                }
            }
        }
        // A blank url gives null and nothing is loaded.
        pageUrl(intent.getStringExtra("url"))?.let { webView.loadUrl(it) }
    }

    override fun onBackPressed() = goBack()

    private fun goBack() {
        if (webView.canGoBack()) webView.goBack() else finish()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    /** Downloads the picture off the main thread and copies it into the album. */
    private fun saveImage(url: String) {
        // The download is a blocking call, so it runs on its own thread; only the toast goes back
        // to the UI thread.
        Thread {
            val saved = try {
                val name = "quickback_${System.currentTimeMillis()}.png"
                val file = File(cacheDir, name)
                RetrofitClient.plainClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body
                    // A failed status or a missing body becomes an exception, so it ends in the
                    // same failure toast as a network error.
                    if (!response.isSuccessful || body == null) throw IllegalStateException("HTTP ${response.code}")
                    file.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
                }
                file.saveToAlbum(this, name, null)
                // The cache copy is only a step on the way to the album and is removed once saved.
                file.delete()
                true
            } catch (e: Exception) {
                logError("CommonH5Activity save image failed: ${e.message}")
                false
            }
            runOnUiThread { showToast(getString(if (saved) R.string.web_image_saved else R.string.web_image_save_failed)) }
        }.start()
    }

    companion object {
        /** "portal.example/views/..." becomes "https://portal.example/views/..."; blank gives null. */
        fun pageUrl(url: String?): String? = when {
            url.isNullOrBlank() -> null
            // about: and javascript: addresses have no "://" but are complete as they are, so they
            // pass unchanged too.
            url.contains("://") || url.startsWith("about:") || url.startsWith("javascript:") -> url
            else -> "https://$url"
        }
    }
}
