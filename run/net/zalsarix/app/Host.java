/*
 * The host's part of running the app under Robolectric, which stands in for the phone: what a
 * phone does and Robolectric doesn't (grant the manifest's INTERNET permission, start the
 * manifest's Facebook content provider, forget FileProvider's roots from an earlier run's data
 * folder), the stand-in publisher server, and waiting for work that the app hands to background
 * threads. Used by the start command (StartApp) and the tests.
 */
package net.zalsarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.facebook.internal.FacebookInitProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.zalsarix.stub.PublisherServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Host {

    public static void prepare() throws ReflectiveOperationException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
    }

    /**
     * The stand-in server on its README port, serving the given navigation file; data in a new
     * temporary folder.
     */
    public static PublisherServer startServer(File navigationFile) throws IOException {
        return new PublisherServer(PublisherServer.PORT, navigationFile,
                Files.createTempDirectory("publisher").toFile()).start();
    }

    /**
     * Runs the main looper until the condition holds (background work posts its results there),
     * for at most timeoutMs; returns the condition's last value.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
