/*
 * Stand-in for the Pushwoosh push SDK (the registry serves com.pushwoosh:pushwoosh only as 4.x,
 * which lacks this class). It sends nothing: it keeps what the app tells it, so a run can read the
 * registration and the tags back.
 */
package com.pushwoosh;

import com.pushwoosh.tags.TagsBundle;

import java.util.HashMap;
import java.util.Map;

public class Pushwoosh {

    private static final Pushwoosh instance = new Pushwoosh();

    private boolean registered;
    private final Map<String, Object> tags = new HashMap<>();

    public static Pushwoosh getInstance() {
        return instance;
    }

    public void registerForPushNotifications() {
        registered = true;
    }

    public void setTags(TagsBundle tagsBundle) {
        tags.putAll(tagsBundle.toMap());
    }

    public boolean isRegistered() {
        return registered;
    }

    public Map<String, Object> getTags() {
        return tags;
    }
}
