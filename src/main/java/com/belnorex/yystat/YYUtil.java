/*
 * Static helpers that read device identity and environment: IMEI, Android ID, Wi-Fi MAC, network
 * class, carrier from the IMSI prefix, and last known location. They also read and rewrite a JSON
 * record of identifiers kept on external storage under Android/yyuid. Each reader checks its
 * runtime permission on API 23+ and catches failures, returning null, "unknown" or an empty array
 * instead of throwing. Byte encoding and decoding are done by native methods from a library loaded
 * when the class initializes.
 */
package com.belnorex.yystat;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class YYUtil {

    static {
        // If the native library cannot be loaded, class initialization fails, and even the
        // pure-Java helpers here become unusable.
        System.loadLibrary("yystat");
    }

    /**
     * Tries IMEI, then Android ID, then Wi-Fi MAC. If all are empty, it falls back to a random
     * UUID stored in private preferences, so later calls return the same value until app data is
     * cleared.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            deviceId = getImei(context);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getAndroidId(context);
            }
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getMacAddress(context);
            }
        } catch (Exception e) {
            Log.e("YYStat", "getDeviceId failed!", e);
        }

        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences prefs = context.getSharedPreferences("YYStat", Context.MODE_PRIVATE);
            deviceId = prefs.getString("uniqId", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                // `commit` writes synchronously, so a second call right after this one reads the
                // same stored id.
                prefs.edit().putString("uniqId", deviceId).commit();
            }
        }

        return deviceId;
    }

    /**
     * Closes the stream, ignoring null and any exception from close; used in finally blocks so
     * cleanup never hides the main result.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * On API 23+ it returns false without write permission. Empty arguments are filled from the
     * saved file, whose indexes 1–4 hold the identifiers and index 0 holds the version. The whole
     * file is rewritten as one JSON line, and `put` with a null value leaves that key out. Returns
     * true only when the write completes.
     */
    public static boolean saveDeviceIdToSdCard(Context context, String imei, String androidId, String macAddress, String advId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            String[] saved = loadSavedDeviceInfo(context);

            imei = TextUtils.isEmpty(imei) ? saved[1] : imei;
            androidId = TextUtils.isEmpty(androidId) ? saved[2] : androidId;
            macAddress = TextUtils.isEmpty(macAddress) ? saved[3] : macAddress;
            advId = TextUtils.isEmpty(advId) ? saved[4] : advId;


            File yyUidFile = new File(Environment.getExternalStorageDirectory(), "Android/yyuid");
            if (!yyUidFile.getParentFile().exists()) {
                yyUidFile.getParentFile().mkdirs();
            }
            // An existing path that is a directory or not writable is left alone and reported as
            // failure.
            if (yyUidFile.exists() && !(yyUidFile.isFile() && yyUidFile.canWrite())) {
                return false;
            }

            FileWriter writer = null;
            try {
                writer = new FileWriter(yyUidFile);
                JSONObject json = new JSONObject();
                json.put("ver","android-0.1.0");
                json.put("imei", imei);
                json.put("androidId", androidId);
                json.put("mac", macAddress);
                json.put("advId", advId);

                writer.write(json.toString());
                // Closing inside the try lets a write or close error reach the outer catch and
                // return false. `closeQuietly` then covers the exception path.
                writer.close();
            } finally {
                closeQuietly(writer);
            }
            return true;
        } catch (Exception e) {
            Log.e("YYStat", "saveDeviceIdToSDCard failed!", e);
            return false;
        }
    }

    /**
     * Delegates to the native method; the transformation happens in native code.
     */
    static byte[] encodeBytes(byte[] data) {
        return d(data);
    }

    static native byte[] d(byte[] data);

    /**
     * Returns null, without logging, when READ_PHONE_STATE is denied or the lookup throws.
     */
    public static String getImei(Context context) {
        String imei = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
        }
        return imei;
    }

    /**
     * Delegates to the native method; the transformation happens in native code.
     */
    static byte[] decodeBytes(byte[] data) {
        return e(data);
    }

    static native byte[] e(byte[] data);

    /**
     * Returns null if the settings lookup throws.
     */
    public static String getAndroidId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return androidId;
    }

    /**
     * Returns null when permission is missing or the lookup fails. The WifiManager is taken from
     * the application context.
     */
    public static String getMacAddress(Context context) {
        String macAddr = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || context.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wi = wm.getConnectionInfo();
                macAddr = wi.getMacAddress();
            }
        } catch (Exception e) {
            Log.e("YYStat", "getMacAddress failed!", e);
        }
        return macAddr;
    }

    /**
     * Returns "WIFI", "2G", "3G" or "4G", a raw mobile subtype name, or "unknown" when permission
     * is denied, there is no connection, the type is neither Wi-Fi nor mobile, or an error occurs.
     */
    public static String getNetworkType(Context context) {
        String type = "unknown";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        type = "WIFI";
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // The subtype name is the default result for any subtype the switch does
                        // not list.
                        type = info.getSubtypeName();
                        switch (info.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:      // 1, 2G
                                type = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EDGE:      // 2, 2G
                                type = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_CDMA:      // 4, 2G
                                type = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_1xRTT:     // 7, 2G
                                type = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_IDEN:      // 11, 2G
                                type = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:      // 3, 3G
                                type = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSDPA:     // 8, 3G
                                type = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSUPA:     // 9, 3G
                                type = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPA:      // 10, 3G
                                type = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:    // 5, 3G
                                type = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:    // 6, 3G
                                type = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:    // 12, 3G
                                type = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:       // 13, 4G
                                type = "4G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EHRPD:     // 14, 3G
                                type = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPAP:     // 15, 3G
                                type = "3G";
                                break;
                            default:
                                // 中国移动 联通 电信 三种3G制式
                                if (type.equalsIgnoreCase("TD-SCDMA")
                                        || type.equalsIgnoreCase("WCDMA")
                                        || type.equalsIgnoreCase("CDMA2000")) {
                                    type = "3G";
                                }
                                break;
                        }
                    } else {
                        // Other connection types, such as Ethernet, are reported as "unknown".
                        type = "unknown";
                    }
                }
            }
        } catch (Exception e) {
            Log.e("YYStat", "getNetworkType failed!", e);
            type = "unknown";
        }
        return type;
    }

    /**
     * Maps the first five IMSI digits to one of three operator names; any other prefix gives null.
     * A null IMSI throws, and the error is logged, also giving null.
     */
    public static String getCarrierName(Context context) {
        String spName = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String imsi = telManager.getSubscriberId();
                if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                    spName = "中国移动";
                } else if (imsi.startsWith("46001")) {
                    spName = "中国联通";
                } else if (imsi.startsWith("46003")) {
                    spName = "中国电信";
                }
            }
        } catch (Exception e) {
            Log.e("YYStat", "getSpName failed!", e);
        }
        return spName;
    }

    /**
     * Returns a cached fix only, never requesting a new one. GPS is preferred over the network
     * provider among enabled providers, and the result may be null.
     */
    public static Location getLastLocation(Context context) {
        Location loc = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = lm.getProviders(true);
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } catch (Exception e) {
            Log.e("YYStat", "getMacAddress failed!", e);
        }
        return loc;
    }

    /**
     * 从sd卡目录下加载已保存的设备信息
     */
    public static String[] loadSavedDeviceInfo(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                File yyUidFile = new File(Environment.getExternalStorageDirectory(), "Android/yyuid");
                if (yyUidFile.exists() && yyUidFile.isFile() && yyUidFile.canRead()) {
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new FileReader(yyUidFile));
                        String str = reader.readLine();
                        JSONObject jo = new JSONObject(str);
                        return new String[] { jo.optString("ver"),jo.optString("imei"), jo.optString("androidId"),
                                jo.optString("mac"), jo.optString("advId") };
                    } finally {
                        closeQuietly(reader);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("YYStat", "getSavedDeviceInfo failed!", e);
        }
        return new String[5];
    }
}
