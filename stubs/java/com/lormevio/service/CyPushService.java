/*
 * Stand-in for the push module's customer-chat service (com.lormevio.service, part of the
 * in-house push library that is not published). It keeps the chat address the start config
 * hands it, where the real service would connect.
 */
package com.lormevio.service;

import android.content.Context;

public class CyPushService {
    private static String chatUrl;

    public static void updateChatUrl(Context context, String url) {
        chatUrl = url;
    }
}
