package com.lormevio.funds;

/**
 * 服务器返回的非成功码
 */
public class ResponseExcetion extends Exception {
    private final int code;

    public ResponseExcetion(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
