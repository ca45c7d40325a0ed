/*
 * Carries maintenance-notice fields as public members that are set and read directly, without
 * accessors.
 */
package com.lormevio.data;

import java.io.Serializable;

/**
 * 公积金中心维护信息：maintaincode 为 1 时按钮打开 AndroidUrl
 */
public class MaintainInfo implements Serializable {
    public int maintaincode;
    public String maintainbtn;
    public String maintainhint;
    public String AndroidUrl;
}
