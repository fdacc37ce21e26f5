/*
 * Stand-in for the Pushwoosh SDK's tag set (see stubs/pushwoosh/com/pushwoosh/Pushwoosh.java).
 */
package com.pushwoosh.tags;

import java.util.Collections;
import java.util.Map;

public class TagsBundle {

    private final Map<String, Object> tags;

    TagsBundle(String name, Object value) {
        tags = Collections.singletonMap(name, value);
    }

    public Map<String, Object> toMap() {
        return tags;
    }
}
