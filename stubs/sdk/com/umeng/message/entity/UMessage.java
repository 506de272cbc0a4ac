/*
 * Stand-in for the Umeng push SDK (not served by any registry): the push message handed to
 * UmengNotifyClick.onMessage, read from its JSON form {"msg_id","title","text","custom","extra":{}}.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public final String msg_id;
    public final String title;
    public final String text;
    public final String custom;
    public final Map<String, String> extra;

    public UMessage(JSONObject json) {
        msg_id = json.optString("msg_id");
        title = json.optString("title");
        text = json.optString("text");
        custom = json.optString("custom");
        Map<String, String> map = new HashMap<>();
        JSONObject e = json.optJSONObject("extra");
        if (e != null) {
            for (Iterator<String> keys = e.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, e.optString(key));
            }
        }
        extra = Collections.unmodifiableMap(map);
    }
}
