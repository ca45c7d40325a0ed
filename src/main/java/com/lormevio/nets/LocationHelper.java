/*
 * Wraps a location client so a caller gets one location result through a callback. A caller builds
 * a helper with create, may first call requestLocationPermission from an Activity, then calls
 * startLocation, which makes a fresh client and a LocationReceiver bound to that client. When a
 * result arrives, the receiver stops its own client, saves the city name locally and hands the
 * location and a success flag to the callback. getLastLocationCity reads that saved name back
 * without needing any client.
 */
package com.lormevio.nets;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lormevio.util.AppUtils;
import com.lormevio.funds.LormevioFund;

/**
 * 封装定位工具
 */
public class LocationHelper {
    /**
     * Called for every result, successful or not; isSuc tells the caller which one it got.
     */
    public interface LocationCallback{
        void onLocationResult(BDLocation location, boolean isSuc);
    }

    /**
     * Replaced on each startLocation call, so it refers only to the most recent client; earlier
     * clients are reached only through the receivers made for them.
     */
    public LocationClient locationClient;
    public LocationReceiver locationListener;
    public LocationCallback callback;

    /**
     * Private so helpers come only from create. The callback is never checked, and
     * onReceiveLocation calls it directly, so it must not be null.
     */
    private LocationHelper(LocationCallback locationCallback){
        this.callback = locationCallback;
    }

    public static LocationHelper create(LocationCallback locationCallback){
        return new LocationHelper(locationCallback);
    }

    /**
     * Acts only on API level 23 and above, and only when fine location is not yet granted. It then
     * asks for fine and coarse location with request code 100. The answer arrives later in the
     * Activity's onRequestPermissionsResult, so this returns before the user decides. On older
     * versions it does nothing.
     */
    public void requestLocationPermission(Activity requester){
        // 兼容Android 6.0及以上版本，返回授权结果在Activity.onRequestPermissionsResult
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int permissionCheck = ContextCompat.checkSelfPermission(requester, Manifest.permission.ACCESS_FINE_LOCATION);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                if(permissionCheck == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(requester, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            100);
                }
            }
        }
    }

    /**
     * Each call makes a new client and listener and overwrites both fields. Each LocationReceiver
     * keeps the client it was made for, and stops that one.
     */
    public void startLocation(){
        locationClient = new LocationClient(LormevioFund.getAppContext());
        // Must come after the client assignment, because the new LocationReceiver copies
        // locationClient into its own field when it is built; swapping these lines would bind it
        // to the previous client, or to null on the first call.
        locationListener = new LocationReceiver();
        //注册监听函数
        locationClient.b(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.a(1000);
        option.a(true);
        option.b(true);
        option.c(true);
        option.f(true);
        option.g(false);
        option.d(true);
        option.e(true);

        locationClient.setLocOption(option);
        // 开始定位
        locationClient.b();
    }

    /**
     * Returns an empty string until some receiver has stored a city name.
     */
    public static String getLastLocationCity(){
        return AppUtils.getLocalValueOrDefault("LAST_LOCATION_CITY_NAME", "");
    }

    public class LocationReceiver implements BDLocationListener {
        /**
         * Captured at construction, so a later startLocation call that replaces locationClient
         * does not redirect this receiver's stop call to the newer client.
         */
        private final LocationClient client = locationClient;

        @Override
        public void onReceiveLocation(BDLocation location) {
            boolean noError = true;
            StringBuffer sb = new StringBuffer(256);
            sb.append("time : ");
            sb.append(location.b());
            sb.append("\nerror code : ");
            sb.append(location.i());
            sb.append("\nlatitude : ");//获取纬度信息
            sb.append(location.c());
            sb.append("\nlontitude : ");//获取经度信息
            sb.append(location.d());
            sb.append("\nradius : ");//获取定位精准度
            sb.append(location.g());

            // Codes 61, 161 and 66 leave noError true. Codes 167, 63 and 62, and any code not
            // listed, set it false; for 62 the branch only adds a description. For example, a
            // result with code 63 reaches the callback with isSuc false.
            if (location.i() == 61){// GPS定位结果
                sb.append("\nspeed : ");
                sb.append(location.f());
                sb.append("\nsatellite : ");//获取卫星数
                sb.append(location.j());
                sb.append("\nheight : ");//获取海拔高度信息
                sb.append(location.e());
                sb.append("\ndirection : ");//获取方向信息
                sb.append(location.k());
                sb.append("\naddr : ");//获取地址信息
                sb.append(location.n());
                sb.append("\ndescribe : ");
                sb.append("gps定位成功");

            } else if (location.i() == 161){// 网络定位结果
                sb.append("\naddr : ");
                //运营商信息
                sb.append(location.n());
                sb.append("\noperationers : ");
                sb.append(location.r());
                sb.append("\ndescribe : ");
                sb.append("网络定位成功");
            } else if (location.i() == 66) {// 离线定位结果
                sb.append("\ndescribe : ");
                sb.append("离线定位成功，离线定位结果也是有效的");
            } else if (location.i() == 167) {
                noError = false;
                sb.append("\ndescribe : ");
                sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
            } else if (location.i() == 63) {
                noError = false;
                sb.append("\ndescribe : ");
                sb.append("网络不同导致定位失败，请检查网络是否通畅");
            } else {
                if (location.i() == 62) {
                    sb.append("\ndescribe : ");
                    sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                }
                noError = false;
            }
            sb.append("\nlocationdescribe : ");
            sb.append(location.p());//位置语义化信息
            // 拿到一次结果后停止定位
            client.c();
            // Written on every result, failed ones included, under the key that
            // getLastLocationCity reads.
            AppUtils.setLocalValue("LAST_LOCATION_CITY_NAME", location.o());
            // Runs on whatever thread delivered the result, since nothing here switches to the
            // main thread.
            callback.onLocationResult(location, noError);
        }
    }

}
