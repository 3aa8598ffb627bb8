/*
 * Tests the reply screen. The helper `reply` opens `ReturnActivity` for document DOC001 with a
 * flag, types the text and presses release. The tests check the sensitive-word filter on three
 * pages' bridges and what the test server records for each reply: form, content, image and flag.
 * They also cover failures on empty text and a stopped server, and the picture flow through
 * camera, gallery, crop, full-screen viewer and deletion. `ReturnActivity.mTakeBitmap` and
 * `PublicFragment.isReload` are static and shared between screens and tests, so tests set them
 * before relying on them.
 */
package com.galdaro.gxdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.galdaro.gxdj.act_manager.ImageViewAct;
import com.galdaro.gxdj.act_manager.MainActivity;
import com.galdaro.gxdj.act_manager.ReturnActivity;
import com.galdaro.gxdj.act_manager.WebViewActivity;
import com.galdaro.gxdj.act_manager.home.HomeActivity;
import com.galdaro.gxdj.act_manager.home.PublicFragment;
import com.galdaro.gxdj.utils.BitmapUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14, 16 and 17: sensitive words, the reply, the reply picture. */
public class ReturnActivityTest extends AppTest {

    /**
     * Returns straight after the click while any post may still be running, so callers wait on a
     * toast or a server count before checking results.
     */
    private ReturnActivity reply(String flag, String text) {
        ReturnActivity reply = Robolectric.buildActivity(ReturnActivity.class,
                new Intent().putExtra("unid", "DOC001").putExtra("flag", flag)).setup().get();
        ((EditText) reply.findViewById(R.id.id_returnMsg)).setText(text);
        reply.findViewById(R.id.id_Relase).performClick();
        return reply;
    }

    @Test
    public void sensitiveWordsAreRefusedEverywhere() {
        login();
        // The refusal toast is read without waiting, so the word check happens synchronously on
        // the click.
        reply("0", "这里有赌博广告");
        assertEquals("回复的内容有敏感词汇，请检查", ShadowToast.getTextOfLatestToast());
        Object main = bridge(Robolectric.setupActivity(MainActivity.class), R.id.webview, "androidFeature");
        Object home = bridge(Robolectric.setupActivity(HomeActivity.class), R.id.id_webview, "androidFeature");
        Object page = bridge(Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "dj_index.html")).setup().get(), R.id.WebView, "App_");
        // Each of the three bridges must give the same verdicts: "不要诈骗" is sensitive and "认真学习党章"
        // is not.
        for (Object bridge : new Object[]{main, home, page}) {
            assertEquals(true, call(bridge, "checkSensitive", "不要诈骗"));
            assertEquals(false, call(bridge, "checkSensitive", "认真学习党章"));
        }
        // None of the refused texts reached the server.
        assertTrue(server.replies.isEmpty());
    }

    @Test
    public void replyIsPostedAndEarnsPointsOnce() {
        login();
        // Starting from false lets the assertion after the first reply show that a successful
        // reply sets it.
        PublicFragment.isReload = false;
        // An 8×8 bitmap is filled with one colour so that its Base64 form is fixed and can be
        // compared with what the server received.
        ReturnActivity.mTakeBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ReturnActivity.mTakeBitmap.eraseColor(0xffe82221);
        String picture = BitmapUtils.bitmapToBase64(ReturnActivity.mTakeBitmap);
        ReturnActivity first = reply("0", "认真学习");
        // The first reply earns points: "回复成功,积分+2". Once it is posted, the screen closes.
        awaitToast("回复成功,积分+2");
        assertTrue(first.isFinishing());
        assertTrue(PublicFragment.isReload);
        assertEquals("认真学习", server.replies.get(0).get("return_content"));
        assertEquals("CBFrm_returnManage", server.replies.get(0).get("form"));
        // The sample must contain a '+' so that the equality below proves the '+' arrived intact
        // rather than being decoded as a space.
        assertTrue(picture.contains("+"));
        assertEquals(picture, server.replies.get(0).get("return_img"));
        reply("0", "再次学习");
        awaitToast("回复成功");
        // The second reply sends an empty return_img, so the picture is not carried over from the
        // first reply.
        assertEquals("", server.replies.get(1).get("return_img"));

        // Flag "4" goes to the form CBFrm_returnSignManage and sends flag 4; flag "0" goes to
        // CBFrm_returnManage.
        reply("4", "已收到通知");
        await(() -> server.replies.size() == 3);
        assertEquals("CBFrm_returnSignManage", server.replies.get(2).get("form"));
        assertEquals("4", server.replies.get(2).get("flag"));
    }

    @Test
    public void emptyReplyOrServerDownFails() {
        login();
        // Empty text is stopped on the device with "请输入内容", and the screen stays open.
        ReturnActivity empty = reply("0", "");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        server.stop();
        ReturnActivity down = reply("0", "认真学习");
        // A failed post ends its toast with "，回复失败" and leaves the screen open so the text is not
        // lost. `String.valueOf` keeps polling from throwing before the first toast.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("，回复失败"));
        assertFalse(down.isFinishing());
    }

    @Test
    public void pictureIsAttachedShownAndRemoved() {
        ReturnActivity reply = Robolectric.buildActivity(ReturnActivity.class,
                new Intent().putExtra("unid", "DOC001").putExtra("flag", "0")).setup().get();
        View delete = reply.findViewById(R.id.id_delectImg);
        ImageView shown = (ImageView) reply.findViewById(R.id.id_returnImg);
        reply.findViewById(R.id.id_TakePic_C).performClick();
        // The camera button asks for an `ACTION_IMAGE_CAPTURE` result.
        Intent camera = shadowOf(reply).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap thumb = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(reply).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumb));
        // The returned "data" thumbnail itself becomes `mTakeBitmap` and the displayed image, and
        // the delete button appears.
        assertSame(thumb, ReturnActivity.mTakeBitmap);
        assertSame(thumb, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, delete.getVisibility());

        reply.findViewById(R.id.id_TakePic_P).performClick();
        Intent gallery = shadowOf(reply).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A gallery result is not used directly. Its content Uri is passed on to a crop request
        // with `outputX` 150.
        shadowOf(reply).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(reply).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(150, crop.getIntExtra("outputX", 0));
        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        shadowOf(reply).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The crop's "data" bitmap replaces the camera picture.
        assertSame(cropped, ReturnActivity.mTakeBitmap);

        shown.performClick();
        Intent full = shadowOf(reply).getNextStartedActivity();
        assertEquals(ImageViewAct.class.getName(), full.getComponent().getClassName());
        // The viewer shows the same bitmap instance and closes when that image is clicked.
        ImageViewAct viewer = Robolectric.buildActivity(ImageViewAct.class, full).setup().get();
        View image = ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(cropped, ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap());
        image.performClick();
        assertTrue(viewer.isFinishing());

        // Deleting clears the static bitmap and the shown image, and hides the delete button.
        delete.performClick();
        assertNull(ReturnActivity.mTakeBitmap);
        assertEquals(View.GONE, delete.getVisibility());
        assertNull(shown.getDrawable());

        // No app on the device answers the crop
        shadowOf(app).checkActivities(true);
        shadowOf(reply).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/2")));
        assertEquals("没有可以裁剪图片的应用", ShadowToast.getTextOfLatestToast());
    }
}
