/*
 * Collects startup settings from three separate JSON objects: fromJson reads the upgrade block,
 * fromConfigJson the entry and banner settings, and fromAdvertisingJson the activity block. Each
 * parser returns early on null and leaves earlier values untouched, so the three may be called in
 * any order or skipped. Version and control numbers start at -1 so that an absent value differs
 * from 0, and the lists are kept as JSON text for callers to parse.
 */
package com.lormevio.data;

import org.json.JSONObject;

/**
 * 启动配置：升级信息（app）、首页入口/Banner 等版本（config）、首页活动（activityConfig）
 */
public class UpgradInfo {
    private String mContent;
    private String mAppVersion;
    private int mType;
    private String mUpgradeUrl;

    /**
     * -1 also comes back when a block is present but lacks the key, because optInt's fallback
     * overwrites the field with -1.
     */
    private int mMsgControl = -1;
    private int mEntryVersion = -1;
    private String mEntryList;
    private int mBannerVersion = -1;
    private String mBannerList;
    /**
     * Public and without a getter; optString stores an empty string when chatUrl is absent.
     */
    public String mChatUrl;

    private int mAdvertisingVersion = -1;
    /**
     * Unlike the versions, the display value has no -1 default, and optInt falls back to 0 for it.
     */
    private int mAdvertisingDisplay;
    private String mAdvertisingList;

    public void fromJson(JSONObject app) {
        if (app == null) {
            return;
        }
        // Missing keys give empty strings here and 0 for type.
        mContent = app.optString("content");
        mAppVersion = app.optString("version");
        mType = app.optInt("type");
        mUpgradeUrl = app.optString("url");
    }

    public void fromConfigJson(JSONObject config) {
        if (config == null) {
            return;
        }
        mMsgControl = config.optInt("msgControl", -1);
        mEntryVersion = config.optInt("entryVersion", -1);
        // A missing or non-array list is stored as an empty string, never null, once this block
        // has been parsed.
        mEntryList = optArray(config, "entryList");
        mBannerVersion = config.optInt("bannerVersion", -1);
        mBannerList = optArray(config, "bannerList");
        mChatUrl = config.optString("chatUrl");
    }

    public void fromAdvertisingJson(JSONObject activityConfig) {
        if (activityConfig == null) {
            return;
        }
        mAdvertisingVersion = activityConfig.optInt("version", -1);
        mAdvertisingDisplay = activityConfig.optInt("display");
        mAdvertisingList = optArray(activityConfig, "list");
    }

    /**
     * Returns the array as JSON text, or "" when the key is missing or holds a non-array value;
     * for example, [1,2] becomes "[1,2]".
     */
    private static String optArray(JSONObject json, String key) {
        return json.optJSONArray(key) == null ? "" : json.optJSONArray(key).toString();
    }

    /**
     * Only the upgrade fields have setters; the config and advertising values change only through
     * their parsers.
     */
    public String getmContent() { return mContent; }
    public void setmContent(String content) { mContent = content; }
    public String getmAppVersion() { return mAppVersion; }
    public void setmAppVersion(String version) { mAppVersion = version; }
    public int getmType() { return mType; }
    public void setmType(int type) { mType = type; }
    public String getmUpgradeUrl() { return mUpgradeUrl; }
    public void setmUpgradeUrl(String url) { mUpgradeUrl = url; }
    public int getmMsgControl() { return mMsgControl; }
    public int getmEntryVersion() { return mEntryVersion; }
    public String getmEntryList() { return mEntryList; }
    public int getmBannerVersion() { return mBannerVersion; }
    public String getmBannerList() { return mBannerList; }
    public int getmAdvertisingVersion() { return mAdvertisingVersion; }
    public int getmAdvertisingDisplay() { return mAdvertisingDisplay; }
    public String getmAdvertisingList() { return mAdvertisingList; }
}
