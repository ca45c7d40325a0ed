/*
 * Holds device and user fields for a log and converts them to and from a flat JSONObject with
 * matching keys. The builder starts from an earlier BaseData but keeps only its user id, user name
 * and channel. Callers may then change the user fields, and build fills every device field from
 * YYUtil and Build.
 */
package com.belnorex.yystat.model;

import android.content.Context;
import android.os.Build;

import com.belnorex.yystat.YYUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 设备与用户信息，随每个日志文件上传
 */
public class BaseData implements Serializable {
    public String imei;
    public String androidId;
    public String mac;
    public String userId;
    public String userName;
    public String channel;
    public String networkType;
    public String carrier;
    public String model;
    public String osVersion;

    /**
     * Keys match those read in fromJson; a null field is put with a null value, which JSONObject
     * treats as removing the key, so it is absent from the output.
     */
    JSONObject toJson() throws Exception {
        return new JSONObject().put("imei", imei).put("androidId", androidId).put("mac", mac)
                .put("userId", userId).put("userName", userName).put("channel", channel)
                .put("networkType", networkType).put("carrier", carrier).put("model", model)
                .put("osVersion", osVersion);
    }

    static BaseData fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        BaseData data = new BaseData();
        // optString with a null fallback keeps a missing key as null rather than an empty string,
        // so a round trip through toJson keeps absent fields absent.
        data.imei = json.optString("imei", null);
        data.androidId = json.optString("androidId", null);
        data.mac = json.optString("mac", null);
        data.userId = json.optString("userId", null);
        data.userName = json.optString("userName", null);
        data.channel = json.optString("channel", null);
        data.networkType = json.optString("networkType", null);
        data.carrier = json.optString("carrier", null);
        data.model = json.optString("model", null);
        data.osVersion = json.optString("osVersion", null);
        return data;
    }

    /**
     * 以已有数据为底，改写用户信息，设备信息在 build 时重新读取
     */
    public static class BaseDataBuilder {
        private final BaseData data = new BaseData();

        public BaseDataBuilder(BaseData base, String channel) {
            if (base != null) {
                data.userId = base.userId;
                data.userName = base.userName;
                data.channel = base.channel;
            }
            // A non-null channel argument overrides the one carried from the base; if both are
            // null, the channel stays null.
            if (channel != null) {
                data.channel = channel;
            }
        }

        public BaseDataBuilder userId(String userId) {
            data.userId = userId;
            return this;
        }

        public BaseDataBuilder userName(String userName) {
            data.userName = userName;
            return this;
        }

        /**
         * Device fields are read fresh on every call. The same BaseData object is returned each
         * time, so repeated builds hand out one shared instance.
         */
        public BaseData build(Context context) {
            data.imei = YYUtil.getImei(context);
            data.androidId = YYUtil.getAndroidId(context);
            data.mac = YYUtil.getMacAddress(context);
            data.networkType = YYUtil.getNetworkType(context);
            data.carrier = YYUtil.getCarrierName(context);
            data.model = Build.MODEL;
            data.osVersion = Build.VERSION.RELEASE;
            return data;
        }
    }
}
