/*
 * Hosts the app's main screen: a bottom navigation bar that switches between a home web fragment,
 * a form fragment, a settings fragment and extra web tabs. The extra tabs are built from a
 * navigation structure fetched from a backend and cached in settings. onCreate reads a start URL
 * from a deep link or push intent, strips that data from the intent, builds the three fixed
 * fragments, then applies the cached navigation and selects the home tab. onStart fetches the
 * navigation again, and onNewIntent opens later links in the home fragment.
 */
package net.zalsarix.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.PushwooshNotificationSettings;
import com.pushwoosh.tags.Tags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.util.Backend;
import net.zalsarix.app.util.GlideApp;
import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";


    /**
     * The three fixed fragments are created in initFragments. onNewIntent and tab selection use
     * frgHome directly, so initFragments must run before them.
     */
    private FrgWeb frgHome;
    private FrgSettings frgSettings;
    private FrgForm frgForm;

    /**
     * Fragment currently shown. onNavigationItemSelected hides it before showing the next one, and
     * onBackPressed sends back presses to it when it is a FrgWeb.
     */
    private Fragment lastFragment;
    /**
     * Id of the tab last selected; selecting the same tab again also calls bottomNavPressed. It
     * starts at 0, so the first home selection in initNavigation does not count as a repeat.
     */
    private int lastNavIdSelected;

    private BottomNavigationView bottomNavigationView;
    /**
     * Maps menu item ids to tab URLs. It holds the home URL after initNavigation and is rebuilt
     * from the cached structure; the default branch of onNavigationItemSelected only opens tabs
     * found here.
     */
    private Map<Integer, String> bottomNavigationUrls;

    /**
     * True when the start URL came from an intent; it is passed to
     * frgHome.setSimulateStartUrlHistory together with the home URL.
     */
    private boolean isUrlFromIntent;

    /**
     * Settings keys for the cached navigation JSON, its version and its track value.
     */
    private static final String PREF_NAME_NAVI_STRUCT = "navi_struct";
    private static final String PREF_NAME_NAVI_VERSION = "navi_version";
    private static final String PREF_NAME_NAVI_TRACK = "navi_track";
    private static final String PREF_NAME_TEST_MODE = "testmode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        Log.v(TAG, "onCreate");

        bottomNavigationView = findViewById(R.id.bottom_navigation);

        Pushwoosh.getInstance().registerForPushNotifications();
        PushwooshNotificationSettings.setMultiNotificationMode(true);

        if (App.isDev()) {
            Pushwoosh.getInstance().setTags(Tags.booleanTag("nidev", true));
        }

        Intent intent = getIntent();
        Log.v(TAG, "onCreate, intent: " + intent);
        String startUrl = getUrlFromIntent(intent);
        Log.v(TAG, "onCreate, startUrl: " + startUrl);

        // Must be set before initFragments, which reads it to set up the home fragment's start
        // history.
        isUrlFromIntent = startUrl != null;

        // Strips the push extra and the deep link data and stores the intent back, so a later
        // getIntent does not yield the same start URL again.
        consumeIntent(intent);


        // Order matters: initNavigation selects the home tab, which shows frgHome, so the
        // fragments must exist first.
        initFragments(startUrl);
        initNavigation();
        setupDebug();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v(TAG, "onNewIntent. intent: " + intent);
        // The URL is read before consumeIntent, which removes the data it is taken from.
        String url = getUrlFromIntent(intent);
        consumeIntent(intent);
        Log.v(TAG, "onNewIntent, url: " + url);
        if (url != null) {
            isUrlFromIntent = true;
            // When another tab is shown, selecting the home tab goes through
            // onNavigationItemSelected, which shows frgHome before the URL is opened in it.
            if (!frgHome.isVisible()) {
                BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
                bottomNavigationView.setSelectedItemId(R.id.tab_home);
            }
            frgHome.openUrl(url);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        // Runs on every start, so the navigation is fetched each time the activity becomes
        // visible. The callback skips responses whose version is unchanged.
        readNavigationOnline(bottomNavigationView.getMenu());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed");
        // Back first walks the history of the shown web fragment; only when it cannot go back does
        // the activity handle the press.
        if ((lastFragment instanceof FrgWeb) && ((FrgWeb) lastFragment).canGoBack()) {
            ((FrgWeb) lastFragment).goBack();
            return;
        }
        super.onBackPressed();
    }

    public Fragment getLastFragment() {
        return lastFragment;
    }

    private void initFragments(String url) {
        Log.v(TAG, "initFragments, url: " + url);
        frgHome = new FrgWeb();
        frgSettings = new FrgSettings();
        frgForm = new FrgForm();

        // Without an intent URL, the home fragment opens the home URL.
        if (url == null) {
            url = getString(R.string.urlHome);
        }

        Bundle args = new Bundle();
        args.putString("url", url);
        frgHome.setArguments(args);
        frgHome.setSimulateStartUrlHistory(isUrlFromIntent, getString(R.string.urlHome));

        // Settings and form are added hidden and home last and visible; no tab is shown until a
        // navigation item is selected. Fragments restored from saved state are removed first.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored.getId() == R.id.fragmentContainer) ft.remove(restored);
        }
        ft.add(R.id.fragmentContainer, frgSettings, "settings");
        ft.hide(frgSettings);
        ft.add(R.id.fragmentContainer, frgForm, "form");
        ft.hide(frgForm);
        ft.add(R.id.fragmentContainer, frgHome, "home");
        // Committed allowing state loss, so the transaction is not refused if state was already
        // saved.
        ft.commitAllowingStateLoss();
    }

    private void initNavigation() {
        Log.v(TAG, "initNavigation");
        bottomNavigationUrls = new HashMap<>();
        bottomNavigationUrls.put(R.id.tab_home, getString(R.string.urlHome));

        // Cached navigation, if any, replaces the menu and the URL map before the listener is
        // attached.
        naviSetStructIfExists(bottomNavigationView.getMenu());

        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        // The listener is already attached, so this selection runs onNavigationItemSelected, which
        // shows the home fragment.
        bottomNavigationView.setSelectedItemId(R.id.tab_home);

    }

    private void readNavigationOnline(final Menu menu) {
        Log.v(TAG, "readNavigationOnline");
        if (menu == null) {
            return;
        }
        // Posting defers the request until the view's message queue reaches it, after onStart has
        // returned.
        bottomNavigationView.post(new Runnable() {
            @Override
            public void run() {
                Backend.BackendCallback backendCallback = new Backend.BackendCallback() {

                    @Override
                    public void onResponse(Call call, Response response, Map<String, Object> resp, String rawData) {

                        Log.v(TAG, "readNavigationOnline, onResponse, response: " + resp);
                        if (resp == null) {
                            return;
                        }

                        // The stored version defaults to "0". equals on the raw response value
                        // only matches a String with the same text: a stored "3" and a numeric 3
                        // differ, so the structure is saved again.
                        String existingVersion = HSettings.getString(PREF_NAME_NAVI_VERSION, "0");
                        if (existingVersion.equals(resp.get("version"))) {
                            // no need to save identical data
                            Log.v(TAG, "readNavigationOnline, onResponse, navigation version same as existing, ignore");
                            return;
                        }

                        Object o = resp.get("navigation");
                        if (!(o instanceof List)) {
                            Log.e(TAG, "readNavigationOnline, onResponse, navigation is not list, ignore");
                            return;
                        }
                        try {
                            // store navigation in shared prefs
                            HSettings.putString(PREF_NAME_NAVI_STRUCT, HJSON.toJSON(o).toString());
                            // Version and track are stored as text by concatenation, so a missing
                            // key is stored as "null".
                            HSettings.putString(PREF_NAME_NAVI_VERSION, "" + resp.get("version"));
                            String track = "" + resp.get("track");
                            HSettings.putString(PREF_NAME_NAVI_TRACK, track);

                            // The test label is shown only on dev builds outside instrumented
                            // tests, and only for the beta track.
                            if (App.isDev() && !App.isAndroidTest()) {
                                findViewById(R.id.tvTest).setVisibility("beta".equals(track) ? View.VISIBLE : View.GONE);
                            }

                            // now refresh
                            naviSetStructIfExists(menu);
                        } catch (Exception ex) {
                            Log.e(TAG, "readNavigationOnline, onResponse, JSON save exception: " + ex);
                        }
                    }

                    @Override
                    public void onFailure(Call call, int code, Object msg, Exception ex) {
                        Log.v(TAG, "readNavigationOnline, onFailure, code: " + code + ", msg: " + msg);
                    }
                };

                // The client and navigation key from string resources are sent as query
                // parameters.
                String urlNavi = App.getNaviUrl() + "?client=" + getString(R.string.appClient) + "&key=" + getString(R.string.navigationKey);
                Backend.call(urlNavi, backendCallback);
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        Log.v(TAG, "onNavigationItemSelected, id: " + id);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The previous fragment is hidden, and its web view paused if it is a web fragment, in the
        // same transaction that shows the new one.
        if (lastFragment != null) {
            ft.hide(lastFragment);
            if (lastFragment instanceof FrgWebBase) {
                ((FrgWebBase) lastFragment).pauseWebView();
            }
        }

        boolean found;
        switch (id) {
            case R.id.tab_home:
                found = true;
                lastFragment = frgHome;
                frgHome.resumeWebView();

                // A second press on the already selected home tab is passed to the fragment
                // together with the home URL.
                if (lastNavIdSelected == id) {
                    frgHome.bottomNavPressed(getString(R.string.urlHome));
                }
                break;

            case R.id.tab_form:
                found = true;
                lastFragment = frgForm;
                // Opening the form tab sets a push tag marking it as opened.
                Pushwoosh.getInstance().setTags(Tags.stringTag("Leserreporter", "open"));
                break;

            case R.id.tab_settings:
                found = true;
                lastFragment = frgSettings;
                break;

            default:
                found = false;
                // Any other id is a tab built from the navigation structure. Its fragment is
                // looked up by "custom" plus the id, for example custom2131. A FrgWeb for that URL
                // is created and added only when no fragment has that tag, and is reused while the
                // id stays the same.
                if (bottomNavigationUrls != null && bottomNavigationUrls.containsKey(id)) {
                    String fragTag = "custom" + id;
                    Fragment targetFragment = fm.findFragmentByTag(fragTag);
                    if (targetFragment != null) {
                        lastFragment = targetFragment;
                    } else {
                        lastFragment = new FrgWeb();
                        Bundle args = new Bundle();
                        args.putString("url", bottomNavigationUrls.get(id));
                        lastFragment.setArguments(args);
                        ft.add(R.id.fragmentContainer, lastFragment, fragTag);
                    }
                    if (lastFragment instanceof FrgWebBase) {
                        ((FrgWebBase) lastFragment).resumeWebView();
                        if (lastNavIdSelected == id) {
                            ((FrgWebBase) lastFragment).bottomNavPressed(bottomNavigationUrls.get(id));
                        }
                    }
                    found = true;

                }
                break;
        }

        // Unknown ids return false, which leaves the item unselected. The transaction is never
        // committed, so the current fragment stays visible.
        if (!found) {
            Log.w(TAG, "onNavigationItemSelected, fragment not found!");
            return false;
        }

        // Recorded only for handled ids, so repeat detection compares against the last tab
        // actually shown.
        lastNavIdSelected = id;

        ft.show(lastFragment);
        ft.commitAllowingStateLoss();

        return true;
    }

    /**
     * Returns a start URL from a VIEW intent's data or from a push payload, or null. The payload
     * is the JSON string in the PUSH_RECEIVE_EVENT extra, whose userdata object may hold link or
     * onlineID.
     */
    private String getUrlFromIntent(Intent intent) {
        Log.v(TAG, "getUrlFromIntent. intent: " + intent);
        String action = intent.getAction();
        if (action == null) {
            Log.v(TAG, "getUrlFromIntent. action is null");
            return null;
        }

        if (action.equals(Intent.ACTION_VIEW)) {
            Log.v(TAG, "getUrlFromIntent. action equals android.intent.action.VIEW");
            Uri data = intent.getData();
            // Deep links pass through getDeepLinkUrl, which checks the scheme and host; push links
            // take the same check.
            return getDeepLinkUrl(data);
        }

        // Push extras are only read for non-VIEW actions, because the VIEW branch returns first.
        if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
            Log.v(TAG, "getUrlFromIntent. intent.hasExtra PUSH_RECEIVE_EVENT");
            String pushData = intent.getExtras().getString("PUSH_RECEIVE_EVENT");
            if (pushData == null) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(pushData);
                if (!jsonObject.has("userdata")) {
                    return null;
                }
                JSONObject userdata = jsonObject.getJSONObject("userdata");
                // A "link" wins over "onlineID"; with neither, a refused link or bad JSON, there is
                // no start URL.
                if (userdata.has("link")) {
                    String url = userdata.getString("link");
                    if (url != null) {
                        return isDeepLinkUrlAllowed(url) ? url : null;
                    }
                }
                if (userdata.has("onlineID")) {
                    String onlineID = userdata.getString("onlineID");
                    if (onlineID != null) {
                        return buildUrlFromId(onlineID);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON is logged and falls through to null.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A url query parameter takes precedence and must pass isDeepLinkUrlAllowed. Otherwise an
     * onlineID parameter is turned into a URL by buildUrlFromId, and with neither parameter the
     * result is null.
     */
    private String getDeepLinkUrl(Uri uri) {
        Log.v(TAG, "getDeepLinkUrl. " + uri);
        if (uri == null) {
            return null;
        }
        String url = uri.getQueryParameter("url");   // for regular link
        if (url != null) {
            Log.v(TAG, "getDeepLinkUrl. url: " + url);
            if (!isDeepLinkUrlAllowed(url)) {
                Log.w(TAG, "getDeepLinkUrl. url not allowed, ignore");
                return null;
            }
            return url;
        }
        String onlineId = uri.getQueryParameter("onlineID");
        if (onlineId != null) {
            Log.v(TAG, "getDeepLinkUrl. onlineID: " + onlineId);
            return buildUrlFromId(onlineId);
        }
        return null;
    }

    /**
     * Only http or https URLs reach the host rules of UrlMatcher.isAllowed; any other scheme, or
     * none, is refused.
     */
    private boolean isDeepLinkUrlAllowed(String url) {
        String scheme = Uri.parse(url).getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        return new UrlMatcher().isAllowed(url);
    }

    /**
     * Builds urlBase + "/-" + id + ".html"; for example, id 42 gives urlBase/-42.html. The id is
     * inserted as given.
     */
    private String buildUrlFromId(String onlineId) {
        return getString(R.string.urlBase) + "/-" + onlineId + ".html";
    }

    private void consumeIntent(Intent intent) {
        Log.v(TAG, "consumeIntent");
        // remove pushwoosh data so the push is not handled again
        if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
            intent.removeExtra("PUSH_RECEIVE_EVENT");
        }

        // clear deep link data
        if (intent.getData() != null) {
            intent.setData(null);
        }

        // Storing the stripped intent means getIntent later returns it without the push extra or
        // the data.
        setIntent(intent);
    }

    /**
     * Rebuilds the menu and URL map from the cached JSON list. Home, form and settings entries
     * reuse the fixed ids, so the switch in onNavigationItemSelected handles them. Web entries get
     * a generated id with their url in the map, and entries with another type or no type use no
     * slot.
     */
    private void naviSetStructIfExists(Menu menu) {
        if (menu == null) {
            return;
        }
        String json = HSettings.getString(PREF_NAME_NAVI_STRUCT, null);
        if (TextUtils.isEmpty(json) || "[]".equals(json)) {
            // assume no json struct
            Log.v(TAG, "naviSetStructIfExists, empty struct, ignore");
            return;
        }
        try {
            Object o = HJSON.fromJsonString(json);
            if (!(o instanceof List)) {
                // bad entry, abort here
                Log.e(TAG, "naviSetStructIfExists, navigation is not list, ignore");
                return;
            }
            if (((List) o).size() == 0) {
                Log.e(TAG, "naviSetStructIfExists, list is empty, ignore");
                return;
            }
            Log.v(TAG, "naviSetStructIfExists, do setup, list size: " + ((List) o).size());

            // Map and menu are cleared only after the JSON has parsed to a non-empty list, so a
            // bad cache keeps the current menu.
            int idx = 0;
            bottomNavigationUrls.clear();
            menu.clear();

            // An entry that is not a map, or a type that is not a string, throws here. The catch
            // below then leaves the menu with the items added so far.
            for (Map<String, Object> entry : (List<Map<String, Object>>) o) {
                String type = (String) entry.get("type");
                if (TextUtils.isEmpty(type)) {
                    continue;
                }
                String img = (String) entry.get("img");
                String label = (String) entry.get("label");
                // Home, form and settings fall back to a label from resources when it is empty;
                // web entries use the label as given.
                boolean labelEmpty = TextUtils.isEmpty(label);

                switch (type) {
                    case "home": {
                        if (labelEmpty) {
                            label = getString(R.string.tabWebName);
                        }
                        // idx is both the menu order and the position naviSetImage later uses to
                        // find the item.
                        MenuItem mi = menu.add(Menu.NONE, R.id.tab_home, idx, label);
                        mi.setIcon(R.drawable.ic_tab_web);
                        naviSetImage(menu, idx, img);
                        // Only home and web entries put a URL in the map; form and settings rely
                        // on their fixed ids.
                        bottomNavigationUrls.put(mi.getItemId(), getString(R.string.urlHome));

                        idx++;
                    } break;

                    case "web": {
                        // A new id is generated on each rebuild, which changes the fragment tag
                        // that onNavigationItemSelected uses for this tab.
                        MenuItem mi = menu.add(Menu.NONE, ViewCompat.generateViewId(), idx, label);
                        bottomNavigationUrls.put(mi.getItemId(), (String) entry.get("url"));
                        naviSetImage(menu, idx, img);
                        idx++;
                    } break;

                    case "form": {
                        if (labelEmpty) {
                            label = getString(R.string.tabFormName);
                        }
                        MenuItem mi = menu.add(Menu.NONE, R.id.tab_form, idx, label);
                        mi.setIcon(R.drawable.ic_tab_form);
                        naviSetImage(menu, idx, img);
                        idx++;
                    } break;

                    case "settings": {
                        if (labelEmpty) {
                            label = getString(R.string.tabSettingsName);
                        }
                        MenuItem mi = menu.add(Menu.NONE, R.id.tab_settings, idx, label);
                        mi.setIcon(R.drawable.ic_tab_settings);
                        naviSetImage(menu, idx, img);
                        idx++;
                    } break;
                }

                // look if we can stop early, cause navigation max size is 5
                if (idx >= 5) {
                    return;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "naviSetStructIfExists, exeption: " + ex);
        }
    }

    /**
     * Loads a remote icon at the bar's icon size and, when it is ready, sets it on the item at
     * position index, replacing the resource icon set just before. The bounds check stops a load
     * that finishes after the menu shrank from indexing past its end.
     */
    private void naviSetImage(final Menu menu, final int index, String url) {
        if (menu == null || TextUtils.isEmpty(url)) {
            return;
        }
        GlideApp.with(this).asDrawable()
                .load(url)
                .override(bottomNavigationView.getItemIconSize())
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        if (index >= 0 && index < menu.size()) {
                            if (menu.getItem(index) != null) {
                                menu.getItem(index).setIcon(resource);
                            }
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    /**
     * On dev builds outside instrumented tests, the debug button opens the debug dialog and the
     * test label follows the cached track, visible only for beta. On all other builds the button
     * is hidden.
     */
    private void setupDebug() {
        View ibDebug = findViewById(R.id.ibDebug);
        ibDebug.setVisibility(View.VISIBLE);
        if (App.isDev() && !App.isAndroidTest()) {
            ibDebug.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.showDialogDebug(MainActivity.this);
                }
            });
            String track = HSettings.getString(PREF_NAME_NAVI_TRACK, null);
            findViewById(R.id.tvTest).setVisibility("beta".equals(track) ? View.VISIBLE : View.GONE);
        } else {
            ibDebug.setVisibility(View.GONE);
        }
    }
}
