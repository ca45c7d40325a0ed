package com.lormevio.funds;

/**
 * 首页各部分与 FundMainFragment 之间的协作：刷新余额(0/2)、余额后资讯(1)、资讯(3)
 */
public interface NewsSwitcher {

    void refresh(int type, boolean manual);

    void addScrollCallback(ScrollCallback callback);

    void addRefreshCallback(RefreshCallback callback);

    void setSwitchListener(SwitchListener listener);

    interface ScrollCallback {
        /**
         * 刷新成功后通知：realType 实际刷新的部分，type 请求的类型
         */
        void onDataChanged(int realType, int type);
    }

    interface RefreshCallback {
        /**
         * 城市变化等需要整体刷新时通知
         */
        void onRefreshRequested();
    }

    interface SwitchListener {
        /**
         * 资讯切换分类、重新加载前通知
         */
        void onSwitch();
    }
}
