/*
 * Android loan calculator screen with three tabs: provident-fund (公积金) loans, commercial loans,
 * and combined loans that sum a fund part and a commercial part. On creation it builds every view
 * and picker, then loads rate data from a local cache, or from the network when the cache has no
 * commercial-loan rates. Text watchers and picker selections call the updateXxxSubmitState
 * methods, which enable each tab's submit button only once its inputs are filled. A submit click
 * validates the inputs, picks or parses a rate, runs computeRepayment and writes total, months,
 * interest and first payment into that tab's result views. One rate picker and one repayment-type
 * picker are shared by all tabs, and their click handlers route each choice by the tab selected at
 * that moment.
 */
package com.lormevio.funds;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormevio.data.LoanCalculatorRateData;
import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.TabButtonLayout;
import com.lormevio.ui.guide.GuideButton;
import com.lormevio.ui.guide.GuideButtonClickListener;
import com.lormevio.ui.picker.ListPicker;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.CollectionUtils;
import com.lormevio.util.JsonUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 贷款计算器：公积金贷款、商业贷款和组合贷款
 */
public class LoanCalculatorActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound to the main looper, so the Runnables posted after a calculation run on the UI thread
     * in a later turn of the loop, not inside the click handler that posts them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TabButtonLayout tabLayout;                                  // 所切换的tab
    private FrameLayout contentFrame;                                   // 贷款计算器内容
    private ScrollView scrollView;                                      // 滚动条控件

    private EditText gjjAmountEdit;                                     // 公积金贷款金额
    private EditText gjjYearsEdit;                                      // 公积金贷款年限
    private TextView gjjRepaymentTypeText;                              // 公积金还款方式
    /**
     * Currently chosen option for the fund tab, set to the first option in initViews and replaced
     * by picker choices; updateGjjSubmitState treats null as incomplete input.
     */
    private RepaymentOption gjjRepaymentType;                           // 公积金还款方式
    private TextView gjjRateText;                                       // 公积金贷款利率
    private TextView gjjSubmitButton;                                   // 公积金贷款按钮
    private TextView gjjPaymentAmountText;                              // 公积金还款总额
    private TextView gjjPaymentMonthText;                               // 公积金还款月数
    private TextView gjjInterestText;                                   // 公积金还款利息
    private TextView gjjFirstPaymentText;                               // 公积金首次还款
    private TextView gjjFirstPaymentTipText;                            // 公积金首次还款提示

    private EditText businessAmountEdit;                                // 商业贷款金额
    private EditText businessYearsEdit;                                 // 商业贷款年限
    private TextView businessRepaymentTypeText;                         // 商业贷款还款方式
    private RepaymentOption businessRepaymentType;                      // 商业贷款还款方式
    private EditText businessRateEdit;                                  // 商业贷款利率
    private TextView businessSubmitButton;                              // 商业贷款按钮
    private TextView businessPaymentAmountText;                         // 商业还款总额
    private TextView businessPaymentMonthText;                          // 商业还款月数
    private TextView businessInterestText;                              // 商业还款利息
    private TextView businessFirstPaymentText;                          // 商业首次还款
    private TextView businessFirstPaymentTipText;                       // 商业首次还款提示

    private EditText mixGjjAmountEdit;                                  // 组合贷款公积金贷款金额
    private EditText mixGjjYearsEdit;                                   // 组合贷款公积金贷款年限
    private EditText mixBusinessAmountEdit;                             // 组合贷款商业贷款金额
    private EditText mixBusinessYearsEdit;                              // 组合贷款商业贷款年限
    private TextView mixRepaymentTypeText;                              // 组合贷款还款方式
    private RepaymentOption mixRepaymentType;                           // 组合贷款还款方式
    private EditText mixRateEdit;                                       // 组合贷款利率
    private TextView mixSubmitButton;                                   // 组合贷款按钮
    private TextView mixPaymentAmountText;                              // 组合贷款还款总额
    private TextView mixPaymentMonthText;                               // 组合贷款还款月数
    private TextView mixInterestText;                                   // 组合贷款还款利息
    private TextView mixFirstPaymentText;                               // 组合贷款首次还款
    private TextView mixFirstPaymentTipText;                            // 组合贷款首次还款提示

    /**
     * Shared by the commercial and combined tabs; its items are rateData.getBusinessloan() plus
     * the trailing custom entry, filled only by applyLoadedRates.
     */
    private ListPicker<LoanCalculatorRateData.LoanCalculatorRateItem> rateAdapter;             // 利率adapter
    /**
     * Shared by all three tabs; the selection handler writes to the fields of whichever tab is
     * selected when an item is clicked.
     */
    private ListPicker<RepaymentOption> repaymentTypeAdapter;                                   // 还款方式adapter
    private LoanCalculatorRateData rateData;                            // 利率数据
    /**
     * Null until rates are loaded; onClick uses null here to show the not-connected toast instead
     * of opening the picker, and a date text of "自定义" marks the custom choice whose rate is read
     * from businessRateEdit.
     */
    private LoanCalculatorRateData.LoanCalculatorRateItem businessRate;                 // 商业贷款利率
    private LoanCalculatorRateData.LoanCalculatorRateItem mixRate;                      // 组合贷款利率
    /**
     * Sentinel item appended to the commercial rate list; its date text "自定义" is what the code
     * compares against to switch the rate field into free input.
     */
    LoanCalculatorRateData.LoanCalculatorRateItem customRateItem = new LoanCalculatorRateData.LoanCalculatorRateItem(); // 自定义利率项

    /**
     * Views must exist before loadRates, because applyLoadedRates writes into rateAdapter,
     * businessRateEdit and mixRateEdit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_calculator);
        initViews();
        loadRates();
    }

    /**
     * Finds and wires every view of the three tabs and builds both pickers; tabLayout is assigned
     * after the picker listeners are created, which works because those listeners read it only
     * when an item is clicked.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("贷款计算器");
        contentFrame = (FrameLayout) findViewById(R.id.content_frame_layout);
        scrollView = (ScrollView) findViewById(R.id.loan_page_scroll_view);

        rateAdapter = new ListPicker<>(this);
        // The fund tab (index 0) ignores a rate choice because its rate comes from rateData by
        // term length, so only tabs 1 and 2 react.
        rateAdapter.setOnItemClickListener(new GuideButtonClickListener<LoanCalculatorRateData.LoanCalculatorRateItem>() {
            @Override
            public void onButtonClick(View view, LoanCalculatorRateData.LoanCalculatorRateItem item) {
                // 根据当前的tab确定设置的view
                if (tabLayout.getSelectedIndex() == 0) {

                } else if (tabLayout.getSelectedIndex() == 1) {         // 商业利率
                    // Stored before the branch so calculateBusinessLoan later knows whether to
                    // parse the field text or the item's rate string.
                    businessRate = item;
                    // The custom choice turns the read-only rate field into an editable, focused
                    // input and re-checks the submit button whenever its text changes.
                    if (businessRate.getDate().equals("自定义")) {
                        businessRateEdit.getText().clear();
                        businessRateEdit.setError(null);
                        businessRateEdit.setFocusable(true);//设置输入框可聚焦
                        businessRateEdit.setFocusableInTouchMode(true);//设置输入框可聚焦
                        businessRateEdit.requestFocus();//请求获取焦点
                        businessRateEdit.setHint("请输入自定义利率");
                        businessRateEdit.setTextColor(Color.BLACK);
                        businessRateEdit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                updateBusinessSubmitState();
                            }
                        });
                    } else {
                        // 设置为不可编辑,完成利率设置并改变业务利率
                        businessRateEdit.setFocusable(false);
                        // A preset rate makes the field non-focusable again, so a tap reaches
                        // onClick and reopens the picker instead of the keyboard; the field shows
                        // the item's date text, not its numeric rate.
                        businessRateEdit.setFocusableInTouchMode(false);
                        businessRateEdit.setError(null);
                        businessRateEdit.setText(item.getDate());
                        businessRateEdit.setTextColor(getResources().getColor(R.color.gjj_text_second));
                    }
                    // Called after either branch because choosing the custom item clears the
                    // field, which should disable submit until a rate is typed.
                    updateBusinessSubmitState();
                } else if (tabLayout.getSelectedIndex() == 2) {         // 组合利率
                    // Same handling as the commercial branch, applied to the combined tab's rate
                    // state and field.
                    mixRate = item;
                    if (mixRate.getDate().equals("自定义")) {
                        mixRateEdit.getText().clear();
                        mixRateEdit.setError(null);
                        mixRateEdit.setHint("请输入自定义利率");
                        mixRateEdit.setTextColor(Color.BLACK);
                        mixRateEdit.setFocusable(true);
                        mixRateEdit.setFocusableInTouchMode(true);
                        mixRateEdit.requestFocus();
                        mixRateEdit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                updateMixSubmitState();
                            }
                        });
                    } else {
                        mixRateEdit.setFocusable(false);
                        mixRateEdit.setFocusableInTouchMode(false);
                        mixRateEdit.setError(null);
                        mixRateEdit.setText(item.getDate());
                        mixRateEdit.setTextColor(getResources().getColor(R.color.gjj_text_second));
                    }
                    // Runs after either branch so the combined submit button matches the new rate
                    // text.
                    updateMixSubmitState();
                }
            }
        });
        // Both options are built here and reused as the default for each tab; type 0 is equal
        // installment (等额本息) and type 1 is equal principal (等额本金), the value computeRepayment
        // branches on.
        repaymentTypeAdapter = new ListPicker<>(this);
        ArrayList<RepaymentOption> repaymentOptions = new ArrayList<>();
        repaymentOptions.add(new RepaymentOption(0, "等额本息"));
        repaymentOptions.add(new RepaymentOption(1, "等额本金"));
        repaymentTypeAdapter.setItems(repaymentOptions);
        repaymentTypeAdapter.setOnItemClickListener(new GuideButtonClickListener<RepaymentOption>() {
            @Override
            public void onButtonClick(View view, RepaymentOption item) {
                // 根据当前的tab确定设置的view
                if (tabLayout.getSelectedIndex() == 0) {
                    // The result caption follows the type: equal installment pays the same amount
                    // each month, so it is labelled as the monthly average; equal principal
                    // payments differ by month, so the label refers to the first month.
                    gjjRepaymentType = item;
                    gjjRepaymentTypeText.setText(item.getLabel());
                    updateGjjSubmitState();
                    if (item.getType() == 0) {
                        gjjFirstPaymentTipText.setText("月均还款:");
                    } else {
                        gjjFirstPaymentTipText.setText("首月还款:");
                    }
                } else if (tabLayout.getSelectedIndex() == 1) {
                    businessRepaymentType = item;
                    businessRepaymentTypeText.setText(item.getLabel());
                    updateBusinessSubmitState();
                    if (item.getType() == 0) {
                        businessFirstPaymentTipText.setText("月均还款:");
                    } else {
                        businessFirstPaymentTipText.setText("首月还款:");
                    }
                } else if (tabLayout.getSelectedIndex() == 2) {
                    mixRepaymentType = item;
                    mixRepaymentTypeText.setText(item.getLabel());
                    updateMixSubmitState();
                    if (item.getType() == 0) {
                        mixFirstPaymentTipText.setText("月均还款:");
                    } else {
                        mixFirstPaymentTipText.setText("首月还款:");
                    }
                }
            }
        });

        // Index 0 is the fund tab, 1 commercial, 2 combined, matching the branches in both picker
        // handlers.
        tabLayout = (TabButtonLayout) findViewById(R.id.loan_page_tab_button);
        tabLayout.setSelectedIndex(0);
        // Children of contentFrame are indexed like the tabs; the old child is hidden and the new
        // one shown, and a negative index skips that side.
        tabLayout.setOnTabButtonChangedListener(new TabButtonLayout.OnTabButtonChangedListener() {
            @Override
            public void onTabChanged(int oldIndex, int newIndex) {
                if (oldIndex >= 0) {
                    contentFrame.getChildAt(oldIndex).setVisibility(View.GONE);
                }

                if (newIndex >= 0) {
                    contentFrame.getChildAt(newIndex).setVisibility(View.VISIBLE);
                }
            }
        });

        // Every input watcher only re-evaluates its tab's submit button; validation of the values
        // happens on submit.
        gjjAmountEdit = (EditText) findViewById(R.id.gjj_amount_edit);
        gjjAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateGjjSubmitState();
            }
        });
        gjjYearsEdit = (EditText) findViewById(R.id.gjj_years_edit);
        gjjYearsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateGjjSubmitState();
            }
        });
        // Each tab starts with equal installment, so the repayment-type null checks in the
        // submit-state methods pass from the start.
        gjjRepaymentType = repaymentOptions.get(0);
        gjjRepaymentTypeText = (TextView) findViewById(R.id.gjj_replayment);
        gjjRepaymentTypeText.setText(gjjRepaymentType.getLabel());

        findViewById(R.id.gjj_replayment_layout).setOnClickListener(this);

        gjjRateText = (TextView) findViewById(R.id.gjj_rate_edit);
        gjjSubmitButton = (TextView) findViewById(R.id.loan_gjj_resubmit);
        gjjSubmitButton.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so disabling must come after it; the update
        // methods re-enable the button once the inputs are complete.
        gjjSubmitButton.setClickable(false);
        gjjPaymentAmountText = (TextView) findViewById(R.id.gjj_replayment_amount);
        gjjPaymentMonthText = (TextView) findViewById(R.id.gjj_replayment_month);
        gjjInterestText = (TextView) findViewById(R.id.gjj_replayment_interest);
        gjjFirstPaymentText = (TextView) findViewById(R.id.gjj_replayment_first);
        gjjFirstPaymentTipText = (TextView) findViewById(R.id.gjj_replayment_first_tip);


        businessAmountEdit = (EditText) findViewById(R.id.business_amount_edit);
        businessAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateBusinessSubmitState();
            }
        });
        businessYearsEdit = (EditText) findViewById(R.id.business_years_edit);
        businessYearsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateBusinessSubmitState();
            }
        });
        businessRepaymentType = repaymentOptions.get(0);
        businessRepaymentTypeText = (TextView) findViewById(R.id.business_replayment);
        businessRepaymentTypeText.setText(businessRepaymentType.getLabel());
        // The rate field starts non-focusable, so a tap is delivered to onClick (case
        // business_rate) and opens the rate picker; it only becomes editable when the custom rate
        // is chosen.
        businessRateEdit = (EditText) findViewById(R.id.business_rate);
        businessRateEdit.setOnClickListener(this);
        businessRateEdit.setFocusable(false);
        findViewById(R.id.business_replayment_layout).setOnClickListener(this);
        findViewById(R.id.business_rate_layout).setOnClickListener(this);
        businessSubmitButton = (TextView) findViewById(R.id.loan_business_resubmit);
        businessSubmitButton.setOnClickListener(this);
        businessSubmitButton.setClickable(false);
        businessPaymentAmountText = (TextView) findViewById(R.id.business_replayment_amount);
        businessPaymentMonthText = (TextView) findViewById(R.id.business_replayment_month);
        businessInterestText = (TextView) findViewById(R.id.business_replayment_interest);
        businessFirstPaymentText = (TextView) findViewById(R.id.business_replayment_first);
        businessFirstPaymentTipText = (TextView) findViewById(R.id.business_replayment_first_tip);

        mixGjjAmountEdit = (EditText) findViewById(R.id.mix_gjj_amount_edit);
        mixGjjAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateMixSubmitState();
            }
        });
        mixGjjYearsEdit = (EditText) findViewById(R.id.mix_gjj_years_edit);
        mixGjjYearsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateMixSubmitState();
            }
        });
        mixBusinessAmountEdit = (EditText) findViewById(R.id.mix_business_amount_edit);
        mixBusinessAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateMixSubmitState();
            }
        });
        mixBusinessYearsEdit = (EditText) findViewById(R.id.mix_business_years_edit);
        mixBusinessYearsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateMixSubmitState();
            }
        });
        mixRepaymentType = repaymentOptions.get(0);
        mixRepaymentTypeText = (TextView) findViewById(R.id.mix_replayment);
        mixRepaymentTypeText.setText(mixRepaymentType.getLabel());
        // Unlike the commercial rate field, this one gets a watcher at setup, so any text change
        // here, including applyLoadedRates setting the default, re-checks the combined submit
        // button.
        mixRateEdit = (EditText) findViewById(R.id.mix_rate);
        mixRateEdit.setOnClickListener(this);
        mixRateEdit.setFocusable(false);
        mixRateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateMixSubmitState();
            }
        });
        findViewById(R.id.mix_replayment_layout).setOnClickListener(this);
        findViewById(R.id.mix_rate_layout).setOnClickListener(this);
        mixSubmitButton = (TextView) findViewById(R.id.loan_mix_resubmit);
        mixSubmitButton.setOnClickListener(this);
        mixSubmitButton.setClickable(false);
        mixPaymentAmountText = (TextView) findViewById(R.id.mix_replayment_amount);
        mixPaymentMonthText = (TextView) findViewById(R.id.mix_replayment_month);
        mixInterestText = (TextView) findViewById(R.id.mix_replayment_interest);
        mixFirstPaymentText = (TextView) findViewById(R.id.mix_replayment_first);
        mixFirstPaymentTipText = (TextView) findViewById(R.id.mix_replayment_first_tip);
    }

    /**
     * Reads the cached rate JSON under the key "GET_RATEDATA_FROM_NET"; data that fails to parse
     * or has an empty commercial-loan list counts as missing and triggers a network fetch.
     */
    private void loadRates() {
        String rateDataStr = AppUtils.getLocalValue("GET_RATEDATA_FROM_NET");
        rateData = JsonUtils.fromJson(rateDataStr, LoanCalculatorRateData.class);

        if (rateData == null || CollectionUtils.isEmpty(rateData.getBusinessloan())) {
            // 加载本地缓存，没有则从网络获取
            fetchRatesFromNet();
        } else {
            applyLoadedRates();
        }
    }

    /**
     * Does nothing without a network, which leaves businessRate and mixRate null so the rate
     * fields answer taps with the not-connected toast.
     */
    private void fetchRatesFromNet() {
        if (isNetworkAvailable()) {
            showLoadingDialog();
            OkHttpUtils.postForm(this, ApiConfig.getInstance().getRateDataUrl(),
                    null, new ResponseCallback() {

                        @Override
                        public void onResponse(RequestMsg msg) {
                            dismissLoadingDialog();
                            // A code other than 1 is an error; the toast uses msg.getDesc() with
                            // gjj_friendly_error_toast as the alternative, and nothing is cached.
                            if (msg.getCode() != 1) {
                                showToastOrDefault(msg.getDesc(), R.string.gjj_friendly_error_toast);
                                return;
                            }

                            // Only the "results" object is parsed and cached; a response without
                            // it leaves rates unloaded.
                            JSONObject jsonObject = JsonUtils.getJsonObject(msg.getResult(), new String[]{"results"});
                            if (jsonObject == null) {
                                return;
                            }
                            rateData = JsonUtils.fromJson(jsonObject.toString(), LoanCalculatorRateData.class);

                            // The raw JSON is cached before the list check, so loadRates on a
                            // later start reads this same data.
                            AppUtils.setLocalValue("GET_RATEDATA_FROM_NET", jsonObject.toString());

                            // Rates are applied only when the commercial list is non-empty,
                            // because applyLoadedRates reads its first item.
                            if (rateData != null && !CollectionUtils.isEmpty(rateData.getBusinessloan())) {
                                applyLoadedRates();
                            }
                        }
                    });
        }
    }

    /**
     * Appends the custom sentinel as the last picker entry and defaults both the commercial and
     * combined rates to the first server item, e.g. a list [A, B] becomes [A, B, 自定义] with A
     * selected on both tabs.
     */
    private void applyLoadedRates() {
        customRateItem.setDate("自定义");
        rateData.getBusinessloan().add(customRateItem);
        rateAdapter.setItems(rateData.getBusinessloan());       // 设置adapter
        businessRate = rateData.getBusinessloan().get(0);
        businessRateEdit.setText(businessRate.getDate());
        mixRate = rateData.getBusinessloan().get(0);
        mixRateEdit.setText(mixRate.getDate());
    }

    /**
     * Enabled state is shown three ways at once: clickability, background drawable and text color;
     * all three must be changed together to keep the button's look and behaviour in step.
     */
    private void updateGjjSubmitState() {
       if (TextUtils.isEmpty(gjjAmountEdit.getText()) || TextUtils.isEmpty(gjjYearsEdit.getText()) || gjjRepaymentType == null) {
            gjjSubmitButton.setClickable(false);
                gjjSubmitButton.setTextColor(ContextCompat.getColor(this, R.color.gjj_login_submit_disabled_color));
                gjjSubmitButton.setBackgroundResource(R.drawable.gjj_login_submit_disabled);
        } else {
                gjjSubmitButton.setClickable(true);
                gjjSubmitButton.setBackgroundResource(R.drawable.gjj_login_submit_green_selector);
                gjjSubmitButton.setTextColor(ContextCompat.getColor(this, R.color.gjj_white));
        }
    }

    /**
     * Besides amount, years and type, the rate field must have text, which is empty until rates
     * load or right after the custom rate is chosen.
     */
    private void updateBusinessSubmitState() {
        if (TextUtils.isEmpty(businessAmountEdit.getText()) || TextUtils.isEmpty(businessYearsEdit.getText()) || businessRepaymentType == null
                || TextUtils.isEmpty(businessRateEdit.getText())) {
            businessSubmitButton.setClickable(false);
            businessSubmitButton.setTextColor(ContextCompat.getColor(this, R.color.gjj_login_submit_disabled_color));
            businessSubmitButton.setBackgroundResource(R.drawable.gjj_login_submit_disabled);
        } else {
            businessSubmitButton.setClickable(true);
            businessSubmitButton.setBackgroundResource(R.drawable.gjj_login_submit_green_selector);
            businessSubmitButton.setTextColor(ContextCompat.getColor(this, R.color.gjj_white));
        }
    }

    /**
     * Needs all four amount and year fields, a type and a rate text; any single empty field
     * disables the combined button.
     */
    private void updateMixSubmitState() {
        if (TextUtils.isEmpty(mixGjjAmountEdit.getText())
                || TextUtils.isEmpty(mixGjjYearsEdit.getText())
                || TextUtils.isEmpty(mixBusinessAmountEdit.getText())
                || TextUtils.isEmpty(mixBusinessYearsEdit.getText())
                || mixRepaymentType == null
                || TextUtils.isEmpty(mixRateEdit.getText())) {
            mixSubmitButton.setClickable(false);
            mixSubmitButton.setTextColor(ContextCompat.getColor(this, R.color.gjj_login_submit_disabled_color));
            mixSubmitButton.setBackgroundResource(R.drawable.gjj_login_submit_disabled);
        } else {
            mixSubmitButton.setClickable(true);
            mixSubmitButton.setBackgroundResource(R.drawable.gjj_login_submit_green_selector);
            mixSubmitButton.setTextColor(ContextCompat.getColor(this, R.color.gjj_white));
        }
    }

    /**
     * Validates in a fixed order: numeric parse, whole-number format, amount at least 1, years
     * whole and between 1 and 30, rate data loaded. Each failure marks the field or shows a toast
     * and returns before any result is written.
     */
    private void calculateGjjLoan() {
        double[] amount = new double[1];
        if (!parseEditText(gjjAmountEdit, amount)) {
            return;
        }

        double[] years = new double[1];
        if (!parseEditText(gjjYearsEdit, years)) {
            return;
        }

        // Parsing alone accepts "10.5"; this whole-string match accepts only a non-negative
        // integer without leading zeros, so "10.5" and "007" get the format error.
        if (!Pattern.compile("^([1-9]\\d*)|0$").matcher(gjjAmountEdit.getText()).matches()) {
            gjjAmountEdit.requestFocus();
            gjjAmountEdit.setError("格式错误！");
            return;
        }

        // "0" passes the format check, so zero is rejected here.
        if (amount[0] < 1) {
            gjjAmountEdit.requestFocus();
            gjjAmountEdit.setError("贷款金额不能为0！");
            return;
        }

        if (!Pattern.compile("^([1-9]\\d*)|0$").matcher(gjjYearsEdit.getText()).matches()) {
            gjjYearsEdit.requestFocus();
            gjjYearsEdit.setError("格式错误！");
            return;
        }

        // Years must be a whole number from 1 to 30; for example "31" fails this check and "0"
        // fails the next one.
        if (years[0] > 30) {
            gjjYearsEdit.requestFocus();
            gjjYearsEdit.setError("贷款年限不能大于30年！");
            return;
        }

        if (years[0] < 1) {
            gjjYearsEdit.requestFocus();
            gjjYearsEdit.setError("贷款年限至少需要1年！");
            return;
        }

        // Fund loans take their rate from rateData rather than the picker, so missing data stops
        // the calculation with a toast.
        if (rateData == null) {
            showToast("利率信息未加载成功，请重新加载本页面！");
            return;
        }

        double[] lessfiveRate = new double[1];
        if (!parseText(rateData.getLessfive(), lessfiveRate)) {
            showToast("利率信息加载错误！");
            return;
        }
        double[] morefiveRate = new double[1];
        if (!parseText(rateData.getMorefive(), morefiveRate)) {
            showToast("利率信息加载错误！");
            return;
        }

        // The term decides the fund rate: 5 years or fewer use getLessfive(), longer terms
        // getMorefive(); e.g. 5 years takes the lower bracket, 6 the upper.
        double rate = years[0] <= 5 ? lessfiveRate[0] : morefiveRate[0];

        // Amount is in units of ten thousand and rate in percent per year; computeRepayment
        // converts both, so the outputs are in single currency units.
        RepaymentResult repaymentResult = computeRepayment(amount[0], rate, years[0], gjjRepaymentType);
        gjjPaymentAmountText.setText(String.format("%.2f", repaymentResult.getTotalAmount()));
        gjjPaymentMonthText.setText(String.format("%.0f", repaymentResult.getMonths()));
        gjjInterestText.setText(String.format("%.2f", repaymentResult.getInterest()));
        gjjFirstPaymentText.setText(String.format("%.2f", repaymentResult.getFirstPayment()));
        // Scrolling to the bottom brings the result rows into view after they are filled.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        // Hides the keyboard that may still be open from the last input field.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                AppUtils.hideSoftInput(LoanCalculatorActivity.this, gjjSubmitButton);
            }
        });
    }

    /**
     * @param amount 金额单位万元
     * @param rate   年利率 百分比
     * @param years  贷款年限
     * @param type   还款类型
     */
    private RepaymentResult computeRepayment(double amount, double rate, double years, RepaymentOption type) {
        // Monthly rate n = rate / 12 / 100 and months m = years * 12. Example for 10 (i.e. 100000)
        // at 4.8% over 1 year: n = 0.004, m = 12. Equal principal gives first payment 400 +
        // 8333.33 = 8733.33 and interest 400 * 13 / 2 = 2600; equal installment gives about 8551.6
        // per month, about 2619 interest.
        RepaymentResult result = new RepaymentResult();
        double totalAmount;
        double firstPayment;
        double interest;
        double m;
        // 月利率
        double n = rate / 12 * 0.01;
        // 贷款月数
        m = years * 12;
        //金额单位 万元
        amount = amount * 10000;

        // Equal installment: payment = P * n * (1 + n)^m / ((1 + n)^m - 1), the same every month,
        // so total is payment * m and interest is total minus principal.
        if (type.getType() == 0) {      // 等额本息
            double multipleBase = Math.pow(1 + n, m);
            firstPayment = amount * n * multipleBase / (multipleBase - 1);
            totalAmount = firstPayment * m;
            interest = totalAmount - amount;

        } else {    // 等额本金
            // Equal principal repays P / m each month plus interest on the remaining balance; the
            // first month's interest is on the full principal, so this is the largest payment.
            firstPayment = amount * n +
                    amount / m;
            // Balances fall linearly from P to P / m, so total interest is P * n * (m + 1) / 2,
            // e.g. 100000 * 0.004 * 13 / 2 = 2600.
            interest = amount * n * (m + 1) / 2;
            totalAmount = amount + interest;
        }
        result.setTotalAmount(totalAmount);
        result.setFirstPayment(firstPayment);
        result.setInterest(interest);
        result.setMonths(m);
        return result;
    }

    /**
     * Resolves the rate first, from the field for the custom choice or from the item's rate string
     * otherwise, then validates amount and years in the same order as the fund calculation, and
     * writes the four results.
     */
    private void calculateBusinessLoan() {
        double[] amount = new double[1];
        if (!parseEditText(businessAmountEdit, amount)) {
            return;
        }

        double[] years = new double[1];
        if (!parseEditText(businessYearsEdit, years)) {
            return;
        }

        double[] rate = new double[1];
        // The custom rate comes from the typed text and must be from 1 to 10 percent inclusive;
        // for example 0.5 and 10.5 are rejected, 1 and 10 pass.
        if (businessRate.getDate().equals("自定义")) {
            if (!parseEditText(businessRateEdit, rate)) {
                return;
            }
            rate[0] = Double.parseDouble(businessRateEdit.getText().toString());
            if (rate[0] < 1) {
                businessRateEdit.requestFocus();
                businessRateEdit.setError("贷款利率不能小于1！");
                return;
            }
            if (rate[0] > 10) {
                businessRateEdit.requestFocus();
                businessRateEdit.setError("贷款利率不能大于10！");
                return;
            }
        } else {
            // A preset uses the item's rate string, not the date text shown in the field; an
            // unparsable value stops with a toast.
            if (!parseText(businessRate.getRate(), rate)) {
                showToast("利率信息加载错误！");
                return;
            }
        }

        // Same integer-format, minimum-amount and 1-to-30-year checks as the fund tab, applied to
        // the commercial fields.
        if (!Pattern.compile("^([1-9]\\d*)|0$").matcher(businessAmountEdit.getText()).matches()) {
            businessAmountEdit.requestFocus();
            businessAmountEdit.setError("格式错误！");
            return;
        }

        if (amount[0] < 1) {
            businessAmountEdit.requestFocus();
            businessAmountEdit.setError("贷款金额不能为0！");
            return;
        }

        if (!Pattern.compile("^([1-9]\\d*)|0$").matcher(businessYearsEdit.getText()).matches()) {
            businessYearsEdit.requestFocus();
            businessYearsEdit.setError("格式错误！");
            return;
        }

        if (years[0] > 30) {
            businessYearsEdit.requestFocus();
            businessYearsEdit.setError("贷款年限不能大于30年！");
            return;
        }

        if (years[0] < 1) {
            businessYearsEdit.requestFocus();
            businessYearsEdit.setError("贷款年限至少需要1年！");
            return;
        }

        if (rateData == null || businessRate == null) {
            showToast("利率信息未加载成功，请重新加载本页面！");
            return;
        }

        // The commercial rate goes to computeRepayment unchanged for any term, unlike the fund
        // tab's bracketed rate.
        RepaymentResult repaymentResult = computeRepayment(amount[0], rate[0], years[0], businessRepaymentType);
        businessPaymentAmountText.setText(String.format("%.2f", repaymentResult.getTotalAmount()));
        businessPaymentMonthText.setText(String.format("%.0f", repaymentResult.getMonths()));
        businessInterestText.setText(String.format("%.2f", repaymentResult.getInterest()));
        businessFirstPaymentText.setText(String.format("%.2f", repaymentResult.getFirstPayment()));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                AppUtils.hideSoftInput(LoanCalculatorActivity.this, businessSubmitButton);
            }
        });
    }

    /**
     * Validates the fund part and then the commercial part, each with its own term, computes both
     * with the shared repayment type, and reports sums, the longer term, and the summed first
     * payment.
     */
    private void calculateMixLoan() {
        double[] gjjAmount = new double[1];
        if (!parseEditText(mixGjjAmountEdit, gjjAmount)) {
            return;
        }

        double[] gjjYears = new double[1];
        if (!parseEditText(mixGjjYearsEdit, gjjYears)) {
            return;
        }

        if (!Pattern.compile("^([1-9]\\d*)|0$").matcher(mixGjjAmountEdit.getText()).matches()) {
            mixGjjAmountEdit.requestFocus();
            mixGjjAmountEdit.setError("格式错误！");
            return;
        }

        if (gjjAmount[0] < 1) {
            mixGjjAmountEdit.requestFocus();
            mixGjjAmountEdit.setError("贷款金额不能为0！");
            return;
        }

        if (!Pattern.compile("^([1-9]\\d*)|0$").matcher(mixGjjYearsEdit.getText()).matches()) {
            mixGjjYearsEdit.requestFocus();
            mixGjjYearsEdit.setError("格式错误！");
            return;
        }

        if (gjjYears[0] > 30) {
            mixGjjYearsEdit.requestFocus();
            mixGjjYearsEdit.setError("贷款年限不能大于30年！");
            return;
        }

        if (gjjYears[0] < 1) {
            mixGjjYearsEdit.requestFocus();
            mixGjjYearsEdit.setError("贷款年限至少需要1年！");
            return;
        }


        // The commercial part repeats the fund part's checks; only the year-range messages name
        // the commercial loan.
        double[] businessAmount = new double[1];
        if (!parseEditText(mixBusinessAmountEdit, businessAmount)) {
            return;
        }

        double[] businessYears = new double[1];
        if (!parseEditText(mixBusinessYearsEdit, businessYears)) {
            return;
        }

        if (!Pattern.compile("^([1-9]\\d*)|0$").matcher(mixBusinessAmountEdit.getText()).matches()) {
            mixBusinessAmountEdit.requestFocus();
            mixBusinessAmountEdit.setError("格式错误！");
            return;
        }

        if (businessAmount[0] < 1) {
            mixBusinessAmountEdit.requestFocus();
            mixBusinessAmountEdit.setError("贷款金额不能为0！");
            return;
        }

        if (!Pattern.compile("^([1-9]\\d*)|0$").matcher(mixBusinessYearsEdit.getText()).matches()) {
            mixBusinessYearsEdit.requestFocus();
            mixBusinessYearsEdit.setError("格式错误！");
            return;
        }

        if (businessYears[0] > 30) {
            mixBusinessYearsEdit.requestFocus();
            mixBusinessYearsEdit.setError("商业贷款年限不能大于30年！");
            return;
        }

        if (businessYears[0] < 1) {
            mixBusinessYearsEdit.requestFocus();
            mixBusinessYearsEdit.setError("商业贷款年限至少需要1年！");
            return;
        }

        // Checked before reading mixRate, whose date text decides between the typed rate and the
        // preset.
        if (rateData == null || mixRate == null) {
            showToast("利率信息未加载成功，请重新加载本页面！");
            return;
        }

        // Same custom-rate range rule as the commercial tab: 1 to 10 percent, read from
        // mixRateEdit.
        double[] businessRate = new double[1];
        if (mixRate.getDate().equals("自定义")) {
            if (!parseEditText(mixRateEdit, businessRate)) {
                return;
            }
            businessRate[0] = Double.parseDouble(mixRateEdit.getText().toString());
            if (businessRate[0] < 1) {
                mixRateEdit.requestFocus();
                mixRateEdit.setError("贷款利率不能小于1！");
                return;
            }
            if (businessRate[0] > 10) {
                mixRateEdit.requestFocus();
                mixRateEdit.setError("贷款利率不能大于10！");
                return;
            }
        } else {
            if (!parseText(mixRate.getRate(), businessRate)) {
                showToast("利率信息加载错误！");
                return;
            }
        }

        double[] lessfiveGjjRate = new double[1];
        if (!parseText(rateData.getLessfive(), lessfiveGjjRate)) {
            showToast("利率信息加载错误！");
            return;
        }
        double[] morefiveGjjRate = new double[1];
        if (!parseText(rateData.getMorefive(), morefiveGjjRate)) {
            showToast("利率信息加载错误！");
            return;
        }
        // The fund part uses the same 5-year bracket rule as the fund tab, based only on the fund
        // part's term.
        double gjjRate = gjjYears[0] <= 5 ? lessfiveGjjRate[0] : morefiveGjjRate[0];


        // Both parts use mixRepaymentType, so the combined result never mixes two repayment types.
        RepaymentResult gjjRepaymentResult = computeRepayment(gjjAmount[0], gjjRate, gjjYears[0], mixRepaymentType);
        RepaymentResult businessRepaymentResult = computeRepayment(businessAmount[0], businessRate[0], businessYears[0], mixRepaymentType);

        mixPaymentAmountText.setText(String.format("%.2f",
                gjjRepaymentResult.getTotalAmount() + businessRepaymentResult.getTotalAmount()));
        // The combined term is the longer of the two, e.g. 20 fund years (240) and 25 commercial
        // years (300) show 300 months.
        mixPaymentMonthText.setText(String.format("%.0f",
                gjjRepaymentResult.getMonths() > businessRepaymentResult.getMonths() ?
                gjjRepaymentResult.getMonths() : businessRepaymentResult.getMonths()));
        mixInterestText.setText(String.format("%.2f",
                gjjRepaymentResult.getInterest() + businessRepaymentResult.getInterest()));
        // First payments add up because both loans begin in the same month; with equal installment
        // this sum is also the monthly payment until the shorter part ends.
        mixFirstPaymentText.setText(String.format("%.2f",
                gjjRepaymentResult.getFirstPayment() + businessRepaymentResult.getFirstPayment()));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                AppUtils.hideSoftInput(LoanCalculatorActivity.this, mixSubmitButton);
            }
        });
    }

    /**
     * Writes the parsed value into result[0] and returns true; on a parse failure it leaves the
     * array as is, marks the field with a format error, focuses it and returns false.
     */
    private boolean parseEditText(EditText editText, double[] result) {
        boolean ret = true;
        try {
            result[0] = Double.parseDouble(editText.getText().toString());
        } catch (NumberFormatException e) {
            ret = false;
            Log.e("LoanCalculatorActivity", e.toString());
            editText.requestFocus();
            editText.setError("格式错误！");
        }
        return ret;
    }

    /**
     * Like parseEditText but for server strings, so a failure is only logged; callers show their
     * own toast.
     */
    private boolean parseText(String text, double[] result) {
        boolean ret = true;
        try {
            result[0] = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            ret = false;
            Log.e("LoanCalculatorActivity", e.toString());
        }
        return ret;
    }

    /**
     * Fund-tab clicks only open the type picker or submit; the commercial and combined rate rows
     * and fields open the shared rate picker once rates are loaded.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gjj_replayment_layout:
                repaymentTypeAdapter.show();
                break;
            case R.id.loan_gjj_resubmit:
                calculateGjjLoan();
                break;

            case R.id.business_replayment_layout:
                repaymentTypeAdapter.show();
                break;
            case R.id.business_rate_layout:
                if (businessRate == null) {
                    showToastRes(R.string.gjj_network_not_connected);
                } else {
                    rateAdapter.show();
                }
                break;
            // Tapping the rate field while the custom rate is active does nothing here, so the tap
            // only focuses the field for typing instead of reopening the picker.
            case R.id.business_rate:
                if (businessRate == null) {
                    showToastRes(R.string.gjj_network_not_connected);
                } else if ("自定义".equals(businessRate.getDate())) {

                } else {
                    rateAdapter.show();
                }
                break;
            case R.id.loan_business_resubmit:
                calculateBusinessLoan();
                break;

            case R.id.mix_replayment_layout:
                repaymentTypeAdapter.show();
                break;
            case R.id.mix_rate_layout:
                if (mixRate == null) {
                    showToastRes(R.string.gjj_network_not_connected);
                } else {
                    rateAdapter.show();
                }
                break;
            case R.id.mix_rate:
                if (mixRate == null) {
                    showToastRes(R.string.gjj_network_not_connected);
                } else if ("自定义".equals(mixRate.getDate())) {

                } else {
                    rateAdapter.show();
                }
                break;
            case R.id.loan_mix_resubmit:
                calculateMixLoan();
                break;
        }
    }

    /**
     * Picker entry for a repayment type; getItemContent supplies the text the picker shows.
     */
    public class RepaymentOption implements GuideButton {
        private int type;       // 还款方式类型 0等额本息, 1等额本金
        private String label;   // 还款方式的label

        public RepaymentOption(int type, String label) {
            this.type = type;
            this.label = label;
        }

        public int getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String getItemContent() {
            return getLabel();
        }
    }

    /**
     * Plain holder for one computeRepayment outcome; months is a double because it comes from
     * years * 12 and is printed with %.0f.
     */
    public class RepaymentResult {
        private double totalAmount;     // 所有的金额
        private double months;          // 月数
        private double interest;        // 利息
        private double firstPayment;    // 首次还款金额

        public double getTotalAmount() {
            return totalAmount;
        }

        public void setTotalAmount(double totalAmount) {
            this.totalAmount = totalAmount;
        }

        public double getMonths() {
            return months;
        }

        public void setMonths(double months) {
            this.months = months;
        }

        public double getInterest() {
            return interest;
        }

        public void setInterest(double interest) {
            this.interest = interest;
        }

        public double getFirstPayment() {
            return firstPayment;
        }

        public void setFirstPayment(double firstPayment) {
            this.firstPayment = firstPayment;
        }
    }
}
