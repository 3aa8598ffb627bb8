/*
 * Static helpers for device state, network reachability and the user's server session. login posts
 * credentials to the host held in LinkInfo.Host and, on a redirect, stores the session cookie in
 * the AppVar application object. getUserMsg then sends that cookie, together with the locally
 * stored photo time from getPhotoTime, and copies the returned profile into AppVar and a private
 * preferences file. setUserMsgAppVar reloads the saved profile fields from that same file without
 * a network call, so its department, name and ou values stay empty until getUserMsg has succeeded
 * once.
 */
package com.galdaro.gxdj.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.galdaro.gxdj.AppVar;
import com.galdaro.gxdj.modol.constans.Constant;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Base {

	/**
	 * 判断是否处于锁屏状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isScreenOn(Context context) {
		// Result is true while the keyguard restricts input, which is the case while the lock
		// screen is up.
		KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * 判断程序运行在前台还是后台
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isRunningFront(Context context) {
		boolean isFront = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// Only the most recent task is requested; the app counts as foreground when that task's
		// top activity belongs to this package.
		List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
		
		if (taskInfos != null && !taskInfos.isEmpty()) {
			ComponentName activityTaskInfo = taskInfos.get(0).topActivity;
			if (activityTaskInfo.getPackageName().equals(context.getPackageName())) {
				isFront = true;
			}
		}
		return isFront;
	}

	/**
	 * 获取手机的IMEI号码
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMEI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * 获取到AndroidManifest中meta-data的值
	 * 
	 * @param context
	 * @param metaKey
	 * @return
	 */
	public static String getMetaValue(Context context, String metaKey) {
		Bundle metaData = null;
		// An empty string is returned for null arguments or an unknown package, but a key absent
		// from the meta-data yields null from Bundle.getString instead.
		String apiKey = "";
		if (context == null || metaKey == null) {
			return apiKey;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				apiKey = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		return apiKey;
	}



	/**
	 * 检测网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNetwork(Context context) {

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Any network in CONNECTED state makes the method return true; it does not check that the
		// server itself can be reached.
		NetworkInfo[] info = manager.getAllNetworkInfo();

		for (int i = 0; i < info.length; i++) {
			if (info[i].getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}

		return false;

	}


	/**
	 * 登陆
	 * 
	 * @param context
	 * @param name
	 * @param pwd
	 * @return
	 */
	public static String login(Context context, String name, String pwd) {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		String msg = "";
		// Credentials go form-encoded in the POST body, each value passed through Uri.encode so
		// characters like & or = in a password don't split the parameters.
		String hostUrl = "http://" + LinkInfo.Host + "/names.nsf?login";
		String parma = "userName=" + Uri.encode(name) + "&password=" + Uri.encode(pwd);
		String t = null;
		try {
			URL u = new URL(hostUrl);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();

			conn.setConnectTimeout(6000); // 设置超时时长

			// Redirects must not be followed, because a successful login is recognised by the 302
			// itself and its Set-Cookie header.
			conn.setInstanceFollowRedirects(false); // 设置是否使用 HTTP 重定向为 false
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", "galdaro");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			out = new PrintWriter(conn.getOutputStream());
			out.print(parma);
			out.flush();
			L.d("状态码：" + conn.getResponseCode());
			// The return value is the empty string on success (a 302 with a non-empty cookie);
			// other outcomes set msg to a message for the caller to show.
			switch (conn.getResponseCode()) {
				case 302:
					String cookie = conn.getHeaderField("Set-Cookie");
					// Only the name=value pair before the first ';' is kept, dropping attributes
					// such as Path. A missing Set-Cookie header makes this line throw, which the
					// catch below reports as the timeout message.
					cookie = cookie.split(";")[0];
					if (!cookie.equals("")) {
						AppVar appVar = (AppVar) context.getApplicationContext();
						appVar.setCookies(cookie);
					} else {
						msg = "不明错误  tag2";
					}

					break;

				case 500:
					msg = Constant.HttpError.SERVER_ERROR;
					break;

				case 403:
					msg = Constant.HttpError.PERMISSION_ERROR;
					break;

				case 404:
					msg = Constant.HttpError.NOTFOUND_ERROR;
					break;
				case 200:
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

					while ((t = in.readLine()) != null) {
						result += t;
					}
					// The server's error text sits between [galdaro] and [/galdaro], and 9 is the
					// length of the opening marker. For "x[galdaro]bad pwd[/galdaro]", b is 1+9=10
					// and e is 17, giving "bad pwd"; a missing opening marker gives -1+9=8, which
					// fails the b<9 test.
					int b = result.indexOf("[galdaro]") + 9;
					int e = result.indexOf("[/galdaro]");
					msg = b < 9 || e < b ? "" : result.substring(b, e);
					if (msg.equals("")) {
						msg = "不明错误  tag1";
					}
					break;

				default:
					msg = "不明错误  tag3";
					break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			L.d("异常");
			// Any exception maps to the timeout message, including a connect timeout after 6 s and
			// errors while reading the reply.
			msg = Constant.HttpError.TIMEOUT_ERROR;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return msg;
	}

	/**
	 * Fetches the profile asynchronously through xUtils: the method returns before the request
	 * finishes, and the callback writes into AppVar and the preferences later. The cookie from
	 * login is sent as the cookie header.
	 */
	public static void getUserMsg(final Context context) {
		final AppVar appVar = (AppVar) context.getApplicationContext();
		final SharedPreferences sp = context.getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sp.edit();
		String url = "http://" + LinkInfo.Host + "/" + appVar.getServer() + "/combestbkc/galdaro_mopcontroller.nsf/CBXsp_getUserMsg.xsp";
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.setHeader("cookie", appVar.getCookies());
		// The locally cached photo time, 0 when no row exists, is sent as the time parameter; a
		// photo in the reply is saved only when its field is non-empty.
		params.addQueryStringParameter("time", "" + Base.getPhotoTime(context, appVar.getAccount()));

		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				L.d("获取用户信息 :  " + responseInfo.result.toString());
				try {
					JSONObject obj = new JSONObject(responseInfo.result.toString());
					String ou = obj.optString("ou");
					String userName = obj.optString("userName");
					String deptName = obj.optString("deptName");
					String deptNum = obj.optString("deptNum");
					String mail = obj.optString("mail");
					String etJobTitle = obj.optString("etJobTitle");
					
					// A missing roles array leaves an empty Vector, so AppVar receives a non-null
					// roles list either way.
					JSONArray rolesJson = obj.optJSONArray("roles");
					Vector<String> roles = new Vector<String>();
					if(rolesJson != null) {
						for (int i = 0; i < rolesJson.length(); i ++) {
							roles.add(rolesJson.optString(i));
						}
						
					}
					appVar.setDeptName(deptName);
					appVar.setDeptNum(deptNum);
					appVar.setRoles(roles);
					appVar.setUserName(userName);
					appVar.setOu(ou);
					appVar.setMail(mail);
					appVar.setUserJob(etJobTitle);

					// Only these four fields are persisted, and setUserMsgAppVar reads them back;
					// mail, job title and roles are kept only in AppVar.
					editor.putString("deptName", deptName);
					editor.putString("userName", userName);
					editor.putString("ou", ou);
					editor.putString("deptNum", deptNum);
					editor.commit();

					String photo = obj.optString("photo");
					if (photo.length() > 0) {
						SpUtils.put(context, "userInfo", "photo", photo);
					}

			} catch (JSONException e) {
				// Only the JSONObject constructor can throw here, so a reply that is not valid
				// JSON leaves the other AppVar fields untouched and sets ou to a fixed fallback.
				appVar.setOu("combestwp");
				 e.printStackTrace();
			}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				L.d("获取用户信息失败");
				// The toast uses the context passed in, so that context must still be usable when
				// the response arrives.
				Toast.makeText(context, "获取用户信息失败", Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Restores profile fields from the preferences file filled by getUserMsg, with empty strings
	 * for absent keys; account and password come from keys that getUserMsg does not write.
	 */
	public static void setUserMsgAppVar(Context context) {
		final AppVar appVar = (AppVar) context.getApplicationContext();
		SharedPreferences sp = context.getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE);

		appVar.setDeptName(sp.getString("deptName", ""));
		appVar.setDeptNum(sp.getString("deptNum", ""));
		appVar.setUserName(sp.getString("userName", ""));
		appVar.setOu(sp.getString("ou", ""));
		appVar.setAccount(sp.getString("account", ""));
		appVar.setPassword(sp.getString("password", ""));

	}

	public static Map<String, String> getInfo(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		TelephonyManager mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String mtype = android.os.Build.MODEL; // 手机型号
		String sysVersion = android.os.Build.VERSION.RELEASE;

		// The subscriber ID can be null, for example without a SIM; getProvidersName then returns
		// an empty operator.
		String imsi = mTm.getSubscriberId(); // IMSI，用于判断运营商

		String operator = getProvidersName(imsi);

		// phoneModel joins model and release, e.g. model X1 on release 9 gives "X1(Android 9)".
		map.put("phoneModel", mtype + "(Android " + sysVersion + ")");
		map.put("operator", operator);
		return map;
	}

	public static String getProvidersName(String IMSI) {
		String ProvidersName;
		if (IMSI == null)
			return "";

		// The carrier is chosen from the first five IMSI digits, the country and network code;
		// unlisted prefixes give an empty string, just like a null IMSI.
		if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
			ProvidersName = "中国移动";
		} else if (IMSI.startsWith("46001")) {
			ProvidersName = "中国联通";
		} else if (IMSI.startsWith("46003")) {
			ProvidersName = "中国电信";
		} else {
			return "";
		}
		return ProvidersName;
	}

	/**
	 * Returns the stored time for the account's photo row, or 0 when there is no row or the query
	 * fails; the database opened here is closed in finally either way.
	 */
	public static long getPhotoTime(Context context, String account) {
		long photTime = 0;
		// 转义单引号，避免拼接 SQL 时被注入
		String safeAccount = account == null ? null : account.replace("'", "''");
		String sql = "select time from photo where account='" + safeAccount + "'";
		SQLiteDatabase database = LiteSql.getDatabase(context);
		try {
			Cursor cursor = LiteSql.query(context, sql, database);
			if (cursor.moveToNext()) {
				photTime = cursor.getLong(0);
				cursor.close();
				return photTime;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null)
				database.close();
		}
		return photTime;
	}

}
