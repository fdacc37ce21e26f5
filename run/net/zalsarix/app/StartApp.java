/*
 * The start command (README): starts the app in its host, Robolectric, the way a phone would. It
 * starts the stand-in publisher server, points the navi URL setting at it, launches MainActivity
 * (with a VIEW intent when -Dlink=URI is given), lets the navigation load, prints the app's log
 * lines (util.Log) and writes a screenshot of the window to target/screenshot.png.
 */
package net.zalsarix.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.zalsarix.app.util.Log;
import net.zalsarix.stub.PublisherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.prepare();
        PublisherServer server = Host.startServer(new File(PublisherServer.HOME, "navigation.json"));
        try {
            App.setNaviUrl(App.getAppContext().getString(R.string.navigationUrlLocal));
            String link = System.getProperty("link");
            Intent intent = link == null || link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            Host.idleUntil(() -> false, 3000);

            System.out.println(Log.getLogStringBuilder());
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }
}
