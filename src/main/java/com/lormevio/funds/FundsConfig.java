package com.lormevio.funds;

public final class FundsConfig {
    /**
     * 是否为完整功能（长）包
     */
    public static final Boolean IS_LONG_PACKAGE = Boolean.TRUE;

    private FundsConfig() {
    }
}
