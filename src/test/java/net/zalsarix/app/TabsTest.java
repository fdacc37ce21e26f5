/*
 * Tests bottom tab switching once the remote navigation has added web tabs. Selecting a tab shows
 * its fragment and hides the others, pausing hidden WebViews. Web tabs are created once under the
 * tag "custom" plus the item id. Pressing the active tab reloads its start URL. Recreating the
 * activity restores one set of fragments. The server serves the unchanged navigation.json fixture.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pushwoosh.Pushwoosh;

import java.io.File;

import net.zalsarix.stub.PublisherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        server = Host.startServer(new File(PublisherServer.HOME, "navigation.json"));
        App.setNaviUrl("http://localhost:8765/navigation");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Selection posts the fragment transaction; idling runs it before anything is asserted.
     */
    private static void select(BottomNavigationView nav, int id) {
        nav.setSelectedItemId(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsSwitchFragmentsAndReloadOnRepeatedPress() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity activity = controller.get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        Menu menu = nav.getMenu();
        // The fetch is asynchronous; the five-item menu means the two web tabs exist.
        assertTrue(Host.idleUntil(() -> menu.size() == 5, 10000));
        FrgWeb home = (FrgWeb) activity.getLastFragment();
        int regionId = menu.getItem(1).getItemId();

        select(nav, regionId);
        // Web tab fragments are found by the tag "custom" followed by their menu item id.
        Fragment region = activity.getSupportFragmentManager().findFragmentByTag("custom" + regionId);
        assertSame(region, activity.getLastFragment());
        assertEquals("https://www.newsgroup.example/region/", shadowOf(((FrgWeb) region).webContent).getLastLoadedUrl());
        // The home fragment is hidden, not removed, and its WebView is paused while hidden.
        assertTrue(home.isHidden());
        assertTrue(shadowOf(home.webContent).wasOnPauseCalled());

        // pressing the active tab again goes back to its start URL
        ((FrgWeb) region).webContent.loadUrl("https://www.newsgroup.example/region/artikel.html");
        select(nav, regionId);
        assertEquals("https://www.newsgroup.example/region/", shadowOf(((FrgWeb) region).webContent).getLastLoadedUrl());

        select(nav, R.id.tab_home);
        assertSame(home, activity.getLastFragment());
        assertTrue(region.isHidden());
        assertTrue(shadowOf(((FrgWeb) region).webContent).wasOnPauseCalled());
        assertTrue(shadowOf(home.webContent).wasOnResumeCalled());
        select(nav, regionId);
        assertSame(region, activity.getLastFragment());
        // Returning to region reuses the same fragment, so only one "custom" fragment exists.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getTag() != null && f.getTag().startsWith("custom")).count());

        select(nav, R.id.tab_form);
        assertTrue(activity.getLastFragment() instanceof FrgForm);
        assertFalse(activity.getLastFragment().isHidden());
        // Opening the form tab sets the "Leserreporter" push tag to "open".
        assertEquals("open", Pushwoosh.getInstance().getTags().get("Leserreporter"));

        select(nav, R.id.tab_settings);
        assertTrue(activity.getLastFragment() instanceof FrgSettings);
        // The form fragment is hidden, not removed, when another tab is chosen.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("form").isHidden());

        // recreated from saved state, the container holds one set of fragments with home shown
        MainActivity recreated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Both counts are joined into one string, so a failure shows them together: three
        // fragments in the container, and one of them not hidden.
        assertEquals("3 1", recreated.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.fragmentContainer).count() + " "
                + recreated.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.fragmentContainer && !f.isHidden()).count());
    }
}
