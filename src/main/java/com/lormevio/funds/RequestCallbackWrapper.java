package com.lormevio.funds;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * HttpClient 的回调：T 为返回 JSON 映射的类型（取自子类的泛型参数）。
 * 成功调用 onSuccess，失败调用 onError，之后依次调用 onComplete 与 onAfter
 */
public abstract class RequestCallbackWrapper<T> {

    public Type resultType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public void onSuccess(T result, boolean forCache) {
    }

    public void onError(Throwable ex, boolean isOnCallback) {
    }

    public void onComplete() {
    }

    public void onAfter() {
    }

    public void onNetworkDisconnected() {
    }
}
