/*
 * Stand-in for the Pushwoosh SDK's notification settings (see
 * stubs/pushwoosh/com/pushwoosh/Pushwoosh.java): keeps the flags it is given.
 */
package com.pushwoosh.notification;

public class PushwooshNotificationSettings {

    private static boolean multiNotificationMode;
    private static boolean notificationsEnabled = true;

    public static void setMultiNotificationMode(boolean on) {
        multiNotificationMode = on;
    }

    public static void enableNotifications(boolean on) {
        notificationsEnabled = on;
    }

    public static boolean isMultiNotificationMode() {
        return multiNotificationMode;
    }

    public static boolean areNotificationsEnabled() {
        return notificationsEnabled;
    }
}
