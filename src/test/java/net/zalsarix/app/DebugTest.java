/*
 * Checks the debug dialogs that Log.processDebugClicks opens in the prod build. The test swaps in
 * a known signing certificate so that the expected MD5 and SHA1 fingerprints can be worked out
 * here in the same colon-separated form as HDevice.getCertificate. It then walks the chain: the
 * info dialog with package, environment, fingerprints, screen, preferences and last error; from it
 * the log dialog, whose buttons send the log through a chooser and clear it; finally the navi URL
 * picker, whose choice sets App's navi URL.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.security.MessageDigest;

import net.zalsarix.app.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    /**
     * The most recently shown dialog; every dialog in this test is an AlertDialog.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Digests the same four bytes the test's Signature carries and joins the uppercase hex pairs
     * with colons.
     */
    private static String fingerprint(String algorithm) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(new byte[] {0x30, (byte) 0x82, 0x01, 0x02}))
            hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
        return hex.toString();
    }

    /**
     * Idles the main looper so the dialog or intent the click leads to exists before the next
     * assertion.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void debugDialogShowsInfoLogAndNaviUrlPicker() throws Exception {
        // Replaces the package's signatures with one known signature, making the fingerprints
        // predictable.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("net.zalsarix.app");
        info.signatures = new Signature[] {new Signature("30820102")};
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // prod: no debug button, the dialog opens on the sixth quick call of processDebugClicks
        assertEquals(View.GONE, activity.findViewById(R.id.ibDebug).getVisibility());
        // This error becomes the LAST ERROR in the info text and a line in the log.
        Log.e("DebugTest", "something failed");
        // Five quick calls are not enough; the sixth opens the info dialog.
        for (int i = 0; i < 5; i++) Log.processDebugClicks(activity);
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Log.processDebugClicks(activity);

        AlertDialog info1 = latest();
        String text = message(info1);
        assertTrue(text.startsWith("Package: net.zalsarix.app\nENV: prod\n"));
        assertTrue(text.contains("Signature MD5: " + fingerprint("MD5") + "\n"));
        assertTrue(text.contains("Signature SHA1: " + fingerprint("SHA1") + "\n"));
        assertTrue(text.matches("(?s).*Screen: \\d+ x \\d+ x [0-9.]+\n.*"));
        assertTrue(text.contains("Preferences: \n{"));
        assertTrue(text.contains("LAST ERROR: \nDebugTest"));

        // The info dialog's negative button opens a separate log dialog.
        click(info1, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog log = latest();
        assertNotSame(info1, log);
        assertTrue(message(log).contains("| DebugTest | ERROR | "));
        // The log dialog's negative button sends the log through a chooser wrapping an intent
        // whose text carries the logged message.
        click(log, AlertDialog.BUTTON_NEGATIVE);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, send.getAction());
        Intent email = send.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("something failed"));
        // The neutral button clears the log; the last error disappears from the base info as well.
        click(log, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Log is empty.", Log.getLogStringBuilder().toString());
        assertFalse(Log.getBaseInfoString(activity).contains("LAST ERROR"));

        Log.showDialogBaseUrl(activity);
        AlertDialog picker = latest();
        // The picker starts on item 0; choosing item 1 sets the local navi URL, shows it in a
        // toast and closes the picker.
        assertEquals(0, picker.getListView().getCheckedItemPosition());
        picker.getListView().performItemClick(null, 1, 1);
        assertEquals(activity.getString(R.string.navigationUrlLocal), App.getNaviUrl());
        assertEquals("Navi URL: " + activity.getString(R.string.navigationUrlLocal), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isShowing());
    }
}
