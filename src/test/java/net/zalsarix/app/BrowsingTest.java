/*
 * Checks how the web tab's AppWebClient treats links and page events under Robolectric: which URLs
 * stay in the WebView, which go to other apps or to Facebook's share dialog, and how page start
 * and finish, pull-to-refresh and back act on the SwipeRefreshLayout and the WebView. setUp runs
 * Host.prepare, launches MainActivity with a plain intent and takes the WebView from the last
 * fragment, the client from the WebView's shadow and the swipe layout from the fragment's view.
 * Each test then calls the client directly and reads started activities and toasts from
 * Robolectric's shadows.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    /**
     * Set again by setUp before each test from a newly launched activity.
     */
    private MainActivity activity;
    private AppWebView web;
    private AppWebClient client;
    private SwipeRefreshLayout swipe;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // A plain launch is expected to leave an FrgWeb as the last fragment; the cast fails
        // otherwise.
        web = ((FrgWeb) activity.getLastFragment()).webContent;
        client = (AppWebClient) shadowOf(web).getWebViewClient();
        swipe = activity.getLastFragment().getView().findViewById(R.id.swipeRefresh);
    }

    /**
     * A minimal request in which only the URL and the gesture flag vary; hasGesture false stands
     * for a load the page started on its own.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void linksStayInsideOrGoToOtherApps() {
        assertFalse(client.shouldOverrideUrlLoading(web, "about:blank"));
        // The spinner is turned off first so the next assertion shows that the in-site link turned
        // it on.
        swipe.setRefreshing(false);
        assertFalse(client.shouldOverrideUrlLoading(web, "https://sport.newsgroup.example/fussball.html"));
        assertTrue(swipe.isRefreshing());

        // a domain that the page loads by itself (no gesture) becomes a base domain
        assertTrue(client.shouldOverrideUrlLoading(web, "https://ads.partner.example/click"));
        // The first time, the partner domain is not yet known, so the link leaves the app as a
        // VIEW intent carrying the URL.
        assertEquals("https://ads.partner.example/click", shadowOf(activity).getNextStartedActivity().getDataString());
        // A gestureless request from that domain is kept inside and, per the comment above, makes
        // it a base domain; the same click link then stays in the WebView and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.partner.example/frame.html", false)));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://ads.partner.example/click"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A PDF on an unknown domain is handed to another app with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://files.other.example/epaper.pdf"));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("https://files.other.example/epaper.pdf", pdf.getDataString());

        // With checkActivities on, a start that no activity resolves fails, so this link ends in
        // the unsupported_action toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        assertEquals(activity.getString(R.string.unsupported_action), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageEventsDriveSpinnerAndRefreshAndBackWork() throws Exception {
        // Finishing a page stops the spinner, starting one turns it on.
        client.onPageFinished(web, "https://www.newsgroup.example/");
        assertFalse(swipe.isRefreshing());
        client.onPageStarted(web, "https://www.newsgroup.example/a.html", null);
        assertTrue(swipe.isRefreshing());
        // Three seconds of main-looper time with no finish event is enough for the spinner to go
        // off again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(swipe.isRefreshing());

        // SwipeRefreshLayout has no getter for its listener, so it is read by reflection; firing
        // it must reload the WebView once.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // With two history entries, back goes back in the WebView instead of finishing the
        // activity.
        shadowOf(web).pushEntryToHistory("https://www.newsgroup.example/");
        shadowOf(web).pushEntryToHistory("https://www.newsgroup.example/a.html");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    /**
     * Searches nested bundles recursively; true as soon as any value equals the given string.
     */
    private static boolean contains(Bundle bundle, String value) {
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            if (value.equals(v) || (v instanceof Bundle && contains((Bundle) v, value))) return true;
        }
        return false;
    }

    @Test
    public void facebookShareLinkOpensShareDialog() {
        String link = "https://www.newsgroup.example/politik/artikel.html";
        // The link in the u parameter is URL-encoded; the client must decode it and start
        // FacebookActivity with it somewhere in the extras.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link)));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(contains(share.getExtras(), link));

        // without a link nothing is shared
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.facebook.com/sharer/sharer.php"));
        // The URL is still overridden but no share dialog is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
