/*
 * Gets the device's position from the GPS and network providers, turns it into a city and a full
 * address line with a Chinese-locale Geocoder, and shows it. When the sign button is pressed, it
 * posts the coordinates and both address strings to a sign URL built from the session in AppVar.
 * Every fix passes through setLocation, which keeps the latest one in mLocation, and onClick
 * refuses to sign until a fix exists. The request runs on a worker thread and reports through
 * mHand, which closes the page only when the server's msg field is "true". onDestroy removes the
 * location updates.
 */
package com.galdaro.gxdj.act_manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gxdj.AppVar;
import com.galdaro.gxdj.R;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.modol.pojo.OnHttpResult;
import com.galdaro.gxdj.utils.Http;
import com.galdaro.gxdj.utils.L;
import com.galdaro.gxdj.utils.PermissionUtils;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 签到页面：定位、解析地址并提交签到
 */
public class SignActivity extends Activity implements View.OnClickListener {

    /**
     * Request code that routes the permission dialog's answer back to startLocation.
     */
    private static final int REQUEST_LOCATION = 3;

    private TextView mAddressView;
    private LocationManager mLocationManager;
    private Geocoder mGeocoder;
    /**
     * Null until the first fix arrives; onClick checks it to decide whether signing is possible.
     */
    private Location mLocation;
    /**
     * Empty until a geocoder lookup succeeds, and left as they were when a later lookup fails, so
     * they can describe an earlier position than mLocation.
     */
    private String mAddress = "";
    private String mAddressDetail = "";

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private Handler mHand = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 2, a body that is not JSON, or a body without msg leaves this empty, which
            // counts as failure. E.g. {"msg":"true"} succeeds, {"msg":true} also gives "true"
            // through optString, and {"msg":"false"} fails.
            String resultCode = "";
            if (msg.what == 1) {
                try {
                    resultCode = new JSONObject((String) msg.obj).optString("msg");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if ("true".equals(resultCode)) {
                Toast.makeText(SignActivity.this, "签到成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(SignActivity.this, "签到失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sign);
        mAddressView = (TextView) findViewById(R.id.id_address);
        findViewById(R.id.id_Back).setOnClickListener(this);
        findViewById(R.id.id_sign).setOnClickListener(this);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mGeocoder = new Geocoder(this, Locale.CHINA);
        // startLocation is also called directly: if the permission is already held, tracking
        // starts now; otherwise it returns and the result callback tries again.
        PermissionUtils.requestPermissions_ACCESS_FINE_LOCATION(this, REQUEST_LOCATION);
        startLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // Tries again after any answer; startLocation itself checks whether the permission was
            // granted.
            startLocation();
        }
    }

    private void startLocation() {
        // Without fine-location permission the LocationManager calls below would throw a
        // SecurityException, so it returns early.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // GPS is tried before network, and both last-known fixes are applied in that order, so a
        // cached network fix overwrites a GPS one. Updates are asked from each provider the device
        // has, at most every 5000 ms or after 10 m of movement.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location last = mLocationManager.getLastKnownLocation(provider);
            if (last != null) {
                setLocation(last);
            }
            if (mLocationManager.getAllProviders().contains(provider)) {
                mLocationManager.requestLocationUpdates(provider, 5000, 10, mLocationListener);
            }
        }
    }

    private void setLocation(Location location) {
        mLocation = location;
        try {
            // This lookup may block and runs on the thread that delivered the fix, the main thread
            // for these listener updates. If no geocoder service answers it throws, and the
            // previous address stays.
            List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                mAddress = address.getLocality() == null ? "" : address.getLocality();
                mAddressDetail = address.getAddressLine(0) == null ? "" : address.getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without an address line, shows "longitude,latitude", e.g. "116.39,39.9".
        mAddressView.setText(mAddressDetail.length() > 0 ? mAddressDetail
                : location.getLongitude() + "," + location.getLatitude());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the manager keeps calling the listener, and through it this destroyed
        // activity's views.
        mLocationManager.removeUpdates(mLocationListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_Back) {
            finish();
            return;
        }
        if (mLocation == null) {
            Toast.makeText(this, "未获取到位置，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        final AppVar app = (AppVar) getApplicationContext();
        // The fix is copied to a local, so a newer fix arriving during the request does not change
        // the coordinates sent; mAddress and mAddressDetail are still read from the fields inside
        // the thread.
        final Location location = mLocation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first slot gets the host joined to the session's server path, e.g. host
                    // h and server s give "h/s"; the ou value fills the next two slots.
                    String url = String.format(LinkInfo.sendSignMsg, LinkInfo.Host + "/" + app.getServer(),
                            app.getOu(), app.getOu());
                    // The two address strings are URL-encoded as UTF-8 so that Chinese text or an
                    // & cannot break the form body.
                    String params = String.format(LinkInfo.sendSignMsgParams, location.getLongitude(),
                            location.getLatitude(), URLEncoder.encode(mAddress, "UTF-8"),
                            URLEncoder.encode(mAddressDetail, "UTF-8"));
                    L.d("sign: " + url + params);
                    Http.sendPost(url, params, SignActivity.this, true, new OnHttpResult() {
                        @Override
                        public void onSuccessful(Object obj) {
                            mHand.sendMessage(mHand.obtainMessage(1, obj.toString()));
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            mHand.sendMessage(mHand.obtainMessage(2, errorMsg));
                        }
                    });
                } catch (Exception e) {
                    // An exception while building or sending becomes message 2, which the handler
                    // reports as a failed sign.
                    mHand.sendMessage(mHand.obtainMessage(2, e.getMessage()));
                }
            }
        }).start();
    }
}
