/*
 * Tests the remotely configured bottom navigation and the Backend JSON envelope against a local
 * PublisherServer. `setUp` copies the server's navigation.json to a temp file, serves that copy
 * and points App at `NAVI_URL`, so a test can rewrite the file between fetches without touching
 * the fixture; `tearDown` stops the server. MainActivity fetches the config in the background and
 * stores version, track and struct in HSettings. It rebuilds the menu only for a new version, and
 * otherwise builds it from the stored struct.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.zalsarix.app.util.Backend;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;
import net.zalsarix.stub.PublisherServer;

import okhttp3.Call;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

    /**
     * The local server answers on this address. NavigationTest.java's other requests use the same
     * host and port.
     */
    private static final String NAVI_URL = "http://localhost:8765/navigation";
    private File navigation;
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        navigation = Files.createTempFile("navigation", ".json").toFile();
        Files.copy(new File(PublisherServer.HOME, "navigation.json").toPath(), navigation.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = Host.startServer(navigation);
        App.setNaviUrl(NAVI_URL);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call starts a new activity. The returned menu is live, so later waits see the items
     * added by the background fetch.
     */
    private static Menu start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        return ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
    }

    /**
     * Every title is followed by '|', so two items give for example "Home|Sport|" and an empty
     * menu gives "".
     */
    private static String titles(Menu menu) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) s.append(menu.getItem(i).getTitle()).append('|');
        return s.toString();
    }

    @Test
    public void remoteNavigationRebuildsMenuOncePerVersion() throws Exception {
        Menu menu = start();
        // The fetch is asynchronous. Until it finishes, the menu holds the three default items
        // seen in `refusedNavigationRequestKeepsMenu`, so the test waits for five.
        assertTrue(Host.idleUntil(() -> menu.size() == 5, 10000));
        assertEquals("Home|Region|Sport|Leserreporter|Einstellungen|", titles(menu));
        assertEquals(R.id.tab_home, menu.getItem(0).getItemId());
        assertEquals(R.id.tab_form, menu.getItem(3).getItemId());
        assertEquals("1", HSettings.getString("navi_version", null));
        assertEquals("stable", HSettings.getString("navi_track", null));
        assertTrue(HSettings.getString("navi_struct", "").contains("region"));
        // the web entries have no placeholder: their icons come from the server through Glide
        assertTrue(Host.idleUntil(() -> menu.getItem(1).getIcon() != null && menu.getItem(2).getIcon() != null, 10000));

        // same version again: the menu built from the stored struct stays as it is
        Menu second = start();
        // The region item's id is kept so it can be compared after the second fetch. An unchanged
        // id shows the menu was not rebuilt for the repeated version.
        int regionId = second.getItem(1).getItemId();
        assertTrue(Host.idleUntil(() -> Log.getLogStringBuilder().toString().contains("version same as existing"), 10000));
        assertEquals(regionId, second.getItem(1).getItemId());

        // a new version rebuilds it
        Files.write(navigation.toPath(), ("{\"version\":\"2\",\"track\":\"beta\",\"navigation\":["
                + "{\"type\":\"home\",\"label\":\"Start\"},{\"type\":\"settings\",\"label\":\"\"}]}").getBytes());
        // The settings entry in version 2 has an empty label, yet the expected title is
        // "Einstellungen", so an empty label falls back to the default text.
        Menu third = start();
        assertTrue(Host.idleUntil(() -> third.size() == 2, 10000));
        assertEquals("Start|Einstellungen|", titles(third));
        assertEquals("beta", HSettings.getString("navi_track", null));
    }

    @Test
    public void refusedNavigationRequestKeepsMenu() {
        // the app appends ?client=..&key=.. itself; this setting makes the server read another client
        App.setNaviUrl(NAVI_URL + "?client=other&x=");
        Menu menu = start();
        // The server answers with HTTP 200 but an error list, and Backend reports that as a
        // failure carrying code 200 and the list as its message.
        assertTrue(Host.idleUntil(() -> Log.getLogStringBuilder().toString().contains("onFailure, code: 200, msg: [unknown client or key]"), 10000));
        // After the refusal, the default three-item menu stays and no version is stored.
        assertEquals("Home|Leserreporter|Einstellungen|", titles(menu));
        assertNull(HSettings.getString("navi_version", null));
    }

    @Test
    public void storedStructSkipsEmptyAndUnknownTypesAndKeepsFive() {
        // With version and struct already stored, `start()` builds the menu at once without
        // waiting for a fetch.
        HSettings.putString("navi_version", "1");
        HSettings.putString("navi_struct", "[{\"type\":\"\"},{\"type\":\"web\",\"label\":\"A\",\"url\":\"https://www.newsgroup.example/a/\"},"
                + "{\"type\":\"video\",\"label\":\"V\"},{\"type\":\"home\"},{\"label\":\"none\"},{\"type\":\"web\",\"label\":\"B\",\"url\":\"u\"},"
                + "{\"type\":\"form\",\"label\":\"Melden\"},{\"type\":\"settings\"},{\"type\":\"web\",\"label\":\"C\",\"url\":\"u\"}]");
        // Entries with an empty or missing type, and the unknown "video" type, are dropped. Of the
        // six usable entries, the first five are kept, so "C" is cut. Missing labels for home and
        // settings fall back to "Home" and "Einstellungen".
        Menu menu = start();
        assertEquals("A|Home|B|Melden|Einstellungen|", titles(menu));

        // An empty stored struct gives the default three-item menu.
        HSettings.putString("navi_struct", "[]");
        assertEquals("Home|Leserreporter|Einstellungen|", titles(start()));
    }

    private static Object[] call(String url) {
        return call(url, null, null);
    }

    /**
     * `Backend.call` answers on a callback; the result lands in an `AtomicReference` so the
     * waiting thread sees it. If nothing arrives within the limit, this returns null.
     */
    private static Object[] call(String url, String method, Map<String, Object> postData) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        Backend.call(url, method, postData, new Backend.BackendCallback() {
            @Override
            public void onResponse(Call call, Response response, Map<String, Object> body, String bodyAsString) {
                result.set(new Object[] {"ok", body});
            }

            @Override
            public void onFailure(Call call, int code, Object errorMsg, Exception exception) {
                result.set(new Object[] {"failure", errorMsg, exception});
            }
        });
        Host.idleUntil(() -> result.get() != null, 10000);
        return result.get();
    }

    @Test
    public void backendEnvelopeRules() throws Exception {
        // A wrong client/key pair fails, with the server's error list as the message.
        Object[] refused = call(NAVI_URL + "?client=x&key=y");
        assertEquals("failure", refused[0]);
        assertEquals(List.of("unknown client or key"), refused[1]);

        // When the body's top level is a JSON array, the body map holds it under "list", converted
        // to a List with its maps and numbers.
        Files.write(navigation.toPath(), "[{\"a\":1},2]".getBytes());
        Object[] list = call(NAVI_URL + "?client=zalsarix-android&key=app-navigation-key");
        assertEquals("ok", list[0]);
        assertEquals(List.of(Map.of("a", 1), 2), ((Map<?, ?>) list[1]).get("list"));
        // post data: an empty map sends no body, any other value goes as its text
        String navi = NAVI_URL + "?client=zalsarix-android&key=app-navigation-key";
        assertEquals("ok", call(navi, "GET", new java.util.HashMap<>())[0]);
        assertEquals("ok", call(navi, "POST", Map.of("page", 2, "tags", List.of("a", true)))[0]);

        // A truncated body fails, with the `JSONException` passed as the exception.
        Files.write(navigation.toPath(), "{\"unclosed\":".getBytes());
        Object[] broken = call(NAVI_URL + "?client=zalsarix-android&key=app-navigation-key");
        assertEquals("failure", broken[0]);
        assertTrue(broken[2] instanceof org.json.JSONException);

        // A path the server does not serve ends in `onFailure`.
        assertEquals("failure", call("http://localhost:8765/none")[0]);
    }
}
