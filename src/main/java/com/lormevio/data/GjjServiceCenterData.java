/*
 * Groups service entries under one heading, firsttitle, with its list of GjjHomeEntryItemData
 * items.
 */
package com.lormevio.data;

import java.util.List;

/**
 * 全部服务中的一组入口
 */
public class GjjServiceCenterData {
    private String firsttitle;
    private List<GjjHomeEntryItemData> content;

    public String getFirsttitle() { return firsttitle; }
    public List<GjjHomeEntryItemData> getContent() { return content; }
}
