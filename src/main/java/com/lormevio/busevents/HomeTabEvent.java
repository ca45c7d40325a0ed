/*
 * Carries a home tab configuration: fromJson copies the version, url, title and both icon names
 * from the JSON, while type is set separately through setType.
 */
package com.lormevio.busevents;

import org.json.JSONObject;

/**
 * 首页第三个选项卡（贷款/百科）的配置
 */
public class HomeTabEvent {
    private int type;
    private int version;
    private String url;
    private String title;
    private String iconSel;
    private String iconUnsel;

    public void fromJson(JSONObject json) {
        // The opt getters fall back to 0 for a missing version and to an empty string for missing
        // text, never null.
        version = json.optInt("version");
        url = json.optString("url");
        title = json.optString("title");
        iconSel = json.optString("iconSel");
        iconUnsel = json.optString("iconUnsel");
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getIconSel() {
        return iconSel;
    }

    public String getIconUnsel() {
        return iconUnsel;
    }
}
