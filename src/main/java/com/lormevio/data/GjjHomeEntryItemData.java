/*
 * Describes one tappable entry (home entry, banner or ad) as plain fields. AddAccountActivity
 * builds one from an error-guide button and hands it to EntryNavigator.openEntry, while login
 * configs and service-center groups carry lists of it. Being Serializable lets it be put in an
 * Intent or Bundle.
 */
package com.lormevio.data;

import java.io.Serializable;

/**
 * 首页入口 / Banner / 广告项：type 0 网页，1 应用内页面（intent URI）
 */
public class GjjHomeEntryItemData implements Serializable {
    private int type;
    private int logincheck;
    private String title;
    private String img;
    private String target;
    private String android_param;
    /**
     * Unlike android_param, param and minSupportVersion have getters only, so an entry built by
     * hand, as AddAccountActivity does, leaves them null.
     */
    private String param;
    private String minSupportVersion;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getLogincheck() { return logincheck; }
    public void setLogincheck(int logincheck) { this.logincheck = logincheck; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getImg() { return img; }
    public void setImg(String img) { this.img = img; }
    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }
    public String getAndroid_param() { return android_param; }
    public void setAndroid_param(String android_param) { this.android_param = android_param; }
    public String getParam() { return param; }
    public String getMinSupportVersion() { return minSupportVersion; }
}
