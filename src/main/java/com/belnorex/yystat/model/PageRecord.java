/*
 * Holds one page visit: the name, the enter and exit times, and a flag telling whether the enter
 * time is known.
 */
package com.belnorex.yystat.model;

public class PageRecord {
    public String pageName;
    public long enterTime;
    public long exitTime;
    /**
     * 1：有进入记录；0：只有退出记录（进入时间未知）
     */
    public byte flag = 1;

    public PageRecord(String pageName, long enterTime) {
        this.pageName = pageName;
        this.enterTime = enterTime;
        this.exitTime = enterTime;
    }

    /**
     * For an exit-only record both times take the exit time, so enter equals exit until a caller
     * overwrites it.
     */
    public PageRecord(String pageName, long exitTime, byte flag) {
        this.pageName = pageName;
        this.enterTime = exitTime;
        this.exitTime = exitTime;
        this.flag = flag;
    }
}
