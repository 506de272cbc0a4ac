/*
 * Hosts a web page for the task list. onCreate reads the "url" extra, prepares the layout's
 * WebView with the base setup and a TaskListChromeClient, then loads that address.
 */
package com.talradex.quickback.ui.welfare;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.talradex.quickback.R;
import com.talradex.quickback.base.BaseWebActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TaskListActivity extends BaseWebActivity {
    // 缓存所有视图
    public Map<Integer, View> cachedViews = new LinkedHashMap<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_task_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // String.valueOf turns a missing intent or extra into the text "null", so loadUrl always
        // receives a non-null string.
        String url = String.valueOf(intent == null ? null : intent.getStringExtra("url"));
        WebView webVew = (WebView) _$_findCachedViewById(R.id.web_view);
        // If the layout has no web_view, nothing is set up or loaded.
        if(webVew != null) {
            initWebView(webVew);
            webVew.setWebChromeClient(new TaskListChromeClient());
            webVew.loadUrl(url);
        }
    }
//findCachedViewById() 是一个辅助方法，用于从缓存中获取先前加载的视图，如果视图已经被加载过，则直接从缓存中获取，而不需要再次调用 findViewById()。
    public View _$_findCachedViewById(int i) {
        // Caches only found views, keyed by boxed id, so missing ids are looked up again each
        // time.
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
