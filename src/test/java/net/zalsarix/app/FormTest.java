/*
 * Checks the Leserreporter form end to end against the local PublisherServer, plus BackendPhoto
 * and BackendForm on their own. setUp runs Host.prepare, launches MainActivity and switches to the
 * form tab; tests that need the network start the server on its fixed port, and tearDown stops it
 * unless a test already did. Helpers fill the fields, write JPEGs with a chosen EXIF orientation,
 * answer the photo chooser as a gallery app would, and click send and wait for the next toast. The
 * cases are a report with and without a photo, refusal of an empty field, failure when the server
 * is down, a request with no method, the terms link, a missing picker app, downscaling of large
 * photos, and which server answers each backend accepts.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.collect.ArrayListMultimap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.zalsarix.stub.PublisherServer;

import okhttp3.Call;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormTest {

    /**
     * Null when the test never started the server or has already stopped it; tearDown checks for
     * this.
     */
    private PublisherServer server;
    private MainActivity activity;
    private View form;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_form);
        // Idling lets the fragment transaction for the form tab commit, so the last fragment is
        // the form.
        shadowOf(Looper.getMainLooper()).idle();
        form = activity.getLastFragment().getView();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void startServer() throws Exception {
        server = Host.startServer(new File(PublisherServer.HOME, "navigation.json"));
    }

    private void fill(String name, String email, String message) {
        ((EditText) form.findViewById(R.id.formName)).setText(name);
        ((EditText) form.findViewById(R.id.formEmail)).setText(email);
        ((EditText) form.findViewById(R.id.formMessage)).setText(message);
    }

    private String text(int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    private static File jpeg(int width, int height, String orientation) throws Exception {
        // The JPEG goes into the app's cache directory, the same place where BackendPhoto's
        // resized copies are checked later.
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1565C0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The EXIF orientation is stored as its numeric string, e.g. "1" for normal or
        // String.valueOf(ORIENTATION_ROTATE_90).
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return file;
    }

    /** Picks the photo as a gallery app would: its activity answers the chooser's request. */
    private void choosePhoto(File photo) {
        // Registers a gallery activity for ACTION_PICK on external images; without one the form
        // finds no picker (see termsLinkAndMissingPickerApp).
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        form.findViewById(R.id.formPhotoButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answers the chooser with RESULT_OK and the file's URI as the picked photo; idling lets
        // the preview be drawn.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send() {
        String before = ShadowToast.getTextOfLatestToast();
        form.findViewById(R.id.formSend).performClick();
        // Waits up to 15 s until the latest toast is not null and is not the same object as before
        // the click.
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != before && ShadowToast.getTextOfLatestToast() != null, 15000);
    }

    @Test
    public void reportWithPhotoIsSentAndFormEmptied() throws Exception {
        startServer();
        fill("Erika Muster", "erika@example.org", "Baustelle an der Hauptstraße");
        // A 3000×1500 photo marked as rotated 90°: the preview comes out portrait and shorter than
        // 1500, so it is both turned and scaled down.
        choosePhoto(jpeg(3000, 1500, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)));
        Bitmap preview = ((BitmapDrawable) ((ImageView) form.findViewById(R.id.formPreview)).getDrawable()).getBitmap();
        assertTrue(preview.getHeight() > preview.getWidth());
        assertTrue(preview.getHeight() < 1500);

        send();
        assertEquals(activity.getString(R.string.formSent), ShadowToast.getTextOfLatestToast());
        File[] photos = server.getPhotoDir().listFiles();
        assertEquals(1, photos.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), bounds);
        // The uploaded copy is 2048×1024: the long side is capped at 2048 and the 2:1 ratio kept,
        // with the pixels still landscape.
        assertEquals(2048, bounds.outWidth);
        assertEquals(1024, bounds.outHeight);
        String report = new String(Files.readAllBytes(server.getReportFile().toPath()));
        // The report's fileId equals the stored photo's file name without ".jpg".
        assertTrue(report.contains("\"fileId\":\"" + photos[0].getName().replace(".jpg", "") + "\""));
        assertTrue(report.contains("\"message\":\"Baustelle an der Hauptstraße\""));
        assertEquals("", text(R.id.formName));
        assertNull(((ImageView) form.findViewById(R.id.formPreview)).getDrawable());
        // No resized_ copy may remain in the cache after the upload.
        for (File cached : activity.getCacheDir().listFiles()) assertFalse(cached.getName().startsWith("resized_"));

        // without a photo only the form goes out
        fill("Max", "max@example.org", "Nur Text");
        send();
        assertEquals(activity.getString(R.string.formSent), ShadowToast.getTextOfLatestToast());
        // The server adds one line per report, so the second send gives two lines while the photo
        // count stays at one.
        assertEquals(2, Files.readAllLines(server.getReportFile().toPath()).size());
        assertEquals(1, server.getPhotoDir().listFiles().length);
    }

    @Test
    public void emptyFieldIsRefusedAndFailureKeepsForm() throws Exception {
        startServer();
        // A message of " " trims to empty and is refused at once with a toast; the 500 ms of
        // idling shows no report file appears later.
        fill("Max", "max@example.org", " ");
        form.findViewById(R.id.formSend).performClick();
        assertEquals(activity.getString(R.string.formRequired), ShadowToast.getTextOfLatestToast());
        Host.idleUntil(() -> false, 500);
        assertFalse(server.getReportFile().exists());
        // With the server down, the photo upload fails, so the form is never sent: formFailed is
        // shown, the message kept and the button enabled again.
        server.stop();
        server = null;

        fill("Max", "max@example.org", "Text");
        choosePhoto(jpeg(200, 100, "1"));
        send();
        assertEquals(activity.getString(R.string.formFailed), ShadowToast.getTextOfLatestToast());
        assertEquals("Text", text(R.id.formMessage));
        assertTrue(form.findViewById(R.id.formSend).isEnabled());
    }

    @Test
    public void callWithoutMethodGoesOutAsGet() throws Exception {
        startServer();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // A null method makes BackendForm send a GET with no body.
        Call call = new BackendForm(activity).call("http://localhost:8765/leserreporter/form", null, ArrayListMultimap.<String, String>create(),
                new Backend.BackendCallback() {
                    @Override public void onFailure(Call call, Exception exception) { failure.set(exception); }
                    @Override public void onResponse(Call call, Response response, Object body) { }
                });
        assertEquals("GET", call.request().method());
        // the server reads no report from it and refuses
        assertTrue(Host.idleUntil(() -> failure.get() != null, 10000));
    }

    @Test
    public void termsLinkAndMissingPickerApp() {
        // The terms button opens BrowserActivity with type "agb".
        form.findViewById(R.id.formAgb).performClick();
        Intent agb = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), agb.getComponent().getClassName());
        assertEquals("agb", agb.getStringExtra("type"));

        // No gallery is registered in this test, so no activity starts and the unsupported_action
        // toast appears.
        form.findViewById(R.id.formPhotoButton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.unsupported_action), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadShrinksOnlyLargePhotos() throws Exception {
        // 2048×1000 is not above the 2048 limit and stays as it is; 1200×4000 scales to a long
        // side of 2048, and 1200 × 2048 / 4000 = 614.4 gives width 614.
        File small = jpeg(2048, 1000, "1");
        File large = jpeg(1200, 4000, "1");
        HashMap<String, File> data = new HashMap<>();
        data.put("small", small);
        data.put("large", large);
        BackendPhoto backend = new BackendPhoto(activity);
        // With a null URL and callback, call returns null, yet the map already holds the resized
        // file in place of the large one.
        assertNull(backend.call(null, "POST", null, data, null));
        assertSame(small, data.get("small"));
        File resized = data.get("large");
        assertEquals("resized_" + large.getName(), resized.getName());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resized.getPath(), bounds);
        assertEquals(614, bounds.outWidth);
        assertEquals(2048, bounds.outHeight);
        backend.cleanCachedFiles();
        assertFalse(resized.exists());
    }

    /**
     * Passes when parseResponse throws any exception and fails when it returns.
     */
    private static void refused(Backend backend, String answer) {
        try {
            backend.parseResponse(answer);
            fail("accepted " + answer);
        } catch (Exception expected) {
        }
    }

    @Test
    public void answerParseRules() throws Exception {
        BackendPhoto photo = new BackendPhoto(RuntimeEnvironment.getApplication());
        // A numeric fileId such as 42 comes back as the string "42"; success false, a missing
        // fileId, an empty object or non-JSON text are refused.
        assertEquals("42", photo.parseResponse("{\"success\":true,\"fileId\":42}"));
        refused(photo, "{\"success\":false,\"fileId\":\"1\"}");
        refused(photo, "{\"success\":true}");
        refused(photo, "{}");
        refused(photo, "<html>");

        BackendForm backendForm = new BackendForm(RuntimeEnvironment.getApplication());
        // BackendForm accepts only a dcupResponse whose status is OK; ERROR, a missing status or a
        // status outside dcupResponse is refused.
        assertNotNull(backendForm.parseResponse("{\"dcupResponse\":{\"status\":\"OK\"}}"));
        refused(backendForm, "{\"dcupResponse\":{\"status\":\"ERROR\",\"message\":\"missing name\"}}");
        refused(backendForm, "{\"dcupResponse\":{}}");
        refused(backendForm, "{\"status\":\"OK\"}");
    }
}
