/*
 * Guide tab entry with two public strings, a title and a page link.
 */
package com.lormevio.data;

/**
 * 指南选项卡：标题与页面地址
 */
public class CalcGuideItemData {
    public String lname;
    public String llink;
}
