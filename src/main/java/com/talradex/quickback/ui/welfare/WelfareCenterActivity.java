/*
 * Hosts the welfare centre web page and the title bar around it. onCreate makes the right text
 * open WelfareDetailedActivity, or login for a guest, and makes the back button walk the web
 * history. It then registers with EventBus and loads a page address built from login, app, device
 * and language values. The address is built only once, so a login event closes this screen and
 * opens a fresh one that carries the new token. onDestroy unregisters what onCreate registered.
 */
package com.talradex.quickback.ui.welfare;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.talradex.quickback.MyApplication;
import com.talradex.quickback.R;
import com.talradex.quickback.base.BaseWebActivity;
import com.talradex.quickback.model.User;
import com.talradex.quickback.model.UserEventLogin;
import com.talradex.quickback.ui.login.LoginActivity;
import com.talradex.quickback.widget.TitleBar;

import app.config.AppConfig;
import app.api.ApiService;
import app.util.DeviceInfo;
import app.util.ExtKt;
import app.util.LanguageSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class WelfareCenterActivity extends BaseWebActivity {
    // 缓存所有视图
    public Map<Integer, View> cachedViews = new LinkedHashMap<>();
    /**
     * Built when the instance is created from the ApiService prefix; onCreate appends the query
     * string.
     */
    public final String baseUrl = ApiService.Companion.getHttpsPrefix() + "service.example/views/benefit/index";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TitleBar)_$_findCachedViewById(R.id.title_bar)).setOnRightTextClickListener(
                new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // invoke delegates to handleClick and returns Unit, because the title bar
                    // takes a Kotlin Function0.
                    this.handleClick();
                    return Unit.INSTANCE;
                }
            public final void handleClick() {
                // An empty token means a guest, who is sent to LoginActivity instead of the detail
                // page.
                boolean notLoggedIn = User.Companion.getLoginToken().length() == 0;
                if(notLoggedIn) {
                    openActivity(LoginActivity.class);
                    return;
                }
                openActivity(WelfareDetailedActivity.class);
            }
            }
        );
        // Must stay paired with the unregister in onDestroy; while registered, onUserLogin
        // receives UserEventLogin posts.
        EventBus.getDefault().register(this);
        ((TitleBar)_$_findCachedViewById(R.id.title_bar)).
                setOnBackClickListener(
                        new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                this.handleClick();
                                return Unit.INSTANCE;
                            }
                            public final void handleClick() {
                                WebView webVew = (WebView) _$_findCachedViewById(R.id.web_view);
                                // Back first steps through the page history and closes the screen
                                // only when there is none left.
                                if (webVew.canGoBack()) webVew.goBack();
                                else finish();
                            }
                            }
                );
        WebView webVew = (WebView) _$_findCachedViewById(R.id.web_view);
        if (webVew != null) {
            initWebView(webVew);
            webVew.setWebChromeClient(new WelfareCenterChromeClient());
            String loginToken = User.Companion.getLoginToken();
            String version = ExtKt.getAppVersionName(MyApplication.Companion.getContext());
            String orgId = User.Companion.getOrgId();
            String channel = AppConfig.instance.getAppName();
            String id = DeviceInfo.deviceIdProvider.getDeviceId();
            // A missing device id is sent as an empty imei value instead of the text "null".
            if (id == null) id = "";
            String locale = LanguageSettings.Companion.getLocale().getLanguage().equals(new Locale("zh").getLanguage()) ? "zh_CN"
                    : "en";
            // A guest sends an empty tk with logined=notlogined, while a signed-in user sends the
            // token with logined=logined.
            String logined = loginToken.isEmpty() ? "notlogined" : "logined";
            webVew.loadUrl(baseUrl + "?tk=" + loginToken + "&version=" + version + "&org_id=" + orgId + "&channel=" + channel
                    + "&os_type=" + "1" + "&imei=" + id + "&app-type=" + "7" + "&locale=" + locale + "&logined=" + logined);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onUserLogin(UserEventLogin event) {
        // Finishing and reopening runs onCreate again, which builds a new address with the current
        // token and login flag; the subscription delivers this on the main thread.
        finish();
        openActivity(WelfareCenterActivity.class);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_welfare_center;
    }

    public View _$_findCachedViewById(int i) {
        // Caches only found views, so missing ids are looked up again on every call.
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
