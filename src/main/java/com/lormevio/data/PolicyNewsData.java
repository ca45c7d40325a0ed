/*
 * Holds one article's image, title, date and article URL, all strings exposed through getters
 * only.
 */
package com.lormevio.data;

/**
 * 资讯/政策文章
 */
public class PolicyNewsData {
    private String img;
    private String ntitle;
    private String ndate;
    private String arcurl;

    public String getImg() { return img; }
    public String getNtitle() { return ntitle; }
    public String getNdate() { return ndate; }
    public String getArcurl() { return arcurl; }
}
