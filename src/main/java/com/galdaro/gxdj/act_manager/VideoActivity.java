/*
 * Plays one video whose address and title arrive as the "url" and "title" intent extras. The
 * SuperVideoPlayer stays hidden behind a play button until that button is tapped. Its callback
 * closes the player and restores the button, switches between portrait and landscape on the
 * fullscreen control, and reports the end of playback. On an orientation change,
 * onConfigurationChanged sizes the player to the measured screen in landscape and to full width by
 * 200 dp in portrait, setting or clearing the fullscreen window flag to match.
 */
package com.galdaro.gxdj.act_manager;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.tedcoder.wkvideoplayer.util.DensityUtil;
import com.android.tedcoder.wkvideoplayer.view.MediaController;
import com.android.tedcoder.wkvideoplayer.view.SuperVideoPlayer;
import com.galdaro.gxdj.R;

public class VideoActivity extends Activity implements View.OnClickListener {

    private ImageView mPlayBtnView;
    private SuperVideoPlayer mSuperVideoPlayer;
    private String mUrl;
    private String mTitle;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video);

        mUrl = getIntent().getStringExtra("url");
        mTitle=getIntent().getStringExtra("title");
        mSuperVideoPlayer = (SuperVideoPlayer) findViewById(R.id.video_player_item_1);
        mPlayBtnView = (ImageView) findViewById(R.id.play_btn);
        mPlayBtnView.setOnClickListener(this);
        // Registered in onCreate, before the play button can be tapped, so every close, rotate and
        // finish event from the player reaches mVideoPlayCallback.
        mSuperVideoPlayer.setVideoPlayCallback(mVideoPlayCallback);

        findViewById(R.id.Video_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView Video_title=(TextView)findViewById(R.id.Video_Title);
        Video_title.setText(mTitle);

    }

    /**
     * Only the play button uses this listener, so no view id check is needed. Playback starts from
     * position 0, and the controller is kept visible.
     */
    @Override
    public void onClick(View v) {

            mPlayBtnView.setVisibility(View.GONE);
            mSuperVideoPlayer.setVisibility(View.VISIBLE);
            mSuperVideoPlayer.setAutoHideController(false);
            mSuperVideoPlayer.loadAndPlay(Uri.parse(mUrl), 0);
    }

    private SuperVideoPlayer.VideoPlayCallbackImpl mVideoPlayCallback = new SuperVideoPlayer.VideoPlayCallbackImpl() {
        @Override
        public void onCloseVideo() {
            mSuperVideoPlayer.close();
            mPlayBtnView.setVisibility(View.VISIBLE);
            mSuperVideoPlayer.setVisibility(View.GONE);
            resetPageToPortrait();
        }

        @Override
        public void onSwitchPageType() {
            // The choice rests on the requested orientation, not the current one, so anything
            // other than an explicit landscape request switches to landscape.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mSuperVideoPlayer.setPageType(MediaController.PageType.SHRINK);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mSuperVideoPlayer.setPageType(MediaController.PageType.EXPAND);
            }
        }

        @Override
        public void onPlayFinish() {
            Toast.makeText(VideoActivity.this, "视频播放完毕", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this method, instead of recreating the activity, only when the manifest
        // marks orientation changes as handled.
        if (mSuperVideoPlayer != null) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().getDecorView().invalidate();
                // The local names are crossed: the player's height is set from getHeightInPx and
                // its width from getWidthInPx, both read after the rotation.
                float height = DensityUtil.getWidthInPx(this);
                float width = DensityUtil.getHeightInPx(this);
                mSuperVideoPlayer.getLayoutParams().height = (int) width;
                mSuperVideoPlayer.getLayoutParams().width = (int) height;
            } else if (this.getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                final WindowManager.LayoutParams attrs = getWindow().getAttributes();
                // Clearing only the fullscreen bit with an AND of its complement leaves every
                // other window flag as it was.
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setAttributes(attrs);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                float width = DensityUtil.getWidthInPx(this);
                // Portrait keeps the player at the screen width and a fixed height of 200 dp
                // converted to pixels.
                float height = DensityUtil.dip2px(this, 200.f);
                mSuperVideoPlayer.getLayoutParams().height = (int) height;
                mSuperVideoPlayer.getLayoutParams().width = (int) width;
            }
        }
    }

    /**
     * Called when the player closes, so a viewer who closes the video while in landscape returns
     * to portrait with the shrunken controller layout.
     */
    private void resetPageToPortrait() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mSuperVideoPlayer.setPageType(MediaController.PageType.SHRINK);
        }
    }

}
