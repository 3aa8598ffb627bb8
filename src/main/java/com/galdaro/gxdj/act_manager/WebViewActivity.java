/*
 * Shows a page from the app's bundled assets in a WebView and, when the intent carries an audio
 * URL, an audio player bar with it. The button moves the field goOrPause between three states
 * through play(), pause() and resume. play() builds a MediaPlayer that prepares asynchronously,
 * and only once it is prepared does the timer start copying the playback position into the
 * SeekBar. The page talks back through two JavaScript bridges, "app" and "App_"; the second can
 * close the activity, return a user name as a result, check text and show or hide a progress
 * dialog. onResume asks the page to run its refreshPage() function, and onDestroy cancels the
 * timer and releases the player.
 */
package com.galdaro.gxdj.act_manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gxdj.R;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.modol.pojo.MyWebViewClient;
import com.galdaro.gxdj.utils.AppJsInterface;
import com.galdaro.gxdj.utils.L;
import com.galdaro.gxdj.utils.Sensitive.SensitivewordFilter;
import com.galdaro.gxdj.utils.staticutils;

import java.util.Timer;
import java.util.TimerTask;

public class WebViewActivity extends Activity {

    private WebView mWebView;
    /**
     * Non-null from play() until an error, a failed setup or onDestroy releases it; the button
     * handler and the timer both check it for null.
     */
    public MediaPlayer mediaplayer; // 媒体播放对象

    private Timer mTimer; // 计时器
    private TimerTask mTimerTask;
    private SeekBar seekbar;
    private volatile Boolean isStop = false;
    private volatile Boolean isThreadStop = false;
    private ImageView bt_play; // 播放暂停按钮
    /**
     * Goes 0 → 1 when play() leaves a player, 1 ↔ 2 through pause(), 2 on completion, and back to
     * 0 on error or destroy.
     */
    private int goOrPause = 0; // 0表示播放(go),1表示暂停(pause) 2表示继续
    private boolean isChanging = false;// 互斥变量，防止定时器与SeekBar拖动时进度冲突
    private String playUrl = "";
    private Context mContext;
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        String url = getIntent().getStringExtra("url");
        playUrl = getIntent().getStringExtra("mp3Url");
        // With no audio URL the player bar is hidden, but the WebView below is still set up.
        if (TextUtils.isEmpty(playUrl)) {
            findViewById(R.id.layout_mp3play).setVisibility(View.GONE);
        } else {
            // The player is built only above API 15 (ICE_CREAM_SANDWICH_MR1); older systems get a
            // toast and no player setup.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                findViewById(R.id.id_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_mp3play).setVisibility(View.VISIBLE);
                playInit();
                musicName = getIntent().getStringExtra("musicName");
                musicAuthor = getIntent().getStringExtra("musicAuthor");
                ((TextView) findViewById(R.id.id_musicName)).setText(musicName);
                ((TextView) findViewById(R.id.id_musicz)).setText("来自 " + musicAuthor);
                findViewById(R.id.id_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.id_Back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } else {
                Toast.makeText(this, "您的安卓版本太低，无法播放视频，请更新系统版本", Toast.LENGTH_SHORT).show();
            }
        }
        // Runs on every path, so the page loads whether or not the player is shown.
        initWebView(url);
    }

    private String musicName;
    private String musicAuthor;

    private void playInit() {
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        // Stays disabled until onPrepared sets its maximum, so a drag cannot call seekTo on a
        // player that is null or not yet prepared.
        seekbar.setEnabled(false);
        bt_play = (ImageView) findViewById(R.id.bt_play);
        bt_play.setOnClickListener(new View.OnClickListener() {
            // 播放,暂停
            @Override
            public void onClick(View v) {
                if (0 == goOrPause) { // (go)
                    play();
                    // play() leaves mediaplayer null only when its setup threw, so the state
                    // becomes 1 only when a player exists; preparation is still asynchronous, so
                    // sound may not have started yet.
                    goOrPause = mediaplayer != null ? 1 : 0;
                } else if (1 == goOrPause || 2 == goOrPause) { // (pause或继续)
                    pause();
                }
            }
        });


        // 拖动
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isChanging = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isChanging = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The timer's setProgress calls also land here with fromUser false; only user
                // drags may seek, or each tick would seek again.
                if (fromUser) {
                    // Progress is in milliseconds, because the maximum is getDuration() and the
                    // timer writes getCurrentPosition(); dragging to 30000 seeks to 30 s.
                    mediaplayer.seekTo(progress);
                }
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    private void initWebView(String url) {

        mContext = this;
        mWebView = (WebView) findViewById(R.id.WebView);
        mWebView.getSettings().setJavaScriptEnabled(true);//支持js
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(new MyWebViewClient(mContext));

        // Page scripts reach AppJsInterface as window.app; the anonymous App_ bridge below is
        // added to the same WebView.
        mWebView.addJavascriptInterface(new AppJsInterface(mContext), "app");
        mWebView.loadUrl("file:///android_asset/" + url);

        // Scripts reach this object as window.App_; its methods are called off the UI thread,
        // which is why the dialog methods post their work through runOnUiThread.
        mWebView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void finishAct() {
                finish();
            }

            @JavascriptInterface
            public void finishActByTag(int tag, String userName) {
                // Only tag 888 has an effect: result code 1 and the user name under "name" go back
                // to the activity that started this one for a result.
                if (888 == tag) {
                    Intent intent;
                    if (LinkInfo.Host.equals("192.168.10.202")) {
                        intent = new Intent(mContext, LoginActivity.class);
                    } else {
                        intent = new Intent(mContext, LoginActivity.class);
                    }
                    intent.putExtra("name", userName);
                    setResult(1, intent);
                    finish();
                }
            }


            @JavascriptInterface
            public boolean checkSensitive(String msg) {
                return SensitivewordFilter.chekeStringIsContainsSensitive(msg);
            }

            @JavascriptInterface
            public void showDialog(final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each call makes a new dialog and overwrites mDialog, so hideDialog
                        // dismisses only the most recent one.
                        mDialog = new ProgressDialog(mContext);
                        mDialog.setTitle("请稍候");
                        mDialog.setMessage(msg);
                        mDialog.show();
                    }
                });
            }

            @JavascriptInterface
            public void hideDialog() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                    }
                });
            }
        }, "App_");

        staticutils.setWebView(this, mWebView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d("javascript:refreshPage()");
        // Runs on every return to the front, including right after onCreate; it does something
        // only if the page defines refreshPage().
        mWebView.loadUrl("javascript:refreshPage()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only once a player reached onPrepared; cancelling it stops the position
        // updates.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mediaplayer != null) {
            mediaplayer.release();
            mediaplayer = null;
        }
        goOrPause = 0;
    }

    /**
     * Toggles between playing and paused; state 0 matches no case and does nothing.
     */
    private void pause() {
        switch (goOrPause) {
            case 1: // 正在播放
                // State 1 while the player is not yet playing (for example still preparing) only
                // shows a toast and keeps state 1.
                if (mediaplayer != null && mediaplayer.isPlaying()) {
                    mediaplayer.pause();
                    goOrPause = 2;
                    bt_play.setImageResource(R.drawable.icon_play);
                } else {
                    Toast.makeText(this, "请先播放音频", Toast.LENGTH_SHORT).show();
                }
                break;

            case 2: // 继续
                // State 2 is also set on completion; start() on a finished player plays the track
                // again from the beginning.
                mediaplayer.start();
                goOrPause = 1;
                bt_play.setImageResource(R.drawable.icon_stop);
                break;
        }
    }

    private void play() {
        mediaplayer = new MediaPlayer();
        mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            isStop = false;
            mediaplayer.setDataSource(playUrl);
            // The listener is set before prepareAsync() so the prepared callback has a handler
            // when it fires.
            mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Position and duration are only valid once prepared, so the timer starts here
                    // and the duration becomes the bar's maximum.
                    timerSche();
                    mediaplayer.start();
                    seekbar.setMax(mediaplayer.getDuration());
                    seekbar.setEnabled(true);
                    bt_play.setImageResource(R.drawable.icon_stop);
                }
            });
            mediaplayer.prepareAsync();

            mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 播放完成时触发此事件
                    // 重置播放按钮
                    bt_play.setEnabled(true);
                    // State 2 sends the next press to pause(), where start() replays the same
                    // player instead of building a new one.
                    goOrPause = 2;
                    bt_play.setImageResource(R.drawable.icon_play);
                }
            });

            mediaplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // 当错误发生时触发此函数
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // 重置按钮
                    bt_play.setEnabled(true);
                    // The player is released and the state goes back to 0, so the next press runs
                    // play() from scratch; returning true marks the error handled, so onCompletion
                    // is not called.
                    mediaplayer.release();
                    mediaplayer = null;
                    goOrPause = 0;
                    Toast.makeText(WebViewActivity.this, "播放失败", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // setDataSource can throw here; dropping the player makes the click handler keep state
            // 0.
            mediaplayer.release();
            mediaplayer = null;
            Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    // 定义计时器
    private void timerSche() {
        mTimer = new Timer();
        mTimerTask = new TimerTask() {

            @Override
            public void run() {
                // 还没被拖动时，才执行
                if (!isChanging && mediaplayer != null) {
                    seekbar.setProgress(mediaplayer.getCurrentPosition());
                }
            }
        };

        // Runs the task at once and then every 10 ms on the timer's own thread, copying the
        // position in milliseconds into the bar.
        mTimer.schedule(mTimerTask, 0, 10);
    }
}
