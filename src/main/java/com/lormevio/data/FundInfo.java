/*
 * Home summary with a balance and an icon at the top level, and again, with an update time, in a
 * nested Base. Only the top-level pair has setters, so callers can replace those while Base stays
 * as loaded.
 */
package com.lormevio.data;

/**
 * 首页公积金概况：余额、头像与更新时间
 */
public class FundInfo {
    private Base base;
    private String balance;
    private String icon;

    public Base getBase() { return base; }
    public String getBalance() { return balance; }
    public void setBalance(String balance) { this.balance = balance; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }

    public static class Base {
        private String balance;
        private String icon;
        private String updateTime;

        public String getBalance() { return balance; }
        public String getIcon() { return icon; }
        public String getUpdateTime() { return updateTime; }
    }
}
