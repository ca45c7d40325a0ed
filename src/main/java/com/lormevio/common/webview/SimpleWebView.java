/*
 * WebView with JavaScript enabled and a plain WebViewClient, so links load inside the view rather
 * than in an outside browser. Sharing is opt-in: setShareEnable installs a long-press handler that
 * sends the URL last given to setShareUrl through the system chooser.
 */
package com.lormevio.common.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 页面内打开链接的 WebView；开启分享后长按把当前页面地址交给系统分享
 */
public class SimpleWebView extends WebView {
    private String shareUrl;

    public SimpleWebView(Context context) {
        this(context, null);
    }

    public SimpleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
    }

    public void setShareEnable(final Activity activity) {
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (shareUrl == null) {
                    // With no URL set, returning false leaves the long press unconsumed, so the
                    // WebView's own handling applies.
                    return false;
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, shareUrl);
                activity.startActivity(Intent.createChooser(send, null));
                return true;
            }
        });
    }

    public void setShareUrl(String url) {
        shareUrl = url;
    }
}
