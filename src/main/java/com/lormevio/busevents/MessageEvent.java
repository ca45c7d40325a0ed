/*
 * Immutable event holding the status value it was built with.
 */
package com.lormevio.busevents;

/**
 * 客服消息状态：1 有未读消息
 */
public class MessageEvent {
    private final int status;

    public MessageEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
