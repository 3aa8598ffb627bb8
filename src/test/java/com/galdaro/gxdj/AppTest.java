/*
 * Gives each Robolectric test its own DominoServer, plus helpers that drive the app as a user or a
 * web page would. Before each test the default data tree is copied into a temporary folder, so a
 * test's changes do not carry over. The server is started on that copy and LinkInfo.Host is
 * pointed at its port; after each test the server stops. await runs the main looper and polls a
 * condition, and the login, toast and started-activity helpers wait through it.
 */
package com.galdaro.gxdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.galdaro.gxdj.act_manager.LoginActivity;
import com.galdaro.gxdj.act_manager.MainActivity;
import com.galdaro.gxdj.modol.constans.LinkInfo;

import domino.DominoServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the Domino stand-in on a copy of its default data and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The copy the server is started on; TemporaryFolder deletes it after each test.
     */
    protected File data;
    protected DominoServer server;
    /**
     * The Robolectric application cast to AppVar, so tests can read the session values it holds.
     */
    protected AppVar app;

    @Before
    public void startServer() throws Exception {
        data = temp.newFolder("data");
        Path from = Paths.get("stubs/domino/data");
        // Files.walk lists each directory before its contents, so createDirectories runs before
        // any file is copied into it.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                // relativize turns e.g. stubs/domino/data/x/y.json into x/y.json, which is then
                // placed under the copy.
                Path to = data.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to);
                }
            }
        }
        server = new DominoServer(data);
        // The port that start returns becomes the host the app builds its URLs from.
        LinkInfo.Host = "127.0.0.1:" + server.start();
        app = (AppVar) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs the demo account in through LoginActivity, and waits for its profile and MainActivity. */
    protected void login() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.id_account)).setText("demo");
        ((EditText) login.findViewById(R.id.id_password)).setText("demo123");
        login.findViewById(R.id.id_login).performClick();
        // Waits for both the profile name in AppVar and LoginActivity finishing, and the activity
        // finishes only on the success path.
        await(() -> "张党员".equals(app.getUserName()) && login.isFinishing());
        // Reads and removes the started intent, so later getNextStartedActivity calls see only
        // what comes after login.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** MainActivity as it starts with the storage permission granted. */
    protected MainActivity main() {
        // Granted before the activity is created, so the permissions are already in place in
        // MainActivity's onCreate.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.setupActivity(MainActivity.class);
    }

    protected static String lastUrl(MainActivity main) {
        // Gives only the URL of the latest load, not the earlier ones.
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(Callable<Boolean> condition) {
        try {
            // 500 rounds with a 20 ms sleep come to about ten seconds, plus the time spent idling
            // and checking.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition fails at once instead of being retried.
            throw new AssertionError(e);
        }
        fail("condition not reached");
    }

    protected static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected Intent awaitStarted() {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it saw, because a local captured by a lambda
        // must be effectively final.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static Object bridge(Activity activity, int webViewId, String name) {
        // Finds the object the activity registered with the WebView under this name.
        Object bridge = shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface(name);
        assertNotNull(name, bridge);
        return bridge;
    }

    /** Calls a page's method from another thread, as a WebView's bridge does, and runs what it posts. */
    protected static void callFromBridge(Object bridge, String method, Object... args) throws InterruptedException {
        Throwable[] thrown = new Throwable[1];
        // The call runs on its own thread, which is joined before the idle below, so anything it
        // posts to the main looper runs in that idle and not during the call.
        Thread thread = new Thread(() -> {
            try {
                call(bridge, method, args);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        thread.start();
        thread.join();
        if (thrown[0] != null) {
            // An exception on the other thread would otherwise be lost, so the one it caught is
            // rethrown here.
            throw new AssertionError(thrown[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog button as a person would, and runs what it posts. */
    protected static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a page's method on a bridge object, as the page would. */
    protected static Object call(Object bridge, String method, Object... args) {
        // Matches by name and argument count only and invokes the first public method found,
        // inherited ones included, so overloads of the same arity are not told apart.
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(bridge, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwraps the reflection wrapper so that the failure shows the method's own
                    // exception.
                    throw new AssertionError(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + method);
    }
}
