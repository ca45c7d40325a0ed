/*
 * Tracks paging state, starting at page 1 of 1 with no records.
 */
package com.lormevio.data;

/**
 * 分页信息：当前页 pn、总页数 tp、总记录数 tr
 */
public class RecordCount {
    private int pn = 1;
    private int tp = 1;
    private int tr = 0;

    public int getPn() { return pn; }
    public void setPn(int pn) { this.pn = pn; }
    public int getTp() { return tp; }
    public void setTp(int tp) { this.tp = tp; }
    public int getTr() { return tr; }
    public void setTr(int tr) { this.tr = tr; }

    /**
     * More pages remain only while the current page is below the total: pn 2 with tp 3 gives true,
     * and pn 3 with tp 3 gives false.
     */
    public boolean hasMore() {
        return pn < tp;
    }
}
