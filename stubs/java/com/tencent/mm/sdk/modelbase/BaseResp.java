/*
 * Stand-in for the WeChat SDK's response base class: the result of a share (errCode 0 is
 * success).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String transaction;
}
