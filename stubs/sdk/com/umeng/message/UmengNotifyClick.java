/*
 * Stand-in for the Umeng push SDK (not served by any registry): the handler of a notification
 * click, fed by the activity the click opens (ui/main/PushActivity.kt). The click's intent carries
 * the message as JSON in the string extra "body" (see UMessage); each intent that carries one
 * leads to one onMessage call on the calling thread. An intent without it, or with a body that is
 * not JSON, is logged and dropped.
 */
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UmengNotifyClick {
    public static final String EXTRA_BODY = "body";

    public void onCreate(Activity activity, Intent intent) {
        handle(intent);
    }

    public void onNewIntent(Intent intent) {
        handle(intent);
    }

    protected abstract void onMessage(UMessage msg);

    private void handle(Intent intent) {
        String body = intent == null ? null : intent.getStringExtra(EXTRA_BODY);
        if (body == null) {
            Log.d("UmengNotifyClick", "intent carries no push message");
            return;
        }
        UMessage msg;
        try {
            msg = new UMessage(new JSONObject(body));
        } catch (JSONException e) {
            Log.w("UmengNotifyClick", "push message is not JSON: " + e.getMessage());
            return;
        }
        onMessage(msg);
    }
}
