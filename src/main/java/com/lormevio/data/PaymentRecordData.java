/*
 * Holds one payment record that fromJson reads from upper-case keys: two integer flags, the added
 * date, amount, status name and record id.
 */
package com.lormevio.data;

import org.json.JSONObject;

/**
 * 一条缴存记录
 */
public class PaymentRecordData {
    private int ISPAYAF;
    private int ISPAYSI;
    private String ADDDATE;
    private String AMOUNT;
    private String CURRENTSTATUSNAME;
    private String RECORDID;

    /**
     * Every key is optional: a missing int becomes 0 and a missing string becomes empty, so absent
     * keys never throw.
     */
    public void fromJson(JSONObject json) {
        ISPAYAF = json.optInt("ISPAYAF");
        ISPAYSI = json.optInt("ISPAYSI");
        ADDDATE = json.optString("ADDDATE");
        AMOUNT = json.optString("AMOUNT");
        CURRENTSTATUSNAME = json.optString("CURRENTSTATUSNAME");
        RECORDID = json.optString("RECORDID");
    }

    public int getISPAYAF() { return ISPAYAF; }
    public int getISPAYSI() { return ISPAYSI; }
    public String getADDDATE() { return ADDDATE; }
    public String getAMOUNT() { return AMOUNT; }
    public String getCURRENTSTATUSNAME() { return CURRENTSTATUSNAME; }
    /**
     * The status name is the only field with a setter, so callers can relabel a record after
     * parsing.
     */
    public void setCURRENTSTATUSNAME(String name) { CURRENTSTATUSNAME = name; }
    public String getRECORDID() { return RECORDID; }
}
