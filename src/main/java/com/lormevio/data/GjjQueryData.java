/*
 * Holds one account's detail: title, balance, monthly payment, balance change and update date,
 * holder name, state, account number, employer and its list of GjjHisData records.
 */
package com.lormevio.data;

import java.util.List;

/**
 * 账户明细：余额、月缴存、变动、更新日期、基本信息与缴存记录
 */
public class GjjQueryData {
    private String title;
    private String cbalance;
    private String cpay;
    /**
     * These two are public fields without getters, unlike the rest, so callers read them directly.
     */
    public String balanceChanged;
    public String balUpdateDate;
    private String crealname;
    private String cstate;
    private String caccount;
    private String cworkunitname;
    private List<GjjHisData> records;

    public String getTitle() { return title; }
    public String getCbalance() { return cbalance; }
    public String getCpay() { return cpay; }
    public String getCrealname() { return crealname; }
    public String getCstate() { return cstate; }
    public String getCaccount() { return caccount; }
    public String getCworkunitname() { return cworkunitname; }
    public List<GjjHisData> getRecords() { return records; }
}
