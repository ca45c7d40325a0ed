/*
 * Hosts account binding for the provident-fund and social-security business types, with one
 * ViewPager page per type. onCreate works out the city code from the Intent or the app's current
 * city, or from a selected city, then decides from enforceBusinessType which types are offered and
 * which tab opens first. When an error-guide button is passed, it opens that button's target at
 * once through EntryNavigator. Pages are GjjAddAccountFragment instances stored in the pages array
 * as the adapter creates them, so city changes from onNewIntent and tab switches reach each page
 * through onCityChanged and reloadIfEmpty. Choosing a city fetches the supported cities and opens
 * SearchCityActivity; onNewIntent handles an Intent carrying a CITY_SELECT city.
 */
package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.busevents.LocationEvent;
import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.data.RequestMsg;
import com.lormevio.data.SupportCity;
import com.lormevio.data.SupportCityList;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.EntryNavigator;
import com.lormevio.util.JsonUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * 绑定公积金 / 社保账户：按业务类型分页，每页是所选城市的登录表单（GjjAddAccountFragment）
 */
public class AddAccountActivity extends BaseActivity {

    /**
     * 宿主通知表单页：城市变化、切回时表单为空则重新加载
     */
    public interface AddAccountCallback {
        /**
         * onNewIntent passes reload true with the visible tab, while page creation in getItem
         * passes false.
         */
        void onCityChanged(String code, boolean reload, int currentTabPos);

        /**
         * The pager calls this each time a page becomes selected.
         */
        void reloadIfEmpty();
    }

    /**
     * Indexed by business type, not page position: getPageTitle looks up businessTypes[position],
     * so a lone social-security page still gets 社保.
     */
    private static final String[] TAB_TITLES = {"公积金", "社保"};

    /**
     * One slot per possible page, filled in getItem; a slot stays null until the pager has created
     * that page, so every caller checks for null.
     */
    private final GjjAddAccountFragment[] pages = new GjjAddAccountFragment[2];
    /**
     * Business type of each page: {0, 1} normally, or just the enforced type.
     */
    private int[] businessTypes;
    private String cityCode;
    /**
     * 0 or 1 restricts binding to that type; any other value, -1 by default, offers both.
     */
    private int enforceBusinessType;
    /**
     * Pager position, not business type; with a single page it stays 0.
     */
    private int currentTab;
    private ViewPager pager;
    private TextView cityView;
    private TextView locationView;

    /**
     * Full form that takes the city, the type whose tab opens first and the type to enforce.
     */
    public static Intent newIntent(Context context, String cityCode, int businessType, int enforceBusinessType) {
        Intent intent = new Intent(context, AddAccountActivity.class);
        intent.putExtra("PARAM_CITY_CODE", cityCode);
        intent.putExtra("PARAM_DEFAULT_BUSINESS_TYPE", businessType);
        intent.putExtra("PARAM_ACCOUNT_ENFORCE_BUSINESS_TYPE", enforceBusinessType);
        return intent;
    }

    /**
     * Carries no city or default type, so onCreate falls back to AppUtils.getCityCode() and the
     * first tab.
     */
    public static Intent newIntent(Context context, int enforceBusinessType) {
        Intent intent = new Intent(context, AddAccountActivity.class);
        intent.putExtra("PARAM_ACCOUNT_ENFORCE_BUSINESS_TYPE", enforceBusinessType);
        return intent;
    }

    /**
     * 重新绑定，并打开错误引导中所点的按钮
     */
    public static Intent newErrorGuideIntent(Context context, String cityCode, int businessType,
                                             GjjAddAccountFragment.ErrorGuideButton button, int enforceBusinessType) {
        Intent intent = newIntent(context, cityCode, businessType, enforceBusinessType);
        intent.putExtra("PARAM_ERROR_GUIDE_BUTTON", button);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        Intent intent = getIntent();
        cityCode = intent.getStringExtra("PARAM_CITY_CODE");
        // Falls back to the app's current city when the caller gave none.
        if (cityCode == null) {
            cityCode = AppUtils.getCityCode();
        }
        enforceBusinessType = intent.getIntExtra("PARAM_ACCOUNT_ENFORCE_BUSINESS_TYPE", -1);
        int defaultType = intent.getIntExtra("PARAM_DEFAULT_BUSINESS_TYPE", 0);
        // For example, enforce 1 gives {1}, a single social-security page, and enforce -1 gives
        // {0, 1}.
        businessTypes = enforceBusinessType == 0 || enforceBusinessType == 1
                ? new int[]{enforceBusinessType} : new int[]{0, 1};
        // The second tab opens only when both pages exist and the default type is 1; with a single
        // enforced page it is always 0.
        currentTab = businessTypes.length > 1 && defaultType == 1 ? 1 : 0;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.gjj_add_account_title);
        setSupportActionBar(toolbar);
        cityView = (TextView) findViewById(R.id.add_account_city);
        locationView = (TextView) findViewById(R.id.add_account_location);
        // cityNameOf may replace cityCode from a CITY_SELECT extra, and it runs before the pager
        // is set up, so pages are created with the final code.
        cityView.setText(cityNameOf(intent));
        cityView.setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.add_account_pager);
        pager.setAdapter(new PageAdapter(getSupportFragmentManager()));
        // Set before the listener is added, so the initial tab does not trigger reloadIfEmpty.
        pager.setCurrentItem(currentTab);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps currentTab in step so chooseCity and onNewIntent use the visible page.
                currentTab = position;
                if (pages[position] != null) {
                    pages[position].reloadIfEmpty();
                }
            }
        });
        // The tab bar is hidden when only one type is offered.
        findViewById(R.id.add_account_tabs).setVisibility(businessTypes.length > 1 ? View.VISIBLE : View.GONE);
        registerClickListeners(new int[]{R.id.add_account_tab_0, R.id.add_account_tab_1});

        GjjAddAccountFragment.ErrorGuideButton button =
                (GjjAddAccountFragment.ErrorGuideButton) intent.getSerializableExtra("PARAM_ERROR_GUIDE_BUTTON");
        // Rebuilds a home entry from the guide button's type, Android URL, name and parameter,
        // then opens it right away.
        if (button != null) {
            GjjHomeEntryItemData entry = new GjjHomeEntryItemData();
            entry.setType(button.getCbtntype());
            entry.setTarget(button.getAndroidBtnurl());
            entry.setTitle(button.getCbtnname());
            entry.setAndroid_param(button.getAndroidParam());
            EntryNavigator.openEntry(this, getSupportFragmentManager(), entry);
        }
    }

    private String cityNameOf(Intent intent) {
        // A CITY_SELECT city overrides cityCode as a side effect and supplies its own name.
        SupportCity.ListEntity city = (SupportCity.ListEntity) intent.getSerializableExtra("CITY_SELECT");
        if (city != null) {
            cityCode = city.getCcitycode();
            return city.getCcityname();
        }
        // The name is known only for the app's own city: a code equal to AppUtils.getCityCode()
        // shows AppUtils.getCityName(), and any other code is shown as the code itself.
        return cityCode.equals(AppUtils.getCityCode()) ? AppUtils.getCityName() : cityCode;
    }

    /**
     * 从城市搜索页选回城市
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getSerializableExtra("CITY_SELECT") != null) {
            cityView.setText(cityNameOf(intent));
            // Clears the location text until the next LocationEvent fills it.
            locationView.setText("");
            // Every page already created reloads for the new city; pages not yet created get the
            // new cityCode when getItem builds them.
            for (GjjAddAccountFragment page : pages) {
                if (page != null) {
                    page.onCityChanged(cityCode, true, currentTab);
                }
            }
        }
    }

    /**
     * Otto calls this for each posted LocationEvent while this activity is registered on the bus.
     */
    @Subscribe
    public void onLocationEvent(LocationEvent event) {
        locationView.setText(event.getLocName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_account_city:
                chooseCity();
                break;
            case R.id.add_account_tab_0:
                pager.setCurrentItem(0);
                break;
            case R.id.add_account_tab_1:
                pager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the supported cities on each tap, then passes them to SearchCityActivity.
     */
    private void chooseCity() {
        showLoadingDialog();
        OkHttpUtils.postForm(this, ApiConfig.getInstance().getSupportCityUrl(), null, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                dismissLoadingDialog();
                // A list is parsed only when code is 1 and a result exists; otherwise, or when the
                // list is missing, an error toast shows and the screen stays as it is.
                SupportCityList list = msg.getCode() == 1 && msg.getResult() != null
                        ? JsonUtils.fromJson(String.valueOf(msg.getResult().optJSONObject("results")), SupportCityList.class)
                        : null;
                if (list == null || list.getList() == null) {
                    showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
                    return;
                }
                Intent intent = new Intent(AddAccountActivity.this, SearchCityActivity.class);
                // Copied into an ArrayList so the extra has a Serializable type; source flag 1 and
                // the visible page's business type go along with it.
                intent.putExtra("CITY_LIST", new ArrayList<>(list.getList()));
                intent.putExtra("CITY_SEARCH_FROM", 1);
                intent.putExtra("PARAM_DEFAULT_BUSINESS_TYPE", businessTypes[currentTab]);
                startActivity(intent);
            }
        });
    }

    private class PageAdapter extends FragmentPagerAdapter {
        PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it finds no existing fragment for this
            // position, and this is the one place the slots in pages are set.
            GjjAddAccountFragment page = new GjjAddAccountFragment();
            page.setArguments(GjjAddAccountFragment.newArguments(position, businessTypes[position], false,
                    enforceBusinessType));
            // The page gets the current city with reload false before it is attached.
            page.onCityChanged(cityCode, false, currentTab);
            pages[position] = page;
            return page;
        }

        @Override
        public int getCount() {
            // One or two pages, matching businessTypes.
            return businessTypes.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // For example, businessTypes {1} gives position 0 the title 社保.
            return TAB_TITLES[businessTypes[position]];
        }
    }
}
