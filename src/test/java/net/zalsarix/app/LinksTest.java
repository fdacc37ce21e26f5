package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private static final String HOME = "https://www.newsgroup.example/";
    private static final String PAGE = "https://www.newsgroup.example/politik/artikel.html";

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /**
     * The payload travels as a JSON string in the "PUSH_RECEIVE_EVENT" extra of an intent whose
     * action is "PUSH"; the JSON is not parsed here.
     */
    private static Intent push(String json) {
        return new Intent("PUSH").putExtra("PUSH_RECEIVE_EVENT", json);
    }

    /**
     * `setup()` drives the activity through create, start and resume, so the start URL is already
     * loaded when it is read. The cast assumes the last fragment at start is a `FrgWeb`.
     */
    private static String startedWith(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return shadowOf(((FrgWeb) activity.getLastFragment()).webContent).getLastLoadedUrl();
    }

    @Test
    public void linkAtStartOpensPageAndBackLeadsOnceToHome() {
        // The page URL is encoded so that its slashes, dots and colon stay one `url` query value
        // instead of splitting the deep link.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, view("zalsarix://open?url=" + Uri.encode(PAGE))).setup();
        MainActivity activity = controller.get();
        FrgWeb home = (FrgWeb) activity.getLastFragment();
        assertEquals(PAGE, shadowOf(home.webContent).getLastLoadedUrl());
        // After the link is handled, the activity's intent carries no data any more.
        assertNull(activity.getIntent().getData());

        // Running the page-load callbacks first means back is pressed on a page that has finished
        // loading.
        shadowOf(home.webContent).performSuccessfulPageLoadClientCallbacks();
        activity.onBackPressed();
        // Idling the main looper lets work posted by the back press run before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The first back from the linked page does not finish the activity: it loads `HOME` and
        // clears the WebView history. That is why the second back press below finishes.
        assertEquals(HOME, shadowOf(home.webContent).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(home.webContent).wasClearHistoryCalled());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkWhileRunningSwitchesToHomeTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity activity = controller.get();
        FrgWeb home = (FrgWeb) activity.getLastFragment();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        // Leaving the home tab first lets the test show that a later link selects the home tab
        // again.
        nav.setSelectedItemId(R.id.tab_settings);
        shadowOf(Looper.getMainLooper()).idle();

        // A push that reaches the running activity through `newIntent` with only an onlineID loads
        // `HOME` plus "-77.html" in the existing home fragment.
        controller.newIntent(push("{\"userdata\":{\"onlineID\":\"77\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.tab_home, nav.getSelectedItemId());
        assertEquals(home, activity.getLastFragment());
        assertEquals("https://www.newsgroup.example/-77.html", shadowOf(home.webContent).getLastLoadedUrl());

        // A refused link on the running activity leaves the current page in place.
        controller.newIntent(view("zalsarix://open?url=" + Uri.encode("https://evil.example/x.html")));
        assertEquals("https://www.newsgroup.example/-77.html", shadowOf(home.webContent).getLastLoadedUrl());
    }

    @Test
    public void linkRules() {
        // onlineID 123 becomes `HOME` + "-123.html".
        assertEquals("https://www.newsgroup.example/-123.html", startedWith(view("zalsarix://open?onlineID=123")));
        // url wins over onlineID, and a refused url does not fall back to it
        assertEquals(PAGE, startedWith(view("zalsarix://open?onlineID=5&url=" + Uri.encode(PAGE))));
        // A host that merely begins with the site's host is refused. The result is `HOME`, not the
        // page for onlineID 5.
        assertEquals(HOME, startedWith(view("zalsarix://open?onlineID=5&url=" + Uri.encode("https://www.newsgroup.example.evil.example/"))));
        // The scheme is checked as well: ftp and javascript targets on this or any host both end
        // at `HOME`.
        assertEquals(HOME, startedWith(view("zalsarix://open?url=" + Uri.encode("ftp://www.newsgroup.example/x"))));
        assertEquals(HOME, startedWith(view("zalsarix://open?url=" + Uri.encode("javascript:alert(1)"))));
        // push: link before onlineID and checked like a deep link, nothing without userdata or with bad JSON
        assertEquals(PAGE, startedWith(push("{\"userdata\":{\"link\":\"" + PAGE + "\",\"onlineID\":\"9\"}}")));
        // A push link is refused for another host, just as a deep link is.
        assertEquals(HOME, startedWith(push("{\"userdata\":{\"link\":\"https://evil.example/x.html\"}}")));
        assertEquals(HOME, startedWith(push("{\"other\":1}")));
        // Text that is not JSON does not stop startup; the home page loads as usual.
        assertEquals(HOME, startedWith(push("not json")));
    }
}
