/*
 * Shows the welcome screen for three seconds, then routes the user. With no saved user name it
 * opens LoginActivity. Otherwise it logs in with the saved name and password on a background
 * thread. The HTTP callbacks do not touch the UI; they post message 1 (success, open MainActivity)
 * or message 2 (failure, open LoginActivity and show the error) to mHand, which runs them on the
 * main thread and finishes this activity.
 */
package com.galdaro.gxdj.act_manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galdaro.gxdj.R;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.modol.pojo.OnHttpResult;
import com.galdaro.gxdj.utils.CheckBestNetwork;
import com.galdaro.gxdj.utils.Http;
import com.galdaro.gxdj.utils.L;
import com.galdaro.gxdj.utils.SpUtils;

/**
 * 登录页面,欢迎界面
 */

public class WleComeActivity extends Activity {

    private Context mContext;
    private String userName;
    private String password;
    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it is bound to that thread's looper and handles messages there.
     */
    private Handler mHand = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Intent intent = new Intent();
                    intent.setClass(mContext, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 2:
                    if (LinkInfo.Host.equals("192.168.10.202")) {
                        startActivity(new Intent(mContext, LoginActivity.class));
                    } else {
                        startActivity(new Intent(mContext, LoginActivity.class));
                    }
                    // msg.obj holds the error text from onFailure; adding "" turns a null into the
                    // text "null" instead of throwing.
                    Toast.makeText(mContext, msg.obj + "", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // goToNext later reads CheckBestNetwork.bestUrl from this class to build the login URL.
        CheckBestNetwork.getBesturl(this);
        userName = SpUtils.get(this, "userInfo", "userName");
        password = SpUtils.get(this, "userInfo", "password");
        mContext = this;
        // An empty saved name (type 1) skips the network login, and any stored name takes the
        // login path (type 2), even with an empty password; userName must not be null here.
        if (userName.length() == 0) {
            TimeOutCount(1);
        } else {
            TimeOutCount(2);
        }
    }

    private void goToNext(int type, final String account, final String password) {
        L.d("type" + type);
        if (1 == type) {
            if (LinkInfo.Host.equals("192.168.10.202")) {
                startActivity(new Intent(mContext, LoginActivity.class));
            } else {
                startActivity(new Intent(mContext, LoginActivity.class));
            }
            finish();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The URL is LinkInfo.LoginUrl with bestUrl filled in; name and password are
                    // URL-encoded, and sss is the current time in milliseconds followed by the
                    // digit 2, so each request body differs.
                    Http.sendLoginHttp(mContext, "http://" + String.format(LinkInfo.LoginUrl, CheckBestNetwork.bestUrl), "username=" + Uri.encode(account) + "&password=" + Uri.encode(password) + "&sss=" + System.currentTimeMillis() + "2", new OnHttpResult() {
                        @Override
                        public void onSuccessful(Object obj) {
                            // User details are requested before message 1 moves on to
                            // MainActivity.
                            Http.getUserMsg(mContext);
                            Http.setUserMsgAppVar(mContext);
                            L.d("onSuccessful");
                            mHand.sendEmptyMessage(1);
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            L.d("onFailure");
                            Message message = Message.obtain();
                            message.what = 2;
                            message.obj = errorMsg;
                            mHand.sendMessage(message);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 欢迎页面延时处理登录
     */
    private void TimeOutCount(final int type) {
        // Waits 3000 ms; the 1000 ms ticks do nothing and only onFinish acts, so with a saved name
        // the login starts three seconds after onCreate.
        CountDownTimer timer = new CountDownTimer(3000, 1000) {
            public void onTick(long s) {
            }

            public void onFinish() {
                goToNext(type, userName, password);
            }
        };
        timer.start();
    }
}
