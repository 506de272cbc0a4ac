/*
 * Shows a web page in a WebView under a title bar, where the bar's back action and the system back
 * both walk the page history before closing the screen. onCreate wires the bar, hands the view to
 * initWebView and loads the address built by pageUrl, and onDestroy releases the WebView before
 * the activity goes.
 */
package com.talradex.quickback.ui.lottery

import android.os.Bundle
import android.webkit.WebView
import app.api.ApiService
import app.config.AppConfig
import app.util.DeviceInfo
import app.util.LanguageSettings
import app.util.getAppVersionName
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseWebActivity
import com.talradex.quickback.model.User
import com.talradex.quickback.widget.TitleBar
import java.util.Locale

/**
 * The lottery web page with the JS bridge: the page's closeLottery() closes this screen and
 * getAward() tracks the tap. Extra "url": the page to show (one without a scheme gets https://);
 * without it the welfare service's lottery page opens, with the same query as the welfare pages.
 */
class LotteryActivity : BaseWebActivity() {

    private lateinit var webView: WebView

    override fun getLayoutId(): Int = R.layout.activity_lottery

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = findViewById(R.id.web_view)
        findViewById<TitleBar>(R.id.title_bar).setOnBackClickListener { goBack() }
        initWebView(webView)
        webView.loadUrl(pageUrl(intent.getStringExtra("url")))
    }

    override fun onBackPressed() = goBack()

    private fun goBack() {
        if (webView.canGoBack()) webView.goBack() else finish()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    private fun pageUrl(url: String?): String {
        // A given address that already has "://" is loaded unchanged; the query below is added
        // only to the built lottery address.
        if (!url.isNullOrBlank()) return if (url.contains("://")) url else ApiService.httpsPrefix + url
        val token = User.loginToken
        // Every Chinese locale maps to zh_CN: a zh_TW device has the language "zh" and also gets
        // zh_CN, while any other language gets en.
        val locale = if (LanguageSettings.getLocale().language == Locale("zh").language) "zh_CN" else "en"
        // The token goes in even when empty, which gives "tk=&", and the logined flag then reads
        // notlogined.
        return ApiService.httpsPrefix + LOTTERY_PAGE + "?tk=" + token + "&version=" + getAppVersionName(this) +
            "&org_id=" + User.getOrgId() + "&channel=" + AppConfig.appName + "&os_type=1&imei=" + DeviceInfo.imei +
            "&app-type=7&locale=" + locale + "&logined=" + if (token.isEmpty()) "notlogined" else "logined"
    }

    companion object {
        const val LOTTERY_PAGE = "service.example/views/lottery/index"
    }
}
