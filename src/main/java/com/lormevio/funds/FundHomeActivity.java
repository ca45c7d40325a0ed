/*
 * Home screen with two bottom tabs. Each tab is a fragment created on first selection and
 * afterwards shown or hidden rather than replaced, so its state survives tab switches. A city
 * chosen in the search page arrives in the "CITY_SELECT" extra, either at launch or through
 * onNewIntent, and is saved locally and posted on the bus. Permission results go to every
 * fragment, and static helpers compute header heights from system and app resources.
 */
package com.lormevio.funds;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.View;

import com.lormevio.adapter.OnPositionSelectListener;
import com.lormevio.busevents.CitySelectedEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.data.SupportCity;
import com.lormevio.fundnj.R;
import com.lormevio.util.AppUtils;

/**
 * 首页：底部"首页"、"我的"两个选项卡
 */
public class FundHomeActivity extends BaseActivity {
    /**
     * TAB_IDS and TAB_TAGS are parallel arrays: index 0 is the main tab and index 1 the user tab.
     */
    private static final int[] TAB_IDS = {R.id.home_tab_main, R.id.home_tab_user};
    private static final String[] TAB_TAGS = {"tab_main", "tab_user"};

    /**
     * -1 means no tab has been shown yet, so the first selectTab(0) call is never skipped.
     */
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_home);
        registerClickListeners(TAB_IDS);
        // The city is saved before the first tab's fragment is created.
        handleCitySelect(getIntent());
        selectTab(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleCitySelect(intent);
    }

    /**
     * 城市搜索页选中的城市：保存并通知首页刷新
     */
    private void handleCitySelect(Intent intent) {
        SupportCity.ListEntity city = (SupportCity.ListEntity) intent.getSerializableExtra("CITY_SELECT");
        if (city != null) {
            AppUtils.setLocalValue("PARAMS_USER_CITYCODE", city.getCcitycode());
            AppUtils.setLocalValue("PARAMS_USER_CITY", city.getCcityname());
            BusProvider.getBus().post(new CitySelectedEvent(city));
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                selectTab(i);
            }
        }
    }

    private void selectTab(int position) {
        // Tapping the tab that is already showing does nothing.
        if (position == currentTab) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        // The selected tab is added on first use or shown otherwise, every other existing tab is
        // hidden, and each tab button's selected state is updated to match.
        for (int i = 0; i < TAB_TAGS.length; i++) {
            Fragment f = fm.findFragmentByTag(TAB_TAGS[i]);
            if (i == position) {
                if (f == null) {
                    // The tag lets findFragmentByTag find this fragment on later switches.
                    ft.add(R.id.home_container, i == 0 ? new FundMainFragment() : new UserCenterFragment(), TAB_TAGS[i]);
                } else {
                    ft.show(f);
                }
            } else if (f != null) {
                ft.hide(f);
            }
            findViewById(TAB_IDS[i]).setSelected(i == position);
        }
        // commitNow applies the transaction right away, so the lookup below finds a fragment that
        // was just added.
        ft.commitNow();
        currentTab = position;
        Fragment shown = fm.findFragmentByTag(TAB_TAGS[position]);
        if (shown instanceof OnPositionSelectListener) {
            ((OnPositionSelectListener) shown).onPositionSelected(position);
        }
    }

    /**
     * 定位权限（请求码 100）的结果交给各选项卡
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results to every fragment the manager holds, so whichever tab made the
        // request can handle them.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 首页顶部余额区域的高度：状态栏 + 标题栏 + 卡片
     */
    public static int getStatusBarHeight(Activity activity) {
        // Despite the method's name, it returns the status bar height plus the action bar size
        // plus the balance card height.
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
        // Looks up the platform's status bar dimen by name and uses 0 when it does not exist.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    private static int getActionBarSize(Activity activity) {
        TypedValue tv = new TypedValue();
        // Uses 0 when the theme does not define actionBarSize.
        if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
