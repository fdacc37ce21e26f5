/*
 * Static front for the SharedPreferences returned by App.getSettings(). Each typed putter logs the
 * pair, ignores a null key and saves through apply(), which updates memory at once and writes to
 * disk in the background. put(Object) routes a value to the matching putter by its runtime type.
 * Getters pass straight through with the caller's default, get(key) scans a copy of every entry,
 * and the remaining methods register listeners or remove a key.
 */
package net.zalsarix.app.util;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

import net.zalsarix.app.App;

public class HSettings {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = "HSettings";


    /**
     * PUTTER
     */


    public static void putString(String key, String value) {
        Log.v(TAG, "putString, " + key + ": " + value);
        // A null key returns before an editor is opened, so nothing is stored.
        if(key == null) return;
        SharedPreferences.Editor editor = App.getSettings().edit();
        editor.putString(key, value);
        // apply() reports no failure, but the new value is already visible to the getters when it
        // returns.
        editor.apply();
    }


    public static void putStringSet(String key, Set<String> value) {
        Log.v(TAG, "putStringSet, " + key + ": " + value);
        if(key == null) return;
        SharedPreferences.Editor editor = App.getSettings().edit();
        editor.putStringSet(key, value);
        editor.apply();
    }


    public static void putInt(String key, int value) {
        Log.v(TAG, "putInt, " + key + ": " + value);
        if(key == null) return;
        SharedPreferences.Editor editor = App.getSettings().edit();
        editor.putInt(key, value);
        editor.apply();
    }


    public static void putLong(String key, long value) {
        Log.v(TAG, "putLong, " + key + ": " + value);
        if(key == null) return;
        SharedPreferences.Editor editor = App.getSettings().edit();
        editor.putLong(key, value);
        editor.apply();
    }


    public static void putBoolean(String key, boolean value) {
        Log.v(TAG, "putBoolean, " + key + ": " + value);
        if(key == null) return;
        SharedPreferences.Editor editor = App.getSettings().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


    /**
     * Stores a String, Long, Integer or Boolean value; other types and null are skipped.
     *
     * @param key    - the key to identify the value
     * @param object - the data to be stored
     */
    public static void put(String key, Object object) {
        // Dispatch uses the boxed type, so put("n", 5) stores an int and put("n", 5L) stores a
        // long. Reading such a value back with the other numeric getter throws ClassCastException,
        // and a Double or Float falls through to the unsupported branch.
        if(object instanceof String) putString(key, (String) object);
        else if(object instanceof Long) putLong(key, (Long) object);
        else if(object instanceof Integer) putInt(key, (Integer) object);
        else if(object instanceof Boolean) putBoolean(key, (Boolean) object);
        else if(object == null) Log.w(TAG, "put: key: " + key + "=null, cancel");
        else Log.w(TAG, "put: key: " + key + "=" + object + ", unsupported type!, cancel");
    }


    /**
     * GETTER
     */


    public static int getInt(String key, int defaultValue) {
        // The default is used only when the key is absent; a key stored under another type throws
        // ClassCastException instead of falling back.
        return App.getSettings().getInt(key, defaultValue);
    }


    public static long getLong(String key, long defaultValue) {
        return App.getSettings().getLong(key, defaultValue);
    }


    public static String getString(String key, String defaultValue) {
        return App.getSettings().getString(key, defaultValue);
    }


    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        return App.getSettings().getStringSet(key, defaultValue);
    }


    public static boolean getBoolean(String key, boolean defaultValue) {
        return App.getSettings().getBoolean(key, defaultValue);
    }


    /**
     * Looks up the stored value for the key without adding anything.
     *
     * @param key - the key to search for
     * @return the stored value, or null if the key is not present
     */
    public static Object get(String key) {
        Log.v(TAG, "get: " + key + " (by search)");
        for(Map.Entry<String, ?> entry : App.getSettings().getAll().entrySet()) {
            // A missing key and a null key both end with null, because no stored key equals them.
            if(entry.getKey().equals(key)) {
                return entry.getValue();
            }
        }
        return null;
    }


    public static Map<String, ?> getAll(boolean printLog) {
        // getAll returns the full current map, so printLog can dump every key together with its
        // value.
        Map<String, ?> all = App.getSettings().getAll();
        if(printLog)
            for(Map.Entry<String, ?> entry : all.entrySet())
                Log.v(TAG, "getAll, " + entry.getKey() + ": " + entry.getValue());
        return all;
    }


    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener) {
        Log.v(TAG, "registerOnSharedPreferenceChangeListener: " + sharedPreferenceChangeListener);
        // SharedPreferences holds listeners weakly, so the caller must keep its own reference or
        // the callbacks can stop.
        App.getSettings().registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }


    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener) {
        Log.v(TAG, "unregisterOnSharedPreferenceChangeListener: " + sharedPreferenceChangeListener);
        App.getSettings().unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }


    public static void remove(String key) {
        Log.v(TAG, "remove: " + key);
        // Removal is applied in the background like the putters, and a key that is not stored
        // leaves the settings unchanged.
        SharedPreferences.Editor editor = App.getSettings().edit();
        editor.remove(key);
        editor.apply();
    }
}
