/*
 * Checks a plain start with no link and no remote navigation: App is the application and its
 * settings exist, a lifecycle log line is written, the bottom menu has its three default items,
 * push registration has happened, and the home fragment (tag "home") loads `urlHome` with the
 * app's user agent suffix.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pushwoosh.Pushwoosh;

import net.zalsarix.app.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void startShowsNavigationAndLoadsHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(App.getSettings());
        // This expects the exact formatted log line written when MainActivity resumes.
        assertTrue(Log.getLogStringBuilder().toString().contains("| App | Thread: SDK 35 Main Thread | onActivityResumed: MainActivity"));
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        // No navigation URL is set in this test, so the menu keeps its three default entries.
        assertEquals(3, menu.size());
        assertEquals(activity.getString(R.string.tabFormName), menu.findItem(R.id.tab_form).getTitle().toString());
        assertTrue(Pushwoosh.getInstance().isRegistered());

        FrgWeb home = (FrgWeb) activity.getLastFragment();
        assertEquals("home", home.getTag());
        assertEquals(activity.getString(R.string.urlHome), shadowOf(home.webContent).getLastLoadedUrl());
        assertTrue(home.webContent.getSettings().getUserAgentString().endsWith(activity.getString(R.string.userAgent)));
    }
}
