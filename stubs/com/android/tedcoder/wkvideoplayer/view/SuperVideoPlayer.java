/*
 * Stand-in for the tedcoder video player's SuperVideoPlayer (com.android.tedcoder.wkvideoplayer),
 * which no registry serves here: only the members the app calls. A small player on Android's own
 * VideoView, with a close control and a full-screen control under it.
 */
package com.android.tedcoder.wkvideoplayer.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

public class SuperVideoPlayer extends FrameLayout {

    public interface VideoPlayCallbackImpl {
        void onCloseVideo();

        void onSwitchPageType();

        void onPlayFinish();
    }

    private final VideoView videoView;
    private final LinearLayout controller;
    private final TextView pageTypeView;
    private VideoPlayCallbackImpl callback;
    private boolean autoHideController = true;

    public SuperVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        controller = new LinearLayout(context);
        controller.setBackgroundColor(0x99000000);
        TextView closeView = control(context, "关闭");
        pageTypeView = control(context, "全屏");
        controller.addView(closeView);
        controller.addView(pageTypeView);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCloseVideo();
                }
            }
        });
        pageTypeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onSwitchPageType();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                controller.setVisibility(VISIBLE);
                if (callback != null) {
                    callback.onPlayFinish();
                }
            }
        });
    }

    private static TextView control(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(24, 16, 24, 16);
        return view;
    }

    public void setVideoPlayCallback(VideoPlayCallbackImpl callback) {
        this.callback = callback;
    }

    public void setAutoHideController(boolean autoHide) {
        this.autoHideController = autoHide;
    }

    public void loadAndPlay(Uri uri, int position) {
        controller.setVisibility(VISIBLE);
        videoView.setVideoURI(uri);
        videoView.seekTo(position);
        videoView.start();
        if (autoHideController) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    controller.setVisibility(GONE);
                }
            }, 3000);
        }
    }

    public void close() {
        videoView.stopPlayback();
    }

    public void setPageType(MediaController.PageType pageType) {
        pageTypeView.setText(pageType == MediaController.PageType.EXPAND ? "退出全屏" : "全屏");
    }
}
