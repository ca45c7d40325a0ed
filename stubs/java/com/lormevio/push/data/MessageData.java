/*
 * Stand-in for the push wrapper's message model (com.lormevio.push, not published): one
 * customer-service message as the push library hands it to the app's receiver.
 */
package com.lormevio.push.data;

import java.io.Serializable;

public class MessageData implements Serializable {
    private final String content;
    private final int type;
    private final long timemillis;

    public MessageData(String content, int type, long timemillis) {
        this.content = content;
        this.type = type;
        this.timemillis = timemillis;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    public long getTimemillis() {
        return timemillis;
    }
}
