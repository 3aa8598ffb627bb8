/*
 * Takes an account and password, sends them to the login URL built from LinkInfo on a background
 * thread, and on success saves them to shared preferences, calls Http.getUserMsg and
 * Http.setUserMsgAppVar, and opens MainActivity. The worker thread never touches views. It reports
 * back through mHand: message 1 moves on to MainActivity and message 2 shows the error text.
 */
package com.galdaro.gxdj.act_manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galdaro.gxdj.R;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.modol.pojo.OnHttpResult;
import com.galdaro.gxdj.utils.Http;
import com.galdaro.gxdj.utils.SpUtils;

/**
 * 登录页面
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private Context mContext;
    private EditText mAccount;
    private EditText mPassword;

    /**
     * Created while the activity is being built, so it handles messages on the main thread. Case 1
     * finishes this activity so that Back does not return to login. Case 2 appends "" so that a
     * null error shows as the text "null" instead of failing.
     */
    private Handler mHand = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    startActivity(new Intent(mContext, MainActivity.class));
                    finish();
                    break;
                case 2:
                    Toast.makeText(mContext, msg.obj + "", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        mContext = this;
        mAccount = (EditText) findViewById(R.id.id_account);
        mPassword = (EditText) findViewById(R.id.id_password);
        findViewById(R.id.id_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the account is trimmed; spaces in the password are kept as typed.
        final String account = mAccount.getText().toString().trim();
        final String password = mPassword.getText().toString();
        // An empty field stops here, before any thread or request is started.
        if (account.length() == 0 || password.length() == 0) {
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The request runs off the main thread, so its callbacks post to mHand instead of touching
        // the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both values are URL-encoded so that an & or = in them cannot split the form
                // body; sss carries the current time in milliseconds, so each request body
                // differs.
                Http.sendLoginHttp(mContext, "http://" + String.format(LinkInfo.LoginUrl, LinkInfo.Host),
                        "username=" + Uri.encode(account) + "&password=" + Uri.encode(password) + "&sss=" + System.currentTimeMillis(),
                        new OnHttpResult() {
                            @Override
                            public void onSuccessful(Object obj) {
                                // The same account and password are written into two preference
                                // files, each under its own keys.
                                SpUtils.put(mContext, "userInfo", "userName", account);
                                SpUtils.put(mContext, "userInfo", "password", password);
                                SpUtils.put(mContext, "1q2w3errtd", "account", account);
                                SpUtils.put(mContext, "1q2w3errtd", "password", password);
                                // Both profile calls run before message 1 is sent, so MainActivity
                                // is started only after they return.
                                Http.getUserMsg(mContext);
                                Http.setUserMsgAppVar(mContext);
                                mHand.sendEmptyMessage(1);
                            }

                            @Override
                            public void onFailure(String errorMsg) {
                                mHand.sendMessage(mHand.obtainMessage(2, errorMsg));
                            }
                        });
            }
        }).start();
    }
}
