/*
 * A base callback with two hooks; only the forwarding from onResult to onResponse does anything.
 */
package com.lormevio.nets;

import com.lormevio.data.RequestMsg;

/**
 * 请求结果回调。OkHttpUtils 调用 onResult，默认转给 onResponse，调用方覆写其一即可
 */
public abstract class ResponseCallback {
    /**
     * An override that does not call super means onResponse is never reached.
     */
    public void onResult(RequestMsg msg) {
        onResponse(msg);
    }

    public void onResponse(RequestMsg msg) {
    }
}
