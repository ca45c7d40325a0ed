/*
 * Build-time flag constants; the private constructor keeps the class from being instantiated.
 */
package com.lormevio.funds;

public final class FundsConfig {
    /**
     * 是否为完整功能（长）包
     */
    public static final boolean IS_LONG_PACKAGE = true;

    private FundsConfig() {
    }
}
