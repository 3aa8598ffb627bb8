/*
 * Drives MainActivity and related screens under Robolectric. It checks tab switching and
 * pull-to-refresh, the double back press, the update offer and download, the profile photo from
 * gallery through crop to upload, file downloads, the dialogs opened by page scripts, and the
 * missing-permission warning. Server-side conditions are set by writing files into the data
 * directory that the local server serves before an activity starts. Results are read back through
 * Robolectric shadows (started intents, dialogs, toasts, the last loaded URL) and the userInfo
 * preferences. Helpers such as main(), login(), press(), await(), lastUrl() and bridge() come from
 * AppTest.
 */
package com.galdaro.gxdj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.gxdj.act_manager.MainActivity;
import com.galdaro.gxdj.act_manager.WebViewActivity;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.utils.FileUploadUtils;
import com.galdaro.gxdj.utils.Http;
import com.galdaro.gxdj.utils.LiteSql;
import com.galdaro.gxdj.utils.SpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 6, 9, 13, 15 and 24: tabs, update, profile photo, download, page dialogs, permission. */
public class MainActivityTest extends AppTest {

    @Test
    public void tabsLoadTheirPagesRefreshAndBackTwiceCloses() throws Exception {
        MainActivity main = main();
        // The five arrays are parallel: entry i of each describes the same tab.
        int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5};
        int[] texts = {R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5};
        int[] images = {R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5};
        // Holds the highlighted icon of each tab. The first tab uses icon_index, without the _r
        // suffix the other four have.
        int[] red = {R.mipmap.icon_index, R.mipmap.icon_zzjg_r, R.mipmap.icon_tzgg_r, R.mipmap.icon_dqhd_r, R.mipmap.icon_person_r};
        String[] pages = {"dj_index", "dj_hsxz", "dj_manageService", "dj_studyService", "dj_person"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertEquals("file:///android_asset/" + pages[i] + ".html", lastUrl(main));
            // Colours are opaque ARGB. The clicked tab's label turns red, and the next tab's
            // label, wrapping with % 5 so i = 4 checks tab1, goes back to grey.
            assertEquals(0xffe82221, ((TextView) main.findViewById(texts[i])).getCurrentTextColor());
            assertEquals(0xff666666, ((TextView) main.findViewById(texts[(i + 1) % 5])).getCurrentTextColor());
            assertEquals(red[i], shadowOf(((ImageView) main.findViewById(images[i])).getDrawable()).getCreatedFromResId());
            // open throws if the asset is missing, so this proves each tab's page ships in the
            // assets.
            main.getAssets().open(pages[i] + ".html").close();
        }
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.id_swipe_ly);
        // The swipe layout is disabled, as the next line asserts, so no gesture can fire. The
        // private listener is fetched by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        assertFalse(swipe.isEnabled());
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // This advances virtual time far enough for the delayed refresh work to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // On the last tab clicked (dj_person), a refresh reloads the same asset page.
        assertEquals("file:///android_asset/dj_person.html", lastUrl(main));

        main.findViewById(R.id.tab3).performClick();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // On tab3 the refresh calls the page's getIndexData with index 2 instead of reloading.
        // That is tab3's zero-based position.
        assertEquals("javascript:getIndexData('true',2)", lastUrl(main));

        // The first back press only shows the press-again toast. A second press while that toast
        // is current finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main();
        // Before a newer version is published, the version check finds nothing to offer, so no
        // alert appears.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        byte[] apk = new byte[4096];
        // One non-zero byte makes the byte comparison below fail if the saved file were merely
        // zero-filled.
        apk[100] = 42;
        Files.write(new File(data, "app/gxdj_2.apk").toPath(), apk);
        // The app compares versionCode against its own version and fetches apkName from the same
        // app directory.
        Files.write(new File(data, "app/version.json").toPath(), "{\"versionCode\": 2, \"apkName\": \"gxdj_2.apk\"}".getBytes());
        main();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要更新", shadowOf(offer).getTitle());
        // In this dialog the negative button is the one that starts the download, after which a
        // progress dialog replaces the offer.
        press(offer, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("正在下载", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        Intent install = awaitStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is saved under the external storage root with a fixed name, and the install
        // intent points at that same path.
        File saved = new File(Environment.getExternalStorageDirectory(), "智慧党建.apk");
        assertEquals(saved.getPath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        // An update the server can't deliver closes the progress dialog and installs nothing
        Files.write(new File(data, "app/version.json").toPath(), "{\"versionCode\": 3, \"apkName\": \"gxdj_3.apk\"}".getBytes());
        // Forgets the earlier offer dialog, so the await below waits for the new one.
        ShadowAlertDialog.reset();
        // The new version names gxdj_3.apk, which was never written, so the download fails.
        main();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        // After the failure the progress dialog closes and no install intent is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void profilePhotoIsCroppedSavedShownAndUploaded() throws Exception {
        // Logging in first gives the upload an account, demo, to store the photo under.
        login();
        MainActivity main = main();
        // takePhoto shows a source chooser, and the positive button picks the gallery, as the next
        // lines check.
        call(bridge(main, R.id.webview, "photo"), "takePhoto");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A small 20x20 JPEG written to a temp file plays the picked gallery image.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File picked = temp.newFile("picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg.toByteArray());
        }
        // Returning the gallery result makes the activity start a crop on the same file Uri.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());

        // The crop result carries a bitmap in the "data" extra. The activity stores it in the
        // preferences and pushes it into the page through setUserPhotoImage.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        String shown = SpUtils.get(app, "userInfo", "photo");
        assertFalse(shown.isEmpty());
        assertEquals("javascript:setUserPhotoImage('" + shown + "')", lastUrl(main));

        // The upload runs in the background, so the test waits until the server's photo map has an
        // entry for demo.
        await(() -> server.photos.containsKey("demo"));
        Http.getUserMsg(app);
        assertFalse(LiteSql.saveOrUpdate(app, "photo", "account='demo'", Collections.singletonMap("account", "demo")));
        // The awaited value is the Base64 of the picked file's own bytes, not the value stored
        // after the crop. It can only arrive through the server round trip that getUserMsg starts.
        String uploaded = Base64.getEncoder().encodeToString(jpeg.toByteArray());
        await(() -> uploaded.equals(SpUtils.get(app, "userInfo", "photo")));
    }

    @Test
    public void downloadIsFetchedWithTheCookieAndOpened() throws Exception {
        login();
        // The directory mirrors the path after the host in the download URL below, so the local
        // server answers that URL with this file.
        File dir = new File(data, "gxdj/combestwptrain/galdaro_wpportal.nsf/files");
        dir.mkdirs();
        byte[] pdf = "%PDF-1.4 stand-in".getBytes();
        Files.write(new File(dir, "guide.pdf").toPath(), pdf);
        MainActivity main = main();
        // The listener is called directly with an empty user agent, content disposition and MIME
        // type, so the opened type must come from the file name.
        shadowOf((WebView) main.findViewById(R.id.webview)).getDownloadListener().onDownloadStart(
                "http://" + LinkInfo.Host + "/gxdj/combestwptrain/galdaro_wpportal.nsf/files/guide.pdf", "", "", "", pdf.length);
        Intent open = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // ".pdf" maps to application/pdf. Below, ".doc" maps to application/msword.
        assertEquals("application/pdf", open.getType());
        // The opened file holds exactly the served bytes, so the request carried the login cookie
        // the protected path needs.
        assertArrayEquals(pdf, Files.readAllBytes(new File(open.getData().getPath()).toPath()));
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());

        Files.write(new File(dir, "plan.doc").toPath(), pdf);
        shadowOf((WebView) main.findViewById(R.id.webview)).getDownloadListener().onDownloadStart(
                "http://" + LinkInfo.Host + "/gxdj/combestwptrain/galdaro_wpportal.nsf/files/plan.doc", "", "", "", pdf.length);
        assertEquals("application/msword", awaitStarted().getType());

        // Image downloads go through the system DownloadManager into a zhdjImgCache folder under
        // Pictures, keeping the URL's file name.
        FileUploadUtils.downImg(app, "http://" + LinkInfo.Host + "/img/logo.png");
        // Request 0 is the first request queued on the shadow DownloadManager.
        Uri cached = shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0)).getDestination();
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "zhdjImgCache/logo.png").getPath(), cached.getPath());
    }

    @Test
    public void pageDialogsShowAndAnswer() throws Exception {
        MainActivity main = main();
        Object feature = bridge(main, R.id.webview, "androidFeature");
        // showDialog and hideDialog share one progress dialog per screen. The same pair is then
        // checked on WebViewActivity's App_ bridge.
        callFromBridge(feature, "showDialog", "正在提交");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        callFromBridge(feature, "hideDialog");
        assertFalse(progress.isShowing());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "dj_myDf.html")).setup().get();
        callFromBridge(bridge(page, R.id.WebView, "App_"), "showDialog", "加载中");
        progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        callFromBridge(bridge(page, R.id.WebView, "App_"), "hideDialog");
        assertFalse(progress.isShowing());

        WebView web = (WebView) main.findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        boolean[] confirmed = new boolean[2];
        // Each JsResult records its outcome through the lambda, so confirm and cancel can be told
        // apart afterwards.
        JsResult alert = new JsResult(r -> confirmed[0] = r.getResult());
        // onJsAlert returns true and confirms the result as soon as it shows the message, without
        // a button press.
        assertTrue(chrome.onJsAlert(web, "", "提交成功", alert));
        assertEquals("提交成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(confirmed[0]);
        JsResult ok = new JsResult(r -> confirmed[1] = r.getResult());
        chrome.onJsConfirm(web, "", "确定删除？", ok);
        // For a confirm, the positive button confirms the result and the neutral button cancels
        // it.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[1]);
        JsResult cancel = new JsResult(r -> { });
        chrome.onJsConfirm(web, "", "确定退出？", cancel);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shadowOf(cancel).wasCancelled());
    }

    @Test
    public void missingStoragePermissionShowsTheWarning() {
        // Starting the activity directly, rather than through main(), leaves storage permission
        // ungranted, so the warning dialog appears.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("警告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
