/*
 * Stand-in for the WeChat SDK's request base class (vendor SDK, not on Maven Central under
 * this package): a request WeChat sends to the app.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
