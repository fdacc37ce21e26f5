/*
 * Application subclass that stores the application context and a private SharedPreferences
 * instance in static fields during onCreate, so static helpers can reach them from anywhere after
 * startup. It also registers itself for activity lifecycle callbacks, which it uses to log each
 * activity transition and to keep two flags: whether an activity whose class name contains
 * "Billing" exists, and whether any activity is resumed. The navigation URL accessors read and
 * write through HSettings, with a string resource as the fallback.
 */
package net.zalsarix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;
import java.util.List;

import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;

public class App extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "App";

    /**
     * Null until onCreate runs, so getAppContext returns null and getNaviUrl fails if called
     * before that.
     */
    private static Context context;
    private static SharedPreferences settings;
    private static final String PREFS_NAME = "prefrences";
    private static final String PREF_KEY_NAVI_URL = "navi_url";

    public static final String ENV_DEV = "dev";
    public static final String ENV_PROD = "prod";

    public static String ENV;
    public static boolean LOG_ENABLED = true;

    private static boolean isBillingStarted;
    private static boolean isAppVisible;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        ENV = ENV_PROD;
        LOG_ENABLED = ENV_DEV.equals(ENV_PROD);

        Log.v(TAG, "onCreate, ENV: " + ENV + ", APP_VERSION: " + BuildConfig.VERSION_NAME
                + ", INT: " + BuildConfig.VERSION_CODE);

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        registerActivityLifecycleCallbacks(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes from secondary dex files can be loaded by the time
        // onCreate and the lifecycle callbacks execute.
        MultiDex.install(this);
    }

    public static boolean isDev(){
        // onCreate sets ENV to ENV_PROD, so this returns false afterwards; before onCreate the
        // null check also makes it false.
        return ENV != null && ENV.equals(ENV_DEV);
    }

    public static Context getAppContext(){
        return context;
    }
    public static SharedPreferences getSettings() {
        return settings;
    }

    public static String getNaviUrl(){
        // Returns the value saved under the key if there is one, otherwise the navigationUrl
        // string resource.
        return HSettings.getString(PREF_KEY_NAVI_URL, getAppContext().getString(R.string.navigationUrl));
    }
    public static void setNaviUrl(String naviUrl){
        Log.v(TAG, "setNaviUrl: " + naviUrl);
        HSettings.putString(PREF_KEY_NAVI_URL, naviUrl);
    }

    public static List<String> getAllNaviUrls(){
        List<String> list = new ArrayList<>();
        list.add(getAppContext().getString(R.string.navigationUrl));
        list.add(getAppContext().getString(R.string.navigationUrlLocal));
        return list;
    }

    /**
     * Probes the classpath for the Espresso class; any failure to load it, typically
     * ClassNotFoundException, counts as not running under instrumentation tests.
     */
    public static boolean isAndroidTest(){
        try {
            Class.forName("androidx.test.espresso.Espresso");
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    ////// lifecycle callbacks
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        String componentName = activity.getClass().getSimpleName();
        Log.v(TAG, "onActivityCreated: " + componentName);
        // Matches a substring of the simple class name, so any activity named like
        // "BillingActivity" sets the flag; it is a boolean, not a count, so the first matching
        // destroy below clears it.
        if(componentName.contains("Billing")){
            isBillingStarted = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.v(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.v(TAG, "onActivityResumed: " + activity.getClass().getSimpleName());
        // When switching activities, the old one pauses before the new one resumes, so the flag
        // stays true while any activity of the app is in the foreground.
        isAppVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.v(TAG, "onActivityPaused: " + activity.getClass().getSimpleName());
        isAppVisible = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.v(TAG, "onActivityStopped: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.v(TAG, "onActivitySaveInstanceState: " + activity.getClass().getSimpleName());

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        String componentName = activity.getClass().getSimpleName();
        Log.v(TAG, "onActivityDestroyed: " + componentName);
        if(componentName.contains("Billing")){
            isBillingStarted = false;
        }
    }
}
