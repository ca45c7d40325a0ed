/*
 * Stand-in for the in-house push wrapper (com.lormevio.push), which is not published and
 * drives vendor push services (Getui, Xiaomi, Huawei, Umeng) that cannot be had here.
 * It keeps what the app sets and reports itself registered; no message ever arrives from it.
 */
package com.lormevio.push;

import android.content.Context;

public class PushManager {
    private static PushManager instance;

    private String appId;
    private String appKey;
    private String messageSecret;
    private boolean enabled;
    private boolean registered;

    private PushManager() {
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void setAppInfo(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void setMessageSecret(String secret) {
        this.messageSecret = secret;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void register() {
        registered = enabled && appId != null && appKey != null;
    }
}
