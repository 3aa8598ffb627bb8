/*
 * Runs the app under Robolectric against a local DominoServer, from the launcher to the first
 * screen it moves on to, and saves that screen as a PNG. It starts the server on stubs/domino/data
 * and replaces the addresses CheckBestNetwork chooses from with three loopback addresses on the
 * server's port. It then creates WleComeActivity and moves the main looper three seconds on.
 * Finally it builds whichever activity was started next and draws its window at 480 by 800 into
 * target/start.png. The server is stopped in finally, even when a step fails.
 */
package com.galdaro.gxdj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.galdaro.gxdj.act_manager.WleComeActivity;
import com.galdaro.gxdj.utils.CheckBestNetwork;

import domino.DominoServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the default test run): mvn -B test -Dtest=AppStart. Starts the Domino
 * stand-in with its default data, points the app's server list at it, launches the launcher
 * activity, lets the welcome's 3 s pass, prints the screen it reaches and draws it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        DominoServer server = new DominoServer(new File("stubs/domino/data"));
        int port = server.start();
        try {
            // ipAarray is a private static field, so reflection with setAccessible is needed, and
            // set takes null because there is no instance.
            Field list = CheckBestNetwork.class.getDeclaredField("ipAarray");
            list.setAccessible(true);
            list.set(null, new String[]{"http://127.0.0.1:" + port, "http://127.0.0.2:" + port, "http://127.0.0.3:" + port});
            Robolectric.setupActivity(WleComeActivity.class);
            // Half a second of wall time lets work on other threads move forward; the looper's
            // clock moves only through idleFor.
            Thread.sleep(500);
            // Moves the main looper's clock on by 3 s and runs the delayed messages that fall due
            // by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            System.out.println("Screen reached: " + screen.getSimpleName() + " (Domino stand-in on port " + port + ")");
            View root = activity.getWindow().getDecorView();
            // A view must be measured and laid out before it can draw; EXACTLY forces the size to
            // 480 by 800.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            // The NATIVE graphics mode on this class makes draw put real pixels into this bitmap.
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen drawn to target/start.png");
        } finally {
            server.stop();
        }
    }
}
