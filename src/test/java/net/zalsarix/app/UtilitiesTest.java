/*
 * Unit tests for the util helpers, run under Robolectric for Android classes. HTime covers day
 * labels and date/time conversions. HJSON converts between JSON and Map/List trees, and HSettings
 * stores only some value types. HFileSystem covers file I/O, downloads over file and http,
 * directory cleanup and content Uri paths. The nested EmptyMedia provider is registered to check
 * the path fallback when a content query finds no row.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zalsarix.app.util.HFileSystem;
import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.HTime;
import net.zalsarix.stub.PublisherServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * Noon of today, shifted by whole days, keeps the time away from midnight so the label for the
     * day cannot flip near a day boundary.
     */
    private static long noonInDays(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    @Test
    public void htimeLabelsDaysAndFormatsDates() {
        // Labels are passed as today, yesterday, tomorrow and then two "in {x} days" forms. Both
        // of those are equal here, so the test does not show which one is chosen.
        String[] t = {"Heute", "Gestern", "Morgen", "In {x} Tagen", "In {x} Tagen"};
        assertTrue(HTime.ms2when(noonInDays(0), Locale.GERMAN, t[0], t[1], t[2], t[3], t[4]).startsWith("Heute "));
        assertTrue(HTime.ms2when(noonInDays(-1), Locale.GERMAN, t[0], t[1], t[2], t[3], t[4]).startsWith("Gestern "));
        assertTrue(HTime.ms2when(noonInDays(1), Locale.GERMAN, t[0], t[1], t[2], t[3], t[4]).startsWith("Morgen "));
        // 216000000 ms is 60 hours, two and a half days from now; the expected label counts 3 days
        // with `{x}` replaced by the number.
        assertTrue(HTime.ms2when(System.currentTimeMillis() + 216000000L, Locale.GERMAN, t[0], t[1], t[2], t[3], t[4]).startsWith("In 3 Tagen "));
        // 0 ms is given "-" instead of a day label.
        assertEquals("-", HTime.ms2when(0, Locale.GERMAN, t[0], t[1], t[2], t[3], t[4]));

        assertEquals(HTime.ms2text(HTime.ymd2ms(20190704)), HTime.ymd2text(20190704));
        // The text for 20190704 names the month in English.
        assertTrue(HTime.ymd2text(20190704).contains("July"));
        assertEquals(20190704, HTime.ms2Ymd(HTime.ymd2ms(20190704)));
        // The int 905 reads as hour 9, minute 5 and is zero-padded to "09:05". Similarly, 2215
        // becomes 22 h 15 min, or 80100000 ms.
        assertEquals("09:05", HTime.hhmm2Text(905));
        assertEquals((22 * 3600 + 15 * 60) * 1000L, HTime.hhmm2ms(2215));
        // Epoch milliseconds are formatted in GMT with weekday and dash-separated day, month and
        // year.
        assertEquals("Fri, 25-May-2018 12:20:11 GMT", HTime.ms2gmt(1527250811000L));
        // The first letter of each word is upper-cased; the leading "3." stays as it is.
        assertEquals("3. Januar", HTime.ucFirstLetters("3. januar"));
    }

    @Test
    public void hjsonConvertsNestedTreesBothWays() throws Exception {
        // Objects become Maps and arrays become Lists. Numbers come back as Integer, and JSON null
        // as Java null.
        Object tree = HJSON.fromJsonString("[{\"a\":{\"b\":[1,\"x\",null]},\"c\":true}]");
        Map<?, ?> first = (Map<?, ?>) ((List<?>) tree).get(0);
        assertEquals(Arrays.asList(1, "x", null), ((Map<?, ?>) first.get("a")).get("b"));
        assertEquals(true, first.get("c"));

        Object json = HJSON.toJSON(tree);
        assertTrue(json instanceof JSONArray);
        // Converting the tree back to JSON and parsing that again gives an equal tree.
        assertEquals(tree, HJSON.fromJsonString(json.toString()));
    }

    @Test
    public void hsettingsStoresSupportedTypesOnly() {
        HSettings.put("s", "text");
        HSettings.put("l", 5L);
        HSettings.put("b", true);
        HSettings.put("f", 1.5f);
        assertEquals("text", HSettings.getString("s", null));
        assertEquals(5L, HSettings.getLong("l", 0));
        assertTrue(HSettings.getBoolean("b", false));
        assertNull(HSettings.get("f"));
        HSettings.remove("s");
        assertNull(HSettings.get("s"));
    }

    /** A media provider that answers every query with no rows. */
    public static class EmptyMedia extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The cursor has only the "_data" column and no rows, so any path lookup through this
         * provider finds nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(new String[] {"_data"});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void hfilesystemCopiesDownloadsAndCleans() throws Exception {
        // A fresh temp directory keeps sizes and cleanup independent of other files.
        File dir = Files.createTempDirectory("hfs").toFile();
        File source = new File(dir, "a.txt");
        HFileSystem.writeBytesToFile(source, "hello".getBytes());
        File copy = new File(dir, "sub/b.txt");
        copy.getParentFile().mkdirs();
        assertTrue(HFileSystem.copyFile(source, copy));
        assertEquals("hello", new String(HFileSystem.readBytesFromFile(copy)));
        // Two 5-byte files give 10; the count includes the file in the subdirectory.
        assertEquals(10, HFileSystem.directorySize(dir.getPath()));
        // 1536 bytes divided by 1024 is 1.5, shown with one decimal and the unit "kB".
        assertEquals("1.5 kB", HFileSystem.readableFileSize(1536));

        File local = new File(dir, "c.txt");
        assertTrue(HFileSystem.saveFileFromUrl("file://" + source.getPath(), local));
        assertFalse(HFileSystem.saveFileFromUrl("ftp://host/x", local));

        PublisherServer server = Host.startServer(new File(PublisherServer.HOME, "navigation.json"));
        try {
            File icon = new File(dir, "icon.png");
            // The http download must match the fixture's size, and a 404 path returns false.
            assertTrue(HFileSystem.saveFileFromUrl("http://localhost:8765/icons/home.png", icon));
            assertEquals(new File(PublisherServer.HOME, "icons/home.png").length(), icon.length());
            assertFalse(HFileSystem.saveFileFromUrl("http://localhost:8765/icons/none.png", new File(dir, "none.png")));
        } finally {
            server.stop();
        }

        // Only the contents are removed; the directory itself stays.
        HFileSystem.deleteDirContent(dir.getPath());
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.listFiles().length);

        // a full disk is reported; a content Uri without a row gives its own path
        try {
            // On Linux, writing to /dev/full fails with no space left, and `writeBytesToFile` must
            // pass that on as an `IOException`.
            HFileSystem.writeBytesToFile(new File("/dev/full"), "hello".getBytes());
            fail("full disk not reported");
        } catch (IOException expected) {
        }
        // With no row for the Uri, the path part of the content Uri itself is returned.
        Robolectric.setupContentProvider(EmptyMedia.class, "media.empty");
        assertEquals("/x/y.jpg", HFileSystem.getRealPathFromURI(Uri.parse("content://media.empty/x/y.jpg")));
    }
}
