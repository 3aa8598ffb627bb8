/*
 * Drives the welcome, login, auto-login and logout screens under Robolectric and checks what each
 * leaves in the app object, the userInfo preferences and the next started activity. The welcome
 * helper rewrites LinkInfo.Host and the private server list of CheckBestNetwork, then runs the
 * welcome until it has picked a host and moved on. It returns the intent the welcome started,
 * which tells whether auto-login succeeded. The tests rely on login(), awaitStarted(),
 * awaitToast(), call(), bridge() and the server, data and app fields inherited from AppTest.
 * Several tests change preferences, the users file or the running server before starting an
 * activity, so the order of steps inside each test matters.
 */
package com.galdaro.gxdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galdaro.gxdj.act_manager.LoginActivity;
import com.galdaro.gxdj.act_manager.MainActivity;
import com.galdaro.gxdj.act_manager.WleComeActivity;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.modol.pojo.OnHttpResult;
import com.galdaro.gxdj.utils.AppJsInterface;
import com.galdaro.gxdj.utils.Base;
import com.galdaro.gxdj.utils.Http;
import com.galdaro.gxdj.utils.CheckBestNetwork;
import com.galdaro.gxdj.utils.SpUtils;

import com.sun.net.httpserver.HttpServer;

import domino.DominoServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3 and 8: welcome and best server, log in, auto-login, logout. */
public class LoginTest extends AppTest {

    /** Points the code's own server list at the stand-in, starts the welcome and lets its 3 s pass. */
    private Intent welcome() throws Exception {
        String port = LinkInfo.Host.substring(LinkInfo.Host.indexOf(':'));
        // The server list is a private static field, so it is replaced by reflection, and set is
        // given a null target.
        Field list = CheckBestNetwork.class.getDeclaredField("ipAarray");
        list.setAccessible(true);
        // All three entries are loopback addresses on the same port, so whichever one the timing
        // picks still reaches the local server.
        list.set(null, new String[]{"http://127.0.0.1" + port, "http://127.0.0.2" + port, "http://127.0.0.3" + port});
        // Host is emptied so the check below can only pass if the welcome wrote a new value.
        LinkInfo.Host = "";
        Robolectric.setupActivity(WleComeActivity.class);
        // This is a real wall-clock pause for work off the main thread. idleFor below only
        // advances Robolectric's virtual clock for the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(LinkInfo.Host, LinkInfo.Host.matches("127\\.0\\.0\\.[123]" + port));
        return awaitStarted();
    }

    @Test
    public void welcomeTimesTheServersAndOpensLogin() throws Exception {
        // With no saved account, the welcome falls through to the login screen.
        assertEquals(LoginActivity.class.getName(), welcome().getComponent().getClassName());
    }

    @Test
    public void loginSavesTheSessionAndOpensMain() {
        login();
        // The cookie is the Domino session cookie set by the server during login.
        assertTrue(app.getCookies().startsWith("DomAuthSessId="));
        assertEquals("gxdj", app.getServer());
        assertEquals("combestwptrain", app.getOu());
        assertEquals("D001", app.getDeptNum());
        assertEquals("demo", app.getAccount());
        // The password stays in the userInfo preferences, and the welcome uses it to log in by
        // itself in the next test.
        assertEquals("demo123", SpUtils.get(app, "userInfo", "password"));
    }

    @Test
    public void wrongOrEmptyLoginToastsAndStays() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Both fields are still empty, so the click only shows the empty-field toast and sends
        // nothing.
        login.findViewById(R.id.id_login).performClick();
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.id_account)).setText("demo");
        ((EditText) login.findViewById(R.id.id_password)).setText("wrong");
        login.findViewById(R.id.id_login).performClick();
        // The wrong-password answer arrives after the HTTP round trip, so the test waits for the
        // toast rather than reading it at once.
        awaitToast("登录出现错误,请检测用户名和密码");
        assertFalse(login.isFinishing());
        // A failed login starts nothing and leaves the cookie empty.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", app.getCookies());
    }

    @Test
    public void autoLoginWithTheSavedAccount() throws Exception {
        // Saved credentials make the welcome log in on its own and open MainActivity instead of
        // the login screen.
        SpUtils.put(app, "userInfo", "userName", "demo");
        SpUtils.put(app, "userInfo", "password", "demo123");
        assertEquals(MainActivity.class.getName(), welcome().getComponent().getClassName());
        assertEquals("gxdj", app.getServer());

        // A stale saved password makes the automatic login fail, so the welcome falls back to
        // LoginActivity and shows the same error toast as a manual failure.
        SpUtils.put(app, "userInfo", "password", "changed");
        Intent next = welcome();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        awaitToast("登录出现错误,请检测用户名和密码");
    }

    @Test
    public void passwordsWithFormCharactersLogIn() throws Exception {
        // In a form-encoded body, '+' decodes to a space and '&' starts a new field. A login that
        // sends this password raw would reach the server as a different password.
        String password = "dj+2024&ok";
        // The user is appended to the server's users file. The leading newline keeps the new entry
        // on its own line even if the file lacks a trailing newline.
        Files.write(new File(data, "users.properties").toPath(), ("\nparty.server=gxdj\nparty.password=" + password).getBytes(),
                StandardOpenOption.APPEND);
        // The server is rebuilt on the same data directory so it reads the new user. start()
        // returns the new port, which goes into Host.
        server.stop();
        server = new DominoServer(data);
        LinkInfo.Host = "127.0.0.1:" + server.start();
        // An empty string from Base.login means success.
        assertEquals("", Base.login(app, "party", password));
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.id_account)).setText("party");
        ((EditText) login.findViewById(R.id.id_password)).setText(password);
        login.findViewById(R.id.id_login).performClick();
        // The same password also works through the screen, so the field text reaches the server
        // intact.
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // The password saved by that login must also work for the welcome's automatic login.
        assertEquals(MainActivity.class.getName(), welcome().getComponent().getClassName());
    }

    /** A login that is redirected without a session cookie fails instead of crashing. */
    @Test
    public void redirectWithoutCookieFails() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() below.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets a 302 with a Location and no Set-Cookie. A length of -1 sends no
        // response body.
        bare.createContext("/", ex -> {
            ex.getResponseHeaders().add("Location", "http://127.0.0.1/names.nsf");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        bare.start();
        // A one-element array lets the anonymous callback write a result that the test reads
        // afterwards.
        String[] failure = new String[1];
        // The assertion right after stop reads failure[0] without waiting, so the callback must
        // already have run by the time sendLoginHttp returns.
        Http.sendLoginHttp(app, "http://127.0.0.1:" + bare.getAddress().getPort() + "/names.nsf?login", "username=demo", new OnHttpResult() {
            @Override
            public void onSuccessful(Object obj) {
            }

            @Override
            public void onFailure(String errorMsg) {
                failure[0] = errorMsg;
            }
        });
        // A delay of 0 stops the server at once.
        bare.stop(0);
        assertEquals("登录出现错误,请检测用户名和密码", failure[0]);
    }

    @Test
    public void logoutClearsTheAccountAndOpensLogin() {
        login();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Logout reached through the androidFeature bridge clears the saved user name, opens login
        // and finishes MainActivity.
        call(bridge(main, R.id.webview, "androidFeature"), "logout");
        assertEquals("", SpUtils.get(app, "userInfo", "userName"));
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The user name is restored so the second logout, through the AppJsInterface bridge, has
        // something visible to clear.
        SpUtils.put(app, "userInfo", "userName", "demo");
        ((AppJsInterface) bridge(main, R.id.webview, "app")).logout();
        assertEquals("", SpUtils.get(app, "userInfo", "userName"));
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }
}
