package com.lormevio.funds;

/**
 * 首页中接收 FundMainFragment 的部分
 */
public interface MainToolbarView {
    void setPresenter(NewsSwitcher presenter);
}
