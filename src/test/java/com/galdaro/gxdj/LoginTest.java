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
import com.galdaro.gxdj.utils.AppJsInterface;
import com.galdaro.gxdj.utils.CheckBestNetwork;
import com.galdaro.gxdj.utils.SpUtils;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3 and 8: welcome and best server, log in, auto-login, logout. */
public class LoginTest extends AppTest {

    /** Points the code's own server list at the stand-in, starts the welcome and lets its 3 s pass. */
    private Intent welcome() throws Exception {
        String port = LinkInfo.Host.substring(LinkInfo.Host.indexOf(':'));
        Field list = CheckBestNetwork.class.getDeclaredField("ipAarray");
        list.setAccessible(true);
        list.set(null, new String[]{"http://127.0.0.1" + port, "http://127.0.0.2" + port, "http://127.0.0.3" + port});
        LinkInfo.Host = "";
        Robolectric.setupActivity(WleComeActivity.class);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(LinkInfo.Host, LinkInfo.Host.matches("127\\.0\\.0\\.[123]" + port));
        return awaitStarted();
    }

    @Test
    public void welcomeTimesTheServersAndOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), welcome().getComponent().getClassName());
    }

    @Test
    public void loginSavesTheSessionAndOpensMain() {
        login();
        assertTrue(app.getCookies().startsWith("DomAuthSessId="));
        assertEquals("gxdj", app.getServer());
        assertEquals("combestwptrain", app.getOu());
        assertEquals("D001", app.getDeptNum());
        assertEquals("demo", app.getAccount());
        assertEquals("demo123", SpUtils.get(app, "userInfo", "password"));
    }

    @Test
    public void wrongOrEmptyLoginToastsAndStays() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.id_login).performClick();
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.id_account)).setText("demo");
        ((EditText) login.findViewById(R.id.id_password)).setText("wrong");
        login.findViewById(R.id.id_login).performClick();
        awaitToast("登录出现错误,请检测用户名和密码");
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", app.getCookies());
    }

    @Test
    public void autoLoginWithTheSavedAccount() throws Exception {
        SpUtils.put(app, "userInfo", "userName", "demo");
        SpUtils.put(app, "userInfo", "password", "demo123");
        assertEquals(MainActivity.class.getName(), welcome().getComponent().getClassName());
        assertEquals("gxdj", app.getServer());

        SpUtils.put(app, "userInfo", "password", "changed");
        Intent next = welcome();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        awaitToast("登录出现错误,请检测用户名和密码");
    }

    @Test
    public void logoutClearsTheAccountAndOpensLogin() {
        login();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        call(bridge(main, R.id.webview, "androidFeature"), "logout");
        assertEquals("", SpUtils.get(app, "userInfo", "userName"));
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());

        SpUtils.put(app, "userInfo", "userName", "demo");
        ((AppJsInterface) bridge(main, R.id.webview, "app")).logout();
        assertEquals("", SpUtils.get(app, "userInfo", "userName"));
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }
}
