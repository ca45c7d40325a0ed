/*
 * Stand-in for the Baidu location SDK's LocationClient (a device service). b(listener)
 * registers, b() starts, c() stops. Started, it reports on the main thread every scan span
 * (once when the span is 0) the fix given by the system properties standin.location.lat,
 * standin.location.lng and standin.location.city (result 161, network fix), or result 62
 * (no fix) when they are not set or the app holds no location permission.
 */
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = currentFix();
            for (BDLocationListener l : new ArrayList<>(listeners)) {
                l.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void b(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void b() {
        started = true;
        handler.post(report);
    }

    public void c() {
        started = false;
        handler.removeCallbacks(report);
    }

    private BDLocation currentFix() {
        BDLocation location = new BDLocation();
        location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        String lat = System.getProperty("standin.location.lat");
        String lng = System.getProperty("standin.location.lng");
        boolean permitted = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (lat == null || lng == null || !permitted) {
            location.locType = 62;
            return location;
        }
        location.locType = 161;
        location.latitude = Double.parseDouble(lat);
        location.longitude = Double.parseDouble(lng);
        location.radius = 40f;
        location.city = System.getProperty("standin.location.city", "");
        location.address = location.city;
        return location;
    }
}
