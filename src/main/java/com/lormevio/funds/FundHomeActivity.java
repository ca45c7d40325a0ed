package com.lormevio.funds;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;

import com.lormevio.fundnj.R;

/**
 * 首页：首页、我的两个选项卡
 */
public class FundHomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_home);
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 首页顶部余额区域的高度：状态栏 + 标题栏 + 卡片
     */
    public static int getStatusBarHeight(Activity activity) {
        return getSystemStatusBarHeight(activity) + getActionBarSize(activity)
                + activity.getResources().getDimensionPixelSize(R.dimen.gjj_home_balance_card_height);
    }

    /**
     * 首页 Banner 区域的高度
     */
    public static int getHeaderHeight(Activity activity) {
        return activity.getResources().getDimensionPixelSize(R.dimen.gjj_home_header_height);
    }

    private static int getSystemStatusBarHeight(Activity activity) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    private static int getActionBarSize(Activity activity) {
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
