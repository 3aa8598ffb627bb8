/*
 * Tests the check-in, video and audio screens. The check-in tests grant location permission, feed
 * the geocoder of `SignActivity` a fixed address through its private field and simulate a GPS fix,
 * then check what the server records. The video test drives the `SuperVideoPlayer` stub through
 * its child views. The audio test registers a 60-second stream with a 2-second preparation delay
 * in `ShadowMediaPlayer`, then steps the main looper through play, pause, seek, end and release,
 * and checks a failing and a plain page.
 */
package com.galdaro.gxdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.tedcoder.wkvideoplayer.view.SuperVideoPlayer;
import com.galdaro.gxdj.act_manager.SignActivity;
import com.galdaro.gxdj.act_manager.VideoActivity;
import com.galdaro.gxdj.act_manager.WebViewActivity;
import com.galdaro.gxdj.modol.constans.LinkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 18, 19 and 20: check-in, video, page with audio. */
public class ScreensTest extends AppTest {

    @Test
    public void checkInPostsTheLocationAndAddress() throws Exception {
        login();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(108.32);
        here.setLatitude(22.82);
        Address address = new Address(Locale.CHINA);
        address.setLocality("南宁市");
        address.setAddressLine(0, "广西南宁市青秀区民族大道1号");
        SignActivity sign = Robolectric.setupActivity(SignActivity.class);
        // The geocoder is private, so it is reached by reflection. Its answer is set before the
        // fix below, so a lookup made when the fix arrives returns this address.
        Field geocoder = SignActivity.class.getDeclaredField("mGeocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(sign)).setFromLocation(Collections.singletonList(address));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Runs the queued location and address updates before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen shows the full address line.
        assertEquals("广西南宁市青秀区民族大道1号", ((TextView) sign.findViewById(R.id.id_address)).getText().toString());
        sign.findViewById(R.id.id_sign).performClick();
        awaitToast("签到成功");
        assertTrue(sign.isFinishing());
        // Worked example: the server gets only the locality "南宁市" as address, the longitude 108.32
        // as "108.32", and the account "demo".
        assertEquals("南宁市", server.checkIns.get(0).get("address"));
        assertEquals("108.32", server.checkIns.get(0).get("longitude"));
        assertEquals("demo", server.checkIns.get(0).get("account"));
    }

    @Test
    public void checkInWithoutLocationSendsNothing() {
        // No permission is granted and no fix is simulated, so signing is refused and nothing is
        // posted.
        SignActivity sign = Robolectric.setupActivity(SignActivity.class);
        sign.findViewById(R.id.id_sign).performClick();
        assertEquals("未获取到位置，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(sign.isFinishing());
        assertTrue(server.checkIns.isEmpty());
    }

    @Test
    public void videoPlaysGoesFullScreenFinishesAndCloses() {
        String url = "http://" + LinkInfo.Host + "/lesson.mp4";
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("url", url).putExtra("title", "党课视频")).setup().get();
        assertEquals("党课视频", ((TextView) video.findViewById(R.id.Video_Title)).getText().toString());
        SuperVideoPlayer player = (SuperVideoPlayer) video.findViewById(R.id.video_player_item_1);
        View play = video.findViewById(R.id.play_btn);
        // Playing shows the player and hides the play button. The stub's `VideoView` (child 0)
        // gets the URL and starts.
        play.performClick();
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        VideoView view = (VideoView) player.getChildAt(0);
        assertEquals(url, shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());

        // In the stub, child 0 of the control bar is close and child 1 is the full-screen control.
        // Each click on child 1 switches between landscape and portrait.
        ViewGroup controls = (ViewGroup) player.getChildAt(1);
        controls.getChildAt(1).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        controls.getChildAt(1).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());

        // The stub's completion listener ignores its argument, so null is enough to trigger the
        // end-of-video toast.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertEquals("视频播放完毕", ShadowToast.getTextOfLatestToast());
        // Close hides the player and brings the play button back.
        controls.getChildAt(0).performClick();
        assertEquals(View.GONE, player.getVisibility());
        assertEquals(View.VISIBLE, play.getVisibility());
        video.findViewById(R.id.Video_Back).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void audioPagePlaysPausesResumesSeeksAndCloses() throws Exception {
        String mp3 = "http://" + LinkInfo.Host + "/history.mp3";
        // `MediaInfo(60000, 2000)` gives a 60,000 ms stream that takes 2,000 ms to prepare. That
        // is why the player is playing only after two seconds of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(60000, 2000));
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "dj_studyService.html").putExtra("mp3Url", mp3)
                        .putExtra("musicName", "党史故事").putExtra("musicAuthor", "宣传部")).setup();
        WebViewActivity page = controller.get();
        WebView web = (WebView) page.findViewById(R.id.WebView);
        assertEquals("javascript:refreshPage()", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_mp3play).getVisibility());
        // The author is shown with the prefix "来自 ".
        assertEquals("来自 宣传部", ((TextView) page.findViewById(R.id.id_musicz)).getText().toString());

        View button = page.findViewById(R.id.bt_play);
        button.performClick();
        MediaPlayer player = page.mediaplayer;
        assertFalse(player.isPlaying()); // the stream prepares off the UI thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(player.isPlaying());
        // While playing, the button shows `icon_stop`; while paused, it shows `icon_play`.
        assertEquals(R.drawable.icon_stop, shadowOf(((android.widget.ImageView) button).getDrawable()).getCreatedFromResId());
        button.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.icon_play, shadowOf(((android.widget.ImageView) button).getDrawable()).getCreatedFromResId());
        button.performClick();
        assertTrue(player.isPlaying());
        SeekBar seek = (SeekBar) page.findViewById(R.id.seekbar);
        // The seek bar's maximum equals the stream's 60,000 ms duration.
        assertEquals(60000, seek.getMax());
        // A user change to 30,000 moves playback to 30 s, within 100 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player.getCurrentPosition(), 100);
        // Starting at 30 s, 31 more seconds pass the 60 s end, so playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(player.isPlaying());
        button.performClick();
        assertTrue(player.isPlaying()); // played to the end, then played again

        // Closing through the `App_` bridge finishes the page. Destroying it then releases the
        // player, which leaves it in the END state.
        call(bridge(page, R.id.WebView, "App_"), "finishAct");
        assertTrue(page.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        String missing = "http://" + LinkInfo.Host + "/missing.mp3";
        // The shadow throws this `IOException` when the URL is set as data source. The page toasts
        // "播放失败" and keeps no player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        WebViewActivity failed = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "dj_studyService.html").putExtra("mp3Url", missing)).setup().get();
        failed.findViewById(R.id.bt_play).performClick();
        assertEquals("播放失败", ShadowToast.getTextOfLatestToast());
        assertNull(failed.mediaplayer);

        // A page opened without `mp3Url` hides the audio bar.
        WebViewActivity plain = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "dj_searchSign.html")).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.layout_mp3play).getVisibility());
    }
}
