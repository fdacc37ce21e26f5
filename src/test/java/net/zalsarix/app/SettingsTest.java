/*
 * Tests the settings tab's channel switches and BrowserActivity's legal pages. A switch's state is
 * restored from HSettings at start. Flipping it saves the value, sets the matching push tag and
 * turns notifications on or off as a whole. The test also checks that a fragment's new view
 * rebuilds its rows. Other cases check which URL each page type loads and how back walks WebView
 * history or finishes.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.PushwooshNotificationSettings;

import net.zalsarix.app.util.HSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    private static ViewGroup openSettings(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_settings);
        // Idling runs the tab's fragment transaction, so `getLastFragment()` returns the settings
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getLastFragment().getView().findViewById(R.id.channelHolder);
    }

    /**
     * This relies on the row layout: child 1 of every channel row is its switch.
     */
    private static SwitchCompat switchOf(ViewGroup row) {
        return (SwitchCompat) ((ViewGroup) row).getChildAt(1);
    }

    @Test
    public void channelSwitchesRestoreSaveAndTagPush() {
        // Sport is switched off before start, so the test can see the stored value restored and
        // pushed as a tag.
        HSettings.putBoolean("channel_sport", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ViewGroup holder = openSettings(activity);

        // There are three channel rows. Index 1 is Region (no stored value, so on) and index 2 is
        // Sport (stored off).
        assertEquals(3, holder.getChildCount());
        ViewGroup region = (ViewGroup) holder.getChildAt(1);
        assertEquals("Region", ((TextView) region.findViewById(R.id.channelTitle)).getText().toString());
        assertTrue(switchOf(region).isChecked());
        assertFalse(switchOf((ViewGroup) holder.getChildAt(2)).isChecked());
        // Start already pushes a tag for every channel, using its restored state.
        assertEquals(false, Pushwoosh.getInstance().getTags().get("Sport"));
        assertEquals(true, Pushwoosh.getInstance().getTags().get("Region"));
        // the last channel is off, the others keep notifications on
        assertTrue(PushwooshNotificationSettings.areNotificationsEnabled());

        // Turning Region off saves false and sets its tag. Notifications stay enabled because
        // channel 0 is still on, but the toast reports disabled.
        switchOf(region).performClick();
        assertFalse(HSettings.getBoolean("channel_region", true));
        assertEquals(false, Pushwoosh.getInstance().getTags().get("Region"));
        assertTrue(PushwooshNotificationSettings.areNotificationsEnabled());
        assertEquals(activity.getString(R.string.notificationsDisabled), ShadowToast.getTextOfLatestToast());
        // With channel 0 also off, all three channels are off, and only then are notifications
        // disabled as a whole.
        switchOf((ViewGroup) holder.getChildAt(0)).performClick();
        assertFalse(PushwooshNotificationSettings.areNotificationsEnabled());

        // Turning any channel back on re-enables notifications and shows the enabled toast.
        switchOf(region).performClick();
        assertTrue(HSettings.getBoolean("channel_region", false));
        assertTrue(PushwooshNotificationSettings.areNotificationsEnabled());
        assertEquals(activity.getString(R.string.notificationsEnabled), ShadowToast.getTextOfLatestToast());

        // a new view of the same fragment gets its rows again
        androidx.fragment.app.Fragment settings = activity.getLastFragment();
        // Detach and attach with `commitNow` destroy and recreate the fragment's view
        // synchronously. The count of 3 shows the rows are built once per view, not appended
        // again.
        activity.getSupportFragmentManager().beginTransaction().detach(settings).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(settings).commitNow();
        assertEquals(3, ((ViewGroup) settings.getView().findViewById(R.id.channelHolder)).getChildCount());

        // The privacy link opens BrowserActivity and passes the page kind in the "type" extra.
        activity.getLastFragment().getView().findViewById(R.id.datenschutz).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("datenschutz", privacy.getStringExtra("type"));
    }

    private static ActivityController<BrowserActivity> browser(String type) {
        // The "type" extra selects the title and URL the browser shows.
        return Robolectric.buildActivity(BrowserActivity.class,
                new Intent().putExtra("type", type)).setup();
    }

    @Test
    public void legalPagesShowTitleAndUrlAndBackWalksHistory() {
        BrowserActivity agb = browser("agb").get();
        TextView title = agb.findViewById(R.id.title);
        assertEquals("AGB", title.getText().toString());
        assertEquals(agb.getString(R.string.urlAgb), shadowOf((android.webkit.WebView) agb.findViewById(R.id.webContent)).getLastLoadedUrl());

        BrowserActivity privacy = browser("datenschutz").get();
        android.webkit.WebView web = privacy.findViewById(R.id.webContent);
        assertEquals("Datenschutz", ((TextView) privacy.findViewById(R.id.title)).getText().toString());
        assertEquals(privacy.getString(R.string.urlDatenschutz), shadowOf(web).getLastLoadedUrl());
        // The user agent keeps the WebView's default and ends with the app's suffix string.
        assertTrue(web.getSettings().getUserAgentString().endsWith(privacy.getString(R.string.userAgent)));

        // Two history entries let the WebView go back, so back calls `goBack` once instead of
        // finishing.
        shadowOf(web).pushEntryToHistory(privacy.getString(R.string.urlDatenschutz));
        shadowOf(web).pushEntryToHistory("https://www.newsgroup.example/impressum.html");
        privacy.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(privacy.isFinishing());

        // An unknown type loads no URL, and back then finishes the activity.
        BrowserActivity none = browser("other").get();
        assertNull(shadowOf((android.webkit.WebView) none.findViewById(R.id.webContent)).getLastLoadedUrl());
        none.onBackPressed();
        assertTrue(none.isFinishing());
    }
}
