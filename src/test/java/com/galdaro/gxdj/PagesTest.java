/*
 * Checks the parts that sit between pages and the app. These are the WebView clients that fetch
 * .nsf pages, fill in server and branch placeholders and cache the result; the app JavaScript
 * bridge and the screens it starts; the branch tab screen; and the fragment-based home screen. The
 * page test runs the same checks on three clients: MainActivity's, HomeActivity's and a freshly
 * made MyWebViewClient. Each client must answer from the server while it runs and from
 * staticutils' cache after it stops. Local helpers read a WebResourceResponse body. Login, bridge
 * lookup and reflective calls come from AppTest. A test that needs user data logs in first,
 * because the bridge answers and page content come from that session.
 */
package com.galdaro.gxdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galdaro.gxdj.act_manager.MainActivity;
import com.galdaro.gxdj.act_manager.ReturnActivity;
import com.galdaro.gxdj.act_manager.SignActivity;
import com.galdaro.gxdj.act_manager.VideoActivity;
import com.galdaro.gxdj.act_manager.WebViewActivity;
import com.galdaro.gxdj.act_manager.home.HomeActivity;
import com.galdaro.gxdj.act_manager.home.PublicFragment;
import com.galdaro.gxdj.act_manager.home.TabActivity;
import com.galdaro.gxdj.modol.pojo.MyWebViewClient;
import com.galdaro.gxdj.utils.AppJsInterface;
import com.galdaro.gxdj.utils.SpUtils;
import com.galdaro.gxdj.utils.staticutils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

/** Jobs 5, 7, 21 and 22: server pages through the app, the app bridge, branch tabs, fragment home. */
public class PagesTest extends AppTest {

    /**
     * Reads the response stream byte by byte into a buffer and decodes it as UTF-8 only at the
     * end, so multi-byte characters are never split across reads.
     */
    private static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = response.getData();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void nsfAddressesAreFetchedFilledInCachedAndServedFromTheCache() throws Exception {
        login();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Each activity installs its own WebViewClient, and both are checked together with a new
        // MyWebViewClient built on main.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        WebView mainWeb = (WebView) main.findViewById(R.id.webview);
        WebView homeWeb = (WebView) home.findViewById(R.id.id_webview);
        WebViewClient[] clients = {shadowOf(mainWeb).getWebViewClient(), shadowOf(homeWeb).getWebViewClient(),
                new MyWebViewClient(main)};
        // app.server_address and app.ou are placeholders that the clients replace with the
        // logged-in server path and organisation unit.
        String page = "http://app.server_address/app.ou/galdaro_wpportal.nsf/index.xsp?param=index,2&db=app.ou/galdaro_wpportal.nsf&refresh=true";
        String local = "file:///android_asset/dj_person.html?db=app.ou/galdaro_wpportal.nsf";
        String person = new String(Files.readAllBytes(Paths.get("src/main/assets/dj_person.html")), "UTF-8");
        String filled = page.replace("app.server_address", com.galdaro.gxdj.modol.constans.LinkInfo.Host + "/gxdj")
                .replace("app.ou", "combestwptrain");
        for (WebViewClient client : clients) {
            WebResourceResponse response = client.shouldInterceptRequest(mainWeb, page);
            assertEquals("text/html", response.getMimeType());
            // The returned page carries the logged-in user's name and branch, so the clients must
            // have filled it in.
            assertTrue(body(response).contains("欢迎，张党员（第一党支部）"));
            assertTrue(String.valueOf(staticutils.getCache(filled, app).get("content")).contains("张党员"));
            // A null answer means the client does not intercept, and the WebView loads the asset
            // itself.
            assertNull(client.shouldInterceptRequest(mainWeb, "file:///android_asset/dj.js"));
            // A local asset address with a db query is answered with the asset file unchanged.
            assertEquals(person, body(client.shouldInterceptRequest(mainWeb, local)));
        }
        // Requesting index,2 with refresh=true also leaves content under the index,0 and
        // refresh=false address, as the next assertion checks.
        String cachedFalse = filled.replace("index,2", "index,0").replace("refresh=true", "refresh=false");
        assertTrue(String.valueOf(staticutils.getCache(cachedFalse, app).get("content")).contains("张党员"));

        // With the server stopped, every client still answers the page from the cache filled
        // above.
        server.stop();
        for (WebViewClient client : clients) {
            assertTrue(body(client.shouldInterceptRequest(mainWeb, page)).contains("张党员"));
        }
        assertTrue(body(clients[0].shouldInterceptRequest(mainWeb,
                page.replace("index,2", "index,0").replace("refresh=true", "refresh=false"))).contains("张党员"));
    }

    @Test
    public void appBridgeAnswersAndOpensScreens() {
        login();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AppJsInterface bridge = (AppJsInterface) bridge(main, R.id.webview, "app");
        assertEquals("张党员", bridge.getUserName());
        assertEquals("第一党支部", bridge.getDeptName());
        assertEquals("D001", bridge.getDeptNum());
        assertEquals("combestwptrain", bridge.getOu());
        assertEquals("demo", bridge.getAccount());
        // Roles come back in List.toString form.
        assertEquals("[member, secretary]", bridge.getRoles());
        assertEquals("支部书记", bridge.getUserJob());
        // postData fills the placeholders in the controller URL and posts the form. The server
        // records each reply, so the unid sent can be read back from its first entry.
        String answer = bridge.postData("http://app.server_address/app.ou/galdaro_mopcontroller.nsf/CBXsp_saveDocSubmit.xsp?form=CBFrm_returnManage",
                "return_content=ok&unid=DOC009&flag=1");
        assertTrue(answer, answer.contains("\"msg\":\"true\""));
        assertEquals("DOC009", server.replies.get(0).get("unid"));
        bridge.put("key", "value");
        assertEquals("value", bridge.get("key"));
        // A key never stored and an account with no saved photo both give an empty string rather
        // than null.
        assertEquals("", bridge.get("none"));
        assertEquals("", bridge.getPhotoBase64());
        SpUtils.put(app, "userInfo", "photo", "QUJD");
        assertEquals("QUJD", bridge.getPhotoBase64());

        // The method name is spelled this way in the bridge. The flag travels to ReturnActivity as
        // a string extra.
        bridge.startRerutnActivity("DOC1", "4");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ReturnActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("flag"));
        bridge.startSignActivity();
        assertEquals(SignActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        bridge.playVideo("http://v/1.mp4", "党课");
        assertEquals("党课", shadowOf(app).getNextStartedActivity().getStringExtra("title"));
        // An MP3 opens in WebViewActivity with the page and mp3Url passed as extras, not in
        // VideoActivity.
        bridge.playMP3Page("dj_index.html", "http://v/1.mp3", "歌", "人");
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://v/1.mp3", next.getStringExtra("mp3Url"));
        bridge.startActZB("D001");
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("D001", next.getStringExtra("deptNums"));
        bridge.startWebAct("dj_myDf.html");
        assertEquals("dj_myDf.html", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        bridge.playVideo("u", "t");
        assertEquals(VideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The device's media scanner: a camera intent of an app targeting SDK 23 has its file Uri scanned into a content Uri
        String[] scanned = new String[1];
        // A provider registered under the MediaStore authority answers call() with a fixed content
        // Uri in EXTRA_STREAM and records the argument it was given, here the file path.
        ContentProvider scanner = new ContentProvider() {
            @Override public Bundle call(String method, String arg, Bundle extras) {
                scanned[0] = arg;
                Bundle out = new Bundle();
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
                return out;
            }
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        // attachInfo gives the provider its authority before it is registered with the shadow
        // resolver.
        scanner.attachInfo(app, media);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
        bridge.takePicture();
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.getAction());
        // The argument handed to the provider is the camera output file, named output_image.jpg.
        assertTrue(scanned[0], scanned[0].endsWith("/output_image.jpg"));
        // The camera intent carries the content Uri returned by the provider, not the file Uri.
        assertEquals("content://media/external/file/1", String.valueOf(next.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
    }

    @Test
    public void branchTabsLoadWithTheBranchAndSearch() {
        // The deptNums extra is added as a query parameter to each tab page the screen loads.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, new Intent().putExtra("deptNums", "D001")).setup().get();
        WebView web = (WebView) tabs.findViewById(R.id.WebView);
        assertEquals("file:///android_asset/dj_wdzb_intro.html?deptNums=D001", shadowOf(web).getLastLoadedUrl());
        tabs.findViewById(R.id.tab3).performClick();
        assertEquals("file:///android_asset/dj_wdzb_work.html?deptNums=D001", shadowOf(web).getLastLoadedUrl());
        // The selected tab label turns red and the others turn black.
        assertEquals(0xffe14c26, ((TextView) tabs.findViewById(R.id.tab3)).getCurrentTextColor());
        assertEquals(0xff000000, ((TextView) tabs.findViewById(R.id.tab1)).getCurrentTextColor());
        // setUIInfo fills the three header labels, adding a fixed prefix to the creation time and
        // the score.
        call(bridge(tabs, R.id.WebView, "myFunction"), "setUIInfo", "第一党支部", "2016-07-01", "120");
        assertEquals("第一党支部", ((TextView) tabs.findViewById(R.id.idzd_name)).getText().toString());
        assertEquals("创建时间: 2016-07-01", ((TextView) tabs.findViewById(R.id.idzd_time)).getText().toString());
        assertEquals("支部当前积分： 120", ((TextView) tabs.findViewById(R.id.idzd_jf)).getText().toString());
        // The search button opens WebViewActivity on the sign-in search page.
        tabs.findViewById(R.id.id_secher).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("dj_searchSign.html", search.getStringExtra("url"));
    }

    @Test
    public void homeShowsOneFragmentAtATimeAndReloadsAfterAReply() throws Exception {
        // The controller is kept so the test can pause, resume and recreate the same activity
        // later.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        assertEquals(4, fragments.size());
        home.findViewById(R.id.tab3).performClick();
        // Runs the pending hide/show transactions so fragment visibility is final before it is
        // checked.
        home.getSupportFragmentManager().executePendingTransactions();
        for (int i = 0; i < 4; i++) {
            // Only fragment index 2, belonging to tab3, is visible. The other three are hidden.
            assertEquals(i == 2, !fragments.get(i).isHidden());
        }
        assertEquals(0xffe82221, ((TextView) home.findViewById(R.id.text3)).getCurrentTextColor());
        assertEquals(0xffbebebe, ((TextView) home.findViewById(R.id.text1)).getCurrentTextColor());
        WebView third = (WebView) fragments.get(2).getView().findViewById(R.id.id_webview);
        // The third fragment's page is loaded with key=43.
        assertEquals("file:///android_asset/dj_tzgg.html?key=43", shadowOf(third).getLastLoadedUrl());

        WebView first = (WebView) fragments.get(0).getView().findViewById(R.id.id_webview);
        int reloads = shadowOf(third).getReloadInvocations();
        // isReload is a static flag shared by all PublicFragment instances. On resume, only the
        // visible fragment reloads, and it clears the flag.
        PublicFragment.isReload = true;
        controller.pause().resume();
        assertFalse(PublicFragment.isReload);
        assertEquals(0, shadowOf(first).getReloadInvocations());
        // ++reloads both updates the stored count and expects exactly one more reload of the
        // visible WebView.
        assertEquals(++reloads, shadowOf(third).getReloadInvocations());
        // The bridge's reloadWebView reloads the same WebView once more.
        callFromBridge(shadowOf(third).getJavascriptInterface("androidFeature"), "reloadWebView");
        assertEquals(reloads + 1, shadowOf(third).getReloadInvocations());
        // The word passed in is reported as sensitive.
        assertEquals(true, call(shadowOf(third).getJavascriptInterface("androidFeature"), "checkSensitive", "毒品"));

        // Recreated (rotation, process death): the framework makes the fragments anew, each with its page
        Fragment restored = controller.recreate().get().getSupportFragmentManager().getFragments().get(2);
        assertEquals("file:///android_asset/dj_tzgg.html?key=43",
                shadowOf((WebView) restored.getView().findViewById(R.id.id_webview)).getLastLoadedUrl());
    }
}
