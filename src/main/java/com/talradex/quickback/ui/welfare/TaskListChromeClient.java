/*
 * Chrome client for the task list WebView, which passes title events straight to the default
 * handler.
 */
package com.talradex.quickback.ui.welfare;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class TaskListChromeClient extends WebChromeClient {
    @Override
    public void onReceivedTitle(WebView view, String str) {
        super.onReceivedTitle(view, str);
    }
}
