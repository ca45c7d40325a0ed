package com.lormevio.nets;

/**
 * T is the parsed result that execute returns, produced by the RequestCallback<T> passed to it.
 */
public interface NetworkCall<T> {

    /**
     * 执行请求，并返回请求数据的解析结果
     *
     * @param callback 解析请求数据的对象
     * @param sync     是否同步执行
     * @return 请求数据的解析结果。
     */
    T execute(RequestCallback<T> callback, boolean sync) throws RequestException;

    /**
     * 取消请求
     */
    void cancel();

    /**
     * 得到解析请求数据的对象
     */
    RequestCallback<T> getResponseParser();

    /**
     * 是否已经取消
     */
    boolean isCanceled();
}
