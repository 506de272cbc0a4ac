/*
 * Stand-in for the Umeng analytics SDK (not served by any registry): the two event calls the app
 * makes (app/util/ExtKt.kt trackEvent). Nothing is sent anywhere; each event is kept, in order, in
 * EVENTS (which a test can read) and logged under the tag MobclickAgent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    /** One recorded event: its id and its parameters (empty for a plain event). */
    public static final class Event {
        public final String id;
        public final Map<String, Object> params;

        Event(String id, Map<String, Object> params) {
            this.id = id;
            this.params = params;
        }

        @Override
        public String toString() {
            return id + params;
        }
    }

    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());

    public static void onEvent(Context context, String eventId) {
        record(eventId, Collections.emptyMap());
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> params) {
        record(eventId, params == null ? Collections.emptyMap() : params);
    }

    private static void record(String eventId, Map<String, Object> params) {
        Event event = new Event(eventId, Collections.unmodifiableMap(new LinkedHashMap<>(params)));
        EVENTS.add(event);
        Log.d("MobclickAgent", "event " + event);
    }
}
