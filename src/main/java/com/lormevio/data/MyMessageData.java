/*
 * Holds one message's title, content and date as strings, with getters only.
 */
package com.lormevio.data;

/**
 * 我的消息：标题、日期、内容
 */
public class MyMessageData {
    private String title;
    private String content;
    private String date;

    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getDate() { return date; }
}
