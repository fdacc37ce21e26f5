/*
 * Stand-in for the Pushwoosh SDK's tag factory (see stubs/pushwoosh/com/pushwoosh/Pushwoosh.java).
 */
package com.pushwoosh.tags;

public class Tags {

    public static TagsBundle booleanTag(String name, boolean value) {
        return new TagsBundle(name, value);
    }

    public static TagsBundle stringTag(String name, String value) {
        return new TagsBundle(name, value);
    }
}
