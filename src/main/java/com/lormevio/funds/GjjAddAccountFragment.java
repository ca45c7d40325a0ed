/*
 * Loads a per-city login configuration from the server, then builds login tabs and input rows from
 * it and submits the filled form to add a housing-fund account. Shared state ties the steps
 * together: `loginConfig` holds the loaded configuration, `selectedConfig` is the active login
 * method, and `inputViewMap` maps each configured input to its `EditText`. `onCityChanged` (or
 * `reloadIfEmpty`) calls `loadLoginConfig`, whose callback stores the config and calls
 * `updateView`, which shows either the normal form or a maintenance panel. `submitLogin` posts
 * every input; on success it opens the account list and broadcasts the change, and on known error
 * codes it opens a step screen or an error-guide dialog. Non-secret inputs are saved locally under
 * a key built from user, city, business type, login method and field, so `cityCode` and
 * `selectedConfig` must be set before saving or loading.
 */
package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.busevents.BusEvent;
import com.lormevio.busevents.LocationEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.common.SimpleTextWatcher;
import com.lormevio.data.GjjAccountData;
import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.data.GjjLoginConfig;
import com.lormevio.data.GjjLoginStepConfig;
import com.lormevio.data.MaintainInfo;
import com.lormevio.data.RequestMsg;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.CollectionUtils;
import com.lormevio.util.EntryNavigator;
import com.lormevio.util.JsonUtils;
import com.lormevio.util.NumberUtils;
import com.lormevio.util.ScreenUtils;
import com.lormevio.util.StringUtils;
import com.lormevio.fundnj.R;
import com.lormevio.nets.JsonObject;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.BorderTextVeiw;
import com.lormevio.ui.ErrorGuideDialog;
import com.lormevio.ui.HelpDialog;
import com.lormevio.ui.RefreshLayout;
import com.lormevio.ui.guide.GuideButton;
import com.lormevio.ui.guide.GuideButtonClickListener;
import com.lormevio.ui.dialog.LoadingDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.FormEncodingBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * One page of the add-account pager; several instances can share the pager, and only the one whose
 * `viewPagerPos` equals the current tab loads its config eagerly.
 */
public class GjjAddAccountFragment extends BaseFragment implements View.OnClickListener, AddAccountActivity.AddAccountCallback {
    /**
     * Index of this page in the pager, compared with `currentTabIndex` to decide whether this page
     * should refresh now.
     */
    private int viewPagerPos;
    private View rootView;
    private LinearLayout typeLayout;
    private HorizontalScrollView typeScrollView;
    private LinearLayout inputsLayout;
    private TextView submitButton;
    private GjjLoginConfig loginConfig;
    private LinearLayout regardsLayout;
    private GjjLoginConfig.ResultsEntity.ConfigEntity selectedConfig;
    /**
     * Insertion order follows the config's input order, which `requestSmsCode` relies on to send
     * only the fields before the SMS row and `submitLogin` uses as its posting order.
     */
    private LinkedHashMap<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText> inputViewMap;
    /**
     * Captcha URL without the random suffix; `refreshCaptcha` does nothing while it is empty.
     */
    private String captchaUrl;
    private String cityCode;
    private TextView protocolView;
    private TextView helpView;
    private HelpDialog helpDialog;
    /**
     * Reset to 0 by every `setupInputs` call; once it reaches 2 the error-guide path in
     * `submitLogin` is taken whatever the error code.
     */
    private int loginErrorCount = 0;//同一次登录请求错误次数
    private RefreshLayout refreshLayout;
    /**
     * Filled only after a successful login parse and read by `dialogCallback` to open the query
     * screen.
     */
    private GjjAccountData accountData;
    private List<BorderTextVeiw> tabViews = new ArrayList<>();
    /**
     * Sent to the server as `businessType` in every request and used in the local input-storage
     * key.
     */
    private int addAccountType;
    private LoadingDialog loadingDialog;
    /**
     * Installed on `loadingDialog` only after a login response parses, so `onConfirm` acts only
     * when `pendingLoginSuccess` is set.
     */
    private LoadingDialog.LoadingDialogListener dialogCallback = new LoadingDialog.LoadingDialogListener() {
        @Override
        public void onConfirm() {
            if (pendingLoginSuccess) {
                // When the screen was opened for a result, no query screen is started and the
                // caller is only returned to by `finish`.
                if (!addForResultFlag && accountData != null) {
                    Intent intent = GjjQueryActivity.newHighTypeIntent(getContext(),
                            accountData.getCaccount(),
                            accountData.getAddressCode(), accountData.getBusinessType(), enforceBusinessType);
                    startActivity(intent);
                }
                // Cleared before finishing so a second confirm does nothing.
                pendingLoginSuccess = false;
                showToast(R.string.gjj_bind_account_success);

                getActivity().finish();
            }
        }
    };
    private View normalLayout;
    //维护期
    private TextView serviceStatusView;
    private CheckedTextView notifyServiceView;

    /**
     * Help entries rebuilt on each normal `updateView` and passed to `helpDialog`.
     */
    private List<GjjHomeEntryItemData> entryItems;
    /**
     * Counts resubmissions after a successful code with an unparsable body; capped at 3 and reset
     * after any final outcome.
     */
    private int loginRetryCount;
    private boolean pendingLoginSuccess;
    /**
     * -1 means no business type was forced, which selects the shorter `BusEvent` constructor after
     * login.
     */
    private int enforceBusinessType = -1;
    /**
     * Pager tab most recently reported by `onCityChanged`; starts at 0, so before any report only
     * page 0 refreshes in `initViews`.
     */
    private int currentTabIndex = 0;
    private SimpleDraweeView captchaView;
    private boolean addForResultFlag = false;
    /**
     * Used only to delay the post-login bus event and broadcast by one second.
     */
    private Handler uiHandler = new Handler();
    private Timer countdownTimer;
    /**
     * Seconds left before the SMS button is re-enabled; reset to 60 by `startCountdown`.
     */
    private int countdownSeconds = 60;
    private TextView sendCodeButton;
    /**
     * Created with no explicit looper, so it binds to the thread constructing the fragment; the
     * `Timer` thread sends it message 10002 so view updates run there instead of on the timer
     * thread.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10002:
                    // `startCountdown` schedules the first tick with no delay, so the label shows
                    // 59 immediately, then 58, and so on; after 60 ticks the count reaches 0.
                    countdownSeconds--;
                    // At zero the timer is stopped and the button's original send-code label is
                    // restored.
                    if (countdownSeconds <= 0) {
                        countdownTimer.cancel();
                        countdownSeconds = 0;
                        sendCodeButton.setText(getString(R.string.gjj_login_sendcode_text));
                    } else {
                        sendCodeButton.setText(countdownSeconds + "秒");
                    }

                    // Runs on every tick so the button stays unclickable until the count reaches
                    // 0.
                    updateSendCodeButton();
                    break;
            }
        }
    };

    /**
     * Keys written here must match those read in `readArguments`.
     */
    public static Bundle newArguments(int pos, int type, boolean addForResult, int enforceBusinessType) {
        Bundle args = new Bundle();
        args.putInt("VIEWPAGER_POS", pos);
        args.putInt("ADDACCOUNT_TYPE", type);
        args.putBoolean("PARAM_ADD_ACCOUNT_FOR_RESULT", addForResult);
        args.putInt("PARAM_ACCOUNT_ENFORCE_BUSINESS_TYPE", enforceBusinessType);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be read before `initViews`, because `initViews` compares `viewPagerPos`
        // with `currentTabIndex` to decide whether to start refreshing.
        readArguments();
        rootView = inflater.inflate(R.layout.fragment_gjj_add_account, null);
        initViews(rootView);
        return rootView;
    }

    /**
     * Without a bundle, the field defaults stay: position 0, type 0, not for result, and enforced
     * type -1.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            viewPagerPos = bundle.getInt("VIEWPAGER_POS");
            addAccountType = bundle.getInt("ADDACCOUNT_TYPE");
            addForResultFlag = bundle.getBoolean("PARAM_ADD_ACCOUNT_FOR_RESULT", false);
            enforceBusinessType = bundle.getInt("PARAM_ACCOUNT_ENFORCE_BUSINESS_TYPE", -1);
        }
    }

    /**
     * Stores the city and visible tab; with `reload` it drops the old config and hides the form,
     * but only the visible page requests a new config, while other pages load later through
     * `reloadIfEmpty`.
     */
    @Override
    public void onCityChanged(String code, boolean reload, int currentTabPos) {
        this.cityCode = code;
        currentTabIndex = currentTabPos;
        if (reload) {
            // The spinner is shown only on the page the user is looking at.
            if (viewPagerPos == currentTabPos && refreshLayout != null) {
                refreshLayout.setRefreshing(true);
            }
            // Clearing the config first makes the following `updateView` take its empty branch and
            // remove all tabs, inputs and regards.
            loginConfig = null;
            normalLayout.setVisibility(View.GONE);
            setServiceVisibility(View.GONE);
            updateView();

            if (viewPagerPos == currentTabPos) {
                loadLoginConfig();
            }
        }
    }

    /**
     * Called when a page becomes current; it does nothing if a config is already loaded, so
     * switching back to a page does not reload it.
     */
    @Override
    public void reloadIfEmpty() {
        if (loginConfig == null) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(true);
            }
            updateView();
            loadLoginConfig();
        }
    }

    /**
     * Reuses the captcha view's click listener, which appends a fresh random `rn` parameter so a
     * new image is fetched instead of a cached one.
     */
    private void refreshCaptcha() {
        if (captchaView != null && !TextUtils.isEmpty(captchaUrl)) {
            captchaView.performClick();
        }
    }

    private void initViews(View rootView) {
        loadingDialog = new LoadingDialog(getContext(), R.style.gjjProgressDialog);
        normalLayout = rootView.findViewById(R.id.gjj_accout_normal);
        serviceStatusView = (TextView) rootView.findViewById(R.id.iv_service_status);
        notifyServiceView = (CheckedTextView) rootView.findViewById(R.id.tv_notify_service);
        notifyServiceView.setOnClickListener(this);

        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setNoDataDrawableVisible(false);
        // Pull-to-refresh reloads the login config for the current city.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        // Only the current pager page starts a refresh, and only when a network is available.
        if (viewPagerPos == currentTabIndex) {
            if (isNetworkAvailable()) {
                refreshLayout.startRefresh();
            }
        }

        helpDialog = new HelpDialog(getContext());
        helpView = (TextView) rootView.findViewById(R.id.gjj_login_help);
        helpView.setText(R.string.gjj_account_login_help_text);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialog.show(entryItems);
            }
        });
        protocolView = (TextView) rootView.findViewById(R.id.gjj_login_protocol);
        // Builds the protocol text with the agreement part coloured.
        protocolView.setText(StringUtils.buildColoredText(getContext(),
                getString(R.string.gjj_account_login_protocol_text), getString(R.string.agreement),
                R.color.gjj_login_help_color, Color.WHITE));
        protocolView.setOnClickListener(this);
        submitButton = (TextView) rootView.findViewById(R.id.gjj_login_submit);
        submitButton.setOnClickListener(this);
        // Kept unclickable until `updateSubmitState` finds every input filled.
        submitButton.setClickable(false);
        typeLayout = (LinearLayout) rootView.findViewById(R.id.gjj_type_linear);
        typeScrollView = (HorizontalScrollView) rootView.findViewById(R.id.gjj_type_scroll);
        inputsLayout = (LinearLayout) rootView.findViewById(R.id.gjj_login_inputs);
        regardsLayout = (LinearLayout) rootView.findViewById(R.id.gjj_regards_layout);
        // With no config loaded yet this clears and hides every form part.
        updateView();
    }

    private void refreshData() {
        loadLoginConfig();
    }

    /**
     * Rebuilds the page from `loginConfig` in one of three states: empty when nothing is loaded,
     * maintenance when `maintainflag` is exactly "true", and the normal form for any other flag
     * value including empty.
     */
    private void updateView() {
        if (loginConfig == null) {
            typeLayout.removeAllViews();
            inputsLayout.removeAllViews();
            regardsLayout.removeAllViews();

            submitButton.setVisibility(View.GONE);
            protocolView.setVisibility(View.GONE);
            helpView.setVisibility(View.GONE);
            setServiceVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(loginConfig.getResults().getMaintainflag()) || !"true".equals(loginConfig.getResults().getMaintainflag())) {
                normalLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                protocolView.setVisibility(View.VISIBLE);
                helpView.setVisibility(View.VISIBLE);
                setServiceVisibility(View.GONE);

                GjjLoginConfig.ResultsEntity results = loginConfig.getResults();
                // Entries are rebuilt on every update, so a new config replaces the help list.
                entryItems = buildEntries(results.getNewquestions(), results.getQuestions());
                showRegards(results.getRegards());
                //设置登录tab
                setupTabs(results.getConfig());

                // The location name is posted in both the normal and maintenance branches.
                BusProvider.getBus().post(new LocationEvent(loginConfig.getResults().getLocname()));
            } else {
                //维护
                BusProvider.getBus().post(new LocationEvent(loginConfig.getResults().getLocname()));
                // In maintenance the whole form is hidden and only the service status and notify
                // button stay visible.
                normalLayout.setVisibility(View.GONE);
                setServiceVisibility(View.VISIBLE);
                updateMaintainView();
            }
        }
    }

    /**
     * A `maintaincode` of 1 shows the server's button text, any other code shows the stock notify
     * text; without maintain info the city is shown as unsupported.
     */
    private void updateMaintainView() {
        MaintainInfo maintainInfo = loginConfig.getResults().maintain;
        if (maintainInfo != null) {
            if (maintainInfo.maintaincode == 1) {
                notifyServiceView.setText(maintainInfo.maintainbtn);
                serviceStatusView.setText(maintainInfo.maintainhint);
            } else {
                notifyServiceView.setText(R.string.notify_me_service_available);
                serviceStatusView.setText(maintainInfo.maintainhint);
            }
        } else {
            showUnsupportedService();
        }
    }

    /**
     * Clears the status text, swaps in the unsupported icon and hides the notify button, since
     * there is nothing to subscribe to.
     */
    private void showUnsupportedService() {
        serviceStatusView.setText("");
        serviceStatusView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nonsupport_service, 0, 0);
        serviceStatusView.setVisibility(View.VISIBLE);
        notifyServiceView.setVisibility(View.GONE);
    }

    /**
     * Also resets the icon to the maintaining drawable on every call, which undoes the unsupported
     * icon set by `showUnsupportedService`.
     */
    private void setServiceVisibility(int visibility) {
        serviceStatusView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.maintaining_service, 0, 0);
        serviceStatusView.setVisibility(visibility);
        notifyServiceView.setVisibility(visibility);
    }

    /**
     * Tabs split the screen width evenly only for 2 to 4 configs; for example a 1080-pixel screen
     * with 3 configs gives each tab 360 pixels, while 5 or more keep the inflated size and scroll
     * inside the horizontal scroll view.
     */
    private BorderTextVeiw createTabView(final GjjLoginConfig.ResultsEntity.ConfigEntity config, int configCount) {
        final BorderTextVeiw tabTextView = (BorderTextVeiw) LayoutInflater.from(getContext()).inflate(R.layout.login_tab_item, null);
        tabTextView.setText(config.getLname());

        if (configCount > 1 && configCount < 5) {
            //设置tab尺寸
            int screenWidth = ScreenUtils.getScreenWidth();
            tabTextView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / configCount, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        //处理单个tab点击事情
        tabTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存之前的输入
                saveInputs();

                // `highlightTab` below overrides this with the final state for every tab.
                tabTextView.setParams(true, null);
                //highlight
                highlightTab(tabTextView);

                //切换tab，切换输入
                selectedConfig = config;
                setupInputs(selectedConfig);
            }
        });

        return tabTextView;
    }

    private View createDividerView() {
        View view = new View(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                1, LinearLayout.LayoutParams.MATCH_PARENT
        );
        view.setBackgroundResource(R.color.gjj_login_border);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * A null or empty config list leaves the current tabs and inputs untouched; one config hides
     * the tab strip, and two or more build a tab per non-null config with the first selected.
     */
    private void setupTabs(List<GjjLoginConfig.ResultsEntity.ConfigEntity> configs) {
        if (!CollectionUtils.isEmpty(configs)) {
            //判断是否需要显示tab
            final int size = configs.size();
            if (size == 1) {
                typeLayout.setVisibility(View.GONE);
                typeScrollView.setVisibility(View.GONE);
                selectedConfig = configs.get(0);
                setupInputs(selectedConfig);
            } else {
                typeLayout.setVisibility(View.VISIBLE);
                typeScrollView.setVisibility(View.VISIBLE);

                // Old tabs are removed from both the layout and `tabViews`, so `highlightTab` only
                // walks the current set.
                typeLayout.removeAllViewsInLayout();
                BorderTextVeiw lastSelectedTabView = null;
                tabViews.clear();

                //创建tab列表
                for (int i = 0; i < size; i++) {
                    final GjjLoginConfig.ResultsEntity.ConfigEntity config = configs.get(i);
                    if (config == null) {
                        continue;
                    }

                    final BorderTextVeiw tabTextView = createTabView(config, size);
                    tabViews.add(tabTextView);
                    typeLayout.addView(tabTextView);

                    //add divider
                    if (i < size - 1) {
                        typeLayout.addView(createDividerView());
                    }

                    //默认第一个tab被选中
                    if (i == 0) {
                        tabTextView.setParams(true, null);
                        lastSelectedTabView = tabTextView;
                    }
                }
                //设置选中状态
                highlightTab(lastSelectedTabView);

                selectedConfig = configs.get(0);
                setupInputs(selectedConfig);
            }
        }
    }

    /**
     * Prefers `newQuestions` and appends the feedback entry to that list itself; otherwise it
     * turns each non-null question into a type-0 entry. Both paths end with the feedback entry, so
     * two empty inputs give a one-item list.
     */
    private List<GjjHomeEntryItemData> buildEntries(List<GjjHomeEntryItemData> newQuestions, List<GjjLoginConfig.ResultsEntity.QuestionsEntity> questions) {
        if (!CollectionUtils.isEmpty(newQuestions)) {
            newQuestions.add(createFeedbackEntry());
            return newQuestions;
        }
        List<GjjHomeEntryItemData> result = new ArrayList<>();
        if (!CollectionUtils.isEmpty(questions)) {
            for (GjjLoginConfig.ResultsEntity.QuestionsEntity question : questions) {
                if (question == null) continue;
                GjjHomeEntryItemData data = new GjjHomeEntryItemData();
                data.setType(0);
                data.setTitle(question.getQues());
                data.setTarget(question.getQlink());

                result.add(data);
            }
        }
        result.add(createFeedbackEntry());

        return result;
    }

    /**
     * Builds an intent-URI string for the feedback screen with the city code, location name, page
     * title and page address as string extras; it reads `loginConfig`, so it must only run after a
     * config has loaded.
     */
    private GjjHomeEntryItemData createFeedbackEntry() {
        GjjHomeEntryItemData data = new GjjHomeEntryItemData();
        data.setTitle("反馈问题");
        data.setType(1);
        data.setTarget("intent:#Intent;component=pkg/" +
                FeedbackHelpActivity.class.getName() +
                ";S.CITY_CODE=" + cityCode +
                ";S.GJJ_LOC_NAME=" + loginConfig.getResults().getLocname() +
                ";S.WEBPAGE_TITLE=" + getString(R.string.gjj_user_center_feedback_help) +
                ";S.WEBPAGE_URL=http://andgjj.fund.example/app/material/changjianwenti.html;end");
        return data;
    }

    /**
     * Each regard becomes a row whose summary has semicolons turned into line breaks, so "a;b"
     * shows as two lines; a row is clickable only when it has a link.
     */
    private void showRegards(List<GjjLoginConfig.ResultsEntity.RegardsEntity> regards) {
        // Null or empty regards still clear the old rows so a previous city's items do not stay
        // visible.
        if (regards == null || regards.size() <= 0) {
            regardsLayout.removeAllViewsInLayout();
            return;
        }

        regardsLayout.removeAllViewsInLayout();

        for (final GjjLoginConfig.ResultsEntity.RegardsEntity regard : regards) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_add_account_regards_item, null);
            TextView titleView = (TextView) view.findViewById(R.id.gjj_regards_title);
            TextView contentView = (TextView) view.findViewById(R.id.gjj_regards_summary);
            titleView.setText(regard.getRtitle());

            if (TextUtils.isEmpty(regard.getRsummary())) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setText(regard.getRsummary().replace(';', '\n'));
            }
            if (!TextUtils.isEmpty(regard.getRlink())) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //查看详情
                        AppUtils.openWebPage(getContext(), regard.getRtitle(), regard.getRlink());
                    }
                });
            }
            regardsLayout.addView(view);
        }

    }

    /**
     * Stores each input under "LOCAL_GJJ_INPUT_DATA_KEY_" + mobile + "_" + city + "_" + type + "_"
     * + lparam + "_" + paramsubmit; for city "C1", type 1, lparam "L" and paramsubmit "no", the
     * key ends with "_C1_1_L_no".
     */
    private void saveInputs() {
        if (inputViewMap == null || inputViewMap.size() <= 0 || selectedConfig == null) {
            return;
        }

        Set<Map.Entry<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText>> entrys = inputViewMap.entrySet();
        Iterator<Map.Entry<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText>> iterator = entrys.iterator();
        while (iterator.hasNext()) {
            final Map.Entry<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText> next = iterator.next();
            EditText inputView = next.getValue();

            //验证码、从外面添加上去的验证码输入框（button）以及密码的数据不能保存
            String inputName = next.getKey().getParamname();
            // Skips the "yzm" field, any field with a send button, and any field whose name
            // contains both 密 and 码, so these are never written to local storage.
            if (!next.getKey().getParamsubmit().equals("yzm") && TextUtils.isEmpty((next.getKey()).getBtn())
                    && !(inputName.contains("密") && inputName.contains("码"))) {
                AppUtils.setLocalValue("LOCAL_GJJ_INPUT_DATA_KEY_" + UserInfoActivity.getMobileNo(getContext()) + "_" +
                        this.cityCode + "_" + addAccountType + "_" + selectedConfig.getLparam() + "_" + next.getKey().getParamsubmit(),
                        inputView.getText().toString());
            }
        }
    }

    /**
     * Must build exactly the key used by `saveInputs`; returns "" when no config is selected or
     * nothing was saved.
     */
    private String loadSavedInput(GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity input) {
        if (selectedConfig == null) {
            return "";
        }
        return AppUtils.getLocalValueOrDefault("LOCAL_GJJ_INPUT_DATA_KEY_" + UserInfoActivity.getMobileNo(getContext()) + "_" +
                this.cityCode + "_" + addAccountType + "_" + selectedConfig.getLparam() + "_" + input.getParamsubmit(), "");
    }

    /**
     * The selected tab gets `setParams(false, …)` and the help colour, and every other tab gets
     * `setParams(true, …)` and the primary text colour.
     */
    private void highlightTab(BorderTextVeiw selected) {
        for (BorderTextVeiw textView : tabViews) {
            if (textView == selected) {
                textView.setParams(false, null);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_login_help_color));
            } else {
                textView.setParams(true, null);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_text_primary));
            }
        }
    }

    /**
     * Rebuilds the input rows for one login method: a "yzm" field gets a captcha row, a field with
     * `btn` gets an SMS-code row, and any other field gets a plain row with a clear button and its
     * saved value. Each row's `EditText` is registered in `inputViewMap` in config order.
     */
    private void setupInputs(GjjLoginConfig.ResultsEntity.ConfigEntity config) {
        this.inputsLayout.removeAllViewsInLayout();
        // A new login method starts with a fresh error count, so the error-guide threshold counts
        // only failures in this form.
        loginErrorCount = 0;//重置错误次数
        List<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity> inputs = config.getInput();
        // The map is cleared in place rather than replaced, so every later lookup goes through the
        // same instance.
        if (inputViewMap != null) {
            inputViewMap.clear();
        } else {
            inputViewMap = new LinkedHashMap<>();
        }
        GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity key = null;
        for (int i = 0; i < inputs.size(); i++) {
            final GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity input = inputs.get(i);

            View contentView = null;

            if (input.getParamsubmit().equals("yzm")) {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.login_input_itemwithyzm, null);
                //设置验证码图片地址并加载图片
                setupCaptcha(config, contentView);
            } else if (!TextUtils.isEmpty(input.getBtn())) {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.login_input_item_sms_verfiycode, null);
                sendCodeButton = (TextView) contentView.findViewById(R.id.input_sendbtn);
                sendCodeButton.setText(input.getBtn());
                // The row's position is captured so the SMS request sends only the inputs that
                // come before this row.
                final int index = i;
                sendCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //验证
                        requestSmsCode(index);
                    }
                });
            } else {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.login_input_item, null);
                final EditText inputView = (EditText) contentView.findViewById(R.id.input_edittxt);
                final ImageView clearButton = (ImageView) contentView.findViewById(R.id.input_clear_text);
                inputView.addTextChangedListener(new SimpleTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().trim().length() > 0) {
                            clearButton.setVisibility(View.VISIBLE);
                        } else {
                            clearButton.setVisibility(View.GONE);
                        }
                    }
                });

                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the text fires the watcher above, which hides the clear button
                        // again.
                        inputView.getText().clear();
                    }
                });
                // Only plain rows get a saved value restored; captcha and SMS rows always start
                // empty.
                inputView.setText(loadSavedInput(input));
            }
            // Every row layout must contain views with these ids, since the label and field are
            // looked up the same way for all three kinds.
            TextView tv_inputName = (TextView) contentView.findViewById(R.id.input_name);
            final EditText inputView = (EditText) contentView.findViewById(R.id.input_edittxt);
            inputViewMap.put(input, inputView);

            String inputName = input.getParamname();
            // Both ASCII and full-width colons are removed; a two-character name is then spaced
            // out with a full-width colon, so "AB:" becomes "A   B：", and any other name is shown
            // as given.
            String replace = inputName.replaceAll(":", "");
            replace = replace.replaceAll("：", "");
            if (replace.length() == 2) {
                char[] ch = new char[1];
                replace.getChars(0, 1, ch, 0);
                char[] ch2 = new char[1];
                replace.getChars(1, 2, ch2, 0);
                tv_inputName.setText(ch[0] + "   " + ch2[0] + "：");
            } else {
                tv_inputName.setText(inputName);
            }

            inputView.setHint(input.getHint());
            // Any edit in any field re-checks whether the submit button can be enabled.
            inputView.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    updateSubmitState();
                }
            });
            this.inputsLayout.addView(contentView);

            // `key` ends up holding the first input, which receives focus and the soft keyboard
            // after the loop.
            key = i == 0 ? input : key;

            //added divider
            if (i < inputs.size() - 1) {
                final View divider = new View(getContext());
                divider.setBackgroundResource(R.color.gjj_divider);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                params.setMargins(AppUtils.dpToPx(getContext(), 72.0F), 0, 0, 0);
                divider.setLayoutParams(params);
                this.inputsLayout.addView(divider);
            }

            // Fields whose name contains both 密 and 码 are masked, using the same test `saveInputs`
            // uses to skip storing them.
            if (input.getParamname().contains("密") && input.getParamname().contains("码")) {
                inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }

        // Run once after building so the button reflects restored values even before any edit.
        updateSubmitState();

        if (inputViewMap.get(key) != null) {
            AppUtils.showSoftInput(getContext(), inputViewMap.get(key));
            inputViewMap.get(key).requestFocus();
        }
    }

    /**
     * Builds the captcha address from the configured base plus city, app id, access token,
     * business type and login type, then loads it; each load adds a random `rn` value so the image
     * loader fetches a new image.
     */
    private void setupCaptcha(final GjjLoginConfig.ResultsEntity.ConfigEntity config, View contentView) {
        captchaView = (SimpleDraweeView) contentView.findViewById(R.id.input_yzm);
        final StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(ApiConfig.getInstance().getYzmUrl())
                .append(cityCode)
                .append("&appId=")
                .append(AppUtils.getLocalValue("appId"))
                .append("&accessToken=")
                .append(AppUtils.getLocalValue("accessToken").replaceAll("\\+", "%2b"))
                .append("&businessType=")
                .append(String.valueOf(addAccountType))
                .append("&clogintype=")
                .append(config.getLparam());
        captchaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captchaView.setImageURI(Uri.parse(urlBuilder.toString() + "&rn=" + Math.random()));
            }
        });
        // Stored without the random suffix; `refreshCaptcha` only checks that it is non-empty and
        // then fires the click listener.
        captchaUrl = urlBuilder.toString();
        captchaView.setImageURI(Uri.parse(urlBuilder.toString() + "&rn=" + Math.random()));
    }

    /**
     * Enables submit only when every mapped field has text; an empty map leaves `inputsAllValid`
     * true, and whitespace-only text counts as filled because the check does not trim.
     */
    private void updateSubmitState() {
        Set<Map.Entry<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText>> entries = inputViewMap.entrySet();

        Iterator<Map.Entry<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText>> iterator = entries.iterator();

        //任意输入框的文本为空都将submit变成灰色
        boolean inputsAllValid = true;
        while (iterator.hasNext()) {
            final Map.Entry<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText> next = iterator.next();
            EditText inputView = next.getValue();
            if (TextUtils.isEmpty(inputView.getText().toString())) {
                inputsAllValid = false;
                break;
            }
        }

        if (inputsAllValid) {
            submitButton.setClickable(true);
            submitButton.setBackgroundResource(R.drawable.gjj_login_submit_green_selector);
            submitButton.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_white));
        } else {
            submitButton.setClickable(false);
            submitButton.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_login_submit_disabled_color));
            submitButton.setBackgroundResource(R.drawable.gjj_login_submit_disabled);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gjj_login_submit:
                // A disabled button is unclickable, so this path is reached only with every field
                // filled; the network and config are still checked before sending.
                if (isNetworkAvailable() && loginConfig != null) {
                    submitLogin();
                }
                break;
            case R.id.tv_notify_service:
                MaintainInfo maintainInfo = loginConfig.getResults().maintain;
                // Code 1 opens the page named by the maintain info; otherwise the tap toggles the
                // service-restored subscription and disables the button until the server answers.
                if (maintainInfo != null && maintainInfo.maintaincode == 1) {
                    WebActivity.open(getContext(), "征集志愿者", maintainInfo.AndroidUrl);
                } else {
                    notifyServiceView.toggle();
                    setNotifyService(cityCode, String.valueOf(addAccountType),
                            notifyServiceView.isChecked() ? "add" : "delete");
                    notifyServiceView.setEnabled(false);
                }
                break;
            case R.id.gjj_login_protocol:
                WebActivity.open(getContext(), "用户协议", "http://gjjcms.fund.example/gongjijinwenzhang/2016/0117/673.html");
                break;
            default:
                break;
        }

    }

    /**
     * Posts the subscribe or unsubscribe request; the button is re-enabled on any response, and a
     * "results" value of 0 or 1 updates its label and background.
     */
    private void setNotifyService(String addressCode, String businesstype, String handle) {
        String url = ApiConfig.getInstance().getNotifyServiceUrl();
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("addressCode", addressCode);
        params.add("businesstype", businesstype);
        params.add("handle", handle);
        OkHttpUtils.postForm(getContext(), url, params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                notifyServiceView.setEnabled(true);
                if (msg != null && msg.getCode() == 1) {
                    JSONObject result = msg.getResult();
                    if (result != null) {
                        // `results` arrives as a string and is parsed to an int; values other than
                        // 0 and 1 leave the button as it is.
                        updateNotifyButton(NumberUtils.parseInt(result.optString("results")));
                    }
                }
            }
        });
    }

    private void updateNotifyButton(int state) {
        switch (state) {
            case 0:
                notifyServiceView.setText(R.string.notify_me_service_available);
                notifyServiceView.setBackgroundResource(R.drawable.bg_green_2ebb2f_corner_5dp);
                break;
            case 1:
                notifyServiceView.setText(R.string.had_set_notify_service);
                notifyServiceView.setBackgroundResource(R.drawable.bg_green_89e18a_corner_5dp);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the login type, city and business type plus the inputs before position `index`; for
     * rows [account, phone, code] and index 2 it sends account and phone. An empty earlier field
     * shows its hint as a toast and sends nothing.
     */
    private void requestSmsCode(int index) {
        String inputUrl = ApiConfig.getInstance().getInputUrl();
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("clogintype", selectedConfig.getLparam());
        params.add("city", cityCode);
        params.add("businessType", String.valueOf(addAccountType));

        int i = 0;
        Set<Map.Entry<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText>> entrys = inputViewMap.entrySet();
        Iterator<Map.Entry<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText>> iterator = entrys.iterator();
        while (iterator.hasNext()) {
            // The counter stops the walk before the SMS row and anything after it, relying on the
            // map's insertion order.
            if (i >= index) break;
            final Map.Entry<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText> next = iterator.next();
            EditText inputView = next.getValue();
            if (TextUtils.isEmpty(inputView.getText().toString())) {
                showToast(inputView.getHint().toString());
                return;
            }
            params.add(next.getKey().getParamsubmit(), next.getValue().getText().toString().trim());
            i++;
        }

        ((BaseActivity) getActivity()).showLoading();
        OkHttpUtils.postForm(getContext(), inputUrl, params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                // 已离开页面则不再处理
                if (getActivity() == null) {
                    return;
                }
                ((BaseActivity) getActivity()).hideLoading();
                if (msg.getCode() == 1) {
                    showToast(msg.getDesc());
                    // Only a code of 1 starts the 60-second lock on the send button.
                    startCountdown();
                } else {
                    showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
                }
            }
        });
    }

    /**
     * Posts every input, trimmed, plus the login type, city and business type; empty fields abort
     * with the field's hint as a toast.
     */
    private void submitLogin() {
        //参数：input的输入参数。clogintype：城市登录方式 city：城市编码
        String url = ApiConfig.getInstance().getQueryUrl();
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("clogintype", selectedConfig.getLparam());
        params.add("city", cityCode);
        params.add("businessType", String.valueOf(addAccountType));
        Set<Map.Entry<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText>> entrys = inputViewMap.entrySet();
        Iterator<Map.Entry<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText>> iterator = entrys.iterator();
        while (iterator.hasNext()) {
            final Map.Entry<GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity, EditText> next = iterator.next();
            EditText inputView = next.getValue();
            if (TextUtils.isEmpty(inputView.getText().toString())) {
                showToast(inputView.getHint().toString());
                return;
            }
            params.add(next.getKey().getParamsubmit(), next.getValue().getText().toString().trim());
        }

        // Captured before the asynchronous call, since the user may switch tabs or types before
        // the response arrives.
        final String lparam = selectedConfig.getLparam();
        final int businessType = addAccountType;
        loadingDialog.showLoading();
        OkHttpUtils.postForm(getContext(), url, params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                if (msg.getCode() == 1) {
                    JSONObject result = msg.getResult();
                    if (result != null) {
                        try {
                            // A missing "results" object throws and falls into the retry path
                            // below.
                            JSONObject jsonObject = result.getJSONObject("results");
                            {
                                final GjjAccountData data = new GjjAccountData();
                                data.fromJson(jsonObject.optJSONObject("accountInfo"));
                                if (LormevioFund.DEBUG) {
                                    Log.i("GjjAddAccountFragment", data.toString());
                                }

                                //直接跳到账户管理界面
                                AccountListActivity.openAccountList(getContext(), businessType);
                                // The bus event and broadcast are delayed by 1000 ms, after the
                                // account list has been started.
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //通知主页账户数据更新
                                        if (enforceBusinessType == -1) {
                                            BusProvider.getBus().post(new BusEvent(data.getCaccount(), data.getAddressCode()));
                                        } else {
                                            BusProvider.getBus().post(new BusEvent(businessType, data.getCaccount(), data.getAddressCode()));
                                        }

                                        Intent intent = new Intent("ACTION_GJJ_LOGIN_SUCCESS");
                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                    }
                                }, 1000);

                                loginRetryCount = 0;
                                accountData = data;

                                // From here the loading dialog's confirm goes to `dialogCallback`,
                                // which opens the query screen when not adding for a result and
                                // finishes the activity.
                                loadingDialog.setListener(dialogCallback);
                            }
                        } catch (Exception e) {
                            Log.e("GjjAddAccountFragment", e.toString());
                            // Resubmits while the loading dialog is still showing and fewer than 3
                            // retries have run; the counter is raised after the call, so at most 3
                            // extra submissions follow the first.
                            if (loginRetryCount < 3 && loadingDialog.isShowing()) {
                                //再试一次
                                submitLogin();
                                loginRetryCount++;
                            } else {
                                loginRetryCount = 0;
                                loadingDialog.dismissLoading();
                            }
                        }
                    }

                    // Set for every response with code 1, so `dialogCallback` treats the login as
                    // done.
                    pendingLoginSuccess = true;
                } else {
                    JSONObject result = msg.getResult();
                    loginErrorCount++;
                    // Code -4 means more steps are needed: the step config is parsed, given the
                    // captured login type, and handed to the step screen.
                    if (-4 == msg.getCode()) {
                        GjjLoginStepConfig response = JsonUtils.fromJson(msg.getResultStr(), GjjLoginStepConfig.class);
                        if (response.getResults() != null) {
                            response.getResults().setLparam(lparam);
                        }
                        Intent intent = AddAccountStepActivity.newIntent(getContext(),
                                response, addForResultFlag, enforceBusinessType);
                        startActivity(intent);
                    } else if (-1151 == msg.getCode()
                            || -1150 == msg.getCode()
                            || loginErrorCount >= 2) {
                        try {
                            if (result != null) {
                                ErrorGuideDialog<ErrorGuideButton> errorGuideDialog = new ErrorGuideDialog<>(getContext());
                                //返回了错误引导数据时显示引导弹窗，否则提示错误信息
                                JSONObject jsonObject = result.optJSONObject("results");
                                if (jsonObject != null) {
                                    JSONObject errorguide = jsonObject.optJSONObject("errorguide");
                                    if (errorguide != null) {
                                        errorGuideDialog.setTitle(errorguide.optString("ctitle"));
                                        errorGuideDialog.setContent(errorguide.optString("ccontent"));
                                        String btnList = errorguide.optString("btnlist");
                                        // `btnlist` is a JSON string that is parsed into
                                        // `ErrorGuideButton` items, which also supply the button
                                        // labels.
                                        errorGuideDialog.setButtons(JsonUtils.parseList(btnList, ErrorGuideButton.class));

                                        //设置按钮点击事件，网页打开
                                        errorGuideDialog.setOnButtonClickListener(new GuideButtonClickListener<ErrorGuideButton>() {
                                            @Override
                                            public void onButtonClick(View view, ErrorGuideButton button) {
                                                // Each guide button is turned into a home entry so
                                                // `EntryNavigator` can open its Android target with
                                                // its parameters.
                                                GjjHomeEntryItemData entry = new GjjHomeEntryItemData();
                                                entry.setType(button.getCbtntype());
                                                entry.setTarget(button.getAndroidBtnurl());
                                                entry.setTitle(button.getCbtnname());
                                                entry.setAndroid_param(button.getAndroidParam());
                                                EntryNavigator.openEntry(getContext(), null, entry);
                                            }
                                        });

                                        errorGuideDialog.show();
                                    }else{
                                        showError(msg.getDesc());
                                    }
                                }else{
                                    showError(msg.getDesc());
                                }
                            }else{
                                showError(msg.getDesc());
                            }
                        } catch (Exception e) {
                        }
                    }else{
                        showError(msg.getDesc());
                    }
                    // Every failure ends the retry cycle and closes the loading dialog before the
                    // captcha step.
                    loginRetryCount = 0;
                    loadingDialog.dismissLoading();
                    // A used captcha cannot be reused, so it is reloaded after every failure
                    // except the -4 step redirect.
                    if (-4 != msg.getCode()) {
                        //非进入验证页面，刷新验证码
                        refreshCaptcha();
                    }
                }
            }
        });
    }

    /**
     * Shows the server description, using `showToast`'s second argument as its fallback message.
     */
    private void showError(String desc){
        showToast(desc, R.string.gjj_friendly_error_toast);
    }

    /**
     * Returns without a request when offline or detached; otherwise posts city and business type
     * and hands the response to `onConfigLoaded` or `onConfigError`.
     */
    private void loadLoginConfig() {
        if (!isNetworkAvailable() || !isAdded()) {
            return;
        }

        String url = ApiConfig.getInstance().getLoginConfigUrl();
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("addressCode", cityCode);
        params.add("businessType", String.valueOf(addAccountType));
        OkHttpUtils.postForm(getContext(), url, params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                // The refresh spinner is stopped before either result is handled, so it stops on
                // both success and failure.
                refreshLayout.finishRefresh(null);

                if (msg.getCode() == 1) {
                    onConfigLoaded(msg);
                } else {
                    onConfigError(msg);
                }
            }
        });
    }

    /**
     * Replaces the whole config and redraws, which resets tabs, inputs and regards to the new
     * config's first method.
     */
    private void onConfigLoaded(RequestMsg msg) {
        loginConfig = JsonUtils.fromJson(msg.getResultStr(), GjjLoginConfig.class);
        updateView();
    }

    /**
     * Code -3000 hides the form and shows the unsupported-city view; any other code only shows a
     * toast and leaves the page as it was.
     */
    private void onConfigError(RequestMsg msg) {
        if (-3000 == msg.getCode()) {
            normalLayout.setVisibility(View.GONE);
            showUnsupportedService();
        } else {
            showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //每次界面处于不可见状态时保存最新输入
        saveInputs();
    }

    /**
     * Stops the timer and drops queued ticks so `countdownHandler` does not update
     * `sendCodeButton` after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownHandler.removeMessages(10002);
    }

    /**
     * Restarts the countdown from 60, cancelling any running timer first so only one timer sends
     * ticks; the task runs at once and then every 1000 ms on the `Timer` thread.
     */
    private void startCountdown() {
        countdownSeconds = 60;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A partial wake lock is held only while one tick message is queued, then always
                // released in `finally`.
                PowerManager pm = null;
                PowerManager.WakeLock wakeLock = null;
                try {
                    pm = (PowerManager) getActivity().getSystemService(
                            Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            GjjAddAccountFragment.class.getSimpleName());
                    wakeLock.acquire();

                    Message msg = countdownHandler.obtainMessage(10002);
                    countdownHandler.sendMessage(msg);
                } finally {
                    if (wakeLock != null)
                        wakeLock.release();
                }
            }
        };
        countdownTimer = new Timer();
        countdownTimer.schedule(task, 0, 1 * 1000);
    }

    /**
     * The button is clickable with the green style only when the count is 0 or below; otherwise it
     * is locked with the disabled style.
     */
    private void updateSendCodeButton() {
        if (countdownSeconds <= 0) {
            sendCodeButton.setClickable(true);
            sendCodeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_white));
            sendCodeButton.setBackgroundResource(R.drawable.gjj_login_submit_green_selector);
        } else {
            sendCodeButton.setClickable(false);
            sendCodeButton.setBackgroundResource(R.drawable.gjj_login_sendcode_disabled);
            sendCodeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.gjj_login_sendcode_disabled_color));
        }
    }

    /**
     * Button item parsed from the `btnlist` JSON of an error guide; the field names match the JSON
     * keys, and `getItemContent` supplies the label shown by the guide dialog.
     */
    @JsonObject
    public static class ErrorGuideButton implements GuideButton, Serializable {
        private String cbtnname;
        private String cbtnurl;
        private int cbtntype;
        private String android_btnurl;
        private String android_param;

        public String getCbtnname() {
            return cbtnname;
        }

        public int getCbtntype() {
            return cbtntype;
        }

        public String getAndroidBtnurl() {
            return android_btnurl;
        }

        public String getAndroidParam() {
            return android_param;
        }

        @Override
        public String getItemContent() {
            return getCbtnname();
        }
    }
}
