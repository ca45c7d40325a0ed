/*
 * Pairs a numeric source with a name and a channel, all public fields set by the constructor.
 */
package com.lormevio.data;

/**
 * 渠道信息，由 assets/source.json 映射而来
 */
public class SourceMsg {
    public int source;
    public String name;
    public String channel;

    public SourceMsg(int source, String name, String channel) {
        this.source = source;
        this.name = name;
        this.channel = channel;
    }

    /**
     * 未配置渠道名时以渠道号代替
     */
    public String getUmengChannel() {
        // For example, source 12 with channel null or "" gives "12"; any non-empty channel is
        // returned as it is.
        return channel == null || channel.length() == 0 ? String.valueOf(source) : channel;
    }
}
