/*
 * Holds app-wide constants, and the private constructor keeps the class from ever being
 * instantiated.
 */
package com.lormevio.funds;

public final class AppConstants {
    /**
     * 友盟推送的消息密钥（发布时替换）
     */
    public static final String UMENG_MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET";

    /**
     * 隐藏"我的"页中的分享入口
     */
    public static final boolean SHARE_HIDDEN = false;

    private AppConstants() {
    }
}
