/*
 * Shows a loan guide screen. Its header reflects a locally stored loan-calculation result for the
 * user's city, and its tab titles are built from guide items fetched from the server. Selecting a
 * tab loads that item's link in a web view. A local broadcast with action
 * UPDATE_LOAN_GUIDE_VIRSUAL_STATE re-runs the header update; the receiver is registered in
 * onCreate and removed in onDestroy. The bottom button opens the loan calculator.
 */
package com.lormevio.funds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lormevio.common.webview.SimpleWebView;
import com.lormevio.data.CalcGuideItemData;
import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.CityAreaCodes;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.LormevioSwitchTitle;
import com.lormevio.util.AppUtils;
import com.lormevio.util.CollectionUtils;
import com.lormevio.util.JsonUtils;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.StringUtils;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoanGuideActivity extends BaseActivity implements LormevioSwitchTitle.OnTitleSelectListener {

    @BindView(R.id.title_loan_state)
    LormevioSwitchTitle mSwitchTitle;
    @BindView(R.id.loan_web_view)
    SimpleWebView mWebView;
    @BindView(R.id.loan_guide_resubmit)
    TextView mSubmitTv;
    @BindView(R.id.loan_guide_desc)
    TextView mGuideDesc;
    @BindView(R.id.iv_empty_data)
    ImageView mEmptyDataIv;
    @BindView(R.id.iv_loan_money)
    TextView mLoanMoneyTv;

    /**
     * The city code read once in onCreate. It decides whether calculation is supported and forms
     * the suffix of the local key holding the last calculation result.
     */
    private String userKey;
    /**
     * Set from the server reply, then narrowed by setupSwitchTitle to titled items, so that a tab
     * position indexes the matching item.
     */
    private List<CalcGuideItemData> guideItems;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_guide);
        // Binding must follow setContentView so the annotated views exist before updateLoanState
        // writes to them.
        ButterKnife.bind(this);
        userKey = AppUtils.getCityCode();
        initToolbar();
        updateLoanState();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the guide fetch. onDestroy unregisters it through
        // localBroadcastManager, which is set only here.
        localBroadcastManager.registerReceiver(updateReceiver, new IntentFilter("UPDATE_LOAN_GUIDE_VIRSUAL_STATE"));
        if (isGuideEnabled()) {
            fetchGuideItems();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.gjj_white));
        toolbar.setTitle(getString(R.string.gjj_loan_guide_title));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.gray_777777));
        toolbar.setNavigationIcon(R.drawable.arrow_left_gray);
        setSupportActionBar(toolbar);
    }

    @OnClick(R.id.loan_guide_resubmit)
    public void onCalcClick() {
        startActivity(LoanCalcActivity.getStartIntent(this, LoanCalcActivity.CalcType.LoanCalc));
    }

    /**
     * Chooses among three header states by the stored string. "-1" is also the default, meaning
     * never calculated. "0" means calculated but not eligible. Any other value is treated as an
     * amount and formatted into the description. For a stored "30", the text is built from
     * gjj_loan_guide_can_loan_money_desc with 30 filled in. Cities that are not major codes get
     * the unsupported state instead.
     */
    private void updateLoanState() {
        if (CityAreaCodes.isMajorCityCode(userKey)) {
            String calcResult = AppUtils.getLocalValueOrDefault("LOCAL_LOAN_CALC_RESULT_KEY_" + userKey, "-1");
            //没有测算过
            if ("-1".equals(calcResult)) {
                mLoanMoneyTv.setText(getString(R.string.gjj_loan_guide_money_first));
                mLoanMoneyTv.setTextSize(20f);
                mSubmitTv.setText(getString(R.string.gjj_loan_guide_first_submit));
                mGuideDesc.setVisibility(View.GONE);
            } else if ("0".equals(calcResult)) {
                // 测算过，不具备贷款条件
                mLoanMoneyTv.setText(getString(R.string.gjj_loan_guide_money_insufficient));
                mLoanMoneyTv.setTextSize(20f);
                mSubmitTv.setText(getString(R.string.gjj_loan_guide_second_submit));
                mGuideDesc.setVisibility(View.VISIBLE);
            } else {
                // 测算过，可以贷款
                mSubmitTv.setText(getString(R.string.gjj_loan_guide_second_submit));
                mGuideDesc.setVisibility(View.VISIBLE);
                mLoanMoneyTv.setTextSize(15f);
                // The amount is passed a second time, together with white and the huge text dimen,
                // so the helper can style that part of the sentence; the base text size is 15
                // instead of the 20 used elsewhere.
                mLoanMoneyTv.setText(StringUtils.buildStyledText(this,
                        getString(R.string.gjj_loan_guide_can_loan_money_desc, calcResult),
                        calcResult, Color.WHITE, R.dimen.gjj_ts_huge));

            }
        } else {
            showUnsupportedState();
        }
    }

    /**
     * On success, parses results → data into guideItems, builds the titles, and shows item 0. On
     * failure it shows a toast, the unsupported header and the empty state, which also hides the
     * submit button in a supported city.
     */
    private void fetchGuideItems() {
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("measuresType", "1");
        showLoading();
        OkHttpUtils.postForm(this, ApiConfig.getInstance().getGuideItemsUrl(),
                params, new ResponseCallback() {
                    @Override
                    public void onResponse(RequestMsg msg) {
                        hideLoading();
                        if (msg.getCode() == 1) {
                            // The guide list sits inside the results object under the data array.
                            JSONObject jsonObject = JsonUtils.getJsonObject(msg.getResult(), new String[]{"results"});
                            guideItems = JsonUtils.parseList(JsonUtils.getJsonArray(jsonObject, "data"),
                                    CalcGuideItemData.class);
                            setupSwitchTitle(guideItems);
                            showGuideItem(0);
                        } else {
                            showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
                            showUnsupportedState();
                            showEmptyState();
                        }
                    }
                });
    }

    /**
     * Hides the title bar when there are no items or no item has an lname; otherwise replaces
     * guideItems with only the titled items. For example, [A "x", B with no lname, C "y"] gives
     * titles [x, y] and guideItems [A, C], so tab 1 loads C. When no titles are found, guideItems
     * stays unfiltered.
     */
    private void setupSwitchTitle(List<CalcGuideItemData> datas) {
        if (CollectionUtils.isEmpty(datas)) {
            mSwitchTitle.setVisibility(View.GONE);
        } else {
            List<String> titles = new ArrayList<>();
            List<CalcGuideItemData> titledItems = new ArrayList<>();
            for (CalcGuideItemData guideItem : datas) {
                // Items without an lname get no title, and no position among the titles.
                if (guideItem != null && StringUtils.isNotEmpty(guideItem.lname)) {
                    titles.add(guideItem.lname);
                    titledItems.add(guideItem);
                }
            }
            if (CollectionUtils.isEmpty(titles)) {
                mSwitchTitle.setVisibility(View.GONE);
            } else {
                guideItems = titledItems;
                mSwitchTitle.setParams(titles, this);
            }
        }
    }

    /**
     * Only the header is refreshed on a broadcast; the guide items are not fetched again.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                updateLoanState();
            }
        }
    };

    private void showUnsupportedState() {
        mSubmitTv.setVisibility(View.GONE);
        mGuideDesc.setVisibility(View.GONE);
        mLoanMoneyTv.setText("暂不支持测算");
        mLoanMoneyTv.setTextSize(20f);
    }

    private void showEmptyState() {
        mSwitchTitle.setVisibility(View.GONE);
        mWebView.setVisibility(View.GONE);
        mEmptyDataIv.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(updateReceiver);
        // Child views are removed before destroy() releases the web view.
        mWebView.removeAllViews();
        mWebView.destroy();
    }

    @Override
    public void onTitleSelected(int position) {
        showGuideItem(position);
    }

    /**
     * An empty list shows the empty state. A position beyond the list is ignored, and an item
     * without an llink leaves the current page loaded.
     */
    private void showGuideItem(int position) {
        if (CollectionUtils.isEmpty(guideItems)) {
            showEmptyState();
        } else {
            if (position < guideItems.size()) {
                CalcGuideItemData guideItem = guideItems.get(position);
                if (mWebView != null && guideItem != null && StringUtils.isNotEmpty(guideItem.llink)) {
                    mWebView.loadUrl(guideItem.llink);
                }
            }
        }
    }
}
