/*
 * Posts a form through OkHttpUtils and turns the returned RequestMsg into callback calls. Code 1
 * means success, and the result string is parsed into callback.resultType(); any other code
 * becomes a ResponseExcetion carrying the code and desc. When there is no network, no request is
 * sent and only onNetworkDisconnected and onAfter run.
 */
package com.lormevio.nets;

import android.content.Context;

import com.lormevio.data.RequestMsg;
import com.lormevio.funds.BaseActivity;
import com.lormevio.funds.RequestCallbackWrapper;
import com.lormevio.funds.ResponseExcetion;
import com.lormevio.util.JsonUtils;
import com.lormevio.util.NetworkUtil;
import com.squareup.okhttp.FormEncodingBuilder;

/**
 * 表单请求并把返回的 JSON 映射为回调的结果类型；非成功的返回码交给 onError(ResponseExcetion)
 */
public final class HttpClient {
    private HttpClient() {
    }

    public static <T> void request(Context context, String url, FormEncodingBuilder params,
                                   final RequestCallbackWrapper<T> callback) {
        if (!NetworkUtil.isConnected()) {
            callback.onNetworkDisconnected();
            callback.onAfter();
            return;
        }
        OkHttpUtils.postForm(context, url, params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                try {
                    if (msg.getCode() == 1) {
                        // The false passed here and to onError is the same flag value on both the
                        // success and error paths.
                        callback.onSuccess(JsonUtils.<T>fromJson(msg.getResultStr(), callback.resultType()), false);
                    } else {
                        callback.onError(new ResponseExcetion(msg.getCode(), msg.getDesc()), false);
                    }
                } finally {
                    callback.onComplete();
                    callback.onAfter();
                }
            }
        });
    }
}
