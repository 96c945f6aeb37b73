package com.onesignal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the OneSignal push SDK, which needs its own server and Google Play services. It
 * keeps the tags sent on this device and hands them back, as the push server would.
 */
public class OneSignal {

    private static final Map<String, String> tags = new HashMap<>();

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public static synchronized void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static void getTags(GetTagsHandler handler) {
        JSONObject copy;
        synchronized (OneSignal.class) {
            copy = new JSONObject(tags);
        }
        handler.tagsAvailable(copy);
    }
}
