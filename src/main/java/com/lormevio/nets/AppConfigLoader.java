/*
 * Turns AppStartConfig's listener API into a one-shot completion callback. load registers a
 * listener and then starts loading, and on the first upgrade-info delivery the listener removes
 * itself and reports success.
 */
package com.lormevio.nets;

import android.content.Context;

import com.lormevio.busevents.HomeTabEvent;
import com.lormevio.data.UpgradInfo;

/**
 * 启动配置加载完成的一次性通知（基于 AppStartConfig）
 */
public final class AppConfigLoader {

    public abstract static class ConfigLoadCallbackWrapper {
        public abstract void onConfigLoadEnd(boolean isSuccess);
    }

    private AppConfigLoader() {
    }

    public static void load(Context context, final ConfigLoadCallbackWrapper callback) {
        // The listener is added before loadStartupConfig runs, so a delivery made during that call
        // still reaches it.
        AppStartConfig.addListener(new AppStartConfig.AppStartListener() {
            @Override
            public void onUpgradeInfo(UpgradInfo info) {
                // Removing itself first keeps later deliveries from calling the callback again;
                // this path only ever reports true.
                AppStartConfig.removeListener(this);
                callback.onConfigLoadEnd(true);
            }

            @Override
            public void onTabConfig(HomeTabEvent tabEvent) {
            }
        });
        AppStartConfig.loadStartupConfig(context);
    }
}
