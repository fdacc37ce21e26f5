package net.zalsarix.app.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.security.MessageDigest;

/**
 * Facts about the device and the installed app, for the debug info.
 */
public class HDevice {

    private static final String TAG = "HDevice";

    /**
     * The fingerprint of the app's first signing certificate in the given digest ("MD5", "SHA1"),
     * as colon-separated hex pairs; null when it can't be read.
     */
    public static String getCertificate(Application application, String algorithm) {
        try {
            Signature[] signatures = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if(signatures == null || signatures.length == 0) return null;
            byte[] digest = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for(byte b : digest) {
                if(hex.length() > 0) hex.append(':');
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch(Exception e) {
            Log.e(TAG, "getCertificate, " + algorithm + ": " + e);
            return null;
        }
    }

    /**
     * The screen size by index: 0 width and 1 height in dp, 2 width and 3 height in pixels.
     */
    public static int getScreenSize(int index) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int[] sizes = {
                Math.round(metrics.widthPixels / metrics.density),
                Math.round(metrics.heightPixels / metrics.density),
                metrics.widthPixels,
                metrics.heightPixels };
        return sizes[index];
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
