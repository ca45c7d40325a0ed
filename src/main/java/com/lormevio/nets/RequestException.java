/*
 * A checked exception with neither a message nor a cause.
 */
package com.lormevio.nets;

/**
 * 请求被取消或等待被打断
 */
public class RequestException extends Exception {
    public RequestException() {
        super();
    }
}
