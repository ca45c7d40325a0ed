/*
 * Holds one record's date, type, amount and description, all kept as text, with getters only and
 * no setters or parser.
 */
package com.lormevio.data;

/**
 * 一条缴存 / 提取记录
 */
public class GjjHisData {
    private String cdate;
    private String ctype;
    private String cmoney;
    private String cdesc;

    public String getCdate() { return cdate; }
    public String getCtype() { return ctype; }
    public String getCmoney() { return cmoney; }
    public String getCdesc() { return cdesc; }
}
