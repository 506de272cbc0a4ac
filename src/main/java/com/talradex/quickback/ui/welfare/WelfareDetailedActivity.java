/*
 * Shows the welfare details web page. onCreate prepares the layout's WebView with the base setup
 * and a WelfareDetailedChromeClient. It then loads an address that carries the login token, app
 * version, org id, channel, device id and language. Unlike the centre page, it sets no title bar
 * handlers, sends no login flag and builds the address only once, in onCreate.
 */
package com.talradex.quickback.ui.welfare;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.talradex.quickback.MyApplication;
import com.talradex.quickback.R;
import com.talradex.quickback.base.BaseWebActivity;
import com.talradex.quickback.model.User;

import app.config.AppConfig;
import app.api.ApiService;
import app.util.DeviceInfo;
import app.util.ExtKt;
import app.util.LanguageSettings;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class WelfareDetailedActivity extends BaseWebActivity {
    // 缓存所有视图
    public Map<Integer, View> cachedViews = new LinkedHashMap<>();
    /**
     * Fixed when the instance is created from the ApiService prefix; onCreate appends the query
     * string.
     */
    public final String baseUrl = ApiService.Companion.getHttpsPrefix() + "service.example/views/welfare/details";
    @Override
    public int getLayoutId() {
        return R.layout.activity_welfare_detailed;
    }
//onCreate() 是 Activity 生命周期的一部分，它在 Activity 第一次创建时被调用。
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webVew = (WebView) _$_findCachedViewById(R.id.web_view);

        if (webVew != null) {
            initWebView(webVew);
            webVew.setWebChromeClient(new WelfareDetailedChromeClient());
            String loginToken = User.Companion.getLoginToken();
            String version = ExtKt.getAppVersionName(MyApplication.Companion.getContext());
            String orgId = User.Companion.getOrgId();
            String channel = AppConfig.instance.getAppName();
            String imei = DeviceInfo.deviceIdProvider.getDeviceId();
            // A missing device id is sent as an empty imei value.
            if(imei == null) imei = "";
            String locale;
            // Any Chinese locale maps to zh_CN, and every other language sends en.
            if(LanguageSettings.Companion.getLocale().getLanguage().equals(new Locale("zh").getLanguage())) locale = "zh_CN";
            else locale = "en";
            webVew.loadUrl(  baseUrl + "?tk=" + loginToken + "&version=" + version + "&org_id=" + orgId + "&channel=" + channel + "&os_type=" + "1" + "&imei=" + imei
                    + "&app-type=" + "7" + "&locale=" + locale);
        }
    }
    //findCachedViewById() 是一个辅助方法，用于从缓存中获取先前加载的视图，如果视图已经被加载过，则直接从缓存中获取，而不需要再次调用 findViewById()。
    public View _$_findCachedViewById(int i) {
        // Caches only found views, so missing ids are looked up again on each call.
        Map<Integer, View> map = this.cachedViews;
        View view = map.get(Integer.valueOf(i));
        if (view == null) {
            View findViewById = findViewById(i);
            if (findViewById == null) {
                return null;
            }
            map.put(Integer.valueOf(i), findViewById);
            return findViewById;
        }
        return view;
    }
}
